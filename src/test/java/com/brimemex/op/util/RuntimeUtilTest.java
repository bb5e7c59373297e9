/*
 * Checks that RuntimeUtil.exec runs a whole shell command line and returns its trimmed output, and
 * that it refuses an empty or null command. Also checks that FileUtil.isFileFree reports false
 * while a stream is open on a file and true after it closes.
 */
package com.brimemex.op.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void execRunsTheWholeCommand() throws Exception {
		assertEquals("hi there", RuntimeUtil.exec("echo '  hi there  '"));
		// 200000 bytes on standard error must not stall the command before "done" is read; the 20
		// s timeout fails the test if it does.
		assertEquals("done", RuntimeUtil.exec("head -c 200000 /dev/zero >&2; echo done"));
		for (String command : new String[] { "", null }) {
			try {
				RuntimeUtil.exec(command);
				fail("refused: " + command);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void fileIsFreeOnceNoStreamHoldsIt() throws Exception {
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		assertFalse(FileUtil.isFileFree(file));
		out.close();
		assertTrue(FileUtil.isFileFree(file));
	}
}
