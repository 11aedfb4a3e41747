package com.eg.tracing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AgentConnectionOpenerTest {

	/**
	 * No agent: a probe gets null, a worker a connection that is not established (OffloadSender
	 * calls isEstablished at once). An agent that sends no stream header: no input stream.
	 */
	@Test
	void connectionOutcomes() throws Exception {
		AgentConnectionOpener connector = new AgentConnectionOpener();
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

	/** The agent's configuration (an ArrayList of HashMaps) is read; an object of another class is refused. */
	@Test
	void repliesHoldOnlyTheAgentsMessageClasses() throws Exception {
		AgentConnectionOpener connector = new AgentConnectionOpener();
		try (ServerSocket agent = new ServerSocket(0)) {
			AgentConnection probe = connector.connect(true, agent.getLocalPort());
			try (Socket s = agent.accept()) {
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				ArrayList<Object> config = new ArrayList<Object>();
				config.add(new HashMap<String, String>());
				out.writeObject(config);
				out.writeObject(new Date());
				out.flush();
				ObjectInputStream in = connector.openInputStream(probe, false, "probe");
				assertTrue(in.readObject() instanceof ArrayList);
				assertThrows(InvalidClassException.class, in::readObject);
			}
			probe.close();
		}
	}
}
