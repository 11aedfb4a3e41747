package com.eg.standin;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import com.eg.jvmmonitor.JVMMetricData;
import com.eg.tracing.MethodInfo;

/**
 * Stand-in for the push (offload) side of the monitoring agent, the separate server program that a
 * BTM in push mode reports to. It is not that agent: it listens on one port, answers the BTM the way
 * the BTM's code expects and prints what it receives in readable lines.
 * <p>
 * Framing (fixed by the BTM): per connection the stand-in sends its ObjectOutputStream header at
 * once, then reads messages of the form writeInt(length) + serialized object, and replies to each
 * with one writeObject. Replies: "OFFLOAD - PING!;-;!&lt;guid&gt;" gets "OFFLOAD - PONG", a bare GUID
 * gets "COMPONENT_DISCOVERD_&lt;guid&gt;" (both probe connections are closed after the reply),
 * "HeartBeatCheck!;-;!&lt;guid&gt;" gets "HeartBeatCheck_OK", a transaction (MethodInfo), a JVM sample
 * (JVMMetricData) and "ACK4BTM_!;-;!..." get "OK". Given settings, the first heartbeat or data
 * message on a worker's session is answered instead with the configuration list (Entity, Threshold,
 * JVMTestsInfo and cpcInfo maps, then "OK"), once.
 */
final class PushServer {

	private static final String DELIMITER = "!;-;!";
	private static final String PING = "OFFLOAD - PING";
	private static final String HEARTBEAT = "HeartBeatCheck" + DELIMITER;
	private static final String ACK = "ACK4BTM_" + DELIMITER;

	private static final AtomicBoolean configPending = new AtomicBoolean();

