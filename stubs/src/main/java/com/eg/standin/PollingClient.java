package com.eg.standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the monitoring agent's polling side (not the real agent): every N seconds it
 * connects to the BTM's BTM_Port, sends a test request (the Entity map with the test and its props
 * list, the Threshold map, "GET_DATA") and prints the reply: the ACK tokens, one MEASURE line per URL
 * pattern, the detailed diagnosis of the kept transactions node by node, and the transaction flow
 * per pattern when TransactionFlowTest is on.
 */
final class PollingClient {

	/** PropsManager's TRACKED_EVENT_NAMES: the order of the values of a pattern. */
	private static final String[] EVENTS = {"ALL_URLS", "SLOW_URLS", "ERROR_URLS", "STALLED_URLS", "SQL", "FIRST_ALL",
			"FIRST_SLOW", "FIRST_ERROR", "FIRST_STALLED", "CPU_TIME", "BLOCK_TIME", "WAIT_TIME"};

	static void run(String host, int port, int seconds, StandInSettings settings) throws Exception {
		while (true) {
			poll(host, port, settings, System.out);
			Thread.sleep(seconds * 1000L);
		}
	}

	/** One poll; prints the reply, or why there is none. */
	static void poll(String host, int port, StandInSettings settings, PrintStream print) {
		String test = settings != null ? settings.getTest() : "BusinessTransTest";
		print.println("POLL " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + host + ":" + port + " " + test);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(60000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			byte[] request = serialize(request(test, settings));
			out.writeInt(request.length);
			out.write(request);
			out.flush();
			print(in.readObject(), print);
		} catch (EOFException e) {
			print.println("REFUSED connection closed without a reply (not the designated or registered agent)");
		} catch (Exception e) {
			print.println("FAILED " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception ignore) {
			}
		}
		print.flush();
	}

	private static ArrayList<Object> request(String test, StandInSettings settings) {
		ArrayList<Object> request = new ArrayList<Object>();
		HashMap<String, Object> entity = new HashMap<String, Object>();
		entity.put("Entity", test);
		entity.put("PropsValuesByOrder", settings != null ? settings.getProps() : new ArrayList<String>());
		request.add(entity);
		if (settings != null && !settings.getThresholds().isEmpty()) {
			HashMap<String, String> thresholds = new HashMap<String, String>(settings.getThresholds());
			thresholds.put("Threshold", test);
			request.add(thresholds);
		}
		request.add("GET_DATA");
		return request;
	}

	private static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static void print(Object reply, PrintStream print) {
		Map<String, Object> map = (Map<String, Object>) reply;
		print.println("ACK " + map.get("ACK"));
		Map<String, double[]> measures = (Map<String, double[]>) map.get("MEASURES");
		if (measures != null) {
			for (Map.Entry<String, double[]> e : new TreeMap<String, double[]>(measures).entrySet()) {
				StringBuilder line = new StringBuilder("MEASURE ").append(e.getKey());
				double[] values = e.getValue();
				for (int i = 0; i < values.length && i < EVENTS.length; i++) {
					line.append(' ').append(EVENTS[i]).append('=').append((long) values[i]);
				}
				print.println(line);
			}
		}
		Map<String, ArrayList<String>> dd = (Map<String, ArrayList<String>>) map.get("DD");
		if (dd != null) {
			for (Map.Entry<String, ArrayList<String>> e : new TreeMap<String, ArrayList<String>>(dd).entrySet()) {
				for (String text : e.getValue()) {
					printDiagnosis(e.getKey(), text, print);
				}
			}
		}
		Map<String, Map<String, double[]>> flow = (Map<String, Map<String, double[]>>) map.get("FLOW");
		if (flow != null) {
			for (Map.Entry<String, Map<String, double[]>> e : new TreeMap<String, Map<String, double[]>>(flow).entrySet()) {
				for (Map.Entry<String, double[]> f : new TreeMap<String, double[]>(e.getValue()).entrySet()) {
					print.println("FLOW " + e.getKey() + " " + f.getKey() + " " + Arrays.toString(f.getValue()));
				}
			}
		}
	}

	/** Header row pattern#=#requestID#=#GUID#=#elapsed, then rows order#=#time#=#method#=#type[*#*]order#=#details. */
	private static void printDiagnosis(String kind, String text, PrintStream print) {
		String[] rows = text.split("%\\*%");
		String[] head = rows[0].split("#=#", -1);
		print.println("DD " + kind + " " + String.join(" ", head) + " ms");
		for (int i = 1; i < rows.length; i++) {
			String[] parts = rows[i].split("\\[\\*#\\*\\]", 2);
			String[] cells = parts[0].split("#=#", -1);
			StringBuilder line = new StringBuilder("   ");
			if (cells.length >= 4) {
				line.append(cells[0]).append(' ').append(cells[3]).append(' ').append(cells[1]).append(" ms ").append(cells[2]);
			} else {
				line.append(parts[0]);
			}
			if (parts.length > 1) {
				String details = parts[1];
				int first = details.indexOf("#=#");
				line.append(" [").append(first >= 0 ? details.substring(first + 3).replace("#=#", " | ") : details).append(']');
			}
			print.println(line);
		}
	}
}
