/*
 * Pushes finished log files to a remote host by running the lftp command once per file, with
 * connection details and remote directories held in static fields that init overwrites.
 * upMainLogToFTP and upConfigLogToFTP each start an endless thread. Every minute it sends the
 * finished files of LogOp.URI_MAIN or LogOp.URI_CONFIG, using its own account and remote
 * directory. checkDir also places marker files in each local directory and clears the shared
 * FIRST_START flag the first time it creates them.
 */
package com.brimemex.op;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * LFTP 文件传输
 * LFTP可以断点续传
 */
public class LFTPUtil {
	
	public static String HOSTNAME = "203.0.113.10";
	public static int PORT = 53000;
	
	public static String MAIN_USERNAME = "YOUR_USERNAME";
	public static String MAIN_PASSWORD = "YOUR_PASSWORD";
	
	public static String CONFIG_USERNAME = "anonymous";
	public static String CONFIG_PASSWORD = "admin";
	
	/**
	 * Null until init runs; string concatenation would then build remote paths that begin with
	 * "null", so init has to precede the upload threads.
	 */
	public static String REMOTE_MAIN_LOG = null;
	public static String REMOTE_CONFIG_LOG = null;
	
	/**
	 * 第一次启动，只建立文件
	 */
	public static boolean FIRST_START = true;
		
	/**
	 * 初始化 FTP跳板机地址 端口号 用户名 密码
	 * @param hostname
	 * @param port
	 * @param mainUsername
	 * @param mainPassword
	 * @param configUsername
	 * @param configPassword
	 * @param remote_main_log
	 * @param remote_config_log
	 */
	public static void init(String hostname,int port,String mainUsername,String mainPassword,String configUsername,String configPassword,String remote_main_log,String remote_config_log){
		HOSTNAME = hostname;
		PORT = port;
		MAIN_USERNAME = mainUsername;
		MAIN_PASSWORD = mainPassword;
		CONFIG_USERNAME = configUsername;
		CONFIG_PASSWORD = configPassword;
		REMOTE_MAIN_LOG = remote_main_log;
		REMOTE_CONFIG_LOG = remote_config_log;
	}
	
