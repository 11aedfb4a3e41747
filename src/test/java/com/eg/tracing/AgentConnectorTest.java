/*
 * Exercises polling-mode reporting in one JVM through AgentConnector's static methods. Roots
 * shaped like the runtime's HTTP servlet roots are added, snapshotted, processed and reported.
 * They are then read back per agent address and report name, as maps of measures,
 * detailed-diagnosis lines and flow totals. All tests share the static state set once in props, so
 * the agent limits, the last reading agent and the designated agent carry over from one test to
 * the next. Further tests cover URL-pattern settings, which agent may be served, and BtmServer
 * refusing a connection from any agent but the designated one.
 */
package com.eg.tracing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Snapshot rules of polling mode on roots built as the runtime builds them. */
class AgentConnectorTest {

	/** Agent props (TestHandler applies them as the agent sends them): Max slow 2, error 1, healthy 1, stalled 1, no healthy trace, period 7 s, 2 grouped URLs. */
	@BeforeAll
	static void props() {
		String[] p = {"1", "3", "None", "4000", "60000", "250", "10", "2", "1", "1", "1", "false", "7", "1000", "10",
				"1000", "1000", "10", "None", "None", "\\", "2", "500", "false", "false", "false"};
		// The props go in as a list of strings, as the agent sends them, before initialize and
		// enableBtm, so the snapshot rules below work with these limits.
		PropsManager.applyAgentProps(new ArrayList<Object>(Arrays.asList(p)), "BusinessTransTest");
		AgentConnector.initialize();
		PropsManager.enableBtm();
	}

	@AfterAll
	static void stopTimer() {
		// Cancels the snapshot taker so that no scheduled snapshot runs once the class is done.
		SnapshotScheduler.cancelSnapshotTaker();
	}

	/**
	 * Builds a root whose properties are what the snapshot code reads. MATCH picks the group,
	 * CLASSIFICATION the bucket, and ELAPSED and DB_WAIT feed the sums. FLOW holds one entry of
	 * count 1 and time elapsed. CHILD_MAP is the same map given to the constructor.
	 */
	private static MethodInfo root(String match, String kind, long elapsed, boolean key) {
		HashMap<Long, MethodInfo> tree = new HashMap<Long, MethodInfo>();
		MethodInfo root = new MethodInfo("app.Servlet", "doGet", "()V", null, null, 0, tree);
		root.setType("HTTPSERVLET");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("MATCH", match);
		p.put("requestID", match + "/x @ now");
		p.put("GUID", "g" + elapsed);
		p.put("CLASSIFICATION", kind);
		p.put("ELAPSED", elapsed);
		p.put("DB_WAIT", 10L);
		p.put("FLOW", java.util.Collections.singletonMap("SQL:q", new double[] {1, elapsed, 0}));
		if (key) {
			p.put("KEY_TRANSACTION", "TRUE");
		}
		p.put("CHILD_MAP", tree);
		root.setProperties(p);
		root.setStartTime(1000);
		// Start 1000 and end 1000 + elapsed give an execution time equal to ELAPSED, e.g. 1000 to
		// 7000 for the 6000 ms slow root.
		root.setEndTime(1000 + elapsed, false);
		return root;
	}

	/**
	 * Runs one whole reporting cycle: the roots are queued, then taken, processed and reported in
	 * that order, so each call yields one snapshot.
	 */
	private static void snapshot(MethodInfo... roots) {
		for (MethodInfo r : roots) {
			AgentConnector.addToSnapshot(r);
		}
		AgentConnector.takeSnapshot();
		AgentConnector.processSnapshot();
		AgentConnector.reportSnapshot(30000);
	}

