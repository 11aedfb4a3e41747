package com.eg.tracing;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static state of polling mode: the port BtmServer listens on, the designated and the registered
 * monitoring agent, the URL settings TraceUtils reads, and the snapshots the agent polls.
 * <p>
 * Finished roots go into the current bucket (addToSnapshot). Every 30 s SnapshotTask closes it
 * (takeSnapshot), aggregates it (processSnapshot) and publishes it (reportSnapshot): per URL
 * pattern (root property MATCH) one value per tracked event, in PropsManager's TRACKED_EVENT_NAMES
 * order, and the slowest slow, error, stalled and (with Healthy_URL_Trace) healthy roots within the
 * Max_*_URLs_Per_Test_Period limits. Key transactions (KEY_TRANSACTION=TRUE) are kept apart for
 * KBusinessTransTest. The transaction flow of the roots (TransactionFlowTest) is summed per pattern.
 * A served read (TestHandler) takes everything published since the last one.
 */
final class AgentConnector {

	/** Kinds of detailed diagnosis, also the CLASSIFICATION values of the root. */
	static final String SLOW = "SLOW", ERROR = "ERROR", STALLED = "STALLED", HEALTHY = "HEALTHY";

	/** Index of the counts in the tracked events; FIRST_* follow at FIRST + the same index. */
	private static final int ALL = 0, SLOW_IDX = 1, ERROR_IDX = 2, STALLED_IDX = 3, SQL = 4, FIRST = 5, CPU = 9;

	private static final int EVENTS = 12;

	private static volatile int port = -1;
	private static volatile int oldPort = -1;
	private static volatile boolean portChanged = false;

	/** The only agent that may poll, null when any may. */
	private static volatile InetAddress designatedAddress = null;

	private static volatile boolean timeoutReset = false;

	private static String urlPatterns = null;
	private static boolean urlPatternsEnabled = false;

	/** Roots finished since the last takeSnapshot. */
	private static ArrayList<MethodInfo> bucket = new ArrayList<MethodInfo>();
	private static ArrayList<MethodInfo> closedBucket = null;
	private static Period[] processed = null;
	/** Published and not read yet: [0] auto-discovered (BusinessTransTest), [1] key transactions. */
	private static Period[] published = {new Period(), new Period()};

	/** When the registered agent (PropsManager.hostAddress) was last served. */
	private static long lastReadTime = 0;

	private AgentConnector() {
	}

	static int getPort() {
		return port;
	}

	static void setPort(String value) {
		try {
			int newPort = Integer.parseInt(value.trim());
			if (newPort != port) {
				oldPort = port;
				port = newPort;
				portChanged = true;
				BtmLoggers.btmLog.info("BTM_Port set to {} (was {})", newPort, oldPort);
			}
		} catch (Exception e) {
			BtmLoggers.btmLog.warn("Invalid BTM_Port {} ignored", value);
		}
	}

	static int getOldPort() {
		return oldPort;
	}

	static void restoreOldPort() {
		port = oldPort;
		portChanged = false;
	}

	static boolean isPortChanged() {
		return portChanged;
	}

	static void resetPortChanged() {
		portChanged = false;
	}

	static synchronized void initialize() {
		clear();
		BtmLoggers.btmLog.info("Polling mode initialized: snapshots every {} ms, measure period {} ms",
				SnapshotScheduler.getSnapshotPeriodMs(), PropsManager.getMeasurePeriod());
	}

	static boolean isDesignatedAgentOnly() {
		return designatedAddress != null;
	}

	static InetAddress getDesignatedAgentAddress() {
		return designatedAddress;
	}

	static void setDesignatedAgent(String host) {
		try {
			designatedAddress = InetAddress.getByName(host.trim());
			BtmLoggers.btmLog.info("Only the designated agent {} may poll the BTM", designatedAddress);
		} catch (Exception e) {
			BtmLoggers.btmLog.warn("Designated_Agent {} cannot be resolved {}", host, e);
		}
	}

	static void clearDesignatedAgent() {
		designatedAddress = null;
	}

	static boolean isTimeoutReset() {
		return timeoutReset;
	}

	static void clearTimeoutReset() {
		timeoutReset = false;
	}

	/** A served read: BtmServer re-applies its accept timeout, which it sets to 0 after five silent periods. */
	static void setTimeoutReset() {
		timeoutReset = true;
	}

