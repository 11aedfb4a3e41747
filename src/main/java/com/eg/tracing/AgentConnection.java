package com.eg.tracing;

import java.net.Socket;

/**
 * One TCP connection of this JVM to the monitoring agent (an OFFLOAD / DISCOVERY probe or a push
 * worker's session). Created unconnected by AgentConnectionOpener, which connects it.
 */
class AgentConnection extends Socket {

	private boolean offloadMode = false;

	boolean isEstablished() {
		return isConnected() && !isClosed();
	}

	void setOffloadMode(boolean offloadMode) {
		this.offloadMode = offloadMode;
	}
}
