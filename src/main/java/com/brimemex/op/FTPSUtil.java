/*
 * Periodically pushes finished local log files to an FTP server over explicit TLS. It uses one
 * background thread and one FTPSClient for each log kind, main and config. Connection settings are
 * public static fields that init overwrites and that each cycle reads afresh; init also creates
 * the clients the threads use, so it must run before either uploader starts. Each cycle picks
 * files ending in LogOp.SUFFIX_FINISH, logs in, stores each under a temporary ".t" name, renames
 * it to its final name, deletes the local copy and disconnects. Files left behind by a failed step
 * are retried next cycle, where the remote temporary file's size decides what happens.
 */
package com.brimemex.op;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * 通过FTPS定时上传日志文件
 */
public class FTPSUtil {

	/**
	 * FTP服务器地址
	 */
	public static String HOSTNAME = "203.0.113.10";

	/**
	 * FTP服务器端口号
	 */
	public static int PORT = 53000;

	/**
	 * 主文件ftp用户名
	 */
	public static String MAIN_USERNAME = "FTP_USERNAME";

	/**
	 * 主文件ftp用户密码
	 */
	public static String MAIN_PASSWORD = "FTP_PASSWORD";

	/**
	 * 配置文件ftp用户名
	 */
	public static String CONFIG_USERNAME = "anonymous";

	/**
	 * 配置文件ftp用户密码
	 */
	public static String CONFIG_PASSWORD = "admin";

	/**
	 * 远程主文件日志目录
	 */
	public static String REMOTE_MAIN_LOG;

	/**
	 * 远程配置文件日志目录
	 */
	public static String REMOTE_CONFIG_LOG;
	/**
	 * 正在上传的后缀
	 */
	private static final String FILEEXT = ".t";

	/**
	 * 上传主文件的ftp客户端
	 */
	private static FTPSClient FTPCLIENT2MAIN;

	/**
	 * 上传配置文件的ftp客户端
	 */
	private static FTPSClient FTPCLIENT2CONFIG;

	/**
	 * Stand-alone run that sets up only the main-log side and starts its uploader; the JVM keeps
	 * running because that non-daemon thread loops forever.
	 */
	public static void main(String[] args) {
		LogOp.URI_MAIN = "D:\\LOG_SOURCE_PATH\\aaa";
		FTPCLIENT2MAIN = newClient("TLS", false);
		FTPCLIENT2MAIN.addProtocolCommandListener(new PrintCommandListener(
				new PrintWriter(System.out), true));
		REMOTE_MAIN_LOG = "/mainlog";
		FTPSUtil.upMainLogToFTP();
	}

	/**
	 * Copies every setting into the shared static fields and builds fresh clients, replacing any
	 * earlier ones; call it before upMainLogToFTP or upConfigLogToFTP, whose threads read these
	 * fields on every cycle.
	 */
	public static void init(String host, int port, String mainUsername,
			String mainPassword, String configUsername,
			String configPassword, String mainlog, String configlog) {

		HOSTNAME = host;
		PORT = port;
		MAIN_USERNAME = mainUsername;
		MAIN_PASSWORD = mainPassword;
		CONFIG_USERNAME = configUsername;
		CONFIG_PASSWORD = configPassword;
		REMOTE_MAIN_LOG = mainlog;
		REMOTE_CONFIG_LOG = configlog;

		// Explicit mode (isImplicit false) means the client connects to PORT in plain text and the
		// library then upgrades the control connection to TLS during connect.
		FTPCLIENT2MAIN = newClient("TLS", false);
		FTPCLIENT2CONFIG = newClient("TLS", false);

		// 打印命令时隐藏登录信息
		FTPCLIENT2MAIN.addProtocolCommandListener(new PrintCommandListener(
				new PrintWriter(System.out), true));
		FTPCLIENT2CONFIG.addProtocolCommandListener(new PrintCommandListener(
				new PrintWriter(System.out), true));
	}