	/** Polling hand-off of MetricsReporter: a finished root joins the current bucket. */
	public static void addToSnapshot(MethodInfo root) {
		if (root == null || !PropsManager.isBtmEnabled()) {
			return;
		}
		synchronized (AgentConnector.class) {
			bucket.add(root);
		}
	}

	static synchronized void takeSnapshot() {
		closedBucket = bucket;
		bucket = new ArrayList<MethodInfo>();
	}

	static void processSnapshot() {
		ArrayList<MethodInfo> roots = closedBucket;
		closedBucket = null;
		if (roots == null) {
			return;
		}
		Period[] periods = {new Period(), new Period()};
		for (MethodInfo root : roots) {
			try {
				Map props = root.getProperties();
				boolean key = "TRUE".equals(props.get("KEY_TRANSACTION"));
				periods[key ? 1 : 0].add(root, key);
			} catch (Exception e) {
				BtmLoggers.btmLog.error("Root {} left out of the snapshot {}", root, e);
			}
		}
		processed = periods;
	}

	static synchronized void reportSnapshot(long snapshotPeriodMs) {
		Period[] periods = processed;
		processed = null;
		if (periods == null) {
			return;
		}
		published[0].merge(periods[0], false);
		published[1].merge(periods[1], true);
		BtmLoggers.btmLog.debug("Snapshot of {} ms published: {} auto and {} key patterns unread", snapshotPeriodMs,
				published[0].measures.size(), published[1].measures.size());
	}

	/** The agent stopped reading: drop what it did not read and forget it, so that another may take over. */
	static synchronized void onAgentUnreachable() {
		clear();
		BtmLoggers.btmLog.warn("Unread snapshots dropped, registered agent forgotten");
	}

	/** Nothing collected, processed or published any more, and no registered agent. */
	private static void clear() {
		bucket = new ArrayList<MethodInfo>();
		closedBucket = null;
		processed = null;
		published = new Period[] {new Period(), new Period()};
		PropsManager.hostAddress = null;
		lastReadTime = 0;
	}

	static void refresh() {
		timeoutReset = true;
		BtmLoggers.btmLog.info("Polling mode refreshed: measure period {} ms, switchover cut off {} ms",
				PropsManager.getMeasurePeriod(), PropsManager.getSwitchoverCutoff());
	}

	/**
	 * Whether this agent is served: the designated agent always; otherwise the registered one, any
	 * agent when none is registered, and another one only after the registered one has been silent
	 * longer than PropsManager.getSwitchoverCutoff().
	 */
	static synchronized boolean mayServe(InetAddress agent, boolean isDesignatedAgent, long now) {
		InetAddress registered = PropsManager.hostAddress;
		if (isDesignatedAgent || registered == null || registered.equals(agent)
				|| now - lastReadTime > PropsManager.getSwitchoverCutoff()) {
			return true;
		}
		BtmLoggers.btmLog.warn("Agent {} refused: the registered agent {} read {} ms ago (switchover after {} ms)",
				agent, registered, now - lastReadTime, PropsManager.getSwitchoverCutoff());
		return false;
	}

	/**
	 * A served read: registers the agent and takes what was published for the test since the last
	 * read. Result: "MEASURES" pattern -> double[getTrackedEventCount()], "DD" kind -> tree texts and,
	 * when TransactionFlowTest is on, "FLOW" pattern -> (flow key -> summed values).
	 */
	static synchronized HashMap<String, Object> read(InetAddress agent, String test, long now) {
		if (PropsManager.hostAddress != null && !PropsManager.hostAddress.equals(agent)) {
			BtmLoggers.btmLog.info("Switchover: agent {} replaces {}", agent, PropsManager.hostAddress);
		}
		PropsManager.hostAddress = agent;
		lastReadTime = now;
		int index = "KBusinessTransTest".equals(test) ? 1 : 0;
		Period period = published[index];
		published[index] = new Period();

		HashMap<String, double[]> measures = new HashMap<String, double[]>();
		for (Map.Entry<String, double[]> e : period.measures.entrySet()) {
			measures.put(e.getKey(), Arrays.copyOf(e.getValue(), PropsManager.getTrackedEventCount()));
		}
		HashMap<String, ArrayList<String>> dd = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, ArrayList<MethodInfo>> e : period.dd.entrySet()) {
			ArrayList<String> texts = new ArrayList<String>();
			for (MethodInfo root : e.getValue()) {
				try {
					texts.add(ddText(root));
				} catch (Exception ex) {
					BtmLoggers.btmLog.warn("Diagnosis of {} left out {}", root.getRawURL(), ex);
				}
			}
			dd.put(e.getKey(), texts);
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("MEASURES", measures);
		data.put("DD", dd);
		if (RuntimeFlags.isEnabled()) {
			data.put("FLOW", period.flow);
		}
		return data;
	}

