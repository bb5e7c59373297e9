/*
 * Queues operation-log records in memory and writes them as pipe-separated lines to time-bucketed
 * files through two daemon threads that init starts. log() only enqueues. The writer thread takes
 * each record and picks URI_MAIN for LogOpChannel values or URI_CONFIG for string channels. It
 * then appends to a per-channel file named from the game key, server key, channel and a
 * date-hour-minute-bucket stamp, ending in .log.now. Every FINISH_CHECK_INTERVAL the finisher
 * thread closes and renames earlier buckets' files to .log and appends their names to an index
 * file. Both threads share the static maps, and nothing is written to disk until init has run.
 */
package com.brimemex.op;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class LogOp {
	
	/**
	 * Pause between finisher scans, in milliseconds (10 seconds).
	 */
	public static long FINISH_CHECK_INTERVAL = 10 * 1000;
	public static String LOG_PREFIX = "oplog message ------------------------ ";
	public static String URI_MAIN;
	public static String URI_CONFIG;
	public static String KEY_GAME;
	public static String KEY_SERVER;
	public static String SUFFIX_NOW = ".log.now";
	public static String SUFFIX_FINISH = ".log";
	public static String SUFFIX_INDEX = ".txt";
	public static String DATE_FORMAT = "yyyyMMdd_HH";
	/**
	 * Width in minutes of a file's time bucket; with 5, minute 37 falls in bucket 35.
	 */
	public static int MIN_RANGE = 5;
	
	/**
	 * Open channel per channel name, replaced when the bucket stamp changes.
	 */
	public static final Map<String, FileChannel> channelMap = new HashMap<String, FileChannel>();
	/**
	 * Bucket stamp each channel was opened for, compared with the current stamp by getChannel.
	 */
	public static final Map<FileChannel, String> dateMap = new HashMap<FileChannel, String>();
	/**
	 * Stream and channel per file name, looked up by the finisher so it can close a file before
	 * renaming it.
	 */
	public static final Map<String, FileOutputStream> finishOutMap = new HashMap<String, FileOutputStream>();
	public static final Map<String, FileChannel> finishChannelMap = new HashMap<String, FileChannel>();
	/**
	 * Owning stream of each channel, closed together with the channel on rollover.
	 */
	public static final Map<FileChannel, FileOutputStream> outputMap = new HashMap<FileChannel, FileOutputStream>();
	/**
	 * Unbounded queue of {channel, params} pairs filled by log() and drained by the writer thread.
	 */
	public static final LinkedBlockingQueue<Object[]> datas = new LinkedBlockingQueue<Object[]>();
	
	/**
	 * Demo loop that initialises from a fixed properties path and queues a LOGIN record every 10
	 * seconds.
	 */
	public static void main(String[] args) throws Exception {
		LogOp.init("D:\\operlog.properties");
		int i = 0;
		while(true) {
			LogOp.log(LogOpChannel.LOGIN, "aaa" + ++i, "bbb" + i, "ccc" + i);
			System.out.println(i);
			Thread.sleep(10 * 1000);
		}
	}
	
	/**
	 * 初始化 操作日志 组件，参数为 应用的配置文件（需要包含 操作日志 相关配置）
	 */
	public static void init(InputStream ins) throws Exception {
		Properties p = new Properties();
		try {
			// The stream is read but not closed here, so the caller still owns it.
			p.load(ins);
		} catch (IOException e) {
			System.out.println(LOG_PREFIX + "read config file error, please check path.");
			e.printStackTrace();
			throw new Exception(LOG_PREFIX + "config operlog.properties.");
		}
		toInit(p);
	}

	/**
	 * Same as the one-argument form, except that the server key comes from serverId rather than
	 * the KEY_SERVER property.
	 */
	public static void init(InputStream ins, String serverId) throws Exception {
		Properties p = new Properties();
		try {
			p.load(ins);
		} catch (IOException e) {
			System.out.println(LOG_PREFIX + "read config file error, please check path.");
			e.printStackTrace();
			throw new Exception(LOG_PREFIX + "config operlog.properties.");
		}
		toInit(p,serverId);
	}

	
	/**
	 * Loads properties from a file path; a read failure is printed and rethrown, so toInit never
	 * runs.
	 */
	public static void init(String url) throws Exception {
		Properties p = new Properties();
		try {
			File pf = new File(url);
			InputStream is = new FileInputStream(pf);
			p.load(is);
			is.close();
		} catch (IOException e) {
			System.out.println(LOG_PREFIX + "read config file error, please check path.");
			e.printStackTrace();
			throw new Exception();
		}
		toInit(p);
	}
	/**
	 * File-path variant that takes the server key from serverId.
	 */
	public static void init(String url,String serverId) throws Exception {
		Properties p = new Properties();
		try {
			File pf = new File(url);
			InputStream is = new FileInputStream(pf);
			p.load(is);
			is.close();
		} catch (IOException e) {
			System.out.println(LOG_PREFIX + "read config file error, please check path.");
			e.printStackTrace();
			throw new Exception();
		}
		toInit(p,serverId);
	}
	
	/**
	 * 使用配置对象初始化
	 * @param config
	 */
	public static void init(LogConfig config) throws Exception{
		
		// When switched off, no thread starts and queued records are never written.
		boolean CLOSE_LOG= config.isCloseLog();
		if (CLOSE_LOG) {
			System.out.println(LOG_PREFIX + "IS_DEV is true, return and do nothing.");
			return;
		}
		KEY_GAME = config.getKeyGame();
		if(StringUtils.isBlank(KEY_GAME)) {
			throw new RuntimeException(" KEY_GAME property is nesscery in operlog.properties file! ");
		}
		KEY_SERVER = config.getKeyServer();
		if(StringUtils.isBlank(KEY_SERVER)) {
			throw new RuntimeException(" KEY_SERVER property is nesscery in operlog.properties file! ");
		}
		// Unlike toInit, there is no fallback to 5; the config value is used as given.
		MIN_RANGE = config.getLogRegion();
		URI_MAIN = config.getUriMain();
		// A null or empty secondary directory falls back to the main one, so string channels then
		// write beside the enum channels.
		if(config.getUriConfig()!= null && !"".equals(config.getUriConfig())){
			URI_CONFIG = config.getUriConfig();
		}else{
			URI_CONFIG = URI_MAIN;
		}
		// Both threads are daemons, so they end with the JVM.
		logHandle();
		finishHandle();
	}
	
	/**
	 * 真实初始化配置方法，先初始化配置，并且开启 完成日志 与 日志写入 两个守护线程
	 * @param p
	 */
	public static void toInit(Properties p,String serverId) throws Exception {
		// This variant's off switch is CLOSE_LOG, while the one-argument toInit checks IS_DEV.
		boolean CLOSE_LOG= Boolean.parseBoolean(p.getProperty("CLOSE_LOG"));
		if (CLOSE_LOG) {
			System.out.println(LOG_PREFIX + "CLOSE_LOG is true, return and do nothing.");
			return;
		}
		KEY_GAME = p.getProperty("KEY_GAME");
		KEY_SERVER = serverId;
		URI_MAIN = p.getProperty("URI_MAIN");
		if(p.getProperty("URI_CONFIG")!= null && !"".equals(p.getProperty("URI_CONFIG"))){
			URI_CONFIG = p.getProperty("URI_CONFIG");
		}else{
			URI_CONFIG = URI_MAIN;
		}
		if(p.getProperty("MIN_RANGE")!= null && !"".equals(p.getProperty("MIN_RANGE"))){
			// A non-numeric value throws NumberFormatException out of init before any thread
			// starts.
			MIN_RANGE = Integer.parseInt(p.getProperty("MIN_RANGE"));
		}else{
			MIN_RANGE = 5;
		}
		
		logHandle();
		finishHandle();
	}
	public static void toInit(Properties p) throws Exception {
		// Boolean.parseBoolean yields false for an absent property, so logging is on unless IS_DEV
		// is set to true.
		boolean isDev = Boolean.parseBoolean(p.getProperty("IS_DEV"));
		if (isDev) {
			System.out.println(LOG_PREFIX + "IS_DEV is true, return and do nothing.");
			return;
		}
		KEY_GAME = p.getProperty("KEY_GAME");
		KEY_SERVER = p.getProperty("KEY_SERVER");
		URI_MAIN = p.getProperty("URI_MAIN");
		if(p.getProperty("URI_CONFIG")!= null && !"".equals(p.getProperty("URI_CONFIG"))){
			URI_CONFIG = p.getProperty("URI_CONFIG");
		}else{
			URI_CONFIG = URI_MAIN;
		}
		if(p.getProperty("MIN_RANGE")!= null && !"".equals(p.getProperty("MIN_RANGE"))){
			MIN_RANGE = Integer.parseInt(p.getProperty("MIN_RANGE"));
		}else{
			MIN_RANGE = 5;
		}
		logHandle();
		finishHandle();
	}
	
	/**
	 * 提供给外部的 log 方法
	 * channel 为日志写入的对应通道
	 * 参数表示操作日志内容，每个参数对应存储时的一列，内容若包含  | 字符，则会自动替换为 %sb
	 */
	public static void log(LogOpChannel logChannelMain,Object... params) {

		try {
			// put on an unbounded queue returns at once; the line is written later by the writer
			// thread.
			datas.put(new Object[] { logChannelMain, params });
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void log(String logChannelConfig,Object... params) {

		try {
			// A String channel routes the record to URI_CONFIG in logWrite, whereas an enum
			// channel goes to URI_MAIN.
			datas.put(new Object[] { logChannelConfig, params });
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 完成后处理线程，在此线程负责不断汇总已经完成的日志，并记入 完成文件索引文件
	 */
	private static void finishHandle() {
		Thread finishHandleThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// The thread sleeps before scanning, so the first scan runs one interval
						// after init; when both URIs are equal, the same directory is scanned
						// twice.
						Thread.sleep(FINISH_CHECK_INTERVAL);
						finishHandle(URI_MAIN);
						finishHandle(URI_CONFIG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		finishHandleThread.setDaemon(true);
		finishHandleThread.start();
	}

	private static void finishHandle(String uri) throws IOException{
		// Stamp of the current bucket; files ending in it are still being written and are left
		// alone.
		final String fileNowSuffix = createDate() + SUFFIX_NOW;
		File dir = new File(uri);
		File[] pastFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(SUFFIX_NOW) && !name.endsWith(fileNowSuffix)) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when the directory is missing or unreadable.
		if(pastFiles == null){
			return;
		}
		for (File f : pastFiles) {
			// Only files carrying this server's key are finished, so other servers' files in a
			// shared directory are left alone.
			if(f.getName().indexOf("_"+KEY_SERVER+"_") != -1){
				// For example, g1_s1_LOGIN_<stamp>.log.now becomes g1_s1_LOGIN_<stamp>.log.
				String newName = f.getPath().replace(SUFFIX_NOW, SUFFIX_FINISH);
				File newFile = new File(newName);
				// The cached stream and channel for this file are closed before the rename.
				if (finishOutMap.get(f.getName()) != null && finishChannelMap.get(f.getName()) != null) {
					finishOutMap.get(f.getName()).close();
					finishChannelMap.get(f.getName()).close();
				}
				// A file that could not be renamed is tried again on the next scan, and indexed only once renamed.
				if (!f.renameTo(newFile)) {
					continue;
				}
				// Index finish_log_index.txt in the same directory gets one line per finished
				// file: its name, a tab and the finish time.
				File file = new File(createIndexFilePath(uri,"index"));
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file, true);
				FileChannel outputChannel = fos.getChannel();
				String str = newFile.getName() + "\t"
						+ formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "\n";
				ByteBuffer bb = ByteBuffer.wrap(str.getBytes());
				outputChannel.write(bb);
				outputChannel.close();
				fos.close();
			}
		}
	}

	/**
	 * 日志写入处理，不断从 内存队列中弹出待写入数据，进行写入处理
	 */
	private static void logWrite() throws Exception {
		// Blocks until a record is queued.
		Object[] data = datas.take();
		Object logChannel = data[0];
		Object[] params = (Object[]) data[1];
		final String channel = logChannel.toString();
		String uri ;
		if(logChannel instanceof LogOpChannel){
			uri = URI_MAIN;
		}else{
			uri = URI_CONFIG;
		}
		// May close the previous bucket's file and open a new one.
		FileChannel outputChannel = getChannel(uri, channel);
		String str = createLog(params) + "\n";
		// getBytes uses the platform default charset.
		ByteBuffer bb = ByteBuffer.wrap(str.getBytes());
		// If the channel is not open, the line is not written.
		if (outputChannel.isOpen()) {
			outputChannel.write(bb);
		}
	}
	
	/**
	 * 日志写入线程的循环执行
	 */
	private static void logHandle() {
		// A failing record is printed and the loop moves on to the next one.
		Thread logHandleThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						logWrite();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		logHandleThread.setDaemon(true);
		logHandleThread.start();
	}

	/**
	 * 从缓存中取出对应日志记录写入的流，
	 * 若取到已经不能更新时间段的流，则关闭并重新创建流，更新流至缓存
	 */
	private static FileChannel getChannel(String uri, String logChannel) {
		FileChannel outputChannel = channelMap.get(logChannel);
		if (outputChannel == null) {
			outputChannel = createChannel(uri, logChannel);
		}
		String date = dateMap.get(outputChannel);
		// When the stamp has moved to a new bucket, for example from _10_30 to _10_35 with
		// MIN_RANGE 5, the old stream is closed and a new file is opened. The old .log.now file is
		// left for the finisher.
		if (!createDate().equals(date)) {
			try {
				outputChannel.close();
				outputMap.get(outputChannel).close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			outputChannel = createChannel(uri, logChannel);
		}
		return outputChannel;
	}

	/**
	 * 创建 日志写出流 至缓存
	 */
	private static FileChannel createChannel(String uri, String logChannel) {
		try {
			File dir = new File(uri);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(createFilePathByKey(uri, logChannel));
			if (!file.exists()) {
				file.createNewFile();
			}
			// Append mode lets a restart within the same bucket continue the existing file.
			FileOutputStream fos = new FileOutputStream(file, true);
			FileChannel outputChannel = fos.getChannel();
			// The new channel is registered in all five maps, so both the writer and the finisher
			// can reach it.
			channelMap.put(logChannel, outputChannel);
			dateMap.put(outputChannel, createDate());
			outputMap.put(outputChannel, fos);
			finishOutMap.put(file.getName(), fos);
			finishChannelMap.put(file.getName(), outputChannel);
			return outputChannel;
		} catch (Exception e) {
			throw new RuntimeException(LOG_PREFIX + "init log file error" , e);
		}
	}

	/**
	 * 根据 key 得到对应文件路径
	 */
	private static String createFilePathByKey(String uri, String key) {
		// For example, game g1, server s1 and channel LOGIN at 10:37 with MIN_RANGE 5 give
		// uri/g1_s1_LOGIN_<yyyyMMdd>_10_35.log.now.
		return uri + "/" + KEY_GAME + "_" + KEY_SERVER + "_" + key + "_" + createDate() + SUFFIX_NOW;
	}

	/**
	 * 创建 完成文件索引文件路径
	 */
	private static String createIndexFilePath(String uri, String key) {
		return uri + "/" + "finish" + "_" + "log" + "_" + key + SUFFIX_INDEX;
	}

	/**
	 * 创建日期分钟后缀
	 */
	private static String createMin(long time) {
		int i = intValue(DateFormatUtils.format(time, "mm"));
		// Rounds down to the start of the bucket: minute 37 with MIN_RANGE 5 gives 35, and minute
		// 7 gives 5, padded to "05".
		int result = i - i % MIN_RANGE;
		if (result < 10) {
			return "0" + result;
		} else {
			return String.valueOf(result);
		}
	}

	private static int intValue(String value) {
		// Empty or non-numeric text gives 0.
		if (StringUtils.isNotEmpty(value) && NumberUtils.isNumber(value)) {
			return Double.valueOf(value).intValue();
		}
		return 0;
	}

	/**
	 * 创建日期后缀
	 */
	private static String createDate() {
		long now = System.currentTimeMillis();
		// The resulting stamp looks like yyyyMMdd_HH_mm, with minutes rounded down to the bucket.
		// It is used in file names, in rollover checks and in the finisher's filter.
		return formatTimestamp(now, DATE_FORMAT) + "_" + createMin(now);
	}

	/**
	 * 创建日志内容
	 */
	private static String createLog(Object... params) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			// A null becomes an empty column, and a | inside a value becomes %sb, so the column
			// count stays fixed; ("a|b", null, 3) gives a%sbb||3.
			result.append(params[i] != null ? params[i].toString().replace("|", "%sb") : "");
			if (i != params.length - 1) {
				result.append("|");
			}
		}
		return result.toString();
	}

	/**
	 * 格式化时间
	 */
	private static String formatTimestamp(long timestamp, String pattern) {
		Date date = new Date(timestamp);
		// A fresh SimpleDateFormat per call keeps the non-thread-safe formatter from being shared
		// between the writer and finisher threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(date);
	}

}
