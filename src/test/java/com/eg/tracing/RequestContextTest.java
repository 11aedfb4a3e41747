/*
 * Drives RequestContext the way adapter glue does. begin opens a root on the current thread inside
 * enterHook and exitHook, and open and close add nodes under it. Closing the root classifies it,
 * fills its properties and unbinds the context. Limits and cut-offs are static PropsManager fields
 * that the tests change by reflection and tearDown restores. Every node's child ids resolve
 * through the root's CHILD_MAP, stalled roots are finished by the cleaner, and a thread created
 * outside the hook shares the open context.
 */
package com.eg.tracing;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.eg.agent.trace.utils.TraceUtils;

/** Drives the runtime hooks the way the adapters' glue does. */
class RequestContextTest {

	/**
	 * Holds each changed field's value from before the test. set stores it only on the first
	 * change, so a second change in one test still leaves the true original for tearDown.
	 */
	private final Map<String, Object> saved = new HashMap<String, Object>();

	@BeforeEach
	void setUp() throws Exception {
		PropsManager.enableBtm();
		AgentConfig.setServerEnabled(false); // push workers stay idle, the queue keeps what is submitted
		Hashtable<String, String> thresholds = new Hashtable<String, String>();
		// Judging by the tests, the first number acts as the stalled limit and the second as the
		// slow limit. /slow turns SLOW after 80 ms against 50, and /stall turns STALLED past 300
		// ms.
		thresholds.put("/slow", "60000/50");
		thresholds.put("/stall", "300/100");
		PropsManager.parseAutoThresholds(thresholds);
		set("methodCutoff", 50.0);
		set("sqlExecCutoff", 0.0);
	}

	@AfterEach
	void tearDown() throws Exception {
		for (Map.Entry<String, Object> e : saved.entrySet()) {
			Field f = PropsManager.class.getDeclaredField(e.getKey());
			f.setAccessible(true);
			f.set(null, e.getValue());
		}
		// The flags the tests switch directly are reset too: polling on, CPU tracking off and the
		// runtime disabled.
		PropsManager.pollingEnabled = true;
		ThreadStatsTracker.setCpuTracking("false");
		RuntimeFlags.setEnabled(false);
	}

	/**
	 * The fields are static, so get(null) and set(null, ...) read and write the class's own value.
	 */
	private void set(String field, Object value) throws Exception {
		Field f = PropsManager.class.getDeclaredField(field);
		f.setAccessible(true);
		if (!saved.containsKey(field)) {
			saved.put(field, f.get(null));
		}
		f.set(null, value);
	}

