/*
 * Uploads through LFTPUtil to Apache FtpServer. Only the main user has an account there, so the
 * main log must move while the config log stays and a login failure is printed. Standard output is
 * captured because the config upload's outcome is read from those printed lines.
 */
package com.brimemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ftpserver.FtpServerLauncher;

public class LFTPUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finishedLogReachesRemoteDirThroughLftp() throws Exception {
		File home = tmp.newFolder("home"), mainlog = tmp.newFolder("home", "mainlog"), main = tmp.newFolder("main");
		FtpServerLauncher ftp = new FtpServerLauncher(home, new File(tmp.getRoot(), "ftps.p12"), 0, 0, "main", "pw");
		File log = FTPUtilTest.write(main, "g_s_LOGIN_20261217_10_00.log", "1001|Tom\n");
		File config = tmp.newFolder("config"), shop = FTPUtilTest.write(config, "g_s_shop_20261217_10_00.log", "1001|sword\n");
		LogOp.URI_MAIN = main.getPath();
		LogOp.URI_CONFIG = config.getPath();
		// The config user has no account on this server.
		LFTPUtil.init("localhost", ftp.port, "main", "pw", "config", "pw", "/mainlog", "/configlog");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			LFTPUtil.upMainLogToFTP();
			LFTPUtil.upConfigLogToFTP();
			// Up to 600 polls of 100 ms, so 60 s. The wait ends once the main log is gone and lftp
			// has printed the failed login for the shop file.
			for (int i = 0; i < 600 && (log.exists() || !out.toString().contains(shop.getPath() + ": Login failed")); i++) {
				Thread.sleep(100);
			}
			// lftp still tries the mv, then ends.
			Thread.sleep(3000);
		} finally {
			// Restored in finally so later code prints to the real standard output even when the
			// wait throws.
			System.setOut(stdout);
		}
		assertFalse(log.exists());
		assertEquals("1001|Tom\n", FTPUtilTest.read(mainlog, "g_s_LOGIN_20261217_10_00.log"));
		assertTrue(shop.exists());
		assertFalse(out.toString(), out.toString().contains(shop.getName() + " transmit success"));
	}
}
