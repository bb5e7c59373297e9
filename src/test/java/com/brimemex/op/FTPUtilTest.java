/*
 * A single upload cycle, run once in oneCycle, feeds all four tests. Its inputs are finished main
 * logs, a half-uploaded .t file, a remote .t larger than its source, an in-progress .now file and
 * a config log whose user has a wrong password. The tests then read what reached home/mainlog and
 * home/configlog on the server and what stayed in the local folders. The static helpers are shared
 * with the other upload tests.
 */
package com.brimemex.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ftpserver.FtpServerLauncher;

/**
 * One upload cycle against Apache FtpServer, a minute after the start; the config user's password
 * is wrong. One test goes on for two more cycles.
 */
public class FTPUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File home, mainlog, configlog, main, config;
	static FtpServerLauncher ftp;

	static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	/** Waits up to 90 s, until the next upload cycle has taken the file away. */
	static void awaitGone(File file) throws Exception {
		// 900 polls of 100 ms give the 90 s. The loop returns without failing, so the caller's
		// read reports a file that never arrived.
		for (int i = 0; i < 900 && file.exists(); i++) {
			Thread.sleep(100);
		}
	}

	@BeforeClass
	public static void oneCycle() throws Exception {
		home = tmp.newFolder("home");
		mainlog = tmp.newFolder("home", "mainlog");
		configlog = tmp.newFolder("home", "configlog");
		main = tmp.newFolder("main");
		config = tmp.newFolder("config");
		ftp = new FtpServerLauncher(home, new File(tmp.getRoot(), "ftps.p12"), 0, 0, "main", "pw", "config", "pw");
		write(main, "g_s_LOGIN_20261217_10_00.log", "1001|Tom\n");
		// The .now suffix marks a bucket still being written; the test expects it neither uploaded
		// nor removed.
		write(main, "g_s_LOGIN_20261217_10_05.log.now", "1002|Ann\n");
		write(main, "g_s_COST_20261217_10_00.log", "0123456789\n");
		// The remote partial holds 5 bytes and the local file 11. A resumed upload appends the
		// local bytes from offset 5, "56789\n", giving the "ABCDE56789\n" checked below.
		write(mainlog, "g_s_COST_20261217_10_00.log.t", "ABCDE");
		write(main, "g_s_GOLD_20261217_10_00.log", "7\n");
		// The remote .t holds 16 bytes against a local 2, so it cannot be a prefix of this file;
		// the test expects it deleted and the local log kept.
		write(mainlog, "g_s_GOLD_20261217_10_00.log.t", "bigger than here");
		write(config, "g_s_shop_20261217_10_00.log", "1001|sword\n");
		LogOp.URI_MAIN = main.getPath();
		LogOp.URI_CONFIG = config.getPath();
		// "wrong" is not the config user's password given to the launcher above, so every config
		// upload must fail at login.
		FTPUtil.init("localhost", ftp.port, "main", "pw", "config", "wrong", "/mainlog", "/configlog");
		FTPUtil.upMainLogToFTP();
		FTPUtil.upConfigLogToFTP();
		Thread.sleep(70000);
	}

	@Test
	public void finishedLogReachesRemoteDirAndLeaves() throws Exception {
		assertEquals("1001|Tom\n", read(mainlog, "g_s_LOGIN_20261217_10_00.log"));
		assertFalse(new File(main, "g_s_LOGIN_20261217_10_00.log").exists());
		assertTrue(new File(main, "g_s_LOGIN_20261217_10_05.log.now").exists());
		assertFalse(new File(mainlog, "g_s_LOGIN_20261217_10_05.log.now").exists());
	}

	@Test
	public void partialUploadIsResumedAndBiggerOneDeleted() throws Exception {
		assertEquals("ABCDE56789\n", read(mainlog, "g_s_COST_20261217_10_00.log"));
		assertFalse(new File(main, "g_s_COST_20261217_10_00.log").exists());
		assertFalse(new File(mainlog, "g_s_GOLD_20261217_10_00.log.t").exists());
		assertTrue(new File(main, "g_s_GOLD_20261217_10_00.log").exists());
	}

	@Test
	public void cycleThatFailsStillClosesItsConnection() throws Exception {
		// The second cycle fails on a folder named like a finished log; then the server restarts.
		File next = tmp.newFolder("next"), odd = new File(next, "g_s_ODD_20261217_10_00.log");
		odd.mkdir();
		LogOp.URI_MAIN = next.getPath();
		// One minute covers the next cycle, which meets the folder and fails. After the restart on
		// ftp.port, a later cycle must still log in and move a new file.
		Thread.sleep(60000);
		ftp.server.stop();
		new FtpServerLauncher(home, new File(tmp.getRoot(), "ftps.p12"), ftp.port, 0, "main", "pw", "config", "pw");
		odd.delete();
		File log = write(next, "g_s_LOGIN_20261217_10_01.log", "1002|Ann\n");
		awaitGone(log);
		assertEquals("1002|Ann\n", read(mainlog, "g_s_LOGIN_20261217_10_01.log"));
	}

	@Test
	public void wrongPasswordUploadsNothing() {
		assertArrayEquals(new String[0], configlog.list());
		assertTrue(new File(config, "g_s_shop_20261217_10_00.log").exists());
	}
}
