/*
 * Points the main servlet path at one the HTTP file server answers with 404. Both the link test
 * and the upload cycle must then fail, leaving the log local and the served folder empty.
 */
package com.brimemex.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import httpfileserver.HttpFileServer;

/**
 * HTTP_MAIN_SERVLET names a path the stand-in lacks, so it answers 404.
 */
public class HttpUtilRefusedTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedUploadsStayHere() throws Exception {
		File served = tmp.newFolder("served"), main = tmp.newFolder("main");
		HttpUtil.init("localhost", HttpFileServer.start(served, 0).getAddress().getPort());
		HttpUtil.HTTP_MAIN_SERVLET = "HttpFileServer/MissingServlet";
		LogOp.URI_MAIN = main.getPath();
		File log = FTPUtilTest.write(main, "g_s9_LOGIN_20261217_10_00.log", "1001|Tom\n");
		try {
			HttpUtil.test();
			throw new AssertionError("test() passed a 404");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("transmit failed"));
		}
		HttpUtil.upMainLogToHTTP();
		Thread.sleep(70000);
		assertTrue(log.exists());
		// The store handler never runs, so not even served/main is created.
		assertArrayEquals(new String[0], served.list());
	}
}
