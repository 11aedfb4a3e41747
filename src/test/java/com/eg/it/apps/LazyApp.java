package com.eg.it.apps;

/** Loads LazyApp$Target at once, then stays up for args[0] ms (LazyRetransformIT). */
public class LazyApp {

	public static class Target {
		public int work() {
			return 1;
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Target loaded: " + new Target().work());
		Thread.sleep(Long.parseLong(args[0]));
	}
}
