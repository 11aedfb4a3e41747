package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 4

import java.net.Socket;

class AgentConnection extends Socket {

	boolean isEstablished() {
		return false;
	}

	void setOffloadMode(boolean offloadMode) {
	}
}
