import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.brimemex.op.FTPSUtil;
import com.brimemex.op.FTPUtil;
import com.brimemex.op.HttpUtil;
import com.brimemex.op.LFTPUtil;
import com.brimemex.op.LogOp;
import com.brimemex.op.LogOpChannel;

/**
 * The caller's part, as a game server plays it: sets LogOp up, starts one uploader, then logs one
 * record a line of standard input (the first word is the channel, the others the columns) and keeps
 * running until it is stopped.
 * Usage: OpLogExample operlog.properties http|ftp|ftps|lftp host port
 * [mainUser mainPassword configUser configPassword remoteMainDir remoteConfigDir]
 */
public class OpLogExample {

	public static void main(String[] args) throws Exception {
		LogOp.init(args[0]);
		String host = args[2];
		int port = Integer.parseInt(args[3]);
		String[] a = Arrays.copyOfRange(args, 4, 10);
		if ("http".equals(args[1])) {
			HttpUtil.init(host, port);
			HttpUtil.test();
			HttpUtil.upMainLogToHTTP();
			HttpUtil.upConfigLogToHTTP();
			HttpUtil.checkDeskToHTTP();
		} else if ("ftp".equals(args[1])) {
			FTPUtil.init(host, port, a[0], a[1], a[2], a[3], a[4], a[5]);
			FTPUtil.upMainLogToFTP();
			FTPUtil.upConfigLogToFTP();
		} else if ("ftps".equals(args[1])) {
			FTPSUtil.init(host, port, a[0], a[1], a[2], a[3], a[4], a[5]);
			FTPSUtil.upMainLogToFTP();
			FTPSUtil.upConfigLogToFTP();
		} else if ("lftp".equals(args[1])) {
			LFTPUtil.init(host, port, a[0], a[1], a[2], a[3], a[4], a[5]);
			LFTPUtil.upMainLogToFTP();
			LFTPUtil.upConfigLogToFTP();
		} else {
			throw new IllegalArgumentException("unknown transport: " + args[1]);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Object[] columns = Arrays.copyOfRange(words, 1, words.length);
			LogOpChannel channel = null;
			for (LogOpChannel c : LogOpChannel.values()) {
				if (c.name().equals(words[0])) {
					channel = c;
				}
			}
			if (channel != null) {
				LogOp.log(channel, columns);
			} else {
				LogOp.log(words[0], columns);
			}
		}
	}
}