	/** Header row pattern#=#requestID#=#GUID#=#elapsed ms, then the rows of MethodInfo's tree text. */
	static String ddText(MethodInfo root) {
		return new StringBuilder(pattern(root)).append("#=#").append(root.getRawURL()).append("#=#")
				.append(root.getGuidString()).append("#=#").append(elapsed(root)).append("%*%")
				.append(root.getTree(true)).toString();
	}

	static void setExcludedPatterns(String patterns) {
		PropsManager.excludedPatterns = patternList(patterns);
		BtmLoggers.btmLog.info("Excluded_Patterns: {}", PropsManager.excludedPatterns);
	}

	static void setManualExcludedPatterns(String patterns) {
		PropsManager.keyExcludedPatterns = patternList(patterns);
		BtmLoggers.btmLog.info("Manual_Excluded_Patterns: {}", PropsManager.keyExcludedPatterns);
	}

	static void setMaxUrlSegments(String segments) {
		try {
			PropsManager.setMaxUrlSegments(Integer.parseInt(segments.trim()));
			BtmLoggers.btmLog.info("Max_URL_Segments: {}", PropsManager.getMaxUrlSegments());
		} catch (Exception e) {
			BtmLoggers.btmLog.warn("Invalid Max_URL_Segments {} ignored, {} kept", segments, PropsManager.getMaxUrlSegments());
		}
	}

	static synchronized void setUrlPatterns(String patterns) {
		urlPatterns = patterns;
		applyKeyTransactions();
	}

	static synchronized void setUrlPatternsEnabled(boolean enabled) {
		urlPatternsEnabled = enabled;
		applyKeyTransactions();
	}

