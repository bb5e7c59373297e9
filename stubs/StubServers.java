import java.io.File;

import ftpserver.FtpServerLauncher;
import httpfileserver.HttpFileServer;

/**
 * Starts what stubs/ holds, on 127.0.0.1, for the README runs: the HttpFileServer stand-in on port
 * 8080, and Apache FtpServer with users main and config (password pw) on a plain listener, port
 * 2121, and an explicit-TLS one, port 2990. Usage: StubServers [folder], target/served by default.
 */
public class StubServers {

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "target/served").getAbsoluteFile();
		File home = new File(folder, "ftp");
		new File(home, "mainlog").mkdirs();
		new File(home, "configlog").mkdirs();
		File keystore = new File(folder, "ftps.p12");
		FtpServerLauncher ftp = new FtpServerLauncher(home, keystore, 2121, 2990, "main", "pw", "config", "pw");
		HttpFileServer.start(new File(folder, "http"), 8080);
		System.out.println("HttpFileServer stand-in: http://127.0.0.1:8080/HttpFileServer/, storing into " + folder + "/http");
		System.out.println("FTP: port " + ftp.port + ", FTPS (explicit TLS): port " + ftp.tlsPort
				+ ", users main/pw and config/pw, home " + home + " with /mainlog and /configlog");
		System.out.println("FTPS trust store: " + keystore + ", password " + FtpServerLauncher.KEYSTORE_PASSWORD);
	}
}
