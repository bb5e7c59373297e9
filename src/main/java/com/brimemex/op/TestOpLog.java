/*
 * Manual test: initialises LogOp from a fixed file, then a non-daemon thread queues a LOGIN record
 * every five seconds. That thread keeps the JVM, and so LogOp's daemon threads, running.
 */
package com.brimemex.op;

public class TestOpLog {

	public static void main(String[] args) {
		try {
			LogOp.init("D:\\operlog.properties");
			Thread testThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(5000);
							LogOp.log(LogOpChannel.LOGIN, "1231","4561");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			testThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
