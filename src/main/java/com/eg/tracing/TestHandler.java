package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 5

import java.net.Socket;

final class TestHandler implements Runnable {

	TestHandler(boolean isDesignatedAgent, Socket socket) {
	}

	@Override
	public void run() {
	}
}