	/** URL_Patterns entries name:pattern (exactly one ':') become PropsManager.keyTransactions while enabled. */
	private static void applyKeyTransactions() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (urlPatternsEnabled) {
			for (String entry : patternList(urlPatterns)) {
				int colon = entry.indexOf(':');
				if (colon > 0 && colon == entry.lastIndexOf(':') && colon < entry.length() - 1) {
					table.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
				}
			}
		}
		PropsManager.keyTransactions = table;
		BtmLoggers.btmLog.info("Key transactions (URL_Patterns): {}", table);
	}

	/** Comma list, trimmed, blanks dropped; null and "None" give an empty list. */
	private static Collection<String> patternList(String csv) {
		CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
		if (csv != null && !csv.trim().equalsIgnoreCase("none")) {
			for (String p : csv.split(",")) {
				if (p.trim().length() > 0) {
					list.addIfAbsent(p.trim());
				}
			}
		}
		return list;
	}

	private static String pattern(MethodInfo root) {
		Object match = root.getProperties().get("MATCH");
		if (match == null) {
			match = root.getUrlPatternsMatched();
		}
		return match != null ? match.toString() : root.getRawURL();
	}

	private static String classification(MethodInfo root) {
		Object c = root.getProperties().get("CLASSIFICATION");
		if (c != null) {
			return c.toString();
		}
		return root.isErrorURL() ? ERROR : root.isStalled() ? STALLED : root.isSlowURL() ? SLOW : HEALTHY;
	}

	private static long elapsed(MethodInfo root) {
		return longProperty(root.getProperties(), "ELAPSED", root.getExecutionTime());
	}

	private static long longProperty(Map props, String name, long missing) {
		Object v = props.get(name);
		return v instanceof Number ? ((Number) v).longValue() : missing;
	}

	/** Measures and kept diagnosis of one test, for one snapshot or for everything not read yet. */
	static final class Period {

		final HashMap<String, double[]> measures = new HashMap<String, double[]>();
		final HashMap<String, ArrayList<MethodInfo>> dd = new HashMap<String, ArrayList<MethodInfo>>();
		/** Transaction flow (root property FLOW, TransactionFlowTest) summed per pattern and key. */
		final HashMap<String, HashMap<String, double[]>> flow = new HashMap<String, HashMap<String, double[]>>();

		@SuppressWarnings("unchecked")
		void add(MethodInfo root, boolean key) {
			Map props = root.getProperties();
			String kind = classification(root);
			long elapsed = elapsed(root);
			double[] values = new double[EVENTS];
			values[ALL] = 1;
			values[FIRST + ALL] = elapsed;
			int index = SLOW.equals(kind) ? SLOW_IDX : ERROR.equals(kind) ? ERROR_IDX : STALLED.equals(kind) ? STALLED_IDX : -1;
			if (index > 0) {
				values[index] = 1;
				values[FIRST + index] = elapsed;
			}
			values[SQL] = longProperty(props, "DB_WAIT", 0);
			String[] times = {"CPU_TIME", "BLOCK_TIME", "WAIT_TIME"};
			for (int i = 0; i < times.length; i++) {
				values[CPU + i] = Math.max(0, longProperty(props, times[i], 0));
			}
			if (addMeasures(pattern(root), values, key)) {
				keep(kind, Collections.singletonList(root));
				if (props.get("FLOW") instanceof Map) {
					addFlow(pattern(root), (Map<String, double[]>) props.get("FLOW"));
				}
			}
		}

		void merge(Period other, boolean key) {
			for (Map.Entry<String, double[]> e : other.measures.entrySet()) {
				addMeasures(e.getKey(), e.getValue(), key);
			}
			for (Map.Entry<String, ArrayList<MethodInfo>> e : other.dd.entrySet()) {
				keep(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, HashMap<String, double[]>> e : other.flow.entrySet()) {
				if (measures.containsKey(e.getKey())) {
					addFlow(e.getKey(), e.getValue());
				}
			}
		}

		private void addFlow(String pattern, Map<String, double[]> details) {
			HashMap<String, double[]> sums = flow.get(pattern);
			if (sums == null) {
				flow.put(pattern, sums = new HashMap<String, double[]>());
			}
			for (Map.Entry<String, double[]> e : details.entrySet()) {
				double[] sum = sums.get(e.getKey());
				if (sum == null) {
					sums.put(e.getKey(), sum = new double[e.getValue().length]);
				}
				for (int i = 0; i < sum.length && i < e.getValue().length; i++) {
					sum[i] += e.getValue()[i];
				}
			}
		}

		/** Counts and times add up; FIRST_* keep the first request's value. False past the grouped-URL limit. */
		private boolean addMeasures(String pattern, double[] values, boolean key) {
			double[] sum = measures.get(pattern);
			if (sum == null) {
				int limit = key ? PropsManager.getManualGroupLimit() : PropsManager.getAutoGroupLimit();
				if (measures.size() >= limit) {
					BtmLoggers.btmLog.debug("Pattern {} left out: {} grouped URLs reached", pattern, limit);
					return false;
				}
				measures.put(pattern, sum = new double[EVENTS]);
			}
			for (int i = ALL; i <= STALLED_IDX; i++) {
				if (sum[i] == 0) {
					sum[FIRST + i] = values[FIRST + i];
				}
				sum[i] += values[i];
			}
			sum[SQL] += values[SQL];
			for (int i = CPU; i < EVENTS; i++) {
				sum[i] += values[i];
			}
			return true;
		}

		/** Keeps the slowest roots of a kind, at most its Max_*_URLs_Per_Test_Period. */
		private void keep(String kind, List<MethodInfo> roots) {
			int limit = SLOW.equals(kind) ? PropsManager.getMaxSlowUrls() : ERROR.equals(kind) ? PropsManager.getMaxErrorUrls()
					: STALLED.equals(kind) ? PropsManager.getMaxStalledUrls()
					: PropsManager.isHealthyTrace() ? PropsManager.getMaxHealthyUrls() : 0;
			if (limit <= 0) {
				return;
			}
			ArrayList<MethodInfo> kept = dd.get(kind);
			if (kept == null) {
				dd.put(kind, kept = new ArrayList<MethodInfo>());
			}
			kept.addAll(roots);
			Collections.sort(kept, new Comparator<MethodInfo>() {
				public int compare(MethodInfo a, MethodInfo b) {
					return Long.compare(elapsed(b), elapsed(a));
				}
			});
			while (kept.size() > limit) {
				kept.remove(kept.size() - 1);
			}
		}
	}
}