	/**
	 * 每分钟自动把主库文件上传到跳板机
	 */
	public static void upMainLogToFTP(){
		// The upload runs first and the sleep follows. The catch sleeps too, so both success and
		// failure wait one minute before the next pass, and no exception ends the loop.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				while(true){
					try {		
						upLogToFTP(HOSTNAME, PORT, MAIN_USERNAME, MAIN_PASSWORD, LogOp.URI_MAIN, REMOTE_MAIN_LOG);
						//休眠一分钟
						Thread.sleep(1*60*1000);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(1*60*1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * 每分钟自动把外网日志文件上传到跳板机
	 */
	public static void upConfigLogToFTP(){
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				while(true){
					try {
						upLogToFTP(HOSTNAME, PORT, CONFIG_USERNAME, CONFIG_PASSWORD, LogOp.URI_CONFIG, REMOTE_CONFIG_LOG);
						//休眠一分钟
						Thread.sleep(1*60*1000);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(1*60*1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						continue;
					}
				}
			}
		});
		thread.start();
	}
		
	/**
	 * 把log文件通过FTP传输到指定服务器目录下
	 * @param hostName
	 * @param port
	 * @param username
	 * @param password
	 * @param localDir
	 * @param remoteDir
	 */
	private static void upLogToFTP(String hostName,int port,String username,String password,String localDir,String remoteDir) throws IOException, InterruptedException {
		// Each finished file gets its own lftp process, which runs to completion before the next
		// one starts. Success is logged only when lftp exits with 0. A nonzero exit is reported
		// only through the stderr lines echoed below, and the file stays local for the next pass.
		System.out.println(LogOp.LOG_PREFIX+"start to transmit log files by ftp.");
		ArrayList<File> filesList = getLogFiles(localDir);
		if (filesList==null) {
			System.out.println(LogOp.LOG_PREFIX+"log files directory path error, please configure it.");
			return;
		}
		if (filesList.size()==0) {
			return;
		}
		//使用-o 参数，先以临时名接收文件，传完后再改为最终文件名
		String cmd = "put -E -c {local} -o {remotetemp}; mv {remote} {finalname}; quit";
		String command = null;
		for(File tempFile:filesList){
			// {remotetemp} and {remote} expand to the same path. The local path is rebuilt from
			// localDir and the file name, not taken from the File object.
			command = cmd.replace("{local}",localDir+File.separator+tempFile.getName()).replace("{remotetemp}",remoteDir+File.separator+tempFile.getName()+".t")
					.replace("{remote}",remoteDir+File.separator+tempFile.getName()+".t").replace("{finalname}",remoteDir+File.separator+tempFile.getName());
			
			// 直接调用 lftp，参数不经过 shell 解析
			String[] cmds ={"lftp","-u",username+","+password,hostName+":"+port,"-e",command};
			Process p = Runtime.getRuntime().exec(cmds);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));
			String s = null;
			// stderr is echoed with the log prefix until lftp closes it, and only then is the exit
			// code awaited.
			while ((s = br.readLine()) != null) {
				System.out.println(LogOp.LOG_PREFIX+s);
			}
			p.getErrorStream().close();
			p.waitFor();
			if(p.exitValue()==0){
				System.out.println(LogOp.LOG_PREFIX+tempFile.getName()+" transmit success.");
			}
		}
	}
	
	/**
	 * 需要上传的文件
	 * @param dir
	 * @return
	 */
	private static ArrayList<File> getLogFiles(String dir){
		//获取log文件夹路径
		File logDir = new File(dir);
		// The selection is the same as the HTTP uploader's: only names ending in
		// LogOp.SUFFIX_FINISH, and null when checkDir fails.
		if(!checkDir(logDir)){
			return null;
		}
		File[] fileArray = logDir.listFiles();
		//本次需要上传的log文件
		ArrayList<File> resultList = new ArrayList<File>();
		for(File file:fileArray){
			//已完成的文件才可以被读取
			if(file.getName().endsWith(LogOp.SUFFIX_FINISH)){
				resultList.add(file);
			}
		}
		return resultList;
	}
	/**
	 * 验证文件路径是否正确
	 * @param file
	 * @return
	 */
	private static boolean checkDir(File file){
		if(file==null){
			System.out.println(LogOp.LOG_PREFIX+"the method parameters 'file' is null.");
			return false;
		}
		String filePath = file.getAbsolutePath();
		if(!file.exists()){
			if(!file.mkdirs()){
				System.out.println(LogOp.LOG_PREFIX+"the log files directory is not exist and create failed: "+filePath);
				return false;
			}else{
				System.out.println(LogOp.LOG_PREFIX+"the log files directory is not exist and create success: "+filePath);
			}
		}
		if(!file.isDirectory()){
			if(!file.mkdirs()){
			System.out.println(LogOp.LOG_PREFIX+"the log files directory is not exist and create failed: "+filePath);
				return false;
			}else{
				System.out.println(LogOp.LOG_PREFIX+"the log files directory is not exist and create success: "+filePath);
			}
		}
		//验证文件夹是否可以进行读写，创建测试文件
		File tempFile = new File(filePath+File.separator+"oplogtest.log.t");
		File testFile = new File(filePath+File.separator+"oplogtest.log");
		if(!tempFile.exists()){
			try {
				tempFile.createNewFile();
				testFile.createNewFile();
				FIRST_START = false;
				System.out.println(LogOp.LOG_PREFIX+"create a test file '"+filePath+File.separator+"oplogtest.log"+"' success.");
			} catch (IOException e) {
				System.out.println(LogOp.LOG_PREFIX+"create a test file '"+filePath+File.separator+"oplogtest.log"+"' failed.");
				e.printStackTrace();
			}
		}else{
			if(FIRST_START&&!testFile.exists()){
				try {
					testFile.createNewFile();
					System.out.println(LogOp.LOG_PREFIX+"create a test file '"+filePath+File.separator+"oplogtest.log"+"' success.");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns true once the directory exists, even if creating the markers failed.
		return true;
	}
}
