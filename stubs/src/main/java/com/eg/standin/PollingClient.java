package com.eg.standin;

/** Placeholder until its issue lands. */
final class PollingClient {

	static void run(String host, int port, int seconds, StandInSettings settings) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
