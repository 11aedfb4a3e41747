package com.eg.standin;

/** Placeholder until its issue lands. */
final class PushServer {

	static void run(int port, StandInSettings settings) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
