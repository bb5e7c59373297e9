package com.brimemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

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
		LogOp.URI_MAIN = main.getPath();
		LFTPUtil.init("localhost", ftp.port, "main", "pw", "config", "pw", "/mainlog", "/configlog");
		LFTPUtil.upMainLogToFTP();
		for (int i = 0; i < 300 && log.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(log.exists());
		assertEquals("1001|Tom\n", FTPUtilTest.read(mainlog, "g_s_LOGIN_20261217_10_00.log"));
	}
}
