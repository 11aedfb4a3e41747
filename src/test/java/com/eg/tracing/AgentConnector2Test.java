package com.eg.tracing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class AgentConnector2Test {

	/**
	 * No agent: a probe gets null, a worker a connection that is not established (OffloadSender
	 * calls isEstablished at once). An agent that sends no stream header: no input stream.
	 */
	@Test
	void connectionOutcomes() throws Exception {
		AgentConnector2 connector = new AgentConnector2();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertNull(connector.connect(true, port));
		AgentConnection worker = connector.connect(false, port);
		assertFalse(worker.isEstablished());
		assertNull(connector.openOutputStream(worker, "worker"));

		try (ServerSocket silent = new ServerSocket(0)) {
			AgentConnection probe = connector.connect(true, silent.getLocalPort());
			assertTrue(probe.isEstablished());
			assertNotNull(connector.openOutputStream(probe, "probe", silent.getLocalPort()));
			assertNull(connector.openInputStream(probe, false, "probe"));
			probe.close();
		}
	}
}
