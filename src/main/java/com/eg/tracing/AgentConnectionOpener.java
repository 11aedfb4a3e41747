package com.eg.tracing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Opens the connections of this JVM to the monitoring agent at AGENT_IP: the short OFFLOAD /
 * DISCOVERY probes of AgentChecker and the persistent sessions of the OffloadSender workers. On
 * each connection the BTM writes first (ObjectOutputStream header, then length-prefixed
 * serialized messages) and reads one object per message as the reply.
 */
final class AgentConnectionOpener {

	/**
	 * @param probe true for an OFFLOAD / DISCOVERY probe, false for a push worker's session
	 * @return the connection; a probe that cannot connect gives null, a worker gets a connection
	 *         that is not established
	 */
	AgentConnection connect(boolean probe, int port) {
		AgentConnection connection = new AgentConnection();
		String agentIp = AgentConfig.getAgentIp();
		int timeout = AgentConfig.getSocketTimeout();
		try {
			connection.connect(new InetSocketAddress(agentIp, port), timeout);
			connection.setSoTimeout(timeout);
			BtmLoggers.btmLog.debug("Connected to the agent {}:{} ({})", agentIp, port, probe ? "probe" : "worker");
		} catch (Exception e) {
			try {
				connection.close();
			} catch (IOException ce) {
			}
			if (probe) {
				BtmLoggers.btmLog.debug("Agent {}:{} is not reachable: {}", agentIp, port, e.toString());
				return null;
			}
			BtmLoggers.btmLog.warn("Agent {}:{} is not reachable: {}", agentIp, port, e.toString());
		}
		if (!probe) {
			AgentConfig.checkAgentConnection(connection.isEstablished());
		}
		return connection;
	}

	ObjectOutputStream openOutputStream(AgentConnection connection, String threadName) {
		return openOutputStream(connection, threadName, connection == null ? -1 : connection.getPort());
	}

	/**
	 * Opens the stream and sends its header.
	 *
	 * @return null when the connection is missing, not established or fails
	 */
	ObjectOutputStream openOutputStream(AgentConnection connection, String threadName, int port) {
		if (connection == null || !connection.isEstablished()) {
			return null;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
			out.flush();
			return out;
		} catch (IOException e) {
			BtmLoggers.btmLog.warn("{} Unable to open the output stream to the agent port {}: {}", threadName, port, e.toString());
			return null;
		}
	}

	/**
	 * Waits up to AGENT_SOCKET_TIMEOUT for the agent's stream header; replies are read with the same
	 * timeout and hold only the agent's message classes (AgentInputStream).
	 *
	 * @param persistent true for a worker's session, false for a probe
	 * @return null when the agent sends no stream header in time or the connection fails
	 */
	ObjectInputStream openInputStream(AgentConnection connection, boolean persistent, String threadName) {
		if (connection == null || !connection.isEstablished()) {
			return null;
		}
		try {
			connection.setSoTimeout(AgentConfig.getSocketTimeout());
			return new AgentInputStream(connection.getInputStream());
		} catch (SocketTimeoutException e) {
			BtmLoggers.btmLog.warn("{} No stream header from the agent {} within {} ms ({})", threadName,
					connection.getRemoteSocketAddress(), AgentConfig.getSocketTimeout(), persistent ? "session" : "probe");
		} catch (IOException e) {
			BtmLoggers.btmLog.warn("{} Unable to open the input stream from the agent {}: {}", threadName,
					connection.getRemoteSocketAddress(), e.toString());
		}
		return null;
	}

	void closeOutputStream(ObjectOutputStream out, String threadName) {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			BtmLoggers.btmLog.debug("{} Closing the output stream failed: {}", threadName, e.toString());
		}
	}
}