	@Test
	@SuppressWarnings("unchecked")
	void groupsPerPatternAndKeepsTheSlowestWithinTheLimits() throws Exception {
		// Raw address bytes give a fixed agent identity without a name lookup.
		InetAddress agent = InetAddress.getByAddress(new byte[] {10, 0, 0, 1});
		RuntimeFlags.setEnabled(true);
		snapshot(root("/shop/cart", "HEALTHY", 100, false), root("/shop/cart", "SLOW", 5000, false),
				root("/shop/list", "HEALTHY", 50, false), root("/third", "HEALTHY", 10, false),
				root("Login", "SLOW", 4500, true));
		snapshot(root("/shop/cart", "SLOW", 6000, false), root("/shop/cart", "SLOW", 4500, false),
				root("/shop/cart", "ERROR", 300, false), root("/shop/cart", "ERROR", 200, false),
				root("/shop/cart", "STALLED", 70000, false));

		Map<String, Object> auto = AgentConnector.read(agent, "BusinessTransTest", 1);
		Map<String, double[]> measures = (Map<String, double[]>) auto.get("MEASURES");
		assertEquals(2, measures.size(), "third pattern past MAX_AUTO_GROUPED_URLS");
		// /shop/cart collects the seven roots of both snapshots. The leading figures are 7 in all,
		// 3 slow, 2 error, 1 stalled and 70 ms of DB_WAIT, seven times 10. /third falls outside
		// the two grouped URLs already taken.
		assertArrayEquals(new double[] {7, 3, 2, 1, 70, 100, 5000, 300, 70000}, measures.get("/shop/cart"));
		Map<String, List<String>> dd = (Map<String, List<String>>) auto.get("DD");
		// Only the two slowest slow roots, 6000 and 5000, are kept, so the 4500 ms one is left
		// out. Each line joins its fields with #=#, starting with MATCH, requestID and GUID.
		assertEquals(2, dd.get("SLOW").size());
		assertTrue(dd.get("SLOW").get(0).startsWith("/shop/cart#=#/shop/cart/x @ now#=#g6000#=#6000%*%0#=#6000#=#app.Servlet.doGet"));
		assertTrue(dd.get("SLOW").get(1).contains("#=#g5000#=#"));
		// With an error limit of 1, the 300 ms error wins over the 200 ms one.
		assertEquals(1, dd.get("ERROR").size());
		assertTrue(dd.get("ERROR").get(0).contains("#=#g300#=#"));
		assertEquals(1, dd.get("STALLED").size());
		assertNull(dd.get("HEALTHY"), "Healthy_URL_Trace is off");
		Map<String, Map<String, double[]>> flow = (Map<String, Map<String, double[]>>) auto.get("FLOW");
		// The FLOW entries of one pattern add up element by element: seven calls, and 100 + 5000 +
		// 6000 + 4500 + 300 + 200 + 70000 = 86100 ms.
		assertArrayEquals(new double[] {7, 86100, 0}, flow.get("/shop/cart").get("SQL:q"));
		RuntimeFlags.setEnabled(false);

		// The key transaction is reported under the name with a leading K, apart from the grouped
		// URLs. Its one slow 4500 ms root with 10 ms DB_WAIT gives these figures.
		Map<String, double[]> key = (Map<String, double[]>) AgentConnector.read(agent, "KBusinessTransTest", 2).get("MEASURES");
		assertArrayEquals(new double[] {1, 1, 0, 0, 10, 4500, 4500, 0, 0}, key.get("Login"));
		// A second read of the same report finds no measures, since the first read consumed them.
		assertTrue(((Map<?, ?>) AgentConnector.read(agent, "BusinessTransTest", 3).get("MEASURES")).isEmpty(), "read once");
	}