	static void run(int port, StandInSettings settings) throws Exception {
		configPending.set(settings != null);
		ServerSocket server = new ServerSocket(port);
		print("stand-in monitoring agent (push) listening on port " + port
				+ (settings != null ? ", configuration for " + settings.getTest() + " to send once" : ""));
		while (true) {
			final Socket socket = server.accept();
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(socket, settings);
				}
			}, "stand-in " + socket.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}

	private static void serve(Socket socket, StandInSettings settings) {
		String peer = String.valueOf(socket.getRemoteSocketAddress());
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					break;
				}
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				Object message = read(bytes);
				Object reply;
				boolean probe = false;
				if (message instanceof String) {
					String text = (String) message;
					if (text.startsWith(PING)) {
						print("PING from " + peer + " JVM " + field(text, 1) + " -> OFFLOAD - PONG");
						reply = "OFFLOAD - PONG";
						probe = true;
					} else if (text.startsWith(HEARTBEAT)) {
						print("HEARTBEAT from " + peer + " JVM " + field(text, 1));
						reply = withConfig(settings, "HeartBeatCheck_OK", peer);
					} else if (text.startsWith(ACK)) {
						String[] parts = text.split(DELIMITER);
						StringBuilder tokens = new StringBuilder();
						for (int i = 2; i < parts.length; i++) {
							tokens.append(i > 2 ? " " : "").append(parts[i]);
						}
						print("ACK from " + peer + " JVM " + field(text, 1) + ": " + tokens);
						reply = "OK";
					} else if (!text.contains(DELIMITER)) {
						String guid = text.length() == 0 || text.equalsIgnoreCase("None") ? UUID.randomUUID().toString() : text;
						print("DISCOVERY from " + peer + " JVM " + text + " -> COMPONENT_DISCOVERD_" + guid);
						reply = "COMPONENT_DISCOVERD_" + guid;
						probe = true;
					} else {
						print("MESSAGE from " + peer + ": " + text);
						reply = "OK";
					}
				} else if (message instanceof MethodInfo) {
					printTransaction((MethodInfo) message);
					reply = withConfig(settings, "OK", peer);
				} else if (message instanceof JVMMetricData) {
					Map props = ((JVMMetricData) message).getProperties();
					TreeMap<Object, Object> values = new TreeMap<Object, Object>(props);
					Object guid = values.remove("JvmGUID");
					print("JVM SAMPLE JVM " + guid + " " + values);
					reply = withConfig(settings, "OK", peer);
				} else {
					print("DATA from " + peer + ": " + message);
					reply = "OK";
				}
				out.writeObject(reply);
				out.flush();
				out.reset();
				if (probe) {
					break;
				}
			}
		} catch (Exception e) {
			print("connection " + peer + " ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static Object read(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return in.readObject();
		} catch (Exception e) {
			return "(unreadable " + bytes.length + " bytes: " + e + ")";
		}
	}

	private static String field(String text, int index) {
		String[] parts = text.split(DELIMITER);
		return parts.length > index ? parts[index] : "-";
	}

	/**
	 * @return the configuration list ending with "OK" the first time settings are given, else the
	 *         plain reply
	 */
	private static Object withConfig(StandInSettings settings, String reply, String peer) {
		if (settings == null || !configPending.compareAndSet(true, false)) {
			return reply;
		}
		ArrayList<Object> config = new ArrayList<Object>();
		StringBuilder sent = new StringBuilder();
		String test = settings.getTest();
		if (!settings.getProps().isEmpty()) {
			HashMap<String, Object> entity = new HashMap<String, Object>();
			entity.put("Entity", test);
			entity.put("PropsValuesByOrder", new ArrayList<String>(settings.getProps()));
			config.add(entity);
			sent.append(" Entity ").append(test).append(" (").append(settings.getProps().size()).append(" props)");
		}
		if (!settings.getThresholds().isEmpty()) {
			String prefix = test.equals("KBusinessTransTest") ? "Thresh4KB>" : "Thresh4B>";
			HashMap<String, String> thresholds = new HashMap<String, String>();
			for (Map.Entry<String, String> e : settings.getThresholds().entrySet()) {
				thresholds.put(prefix + e.getKey(), e.getValue());
			}
			sent.append(" Threshold ").append(new TreeMap<String, String>(thresholds));
			thresholds.put("Threshold", test);
			config.add(thresholds);
		}
		if (!settings.getJvmTests().isEmpty()) {
			HashMap<String, String> jvmTests = new HashMap<String, String>(settings.getJvmTests());
			sent.append(" JVMTestsInfo ").append(new TreeMap<String, String>(jvmTests));
			jvmTests.put("JVMTestsInfo", test);
			config.add(jvmTests);
		}
		if (!settings.getCpc().isEmpty()) {
			HashMap<String, String> cpc = new HashMap<String, String>(settings.getCpc());
			sent.append(" cpcInfo ").append(new TreeMap<String, String>(cpc));
			cpc.put("cpcInfo", test);
			config.add(cpc);
		}
		config.add("OK");
		print("CONFIG sent to " + peer + ":" + sent);
		return config;
	}

	private static void printTransaction(MethodInfo root) {
		Map props = root.getProperties() == null ? new HashMap() : root.getProperties();
		Object url = props.get("RequestURI") != null ? props.get("RequestURI") : props.get("requestID");
		Object elapsed = props.get("ELAPSED");
		long duration = elapsed instanceof Number ? ((Number) elapsed).longValue() : time(root);
		Object classification = props.get("CLASSIFICATION");
		if (classification == null) {
			classification = classify(duration, props.get("SlowLimit"), props.get("StalledLimit")) + " (from the limits)";
		}
		StringBuilder text = new StringBuilder("TRANSACTION GUID " + props.get("GUID") + " URL " + url + " duration " + duration
				+ " ms classification " + classification + " (SlowLimit " + props.get("SlowLimit") + " ms, StalledLimit " + props.get("StalledLimit")
				+ " ms) status " + props.get("STATUS") + " JVM " + props.get("JvmGUID") + " app " + props.get("appName")
				+ " tier " + props.get("tierName"));
		Object childMap = props.get("CHILD_MAP");
		TreeMap<Object, Object> nodes = new TreeMap<Object, Object>(childMap instanceof Map ? (Map) childMap : new HashMap());
		for (Object node : nodes.values()) {
			if (!(node instanceof MethodInfo)) {
				continue;
			}
			MethodInfo mi = (MethodInfo) node;
			text.append("\n  ");
			for (MethodInfo p = mi.getParent(); p != null; p = p.getParent()) {
				text.append("  ");
			}
			long t = time(mi);
			text.append("node ").append(mi.getId()).append(' ').append(mi.getType()).append(' ').append(mi.getClassName())
					.append('.').append(mi.getMethodName()).append(' ').append(t < 0 ? "running" : t + " ms");
			if (mi.getId() != 0 && mi.getProperties() != null && !mi.getProperties().isEmpty()) {
				text.append(' ').append(new TreeMap<Object, Object>(mi.getProperties()));
			}
		}
		print(text.toString());
	}

	private static long time(MethodInfo mi) {
		return mi.getEndTime() > 0 ? mi.getEndTime() - mi.getStartTime() : -1;
	}

	private static String classify(long duration, Object slow, Object stalled) {
		if (stalled instanceof Number && duration > ((Number) stalled).doubleValue()) {
			return "STALLED";
		}
		if (slow instanceof Number && duration > ((Number) slow).doubleValue()) {
			return "SLOW";
		}
		return slow instanceof Number ? "HEALTHY" : "-";
	}

	private static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
