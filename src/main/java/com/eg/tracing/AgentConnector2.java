package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 4

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class AgentConnector2 {

	AgentConnection connect(boolean probe, int port) {
		return null;
	}

	ObjectOutputStream openOutputStream(AgentConnection connection, String threadName) {
		return null;
	}

	ObjectOutputStream openOutputStream(AgentConnection connection, String threadName, int port) {
		return null;
	}

	ObjectInputStream openInputStream(AgentConnection connection, boolean persistent, String threadName) {
		return null;
	}

	void closeOutputStream(ObjectOutputStream out, String threadName) {
	}
}
