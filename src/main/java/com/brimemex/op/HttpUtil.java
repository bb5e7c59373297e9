/*
 * Ships finished log files and disk-usage figures to an HTTP server whose host and port sit in
 * mutable static fields that init overwrites. Three start methods each launch an endless
 * background thread. Two of them post the finished files of LogOp.URI_MAIN or LogOp.URI_CONFIG
 * every minute through upLogToHTTP, as one multipart request. The third runs df on LogOp.URI_MAIN
 * every ten minutes and posts the used and total sizes as form parameters. Uploaded files are
 * deleted only after the server answers 200, so a failed post leaves them for the next cycle,
 * while test performs one synchronous round trip with a generated file.
 */
package com.brimemex.op;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * HTTP 传输类
 */
public class HttpUtil {
	public static String HTTP_MAIN_SERVLET = "HttpFileServer/UpMainServlet";
	public static String HTTP_CONFIG_SERVLET = "HttpFileServer/UpConfigServlet";
	public static String HTTP_DESK_SERVLET= "HttpFileServer/DeskServlet";
	/**
	 * These are defaults until init replaces them; every request rebuilds its URL from these
	 * fields, so a later init takes effect on the next cycle of each running thread.
	 */
	public static String HTTP_HOSTNAME = "localhost";
	public static int HTTP_PORT = 8080;
	/**
	 * Synchronous end-to-end check that first removes every .t file in LogOp.URI_MAIN, including
	 * the oplogtest.log.t marker that LFTPUtil.checkDir creates there. It then writes 100000 lines
	 * of 30 bytes (3,000,000 bytes) to a file named with LogOp.KEY_SERVER and the current millis,
	 * and posts it to the main servlet. On 200 the file is deleted; any other status throws and
	 * leaves the file in place, and the next call's .t sweep removes it.
	 */
	public static void test() throws Exception{
		File dir =new File(LogOp.URI_MAIN);
		boolean b=checkDir(dir);
		if (!b) {
			throw new Exception(LogOp.LOG_PREFIX+"log dir err.");
		}
		File[] files=dir.listFiles();
		for (File f:files) {
			if (f.getName().endsWith(".t")) {
				f.delete();
			}
		}
		File testFile = new File(dir.getAbsolutePath()+File.separator+"oplogtest-"+LogOp.KEY_SERVER+"-"+System.currentTimeMillis()+".t");
		FileOutputStream fos=new FileOutputStream(testFile,true);
		for (int i = 0; i < 100000; i++) {
			fos.write("ttttt|ttttt|ttttt|ttttt|ttttt\n".getBytes());
		}
		fos.flush();fos.close();
		String targetURL = "http://"+HTTP_HOSTNAME+":"+HTTP_PORT+"/"+HTTP_MAIN_SERVLET;
		// Post 请求
		PostMethod filePost = new PostMethod(targetURL);
		ArrayList<File> filesList = new ArrayList<File>();
		filesList.add(testFile);
		Part[] parts = new Part[filesList.size()];
		for ( int i = 0; i < filesList.size(); i++) {
			parts[i] = new FilePart(filesList.get(i).getName(), filesList.get(i));
		}
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost
				.getParams()));
		HttpClient client = new HttpClient();
		// Only the connect timeout is set, so the 10-second limit covers opening the socket, not
		// the transfer itself.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		int status = client.executeMethod(filePost);
		// The connection is released before the status is examined; status is already a plain int,
		// so nothing more is read from the response.
		filePost.releaseConnection();
		if (status == HttpStatus.SC_OK) {
			for(File tempFile:filesList){
				System.out.println(LogOp.LOG_PREFIX+"test file:"+tempFile.getName()+" transmit success.");
				boolean delSuccess = tempFile.delete();
				if(!delSuccess){
					System.out.println(LogOp.LOG_PREFIX+"delete test file:"+tempFile.getAbsolutePath()+" failed.");
				}
			}
		} else {
			System.out.println(LogOp.LOG_PREFIX+"test file:"+testFile.getAbsolutePath()+" transmit failed:"+status);
			throw new Exception(LogOp.LOG_PREFIX+"test file:"+testFile.getName()+" transmit failed.");
		}
	}
	
	/**
	 * 初始化 HTTP服务器地址 端口号
	 * @param httpHostname
	 * @param httpPort
	 */
	public static void init(String httpHostname,int httpPort){
		// Plain assignment with no validation; calling it before the start methods makes the first
		// cycle of each thread use these values.
		HTTP_HOSTNAME = httpHostname;
		HTTP_PORT = httpPort;
	}
	
	
	/**
	 * 把主库文件上传到HTTP服务器
	 */
	public static void upMainLogToHTTP(){
		// The sleep comes before the upload, so the first transfer happens one minute after start.
		// Any exception, including an interrupted sleep, is printed and the loop goes on, so no
		// exception ends this thread.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				while(true){
					try {
						//休眠一分钟
						Thread.sleep(60*1000);
						upLogToHTTP(HTTP_MAIN_SERVLET, LogOp.URI_MAIN);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * 把外网日志文件上传到网络
	 */
	public static void upConfigLogToHTTP(){
		// Same one-minute cycle as the main uploader, but it takes files from LogOp.URI_CONFIG and
		// posts them to the config servlet.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				while(true){
					try {
						//休眠一分钟
						Thread.sleep(60*1000);
						upLogToHTTP(HTTP_CONFIG_SERVLET, LogOp.URI_CONFIG);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * 获取磁盘使用情况并上报给网络
	 */
	public static void checkDeskToHTTP(){
		// Here the measurement runs first and the sleep follows. The extra sleep in the catch
		// means that after a failing df or post, the next attempt is also ten minutes away instead
		// of retrying at once.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				while(true){
					try {
						getDeskUsage(HTTP_DESK_SERVLET, LogOp.URI_MAIN);
						//休眠10分钟
						Thread.sleep(10*60*1000);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(10*60*1000);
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
	 * 把log文件通过HTTP传输到指定服务器目录下
	 * @param servlet
	 * @param localDir
	 */
	private static void upLogToHTTP(String servlet,String localDir)
			throws IOException, InterruptedException {
		// Returns quietly when there is nothing finished to send. All finished files go into one
		// multipart request, with each part named after its file. A non-200 status deletes
		// nothing, so the whole batch is sent again next cycle, and an IOException from the
		// request propagates to the calling thread loop.
		System.out.println(LogOp.LOG_PREFIX+"start to transmit log files by http.");
		ArrayList<File> filesList = getLogFiles(localDir);
		if (filesList==null) {
			System.out.println(LogOp.LOG_PREFIX+"log files directory path error, please configure it.");
			return;
		}
		// An empty list skips the request entirely, so no empty multipart post is ever sent.
		if (filesList.size()==0) {
			return;
		}
		String targetURL = "http://"+HTTP_HOSTNAME+":"+HTTP_PORT+"/"+servlet;
		// Post 请求
		PostMethod filePost = new PostMethod(targetURL);
		Part[] parts = new Part[filesList.size()];
		for ( int i = 0; i < filesList.size(); i++) {
			parts[i] = new FilePart(filesList.get(i).getName(), filesList.get(i));
		}
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost
				.getParams()));
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		int status = client.executeMethod(filePost);
		filePost.releaseConnection();
		if (status == HttpStatus.SC_OK) {
			for (File tempFile : filesList) {
			     // 删除已成功传完的文件
				System.out.println(LogOp.LOG_PREFIX+tempFile.getName()+" transmit success.");
				// A file that fails to delete stays in the directory and is uploaded again on the
				// next cycle.
				boolean delSuccess = tempFile.delete();
				if(!delSuccess){
					System.out.println(LogOp.LOG_PREFIX+"delete "+tempFile.getName()+" failed.");
				}
			}
		} else {
			System.out.println(LogOp.LOG_PREFIX+"log files transmit failed.");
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
		// Null means the directory could not be prepared, which the caller reports; an empty list
		// means only that nothing has the LogOp.SUFFIX_FINISH ending yet, so files still being
		// written under another name are left alone.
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
		// Returns true when the path is usable as a directory, creating it with any parents if it
		// is missing. If the path exists as a regular file, mkdirs returns false for it, so the
		// method returns false.
		if (file==null) {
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
		return true;
	}
	
	/**
	 * 检测磁盘使用情况
	 * @param servlet
	 * @param localDir
	 * @throws Exception 
	 */
	public static void getDeskUsage(String servlet, String localDir) throws Exception {
		// Parses the df output for the filesystem holding localDir into megabytes, then posts it
		// with a timestamp and LogOp.KEY_SERVER. A parsing failure is printed, and the post still
		// goes out with whatever was summed so far, starting from 0.0. Only df's standard output
		// is read.
		String command = "df -hl "+localDir;
		// 分区容量
		double totalHD = 0D;
		// 己用容量
		double usedHD = 0D;
		Process p = Runtime.getRuntime().exec(command);

		BufferedReader br = null;
		try {
			br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s = null;
			String[] strHDInfo = null;
			while ((s = br.readLine()) != null) {
				// m counts the non-empty tokens of a line: token 2 is size and token 3 is used. G
				// values are multiplied by 1024 and M values taken as is, so totals are in MB; T
				// values are first written as G and K values as M.
				// "/dev/sda1 50G 12G 36G 25% /" adds 51200 to totalHD and 12288 to usedHD. Header
				// words add nothing, and several lines are summed.
				int m = 0;
				strHDInfo = s.split(" ");
				for (String str : strHDInfo) {
					// 过滤为空的字符串
					if (str.trim().length() == 0) {
						continue;
					}
					m++;
					// T and K are converted first so that the G and M branches below handle them;
					// for example 1.5T becomes "1536.0G" and 512K becomes "0.5M".
					if ((m == 2 || m == 3) && str.endsWith("T")) {
						str = Double.parseDouble(str.substring(0, str.length() - 1)) * 1024 + "G";
					}
					if ((m == 2 || m == 3) && str.endsWith("K")) {
						str = Double.parseDouble(str.substring(0, str.length() - 1)) / 1024 + "M";
					}
					// Any token containing G enters this branch, not only one ending in it, but
					// only the second and third tokens are summed.
					if(str.indexOf("G")!=-1){
						if (m == 2) {
							if (!str.equals("") && !str.equals("0")) {
								totalHD += Double.parseDouble(str.substring(
										0, str.length() - 1)) * 1024;
							}
						}
						if (m == 3) {
							// 排除<none>的情况
							if (!str.equals("none") && !str.equals("0")) {
								usedHD += Double.parseDouble(str.substring(0,
										str.length() - 1)) * 1024;
							}
						}
					}
					if(str.indexOf("M")!=-1){
						if (m == 2) {
							if (!str.equals("") && !str.equals("0")) {
								totalHD += Double.parseDouble(str.substring(
										0, str.length() - 1));
							}
						}
						if (m == 3) {
							// 排除<none>的情况
							if (!str.equals("none") && !str.equals("0")) {
								usedHD += Double.parseDouble(str.substring(0,
										str.length() - 1));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			br.close();
		}
		HttpClient httpClient = new HttpClient();
		String targetURL = "http://"+HTTP_HOSTNAME+":"+HTTP_PORT+"/"+servlet;
		// Post 请求
		PostMethod postMethod = new PostMethod(targetURL+"?");
		//设置请求重试处理
		postMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
		String dateStr = df.format(new Date());
        //通过以下方法模拟页面参数提交
        postMethod.addParameter("dateStr", URLEncoder.encode(dateStr, "utf8"));
        // The totals are megabyte doubles such as "12288.0". URLEncoder leaves digits, dots and
        // hyphens unchanged, so the date and both numbers reach the form as they are.
        postMethod.addParameter("usedHD", URLEncoder.encode(String.valueOf(usedHD), "utf8"));
        postMethod.addParameter("totalHD", URLEncoder.encode(String.valueOf(totalHD), "utf8"));
        postMethod.addParameter("server", URLEncoder.encode(LogOp.KEY_SERVER, "utf8"));
        System.out.println(dateStr+" "+usedHD+" "+totalHD);
		try {
			// Failures of the report itself are logged and swallowed. The caller's loop therefore
			// sees only exceptions from running df, closing its reader or encoding the parameters.
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: "+ postMethod.getStatusLine());
	        }
		}catch (HttpException e) {
			System.out.println("Please check your provided http address!");
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			 postMethod.releaseConnection();
		}
	}
}