	@Test
	void urlSettingsFillWhatTraceUtilsReads() {
		// Only name:pattern entries with a single colon are kept, so bad and a:b:c are dropped.
		AgentConnector.setUrlPatterns("Login:/app/login*, bad ,a:b:c,Search:/find?q=*");
		AgentConnector.setUrlPatternsEnabled(true);
		// The TreeMap copy sorts the keys, so the string compares the same whatever the map's own
		// order.
		assertEquals("{Login=/app/login*, Search=/find?q=*}", new java.util.TreeMap<String, String>(PropsManager.keyTransactions).toString());
		AgentConnector.setUrlPatternsEnabled(false);
		assertTrue(PropsManager.keyTransactions.isEmpty());

		// Entries are trimmed, the empty one and the repeated *.css are dropped, and the
		// first-seen order stays.
		AgentConnector.setExcludedPatterns("*.css, /health* ,,*.css");
		assertEquals(Arrays.asList("*.css", "/health*"), new ArrayList<String>(PropsManager.excludedPatterns));
		// The text None yields no manual exclusions.
		AgentConnector.setManualExcludedPatterns("None");
		assertTrue(PropsManager.keyExcludedPatterns.isEmpty());

		AgentConnector.setMaxUrlSegments("2");
		// A value that is not a number is ignored, so the 2 set just before stays.
		AgentConnector.setMaxUrlSegments("two");
		assertEquals(2, PropsManager.getMaxUrlSegments());
		AgentConnector.setMaxUrlSegments("3");
	}

	@Test
	void switchoverOnlyAfterTheCutoff() throws Exception {
		InetAddress a = InetAddress.getByAddress(new byte[] {10, 0, 0, 2});
		InetAddress b = InetAddress.getByAddress(new byte[] {10, 0, 0, 3});
		long cutoff = PropsManager.getSwitchoverCutoff();
		assertEquals(70000, cutoff);
		// Agent a reads at 1000. Another agent is refused at exactly 1000 + cutoff and served one
		// millisecond later, so the cutoff counts from the last read and must be passed strictly.
		AgentConnector.read(a, "BusinessTransTest", 1000);
		assertTrue(AgentConnector.mayServe(a, false, 2000));
		assertFalse(AgentConnector.mayServe(b, false, 1000 + cutoff));
		assertTrue(AgentConnector.mayServe(b, true, 2000), "the designated agent is always served");
		assertTrue(AgentConnector.mayServe(b, false, 1001 + cutoff));
		// b is now the last reader, so a is refused at 2000 + cutoff, only 999 ms after b's read.
		AgentConnector.read(b, "BusinessTransTest", 1001 + cutoff);
		assertFalse(AgentConnector.mayServe(a, false, 2000 + cutoff));
		// Forgetting the last reader lets any agent be served again.
		AgentConnector.onAgentUnreachable();
		assertTrue(AgentConnector.mayServe(a, false, 2000 + cutoff), "an unreachable agent is forgotten");
	}

	@Test
	void btmServerClosesTheSocketOfAnotherThanTheDesignatedAgent() throws Exception {
		int port;
		// The port comes from a socket opened and closed at once, so it was free a moment before
		// the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		AgentConnector.setPort(String.valueOf(port));
		// The test connects over loopback from an address other than the designated one, so the
		// server closes that socket unanswered.
		AgentConnector.setDesignatedAgent("127.0.0.2");
		BtmServer server = new BtmServer();
		server.start();
		try {
			assertEquals(-1, firstByte(port), "refused: closed without a reply");
			AgentConnector.clearDesignatedAgent();
			// Without a designated agent the connection is handled, and the first byte read is the
			// leading byte of the object stream header the handler writes.
			assertEquals(0xAC, firstByte(port), "served: TestHandler's stream header");
		} finally {
			// shutdown in finally releases the port even when an assertion fails.
			server.shutdown();
		}
	}

	/**
	 * Retries a refused connection every 100 ms, for 52 attempts at most, since start may return
	 * before the port is bound. read returns -1 when the server closes without writing.
	 */
	private static int firstByte(int port) throws Exception {
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				// The 10 s read timeout keeps a server that never answers from hanging the test.
				s.setSoTimeout(10000);
				return s.getInputStream().read();
			} catch (java.net.ConnectException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
