/*
 * Runs one HttpUtil upload cycle against the JDK HTTP file server from stubs. That server stores
 * multipart parts under served/main and served/config and appends desk reports to served/desk.txt.
 * The shared static folders let each test check one outcome of that cycle, while the link test and
 * the desk report call HttpUtil directly.
 */
package com.brimemex.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import httpfileserver.HttpFileServer;

/**
 * One upload cycle against the HttpFileServer stand-in, a minute after the start.
 */
public class HttpUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File served, main, config;

	@BeforeClass
	public static void oneCycle() throws Exception {
		served = tmp.newFolder("served");
		main = tmp.newFolder("main");
		config = tmp.newFolder("config");
		HttpUtil.init("localhost", HttpFileServer.start(served, 0).getAddress().getPort());
		LogOp.URI_MAIN = main.getPath();
		LogOp.URI_CONFIG = config.getPath();
		// The key s9 matches the file names below, the "oplogtest-s9-" prefix of the link-test
		// file and the last field of each desk line.
		LogOp.KEY_SERVER = "s9";
		FTPUtilTest.write(main, "g_s9_LOGIN_20261217_10_00.log", "1001|Tom\n");
		// This content must reach the server unchanged; the check below compares it byte for byte.
		FTPUtilTest.write(main, "g_s9_COST_20261217_10_00.log", "1001|9%sb9\n");
		FTPUtilTest.write(main, "g_s9_LOGIN_20261217_10_05.log.now", "1002|Ann\n");
		FTPUtilTest.write(config, "g_s9_shop_20261217_10_00.log", "1001|sword\n");
		HttpUtil.upMainLogToHTTP();
		HttpUtil.upConfigLogToHTTP();
		Thread.sleep(70000);
	}

	@Test
	public void mainLogsReachUpMainServlet() throws Exception {
		assertEquals("1001|Tom\n", FTPUtilTest.read(new File(served, "main"), "g_s9_LOGIN_20261217_10_00.log"));
		assertEquals("1001|9%sb9\n", FTPUtilTest.read(new File(served, "main"), "g_s9_COST_20261217_10_00.log"));
		// The filter keeps only g_ names, so the .now file must be the one log left in main.
		assertArrayEquals(new String[] { "g_s9_LOGIN_20261217_10_05.log.now" }, main.list((dir, name) -> name.startsWith("g_")));
	}

	@Test
	public void configLogsReachUpConfigServlet() throws Exception {
		assertEquals("1001|sword\n", FTPUtilTest.read(new File(served, "config"), "g_s9_shop_20261217_10_00.log"));
		assertFalse(new File(config, "g_s9_shop_20261217_10_00.log").exists());
	}

	@Test
	public void linkTestSendsThreeMegabytesAndCleansUp() throws Exception {
		HttpUtil.test();
		assertArrayEquals(new String[0], main.list((dir, name) -> name.endsWith(".t")));
		File[] sent = new File(served, "main").listFiles((dir, name) -> name.startsWith("oplogtest-s9-"));
		assertEquals(3000000, sent[0].length());
	}

	@Test
	public void deskReportCarriesServerAndDate() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String before = day.format(new Date());
		HttpUtil.getDeskUsage(HttpUtil.HTTP_DESK_SERVLET, main.getPath());
		// A disk of two terabytes with one small file on it: df shows 2.0T and 4.0K.
		File disk = tmp.newFolder("disk");
		assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=2T", "tmpfs", disk.getPath()).inheritIO().start().waitFor());
		try {
			FTPUtilTest.write(disk, "f", "1");
			HttpUtil.getDeskUsage(HttpUtil.HTTP_DESK_SERVLET, disk.getPath());
		} finally {
			new ProcessBuilder("umount", disk.getPath()).inheritIO().start().waitFor();
		}
		String report = FTPUtilTest.read(served, "desk.txt");
		// The date may be taken on either side of midnight, so both days are accepted. "--\S+ "
		// allows any text after the date up to the first space.
		String date = "(" + before + "|" + day.format(new Date()) + ")--\\S+ ";
		// Used and total are in megabytes: 4.0K is 4/1024 = 0.00390625 and 2.0T is 2×1024×1024 =
		// 2097152.0. The first line, for main, only needs two space-free fields.
		assertTrue(report, report.matches(date + "\\S+ \\S+ s9\n" + date + "0.00390625 2097152.0 s9\n"));
	}
}
