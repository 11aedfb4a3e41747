package com.eg.it.apps;

import com.eg.tracing.BtmLoggers;

/** Writes "tick <n>" to the BTMLog logger every 200 ms, for the logging IT. */
public class LoggingApp {
	public static void main(String[] args) throws InterruptedException {
		for (int n = 0;; n++) {
			BtmLoggers.btmLog.info("tick {}", n);
			Thread.sleep(200);
		}
	}
}
