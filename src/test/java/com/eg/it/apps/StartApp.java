package com.eg.it.apps;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Uses the classes the agent retransforms at start (Thread, Runtime, URLConnection) args[0] times,
 * args[1] ms apart; prints "pid &lt;pid&gt;" first and "done" at a normal end (StartIT).
 */
public class StartApp {
	public static void main(String[] args) throws Exception {
		System.out.println("pid " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		for (int i = Integer.parseInt(args[0]); i > 0; i--) {
			Thread t = new Thread(() -> {
			});
			t.start();
			t.join();
			Runtime.getRuntime().exec(new String[] { "true" }).waitFor();
			new File(".").toURI().toURL().openConnection().getInputStream().close();
			Thread.sleep(Long.parseLong(args[1]));
		}
		System.out.println("done");
	}
}