	private static Map<String, Object> request(String uri, String guid) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requestID", uri + " @ now");
		map.put("RequestURI", uri);
		map.put("MATCH", uri);
		if (guid != null) {
			map.put("eG-GUID", guid);
		}
		return map;
	}

	private static Map<String, String> details(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	private static MethodInfo begin(String uri, String guid) {
		// The hook must be free on entry. exitHook in finally releases it even if begin throws, so
		// the next begin's assertion still holds.
		assertTrue(RequestContext.enterHook());
		try {
			return RequestContext.begin("HTTPSERVLET", "app/Shop", "service", "()V", request(uri, guid));
		} finally {
			RequestContext.exitHook();
		}
	}

	/**
	 * The node closes without an exception after sleepMs of elapsed time.
	 */
	private static MethodInfo call(RequestContext rc, String type, String cls, long sleepMs, Map details) throws Exception {
		MethodInfo node = rc.open(type, cls, "run", "()V", details);
		Thread.sleep(sleepMs);
		rc.close(node, null);
		return node;
	}

	private static List<MethodInfo> children(MethodInfo node) {
		return children(node, node);
	}

	/**
	 * Child ids of any node, nested or not, resolve only through the root's CHILD_MAP, so the root
	 * is needed even to list a grandchild.
	 */
	private static List<MethodInfo> children(MethodInfo root, MethodInfo node) {
		Map tree = (Map) root.getProperties().get("CHILD_MAP");
		List<MethodInfo> list = new ArrayList<MethodInfo>();
		for (Long id : node.getChildMinfos()) {
			list.add((MethodInfo) tree.get(id));
		}
		return list;
	}

	/**
	 * Polls every 50 ms for at most 100 rounds, about 5 s, and returns null if the key never
	 * appears.
	 */
	private static Object waitFor(Map props, String key) throws InterruptedException {
		for (int i = 0; i < 100 && props.get(key) == null; i++) {
			Thread.sleep(50);
		}
		return props.get(key);
	}

	@Test
	void transactionTreeIsHandedToThePushQueue() throws Exception {
		// With polling off, the finished root goes to the push queue, which the size check at the
		// end sees grow by one.
		PropsManager.pollingEnabled = false;
		ThreadStatsTracker.setCpuTracking("true");
		RuntimeFlags.setEnabled(true);
		int queued = ThreadPoolManager.getInstance().size();
		MethodInfo root = begin("/shop/cart", null);
		RequestContext rc = RequestContext.current();
		assertSame(root, rc.getRootMethodInfo());

		MethodInfo sql = rc.open("SQL", "db/Stmt", "executeQuery", "()V", details("QUERY", "select 1", "CONNECTION", "jdbc:x"));
		// While an SQL node is open, a second SQL open returns null and adds no node.
		assertNull(rc.open("SQL", "db/Stmt", "execute", "()V", details("QUERY", "inner")), "no SQL inside SQL");
		Thread.sleep(5);
		rc.close(sql, null);
		MethodInfo http = rc.open("HTTP", "java/net/HttpURLConnection", "getInputStream", "()V", details("EXTURL", "http://x/y", "METHOD", "GET", "TFT_KEY", "http://x/y"));
		// Applies to the open HTTP node, whose STATUS reads "200" below.
		rc.setHttpStatus(200);
		rc.close(http, null);
		MethodInfo pojo = rc.open("POJO", "app/Cart", "total", "()V", null);
		// the cut-off is read as a node closes: one no pause can reach, then one the 60 ms node reaches
		set("methodCutoff", 60000.0);
		// The folded call appears in Fast_Method_Map and not among the root's three children.
		call(rc, "POJO", "app/Fast", 0, null); // under Method_Exec_CutOff: folded
		set("methodCutoff", 60.0);
		// The sleep makes the cart node last at least 60 ms, so it reaches the cut-off of 60 and
		// stays a node.
		Thread.sleep(60);
		rc.close(pojo, null);
		rc.setResponseStatus(200);
		rc.close(root, null);

		// Closing the root unbinds the context from this thread.
		assertNull(RequestContext.current());
		Map props = root.getProperties();
		assertNotNull(props.get("GUID"));
		assertEquals("/shop/cart @ now", props.get("requestID"));
		assertEquals("/shop/cart", props.get("MATCH"));
		assertEquals(PropsManager.getSlowThreshold(), props.get("SlowLimit"));
		assertEquals((double) PropsManager.getStalledThreshold(), props.get("StalledLimit"));
		assertEquals("HEALTHY", props.get("CLASSIFICATION"));
		assertEquals("200", props.get("STATUS"));
		// The 5 ms slept inside the SQL node count as DB wait.
		assertTrue((Long) props.get("DB_WAIT") >= 5);
		assertTrue(((Map) props.get("Fast_Method_Map")).containsKey("POJO:app/Fast.run"));
		// A Long CPU time appears because CPU tracking was turned on above.
		assertTrue(props.get("CPU_TIME") instanceof Long);
		Map flow = (Map) props.get("FLOW");
		assertEquals(1.0, ((double[]) flow.get("http://x/y"))[0], "TransactionFlowTimer: one call");
		// FLOW also holds a node-details entry keyed by this component's GUID.
		assertTrue(flow.containsKey("NODE_DETAILS_" + PropsManager.getComponentGuid()));

		List<MethodInfo> nodes = children(root);
		assertEquals(3, nodes.size());
		assertEquals("SQL", nodes.get(0).getType());
		assertEquals("select 1", nodes.get(0).getProperties().get("QUERY"));
		assertTrue(nodes.get(0).getExecutionTime() >= 5);
		assertEquals("HTTP", nodes.get(1).getType());
		assertEquals("http://x/y", nodes.get(1).getProperties().get("EXTURL"));
		assertEquals("200", nodes.get(1).getProperties().get("STATUS"));
		assertEquals("POJO", nodes.get(2).getType());
		assertTrue(nodes.get(2).getExecutionTime() >= 60);
		assertTrue(children(root, nodes.get(2)).isEmpty());
		assertEquals(queued + 1, ThreadPoolManager.getInstance().size());
	}

	@Test
	void slowErrorAndStalledClassification() throws Exception {
		MethodInfo slow = begin("/slow", null);
		Thread.sleep(80);
		// The 80 ms pass the 50 ms slow limit of /slow.
		RequestContext.current().close(slow, null);
		assertEquals("SLOW", slow.getProperties().get("CLASSIFICATION"));

		MethodInfo failed = begin("/fail", null);
		// An exception at close makes the root ERROR and adds an EXCEPTION child. Its text is the
		// exception string, with ?^? before each stack line.
		RequestContext.current().close(failed, new IllegalStateException("boom"));
		assertEquals("ERROR", failed.getProperties().get("CLASSIFICATION"));
		MethodInfo ex = children(failed).get(0);
		assertEquals("EXCEPTION", ex.getType());
		String text = (String) ex.getProperties().get("EXCEPTION");
		assertTrue(text.startsWith("java.lang.IllegalStateException: boom?^?") && text.contains("?^?at "), text);

		MethodInfo status = begin("/status", null);
		// A 503 response status alone makes the root ERROR, with no exception.
		RequestContext.current().setResponseStatus(503);
		RequestContext.current().close(status, null);
		assertEquals("ERROR", status.getProperties().get("CLASSIFICATION"));

		// never closed: the cleaner reports it once it is past its stalled threshold (300 ms)
		MethodInfo stalled = begin("/stall", null);
		RequestContext rc = RequestContext.current();
		// This child is left open; the cleaner marks it completed when it reports the root.
		MethodInfo open = rc.open("POJO", "app/Stuck", "waitForever", "()V", null);
		assertEquals("STALLED", waitFor(stalled.getProperties(), "CLASSIFICATION"));
		assertTrue(open.isCompleted());
		assertNull(RequestContext.current(), "the cleaner unbound it from the request thread");
		// The late close leaves STALLED in place and adds nothing.
		rc.close(stalled, null); // the late end reports nothing more
		assertEquals("STALLED", stalled.getProperties().get("CLASSIFICATION"));
	}

	@Test
	void perRequestLimits() throws Exception {
		set("maxPojoTraceCount", 2L);
		set("recursionLimit", 2);
		set("maxSqlTraceCount", 1L);
		set("maxExceptionStackLimit", 1L);
		set("maxExceptionFqenLimit", 1L);
		set("maxExceptionTraceLimit", 1L);
		set("maxExceptionLineCount", -1);
		// With these values, two POJO nodes, a recursion depth of 2, one SQL node and one
		// exception at each of the three exception levels are allowed.
		MethodInfo root = begin("/limits", null);
		RequestContext rc = RequestContext.current();

		MethodInfo outer = rc.open("POJO", "app/R", "rec", "()V", null);
		MethodInfo inner = rc.open("POJO", "app/R", "rec", "()V", null);
		assertNotNull(inner);
		// A third nested rec is refused by the recursion limit, even under another type.
		assertNull(rc.open("Custom_X", "app/R", "rec", "()V", null), "RECURSION_TRACE_LIMIT");
		rc.close(inner, null);
		// outer and inner used both POJO traces, so another POJO is refused.
		assertNull(rc.open("POJO", "app/Other", "m", "()V", null), "MAX_POJO_CALL_TRACE_COUNT");
		rc.close(outer, null);

		call(rc, "SQL", "db/S", 0, details("QUERY", "select 1"));
		call(rc, "SQL", "db/S", 0, details("QUERY", "select 2")); // past MAX_SQL_QUERY_COUNT: folded

		for (int i = 0; i < 4; i++) {
			MethodInfo c = rc.open("Custom_X", "app/E", "m" + i, "()V", null);
			rc.close(c, new IllegalArgumentException("e" + i, new RuntimeException("cause")));
		}
		rc.close(root, null);

		// The folded query is counted in Fast_Method_Map under SQL: plus its text, and the entry
		// starts with the call count.
		assertTrue(((String) ((Map) root.getProperties().get("Fast_Method_Map")).get("SQL:select 2")).startsWith("1 calls"));
		// Four exceptions were raised, but only 1 + 1 + 1 are counted.
		assertEquals(3, root.getProperties().get("EXCEPTION_COUNT"), "total of the three MAX_EXCE_* limits");
		List<MethodInfo> nodes = children(root);
		List<String> texts = new ArrayList<String>();
		// Only the four Custom_ nodes are read, in opening order, each giving its first child's
		// EXCEPTION text or null.
		for (MethodInfo n : nodes) {
			if (n.getType().startsWith("Custom_")) {
				List<MethodInfo> ex = children(root, n);
				texts.add(ex.isEmpty() ? null : (String) ex.get(0).getProperties().get("EXCEPTION"));
			}
		}
		assertTrue(texts.get(0).contains("?^?at "), "first: stack trace");
		assertFalse(texts.get(0).contains("Caused by"), "causes only with CAPTURE_CAUSE_OF_EXCEPTION");
		assertEquals("java.lang.IllegalArgumentException: e1?^?", texts.get(1), "next: name only");
		assertNull(texts.get(2), "then only counted");
		assertNull(texts.get(3));
	}

	@Test
	void ignoredExceptionIsNoError() throws Exception {
		ArrayList ignored = new ArrayList();
		ignored.add("java.lang.InterruptedException");
		set("excludeExceptionList", ignored);
		MethodInfo root = begin("/ignored", null);
		// InterruptedException is on the ignored list, so the root stays HEALTHY with no EXCEPTION
		// child.
		RequestContext.current().close(root, new InterruptedException());
		assertEquals("HEALTHY", root.getProperties().get("CLASSIFICATION"));
		assertTrue(root.getChildMinfos().isEmpty());
	}

	@Test
	void guidAndNodeOrderContinueAndThreadsJoin() throws Exception {
		// The incoming GUID's part before #~# becomes GUID, while the context keeps the whole
		// value with its node order 2.1.
		MethodInfo root = begin("/next", "abc#~#2.1");
		RequestContext rc = RequestContext.current();
		assertEquals("abc", root.getProperties().get("GUID"));
		assertEquals("abc#~#2.1", rc.getGuid());
		assertEquals("abc#~#2.1", MetricsReporter.generateGuid());

		for (int i = 1; i <= 2; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost/next").openConnection();
			// Each outgoing call appends the next child number to the node order, 2.1.1 then
			// 2.1.2. It also puts the extended GUID in the request's eG-GUID header.
			Map callInfo = TraceUtils.httpCallInfo(conn, rc);
			assertEquals("2.1." + i, callInfo.get("NODE_ORDER"));
			assertEquals("abc#~#2.1." + i, conn.getRequestProperty("eG-GUID"));
		}

		// a thread started inside the transaction adds to the same tree; one the agent starts does not
		AtomicReference<RequestContext> seen = new AtomicReference<RequestContext>();
		AtomicReference<MethodInfo> nested = new AtomicReference<MethodInfo>(), own = new AtomicReference<MethodInfo>();
		Thread worker = new Thread(() -> {
			RequestContext c = RequestContext.current();
			seen.set(c);
			MethodInfo work = c.open("Custom_W", "app/Worker", "work", "()V", null);
			nested.set(begin("/nested", null)); // an entry inside this thread's open node: a node
			c.close(nested.get(), null);
			c.close(work, null);
			// an entry on a thread that only inherited it (a pooled listener thread): a transaction of its own
			own.set(begin("/listener", null));
			RequestContext.current().close(own.get(), null);
		});
		// agentThread is created while the hook is held and sees no context. worker, created
		// outside the hook, sees rc.
		assertTrue(RequestContext.enterHook());
		Thread agentThread = new Thread(() -> seen.set(RequestContext.current()));
		RequestContext.exitHook();
		agentThread.start();
		agentThread.join();
		assertNull(seen.get());
		worker.start();
		worker.join();
		assertSame(rc, seen.get());
		// After the worker joined, the root has a single child, the worker's node, with the nested
		// root beneath it.
		rc.close(root, null);
		assertEquals(1, children(root).size());
		assertEquals("app/Worker", children(root).get(0).getClassName());
		assertSame(nested.get(), children(root, children(root).get(0)).get(0));
		assertEquals("HEALTHY", own.get().getProperties().get("CLASSIFICATION"));

		MethodInfo fresh = begin("/fresh", null);
		// Without an incoming GUID a new one is made, with node order 1.
		assertTrue(RequestContext.current().getGuid().endsWith("#~#1"));
		assertNotEquals("abc", fresh.getProperties().get("GUID"));
		RequestContext.current().close(fresh, null);
		// With no context bound, generateGuid returns null.
		assertNull(MetricsReporter.generateGuid());
	}
}
