/*
 * Uploads one finished main log through FTPSUtil to Apache FtpServer's TLS listener, then restarts
 * the server on the same ports and expects the next upload cycle to log in again and move a second
 * file. The key store the launcher creates also serves as the client's trust store.
 */
package com.brimemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ftpserver.FtpServerLauncher;

public class FTPSUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finishedLogReachesRemoteDirOverTls() throws Exception {
		File home = tmp.newFolder("home"), mainlog = tmp.newFolder("home", "mainlog"), main = tmp.newFolder("main");
		File keystore = new File(tmp.getRoot(), "ftps.p12");
		FtpServerLauncher ftp = new FtpServerLauncher(home, keystore, 0, 0, "main", "pw");
		// The JSSE default context reads these properties when it is first built, so they are set
		// before FTPSUtil opens any TLS connection.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", FtpServerLauncher.KEYSTORE_PASSWORD);
		FTPUtilTest.write(main, "g_s_LOGIN_20261217_10_00.log", "1001|Tom\n");
		LogOp.URI_MAIN = main.getPath();
		FTPSUtil.init("localhost", ftp.tlsPort, "main", "pw", "config", "pw", "/mainlog", "/configlog");
		FTPSUtil.upMainLogToFTP();
		Thread.sleep(70000);
		assertEquals("1001|Tom\n", FTPUtilTest.read(mainlog, "g_s_LOGIN_20261217_10_00.log"));
		assertFalse(new File(main, "g_s_LOGIN_20261217_10_00.log").exists());
		// The server restarts between two cycles; the next cycle logs in again.
		ftp.server.stop();
		// Reusing ftp.port and ftp.tlsPort keeps the address FTPSUtil was given, and the key store
		// already exists, so the same key is served again.
		new FtpServerLauncher(home, keystore, ftp.port, ftp.tlsPort, "main", "pw");
		File log = FTPUtilTest.write(main, "g_s_LOGIN_20261217_10_01.log", "1002|Ann\n");
		FTPUtilTest.awaitGone(log);
		assertEquals("1002|Ann\n", FTPUtilTest.read(mainlog, "g_s_LOGIN_20261217_10_01.log"));
	}
}
