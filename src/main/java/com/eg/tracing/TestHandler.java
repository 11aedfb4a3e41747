package com.eg.tracing;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Serves one poll of the monitoring agent on BTM_Port (push framing). The agent sends
 * writeInt(len) + a serialized ArrayList: the Entity map {"Entity": test, "PropsValuesByOrder":
 * props}, the Threshold map {"Threshold": test, pattern: "stalled/slow", ...} and the command
 * String "GET_DATA". The reply is one HashMap: "ACK" (tokens joined by "!;-;!"), and for GET_DATA
 * "MEASURES" (pattern -> double[tracked events]), "DD" (kind -> tree texts) and, when
 * TransactionFlowTest is on, "FLOW". An agent that may not be served gets the socket closed.
 */
final class TestHandler implements Runnable {

	private static final String DELIMITER = BtmConstants.DELIMITER;

	private final boolean isDesignatedAgent;
	private final Socket socket;

	TestHandler(boolean isDesignatedAgent, Socket socket) {
		this.isDesignatedAgent = isDesignatedAgent;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			if (!AgentConnector.mayServe(socket.getInetAddress(), isDesignatedAgent, System.currentTimeMillis())) {
				return;
			}
			socket.setSoTimeout(60000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			byte[] request = new byte[in.readInt()];
			in.readFully(request);
			ArrayList<?> elements = (ArrayList<?>) new AgentInputStream(new ByteArrayInputStream(request)).readObject();

			String test = "BusinessTransTest";
			StringBuilder ack = new StringBuilder();
			boolean getData = false;
			for (Object el : elements) {
				if (el instanceof HashMap<?, ?>) {
					HashMap<?, ?> map = (HashMap<?, ?>) el;
					if (map.get("Entity") != null) {
						test = (String) map.get("Entity");
						ArrayList<?> props = (ArrayList<?>) map.get("PropsValuesByOrder");
						if (props != null && props.size() > 0) {
							try {
								PropsManager.applyAgentProps(props, test);
								token(ack, test.equals("KBusinessTransTest") ? "KBTM_PROPS_OK" : "BTM_PROPS_OK");
							} catch (Exception e) {
								BtmLoggers.btmLog.warn("Props of {} not applied: {}", test, e.toString());
							}
						}
					} else if (map.get("Threshold") != null) {
						Hashtable<Object, Object> thresholds = new Hashtable<Object, Object>(map);
						String thresholdTest = (String) thresholds.remove("Threshold");
						if (thresholdTest.equals("KBusinessTransTest")) {
							PropsManager.parseKeyThresholds(thresholds);
							token(ack, "KBTM_THRESH_OK");
						} else {
							PropsManager.parseAutoThresholds(thresholds);
							token(ack, "BTM_THRESH_OK");
						}
					}
				} else if ("GET_DATA".equals(el)) {
					getData = true;
				}
			}

			HashMap<String, Object> reply = getData
					? AgentConnector.read(socket.getInetAddress(), test, System.currentTimeMillis())
					: new HashMap<String, Object>();
			reply.put("ACK", ack.toString());
			out.writeObject(reply);
			out.flush();
			SnapshotScheduler.onAgentStarted();
			AgentConnector.setTimeoutReset();
			BtmLoggers.btmLog.debug("Served {} of {}: {} patterns", test, socket.getInetAddress(),
					reply.get("MEASURES") != null ? ((HashMap<?, ?>) reply.get("MEASURES")).size() : 0);
		} catch (Exception e) {
			BtmLoggers.btmLog.warn("Unable to serve the agent {} {}", socket.getInetAddress(), e);
		} finally {
			try {
				socket.close();
			} catch (Exception logOrIgnore) {
			}
		}
	}

	private static void token(StringBuilder ack, String token) {
		if (ack.length() > 0) {
			ack.append(DELIMITER);
		}
		ack.append(token);
	}
}
