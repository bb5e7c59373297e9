package ftpserver;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Launcher of Apache FtpServer, the FTP/FTPS server that FTPUtil, FTPSUtil and LFTPUtil upload to
 * in the tests and the README runs. It serves user accounts with write permission in one home folder
 * on 127.0.0.1, on a plain listener and on an explicit-TLS listener. The TLS key is self-signed and
 * made by the JDK's keytool when the key store does not exist yet; FTPSUtil trusts it once
 * javax.net.ssl.trustStore names that key store, with KEYSTORE_PASSWORD.
 */
public class FtpServerLauncher {

	public static final String KEYSTORE_PASSWORD = "changeit";

	public final int port;
	public final int tlsPort;
	public final FtpServer server;

	/**
	 * Ports 0 take free ones; users are name, password pairs.
	 */
	public FtpServerLauncher(File home, File keystore, int port, int tlsPort, String... users) throws Exception {
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		FtpServerFactory factory = new FtpServerFactory();
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		for (int i = 0; i < users.length; i += 2) {
			BaseUser user = new BaseUser();
			user.setName(users[i]);
			user.setPassword(users[i + 1]);
			user.setHomeDirectory(home.getAbsolutePath());
			user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			userManager.save(user);
		}
		factory.setUserManager(userManager);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(KEYSTORE_PASSWORD);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setPort(tlsPort);
		factory.addListener("tls", listener.createListener());
		server = factory.createServer();
		server.start();
		this.port = factory.getListener("default").getPort();
		this.tlsPort = factory.getListener("tls").getPort();
	}
}
