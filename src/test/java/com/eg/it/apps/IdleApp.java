package com.eg.it.apps;

/** Does nothing for args[0] ms: a JVM that only carries the agent. */
public class IdleApp {
	public static void main(String[] args) throws InterruptedException {
		Thread.sleep(Long.parseLong(args[0]));
	}
}