	/**
	 * Builds a client for the given protocol and mode with endpoint checking switched on, so the
	 * TLS handshake also checks the server's host name.
	 */
	private static FTPSClient newClient(String protocol, boolean isImplicit) {
		FTPSClient client = new FTPSClient(protocol, isImplicit);
		client.setTrustManager(null);
		client.setEndpointCheckingEnabled(true);
		return client;
	}

	/**上传主文件日志*/
	public static void upMainLogToFTP() {
		/**启动线程上传*/
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sleeps 60 seconds before each cycle, so the first upload happens a minute after
				// start and cycles never overlap on this thread.
				while (true) {
					try {
						Thread.sleep(60000);
						upLogToFTP(FTPCLIENT2MAIN, MAIN_USERNAME,
								MAIN_PASSWORD, LogOp.URI_MAIN, REMOTE_MAIN_LOG);
					} catch (Exception e) {
						// Any exception, such as a refused connection or an I/O error, is printed
						// and the loop simply goes on to the next cycle.
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Same loop as upMainLogToFTP but with the config client, credentials, LogOp.URI_CONFIG and
	 * REMOTE_CONFIG_LOG; it runs on its own thread with its own client, so the two uploaders never
	 * share a connection.
	 */
	public static void upConfigLogToFTP() {
		/**启动线程上传*/
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(60000);
						upLogToFTP(FTPCLIENT2CONFIG, CONFIG_USERNAME,
								CONFIG_PASSWORD, LogOp.URI_CONFIG,
								REMOTE_CONFIG_LOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * 上传日志到ftp
	 * 
	 * @param ftpClient
	 * @param username
	 * @param password
	 * @param dir
	 * @param remoteDir
	 * @throws SocketException
	 * @throws IOException
	 */
	private static void upLogToFTP(FTPSClient ftpClient, String username,
			String password, String dir, String remoteDir)
			throws SocketException, IOException {
		// 获取目录下已完成的日志文件
		ArrayList<File> files = getLogFiles(dir);
		// Null means checkDir rejected the local path or could not create it as a directory.
		if (files == null) {
			System.out.println("\u6240\u7ed9\u76ee\u5f55\u8def\u5f84\u9519\u8bef,\u8bf7\u91cd\u65b0\u914d\u7f6e");
			return;
		}
		// With nothing to send, no connection is opened at all.
		if (files.size() == 0) {
			System.out.println(dir + "\u76ee\u5f55\u4e3a\u7a7a");
			return;
		}
		// A false result means connect has already disconnected, so nothing is left open here.
		boolean b = connect(ftpClient, username, password);
		if (b == false) {
			return;
		}
		// The finally block closes the connection even when an upload throws, so the next cycle
		// always starts with a fresh connect and login.
		try {
			// 进入远程日志目录
			ftpClient.changeWorkingDirectory(remoteDir);
			// 读取文件并上传到ftp远程目录
			for (File file : files) {
				// The remote name gets the ".t" suffix while in transfer; for example, "name" is
				// stored as "name.t" and renamed back to "name" once complete.
				UploadStatus us = upload(ftpClient, file, file.getName() + FILEEXT);
				System.out.println(file.getName() + ":" + us.getValue());
			}
		} finally {
			// 上传完关闭ftp连接
			disconnect(ftpClient);
		}
	}

	/**
	 * 获取目录下的日志文件
	 * 
	 * @return
	 */
	private static ArrayList<File> getLogFiles(String dir) {
		File logDir = new File(dir);
		// checkDir creates a missing directory, so a missing path yields an empty list rather than
		// null whenever creation works.
		if (checkDir(logDir) == false) {
			return null;
		}
		File[] files = logDir.listFiles();
		ArrayList<File> result = new ArrayList<File>();
		for (File file : files) {
			String filename = file.getName();
			// Only names ending in LogOp.SUFFIX_FINISH are taken; every other entry in the
			// directory is ignored.
			if (filename.endsWith(LogOp.SUFFIX_FINISH)) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * 检查目录;如果该目录不存在或不是目录,则尝试创建
	 * 
	 * @param file
	 * @return
	 */
	private static boolean checkDir(File file) {
		// Returns true only when the path is, or could be made into, a directory.
		if (file == null) {
			System.out.println("\u6240\u4f20\u6587\u4ef6\u4e3a\u7a7a");
			return false;
		}
		String filePath = file.getAbsolutePath();
		if (!file.exists()) {
			boolean mkdirs = file.mkdirs();
			if (mkdirs == false) {
				System.out.println("\u6240\u7ed9\u8def\u5f84\u76ee\u5f55\u4e0d\u5b58\u5728,\u521b\u5efa\u5931\u8d25:" + filePath);
				return false;
			}
			System.out.println("\u6240\u7ed9\u8def\u5f84\u76ee\u5f55\u4e0d\u5b58\u5728,\u521b\u5efa\u6210\u529f:" + filePath);
		}
		// mkdirs fails when a plain file already occupies the path, so that case ends in false.
		if (!file.isDirectory()) {
			boolean mkdirs = file.mkdirs();
			if (mkdirs == false) {
				System.out.println("\u6240\u7ed9\u8def\u5f84\u4e0d\u662f\u76ee\u5f55,\u521b\u5efa\u76ee\u5f55\u5931\u8d25:" + filePath);
				return false;
			}
			System.out.println("\u6240\u7ed9\u8def\u5f84\u4e0d\u662f\u76ee\u5f55,\u521b\u5efa\u76ee\u5f55\u6210\u529f:" + filePath);
		}
		return true;

	}

	/**
	 * 连接ftp服务器
	 * 
	 * @param ftpClient
	 * @param username
	 * @param password
	 * @return
	 * @throws SocketException
	 * @throws IOException
	 */
	private static boolean connect(FTPSClient ftpClient, String username,
			String password) throws SocketException, IOException {
		// When the client is already connected, it returns true at once without logging in again.
		if (ftpClient.isConnected()) {
			System.out.println("\u5df2\u7ecf\u8fde\u63a5\u4e86!");
			return true;
		}
		ftpClient.connect(HOSTNAME, PORT);
		// 检查连接回复码
		int reply = ftpClient.getReplyCode();
		// A reply outside 2xx, or a rejected login, falls through to the failure message and
		// disconnect.
		if (FTPReply.isPositiveCompletion(reply)) {
			boolean login = ftpClient.login(username, password);
			if (login) {
				// 被动模式,二进制传输
				ftpClient.enterLocalPassiveMode();
				// Binary mode keeps the remote byte count equal to the local file length, which
				// the size comparison in upload relies on.
				ftpClient.setFileType(FTPSClient.BINARY_FILE_TYPE);
				// 数据通道加密保护
				ftpClient.execPBSZ(0);
				ftpClient.execPROT("P");
				// Lets the data connections set up new TLS sessions.
				ftpClient.setEnabledSessionCreation(true);
				System.out.println("\u8fde\u63a5\u767b\u5f55\u6210\u529f!");
				return true;
			}

		}
		System.out.println("\u767b\u5f55\u56de\u590d\u7801\u9519\u8bef,\u8fde\u63a5\u767b\u5f55\u5931\u8d25!");
		disconnect(ftpClient);
		return false;
	}

	/**
	 * 上传文件到ftp服务器
	 * 
	 * @param ftpClient
	 *            ftp客户端
	 * @param localfile
	 *            本地待上传的文件
	 * @param remotefilename
	 *            远端上传的文件名字
	 * @return 上传状态
	 * @throws IOException
	 */
	private static UploadStatus upload(FTPSClient ftpClient, File localfile,
			String remotefilename) throws IOException {
		// Returns one UploadStatus per outcome; the local file is deleted only when a rename to
		// the final name succeeds, so every other outcome leaves it for the next cycle.
		UploadStatus result = null;

		// Looks for a temporary file left by an earlier cycle; exactly one match triggers the size
		// checks, and any other count leads to a full upload.
		FTPFile[] files = ftpClient.listFiles(remotefilename);
		if (files.length == 1) {
			long remoteSize = files[0].getSize();
			long localSize = localfile.length();
			// Equal sizes mean an earlier transfer finished but its rename did not, so only the
			// rename is needed.
			if (remoteSize == localSize) {
				// 远程文件已完整,直接重命名
				boolean done = ftpClient.rename(remotefilename,
						localfile.getName());
				if (done) {
					localfile.delete();
					result = UploadStatus.Exist_Rename_Success;
				} else {
					// 删除远程文件
					boolean bb = ftpClient.deleteFile(remotefilename);
					// Removing the temporary file after a failed rename makes the next cycle start
					// a full upload.
					if (bb) {
						result = UploadStatus.Exist_Raname_Faild;
					} else {
						result = UploadStatus.Exist_Raname_Faild2;
					}
				}

			} else if (remoteSize > localSize) {
				// A remote copy larger than the local file cannot be a prefix of it, so it is
				// deleted and the next cycle uploads from scratch.
				boolean b = ftpClient.deleteFile(remotefilename);
				if (b) {
					result = UploadStatus.Delete_Bigger_Success;
				} else {
					result = UploadStatus.Delete_Bigger_Failed;
				}
			} else {
				InputStream input = new FileInputStream(localfile);
				// 跳转到续传位置,然后续传
				long skip = input.skip(remoteSize);
				// Example: local 1000 bytes and remote 400 bytes; skip moves past 400 bytes, the
				// restart offset is set to 400, and storeFile sends the remaining 600. A short
				// skip would misalign the two copies, so the remote one is deleted instead.
				if (skip == remoteSize) {
					ftpClient.setRestartOffset(remoteSize);
					boolean success = ftpClient.storeFile(remotefilename,
							input);
					if (success) {

						input.close();
						// 续传成功,将remotefilename重命名为localfile.getName()
						boolean bb = ftpClient.rename(remotefilename,
								localfile.getName());
						if (bb) {
							localfile.delete();
							result = UploadStatus.Upload_Break_And_Rename;
						} else {
							// 什么都不干,等待下一次触发;
							result = UploadStatus.Upload_Break_But_Rename;
						}
					} else {
						// A failed resumed store discards the partial remote copy, so the next
						// cycle restarts from byte 0.
						input.close();
						// 删除远程的续传文件
						boolean bb = ftpClient.deleteFile(remotefilename);
						if (bb) {
							result = UploadStatus.Delete_Remote_Success;
						} else {
							result = UploadStatus.Delete_Remote_Faild;
						}
					}
				} else {
					// 跳过故障删除服务器上的文件
					boolean bb = ftpClient.deleteFile(remotefilename);
					if (bb) {
						result = UploadStatus.Iont_Delete_Remote_Success;
					} else {
						result = UploadStatus.Iont_Delete_Remote_Faild;
					}
				}

			}
		} else {
			// Here the whole file is sent from byte 0.
			InputStream input = new FileInputStream(localfile);
			boolean success = ftpClient.storeFile(remotefilename, input);
			if (success) {
				input.close();
				// 将remotefilename重命名为localfile.getName()
				boolean renameTo = ftpClient.rename(remotefilename,
						localfile.getName());
				// If the rename fails, the complete ".t" copy stays on the server, so the next
				// cycle finds equal sizes and retries only the rename.
				if (renameTo) {
					localfile.delete();
					result = UploadStatus.Upload_New_File_Success;
				} else {
					// 什么都不干,等待下一次重命名;
					result = UploadStatus.Upload_New_File_Rename;
				}
			} else {
				input.close();
				result = UploadStatus.Upload_New_File_Failed;
			}

		}
		return result;
	}

	/**
	 * 关闭连接ftp客户端
	 * 
	 * @param ftpClient
	 *            指定关闭的ftp客户端
	 * @throws IOException
	 */
	public static void disconnect(FTPSClient ftpClient) throws IOException {
		// Skips clients that are not connected, so it can run after a failed connect or twice in a
		// row.
		if (ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}
}
