/*
 * Exercises LogOp's ways in, each checked by the file names and lines the writer threads produce.
 * The ways in are a properties file, a stream with a server id, a LogConfig, and the CLOSE_LOG and
 * IS_DEV switches. The finisher is also checked: it must rename past buckets of its own server
 * only and record them in finish_log_index.txt. Writing is asynchronous, so written polls the
 * folder instead of reading at once.
 */
package com.brimemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every init starts threads that read LogOp's statics and keep a channel per name, so each test
 * logs to channels of its own.
 */
public class LogOpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void quickFinisher() {
		// A short check interval lets the finisher act within the few seconds the polls wait.
		LogOp.FINISH_CHECK_INTERVAL = 100;
	}

	private static String properties(String server, File main, String config, String extra) {
		return "KEY_GAME=g\nKEY_SERVER=" + server + "\nURI_MAIN=" + main.getPath() + "\nURI_CONFIG=" + config + "\n" + extra;
	}

	/** Waits for the one file in dir whose name starts with prefix, and returns its name and text. */
	private static String written(File dir, String prefix) throws Exception {
		// 100 polls of 100 ms give 10 s. A match needs exactly one file with some content, so a
		// file created but still empty is not read yet.
		for (int i = 0; i < 100; i++) {
			File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
			if (files != null && files.length == 1 && files[0].length() > 0) {
				return files[0].getName() + ":" + FTPUtilTest.read(dir, files[0].getName());
			}
			Thread.sleep(100);
		}
		throw new AssertionError(prefix + " not written in " + dir);
	}

	@Test
	public void propertiesFileSendsChannelsToMainAndConfig() throws Exception {
		File main = tmp.newFolder(), config = tmp.newFolder(), shared = tmp.newFolder();
		File file = tmp.newFile();
		Files.write(file.toPath(), properties("s1", main, config.getPath(), "").getBytes("UTF-8"));
		LogOp.init(file.getPath());
		LogOp.log(LogOpChannel.LOGIN, "a", "b|c", null);
		LogOp.log("shop", "1001", "sword");
		// Columns are joined by "|", a "|" inside a column becomes "%sb" and null becomes empty,
		// so "a", "b|c", null gives "a|b%sbc|". Minutes end in 0 or 5, for five-minute buckets,
		// and the name may still end in .now.
		assertTrue(written(main, "g_s1_LOGIN_").matches("g_s1_LOGIN_\\d{8}_\\d\\d_[0-5][05]\\.log(\\.now)?:a\\|b%sbc\\|\n"));
		assertTrue(written(config, "g_s1_shop_").endsWith(":1001|sword\n"));

		// With URI_CONFIG blank, the named channel bag goes to the main folder. MIN_RANGE=60 gives
		// hourly buckets, so the minutes are 00.
		Files.write(file.toPath(), properties("s2", shared, "", "MIN_RANGE=60").getBytes("UTF-8"));
		LogOp.init(file.getPath());
		LogOp.log("bag", "x");
		assertTrue(written(shared, "g_s2_bag_").matches("g_s2_bag_\\d{8}_\\d\\d_00\\.log(\\.now)?:x\n"));
	}

	@Test
	public void streamWithServerIdNamesTheFiles() throws Exception {
		File main = tmp.newFolder();
		// The id "77", not KEY_SERVER s3, ends up in the file names.
		LogOp.init(new ByteArrayInputStream(properties("s3", main, "", "").getBytes("UTF-8")), "77");
		LogOp.log(LogOpChannel.REGISTER, "r");
		assertTrue(written(main, "g_77_REGISTER_").endsWith(":r\n"));
	}

	@Test
	public void closeLogAndIsDevStartNothing() throws Exception {
		File main = tmp.newFolder();
		int threads = Thread.activeCount();
		LogOp.init(new ByteArrayInputStream(properties("s4", main, "", "CLOSE_LOG=true").getBytes("UTF-8")), "88");
		LogOp.init(new ByteArrayInputStream(properties("s4", main, "", "IS_DEV=true").getBytes("UTF-8")));
		assertEquals(threads, Thread.activeCount());
		// Neither switch starts a thread or takes URI_MAIN from the properties.
		assertNotEquals(main.getPath(), LogOp.URI_MAIN);
	}

	@Test
	public void logConfigStartsTheWriterAndNeedsKeyGame() throws Exception {
		LogConfig c = new LogConfig();
		c.setKeyGame("g");
		c.setKeyServer("s5");
		c.setUriMain(new File(tmp.getRoot(), "logs/main").getPath());
		c.setLogRegion(5);
		int threads = Thread.activeCount();
		LogOp.init(c);
		assertEquals("the writer and the finisher", threads + 2, Thread.activeCount());
		LogOp.log(LogOpChannel.COST, "x", "y|z", null);
		assertTrue(written(new File(c.getUriMain()), "g_s5_COST_").endsWith(":x|y%sbz|\n"));

		// A key of only a space must be refused with a RuntimeException.
		c.setKeyGame(" ");
		try {
			LogOp.init(c);
			fail("a blank keyGame is refused");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void finisherRenamesPastBucketsOfThisServer() throws Exception {
		File main = tmp.newFolder();
		File own = new File(main, "g_s6_GOLD_20200101_10_00.log.now");
		// g_s60_ starts with g_s6, so keeping this file shows the finisher matches the whole
		// server key, not a prefix of it.
		File other = new File(main, "g_s60_GOLD_20200101_10_00.log.now");
		new FileOutputStream(own).close();
		new FileOutputStream(other).close();
		LogOp.init(new ByteArrayInputStream(properties("s6", main, "", "").getBytes("UTF-8")), "s6");
		File finished = new File(main, "g_s6_GOLD_20200101_10_00.log");
		for (int i = 0; i < 100 && !finished.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(finished.exists() && !own.exists() && other.exists());
		String index = FTPUtilTest.read(main, "finish_log_index.txt");
		// Each index line starts with the finished file name followed by a tab.
		assertTrue(index.startsWith("g_s6_GOLD_20200101_10_00.log\t"));
	}

	@Test(expected = Exception.class)
	public void missingPropertiesFileThrows() throws Exception {
		LogOp.init(new File(tmp.getRoot(), "none.properties").getPath());
	}
}
