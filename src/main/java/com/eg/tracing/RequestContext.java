package com.eg.tracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.eg.agent.trace.utils.TraceUtils;

/**
 * One business transaction: the call tree (root id 0, every other node a unique id from 1), its
 * GUID as "&lt;guid&gt;#~#&lt;node order&gt;", the per-request limits and the statistics handed to
 * MetricsReporter when the root closes (or to a ThreadLocalCleaner when it stalls).
 * <p>
 * It is bound to the thread that began it by a ThreadLocal and an InheritableThreadLocal, so
 * threads started inside the transaction add their nodes to the same tree (under the root). The
 * static hooks are what the adapters' glue calls; none of them throws.
 */
public class RequestContext {

	private static final String GUID_SEPARATOR = "#~#";

	private static final ThreadLocal<ProbeContext> probes = new ThreadLocal<ProbeContext>();

	private static final ThreadLocal<MonitorContext> monitors = new ThreadLocal<MonitorContext>();

	private static final ThreadLocal<RequestContext> bound = new ThreadLocal<RequestContext>();

	private static final InheritableThreadLocal<RequestContext> inherited = new InheritableThreadLocal<RequestContext>() {
		protected RequestContext childValue(RequestContext parent) {
			// A thread created while agent glue runs (scheduler, workers, ...) is the agent's own
			// and never joins the application's transaction.
			ProbeContext probe = probes.get();
			if (parent == null || parent.ended || (probe != null && probe.inside)) {
				return null;
			}
			return parent;
		}
	};

	/** Transactions begun and not yet ended: the stall check walks these. */
	private static final Set<RequestContext> active = Collections.newSetFromMap(new ConcurrentHashMap<RequestContext, Boolean>());

	private final HashMap<Long, MethodInfo> treeMap = new HashMap<Long, MethodInfo>();

	private final MethodInfo root;

	private final String guid;

	private final String order;

	private final boolean key;

	private final double stalledLimit;

	private final long startTime;

	private final Thread requestThread;

	private final MonitorContext monitorContext;

	private final ProbeContext probeContext;

	/** Open nodes of every thread, in the order they were opened. */
	private final ArrayList<MethodInfo> openNodes = new ArrayList<MethodInfo>();

	/** Nodes marked error by a status of 400 or more. */
	private final Set<MethodInfo> errorNodes = Collections.newSetFromMap(new IdentityHashMap<MethodInfo, Boolean>());

	/** Folded nodes: key -> {count, total ms}. */
	private final HashMap<String, long[]> fastMethods = new HashMap<String, long[]>();

	private final IdentityHashMap<Object, Object> connectionKeys = new IdentityHashMap<Object, Object>();
	private final IdentityHashMap<Object, Object> destinationDetails = new IdentityHashMap<Object, Object>();
	private final IdentityHashMap<Object, Object> hostPortDetails = new IdentityHashMap<Object, Object>();
	private final IdentityHashMap<Object, Object> ldapUrls = new IdentityHashMap<Object, Object>();

	private ThreadStatsTracker statsTracker = null;

	private TransactionFlowTimer flowTimer = null;

	private long nextId = 1;

	private volatile boolean ended = false;

	private boolean error = false;

	private String nodeOrder = null;

	private int pojoCount = 0, customCount = 0, exceptionCount = 0;

	private long sqlCalls = 0, sqlKept = 0, sqlErrorsKept = 0;

	private long dbWait = 0, externalWait = 0, pureCompute = 0;

	private boolean measureTypeOne = false, measureTypeTwo = false;

	private int slowChecks = 0;

	// ------------------------------------------------------------------ hooks

	/**
	 * Per-thread guard: false when this thread already runs agent glue; the caller then returns
	 * at once without calling exitHook.
	 */
	public static boolean enterHook() {
		try {
			ProbeContext probe = probes.get();
			if (probe == null) {
				probe = new ProbeContext();
				probes.set(probe);
			}
			if (probe.inside) {
				return false;
			}
			probe.inside = true;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static void exitHook() {
		try {
			ProbeContext probe = probes.get();
			if (probe != null) {
				probe.inside = false;
			}
		} catch (Throwable t) {
		}
	}

	/** The transaction this thread adds to, or null when there is none or it has ended. */
	public static RequestContext current() {
		try {
			RequestContext rc = bound.get();
			if (rc != null && !rc.ended) {
				return rc;
			}
			rc = inherited.get();
			return (rc == null || rc.ended) ? null : rc;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Entry point: begins a transaction from a TraceUtils request map (null: not traced) and
	 * returns its root, or, when this thread has an open node of its own in a transaction, opens a
	 * node of the given type. A thread that only inherited a transaction (a pool thread created
	 * during a request, e.g. one that runs a message listener; its THREAD_INIT hand-off node is
	 * not its own) begins a transaction of its own.
	 */
	public static MethodInfo begin(String type, String className, String methodName, String desc, Map requestMap) {
		try {
			if (requestMap == null || !PropsManager.isBtmEnabled()) {
				return null;
			}
			RequestContext rc = current();
			if (rc != null && rc.hasOwnOpenNode()) {
				return rc.open(type, className, methodName, desc, requestMap);
			}
			// before binding: the scheduler threads it may create must not inherit the transaction
			MetricsReporter.initialize();
			rc = new RequestContext(type, className, methodName, desc, requestMap);
			bound.set(rc);
			inherited.set(rc);
			monitors.set(rc.monitorContext);
			active.add(rc);
			return rc.root;
		} catch (Throwable t) {
			BtmLoggers.btmLog.warn("Could not begin a transaction at {}.{} : {}", className, methodName, t);
			return null;
		}
	}

	private RequestContext(String type, String className, String methodName, String desc, Map requestMap) {
		HashMap props = new HashMap(requestMap);
		Object match = props.get("MATCH");
		root = new MethodInfo(className, methodName, desc, null, match == null ? null : match.toString(), 0, treeMap);
		root.setType(type);
		root.setProperties(props);

		// A continued transaction arrives as "<guid>#~#<order>"; a new one starts at order 1.
		Object incoming = props.get("eG-GUID");
		String text = incoming == null ? "" : incoming.toString().trim();
		int sep = text.lastIndexOf(GUID_SEPARATOR);
		if (sep > 0) {
			guid = text.substring(0, sep);
			String rest = text.substring(sep + GUID_SEPARATOR.length());
			order = rest.length() > 0 ? rest : "1";
		} else {
			guid = text.length() > 0 ? text : UUID.randomUUID().toString();
			order = "1";
		}
		props.put("GUID", guid);

		key = "TRUE".equals(props.get("KEY_TRANSACTION"));
		stalledLimit = PropsManager.getStalledThresholdFor(key, root.getUrlPatternsMatched());
		requestThread = Thread.currentThread();
		ProbeContext probe = probes.get();
		if (probe == null) {
			probe = new ProbeContext();
			probes.set(probe);
		}
		probeContext = probe;
		monitorContext = new MonitorContext(this);

		if (ThreadStatsTracker.isCpuTrackingEnabled() || ThreadStatsTracker.isContentionTrackingEnabled()) {
			statsTracker = new ThreadStatsTracker();
			statsTracker.sampleThreadStats(true);
		}
		if (RuntimeFlags.isEnabled()) {
			flowTimer = new TransactionFlowTimer(PropsManager.getComponentGuid(), guid, incoming != null);
		}
		startTime = now();
		root.setStartTime(startTime);
		monitorContext.openNodes.add(root);
		openNodes.add(root);
	}

	/**
	 * Opens a child of this thread's innermost open node (the root for a thread that has none).
	 * Null when a per-request limit refuses it or the innermost node is a call of the same type
	 * (POJO and Custom_ nodes nest).
	 */
	public MethodInfo open(String type, String className, String methodName, String desc, Map details) {
		try {
			if (type == null) {
				return null;
			}
			MonitorContext mc = monitor();
			synchronized (this) {
				if (ended) {
					return null;
				}
				MethodInfo parent = mc.openNodes.isEmpty() ? root : mc.openNodes.get(mc.openNodes.size() - 1);
				if (type.equals(parent.getType()) && !type.equals("POJO") && !type.startsWith("Custom_")) {
					return null;
				}
				if (!admit(type, className, methodName, mc)) {
					return null;
				}
				MethodInfo node = new MethodInfo(className, methodName, desc, parent, nextId++, treeMap);
				node.setType(type);
				node.setProperties(details == null ? new HashMap() : new HashMap(details));
				if (mc.pendingRedis != null && type.equals("REDIS")) {
					putRedisDetails(node, mc.pendingRedis);
					mc.pendingRedis = null;
				}
				node.setStartTime(now());
				parent.addChildMinfo(node, treeMap);
				mc.openNodes.add(node);
				openNodes.add(node);
				return node;
			}
		} catch (Throwable t) {
			BtmLoggers.btmLog.warn("Could not open a {} node : {}", type, t);
			return null;
		}
	}

	/**
	 * Ends a node. A throwable adds an EXCEPTION child and marks the node error (unless
	 * IGNORE_EXCEPTIONS names it); closing the root ends the transaction, once.
	 */
	public void close(MethodInfo node, Throwable thrown) {
		if (node == null) {
			return;
		}
		try {
			boolean finish = false;
			MonitorContext mc = monitor();
			synchronized (this) {
				if (ended) {
					return;
				}
				long now = now();
				int at = mc.openNodes.lastIndexOf(node);
				if (at >= 0) {
					// nodes left open above it (their exit was never seen) end with it
					while (mc.openNodes.size() > at + 1) {
						end(mc.openNodes.remove(mc.openNodes.size() - 1), false, now, mc);
					}
					mc.openNodes.remove(at);
				}
				boolean failed = errorNodes.contains(node);
				if (thrown != null && !PropsManager.isIgnoredException(thrown.getClass().getName())) {
					failed = true;
					if (thrown != mc.lastThrown) {
						// one exception passing out of nested nodes is recorded at the innermost
						mc.lastThrown = thrown;
						recordException(node, thrown, now);
					}
				}
				if (node == root) {
					error = error || failed;
					failed = error;
					finish = true;
				}
				end(node, failed, now, mc);
				if (finish) {
					ended = true;
				}
			}
			if (finish) {
				finish();
			}
		} catch (Throwable t) {
			BtmLoggers.btmLog.warn("Could not close a node : {}", t);
		}
	}

	/** Entry response status: root property STATUS; 500 or more marks the transaction error. */
	public void setResponseStatus(int status) {
		try {
			synchronized (this) {
				root.getProperties().put("STATUS", String.valueOf(status));
				if (status >= 500) {
					error = true;
				}
			}
		} catch (Throwable t) {
		}
	}

	// ------------------------------------------------------------------ normal end and stall

	private void finish() {
		completeOpenMethods(error, now());
		boolean isError = isError();
		endRequest();
		collectStatistics();
		long elapsed = MetricsReporter.getElapsedTime(this, root);
		root.calculateMinfo(this, true);
		MetricsReporter.report(root, isError, this, elapsed, getDbWaitTime(), getPureComputeTime());
		release();
		if (bound.get() == this) {
			bound.remove();
		}
		if (inherited.get() == this) {
			inherited.remove();
		}
		if (monitors.get() == monitorContext) {
			monitors.remove();
		}
	}

	/**
	 * Hands every transaction past its stalled threshold to a ThreadLocalCleaner on BtmScheduler,
	 * which reports it stalled; the request thread's later hooks find it ended.
	 */
	static void handOverStalled() {
		long now = now();
		Iterator<RequestContext> it = active.iterator();
		while (it.hasNext()) {
			RequestContext rc = it.next();
			if (now - rc.startTime > rc.stalledLimit && rc.claim()) {
				BtmLoggers.btmLog.info("Transaction {} passed its stalled threshold of {} ms", rc.root.getRawURL(), rc.stalledLimit);
				BtmScheduler.getInstance().execute(new ThreadLocalCleaner(rc, rc.monitorContext, rc.probeContext, rc.requestThread));
			}
		}
	}

	private synchronized boolean claim() {
		if (ended) {
			return false;
		}
		ended = true;
		return true;
	}

	// ------------------------------------------------------------------ tree helpers

	/** Whether this thread has an open node in this transaction besides its THREAD_INIT hand-off node. */
	private synchronized boolean hasOwnOpenNode() {
		MonitorContext mc = monitors.get();
		if (mc != null && mc.context == this) {
			for (int i = 0; i < mc.openNodes.size(); i++) {
				if (!"THREAD_INIT".equals(mc.openNodes.get(i).getType())) {
					return true;
				}
			}
		}
		return false;
	}

	private MonitorContext monitor() {
		MonitorContext mc = monitors.get();
		if (mc == null || mc.context != this) {
			mc = new MonitorContext(this);
			monitors.set(mc);
		}
		return mc;
	}

	private boolean admit(String type, String className, String methodName, MonitorContext mc) {
		int same = 0;
		for (int i = 0; i < mc.openNodes.size(); i++) {
			MethodInfo open = mc.openNodes.get(i);
			if (eq(methodName, open.getMethodName()) && eq(className, open.getClassName())) {
				same++;
			}
		}
		if (same >= PropsManager.getRecursionLimit()) {
			return false;
		}
		if (type.equals("POJO")) {
			if (pojoCount >= PropsManager.getMaxPojoTraceCount() || now() - startTime > PropsManager.getMaxTracePeriod()) {
				return false;
			}
			pojoCount++;
		} else if (type.startsWith("Custom_")) {
			if (customCount >= PropsManager.getPointcutLimit()) {
				return false;
			}
			customCount++;
		} else if (type.equals("SQL")) {
			if (sqlCalls >= PropsManager.getMaxSqlCallLimit()) {
				return false;
			}
			sqlCalls++;
		}
		return true;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Ends a node and either keeps it in the tree or folds it into Fast_Method_Map. */
	private void end(MethodInfo node, boolean failed, long now, MonitorContext mc) {
		openNodes.remove(node);
		node.setEndTime(now, failed);
		if (mc != null) {
			mc.lastClosed = node;
		}
		if (node == root) {
			return;
		}
		long time = node.getExecutionTime();
		String type = node.getType();
		Map props = node.getProperties();
		if (flowTimer != null && props.get("TFT_KEY") != null) {
			flowTimer.addTiming(props.get("TFT_KEY").toString(), time, failed);
		}
		if (isExitCall(type) && !hasExitAncestor(node)) {
			externalWait += time;
			if (type.equals("SQL")) {
				dbWait += time;
			}
		}
		boolean keep = true;
		if (type.equals("SQL")) {
			if (failed) {
				keep = sqlErrorsKept < PropsManager.getMaxSqlErrorCount();
				if (keep) {
					sqlErrorsKept++;
				}
			} else {
				keep = time >= PropsManager.getSqlExecCutoff() && sqlKept < PropsManager.getMaxSqlTraceCount();
				if (keep) {
					sqlKept++;
				}
			}
		} else if (type.equals("POJO")) {
			keep = failed || time >= PropsManager.getMethodCutoff();
		}
		if (!keep) {
			fold(node, type, time);
		}
	}

	/** Takes a node out of the tree (its children move up to its parent) and counts it. */
	private void fold(MethodInfo node, String type, long time) {
		MethodInfo parent = node.getParent();
		parent.removeChildMinfo(node, treeMap);
		ArrayList<Long> children = new ArrayList<Long>(node.getChildMinfos());
		node.getChildMinfos().clear();
		for (int i = 0; i < children.size(); i++) {
			MethodInfo child = treeMap.get(children.get(i));
			if (child != null) {
				child.setParent(parent);
				parent.addChildMinfo(child, treeMap);
			}
		}
		String foldKey = type.equals("SQL") ? "SQL:" + node.getProperties().get("QUERY")
				: type + ":" + node.getClassName() + "." + node.getMethodName();
		long[] values = fastMethods.get(foldKey);
		if (values == null) {
			values = new long[2];
			fastMethods.put(foldKey, values);
		}
		values[0]++;
		values[1] += time;
	}

	private static boolean isExitCall(String type) {
		return !(type.equals("POJO") || type.startsWith("Custom_") || type.equals("EXCEPTION") || type.equals("FORWARD")
				|| type.startsWith("THREAD_") || isEntry(type));
	}

	private static boolean isEntry(String type) {
		return type.equals("HTTPSERVLET") || type.equals("GENERICSERVLET") || type.equals("JSP") || type.equals("STRUTS")
				|| type.equals("STRUTS2") || type.equals("SpringDispatcher") || type.equals("JSF") || type.equals("JMS_ENTRY")
				|| type.equals("MULE") || type.equals("WEBSERVICE_ENTRY");
	}

	private boolean hasExitAncestor(MethodInfo node) {
		for (MethodInfo p = node.getParent(); p != null && p != root; p = p.getParent()) {
			if (isExitCall(p.getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * EXCEPTION child per the MAX_EXCE_* limits: the first ones with their stack trace, the next
	 * ones with exception names only, the next ones only counted (EXCEPTION_COUNT). Exceptions
	 * named in INCLUDE_EXCEPTIONS always get their stack trace.
	 */
	private void recordException(MethodInfo node, Throwable thrown, long now) {
		long stack = PropsManager.getMaxExceptionStackLimit();
		long fqen = PropsManager.getMaxExceptionFqenLimit();
		long total = stack + fqen + PropsManager.getMaxExceptionTraceLimit();
		boolean included = PropsManager.isIncludedException(thrown.getClass().getName());
		if (!included && exceptionCount >= total) {
			return;
		}
		exceptionCount++;
		root.getProperties().put("EXCEPTION_COUNT", Integer.valueOf(exceptionCount));
		String text;
		if (included || exceptionCount <= stack) {
			text = stackTrace(thrown);
		} else if (exceptionCount <= stack + fqen) {
			text = exceptionNames(thrown);
		} else {
			return;
		}
		MethodInfo ex = new MethodInfo(node.getClassName(), node.getMethodName(), "", node, nextId++, treeMap);
		ex.setType("EXCEPTION");
		HashMap props = new HashMap();
		props.put("EXCEPTION", text);
		ex.setProperties(props);
		ex.setStartTime(now);
		ex.setEndTime(now, true);
		node.addChildMinfo(ex, treeMap);
	}

	/** Stack trace in MAX_EXCEPTION_TRACE_LINE_COUNT lines, causes only when configured. */
	private static String stackTrace(Throwable thrown) {
		String full = TraceUtils.formatStackTrace(thrown, PropsManager.getMaxExceptionLineCount());
		int causes = ExceptionConfig.isCaptureCauseOfException() ? ExceptionConfig.getMaxExceptionCauseDepth() : 0;
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int seen = 0;
		while (from < full.length()) {
			int to = full.indexOf("?^?", from);
			to = to < 0 ? full.length() : to + 3;
			String line = full.substring(from, to);
			if (line.startsWith("Caused by:") && ++seen > causes) {
				break;
			}
			sb.append(line);
			from = to;
		}
		return sb.toString();
	}

	private static String exceptionNames(Throwable thrown) {
		StringBuilder sb = new StringBuilder(thrown.toString()).append("?^?");
		if (ExceptionConfig.isCaptureCauseOfException()) {
			Throwable cause = thrown.getCause();
			for (int i = 0; cause != null && cause != thrown && i < ExceptionConfig.getMaxExceptionCauseDepth(); i++) {
				sb.append("Caused by: ").append(cause.toString()).append("?^?");
				cause = cause.getCause();
			}
		}
		return sb.toString();
	}

	/** The exit call this thread is in or has just left (status, JVM GUID and Redis details go there). */
	private MethodInfo exitFrame(MonitorContext mc) {
		MethodInfo node = mc.openNodes.isEmpty() ? null : mc.openNodes.get(mc.openNodes.size() - 1);
		if (node != null && node != root && isExitCall(node.getType())) {
			return node;
		}
		node = mc.lastClosed;
		return (node != null && node != root && isExitCall(node.getType())) ? node : null;
	}

	/** The current exit call with its STATUS set, null when there is none; the caller holds this. */
	private MethodInfo putStatus(MonitorContext mc, int status) {
		MethodInfo node = exitFrame(mc);
		if (node != null) {
			node.getProperties().put("STATUS", String.valueOf(status));
		}
		return node;
	}

	private static void putRedisDetails(MethodInfo node, RedisDetails details) {
		Map props = node.getProperties();
		props.put("HOST", details.getHost());
		props.put("PORT", details.getPort());
		props.put("DB", details.getDb());
		props.put("COMMAND", details.getCommand());
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	// ------------------------------------------------------------------ GUID and node order

	/** "&lt;guid&gt;#~#&lt;node order&gt;" of this transaction. */
	public String getGuid() {
		return guid + GUID_SEPARATOR + order;
	}

	/** The node order last given to a downstream call, null before the first. */
	public synchronized String getNodeOrder() {
		return nodeOrder;
	}

	public synchronized void recordNodeOrder(String nodeOrder, String url) {
		if (nodeOrder != null) {
			this.nodeOrder = nodeOrder;
		}
	}

	// ------------------------------------------------------------------ status of exit calls

	/** True while a status is read, or when the current HTTP call has one already (or there is none). */
	public boolean isStatusRecorded() {
		try {
			MonitorContext mc = monitor();
			if (mc.statusCapture) {
				return true;
			}
			synchronized (this) {
				MethodInfo node = exitFrame(mc);
				return node == null || node.getProperties().get("STATUS") != null;
			}
		} catch (Throwable t) {
			return true;
		}
	}

	public void startStatusCapture() {
		try {
			monitor().statusCapture = true;
		} catch (Throwable t) {
		}
	}

	public void endStatusCapture() {
		try {
			monitor().statusCapture = false;
		} catch (Throwable t) {
		}
	}

	/** Status below 400 of the current exit call. */
	public void setHttpStatus(int status) {
		try {
			MonitorContext mc = monitor();
			synchronized (this) {
				putStatus(mc, status);
			}
		} catch (Throwable t) {
		}
	}

	/** Status of 400 or more with its reason: the current exit call becomes an error. */
	public void setErrorStatus(int status, String message) {
		try {
			MonitorContext mc = monitor();
			synchronized (this) {
				MethodInfo node = putStatus(mc, status);
				if (node != null) {
					if (message != null) {
						node.getProperties().put("STATUS_MESSAGE", message);
					}
					errorNodes.add(node);
					if (node.isCompleted()) {
						node.setEndTime(node.getEndTime(), true);
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	// ------------------------------------------------------------------ per-connection caches

	/** JMS provider of a connection, "-" when not known yet. */
	public synchronized String getConnectionKey(Object connection) {
		Object provider = connectionKeys.get(connection);
		return provider == null ? "-" : provider.toString();
	}

	public synchronized void setConnectionKey(Object connection, String provider) {
		connectionKeys.put(connection, provider);
	}

	public synchronized void setDestinationDetails(Object dispatcher, String[] details) {
		destinationDetails.put(dispatcher, details);
	}

	public synchronized String[] getDestinationDetails(Object dispatcher) {
		return (String[]) destinationDetails.get(dispatcher);
	}

	public synchronized void setHostPortDetails(Object client, String[] hostPort) {
		hostPortDetails.put(client, hostPort);
	}

	public synchronized String[] getHostPortDetails(Object client) {
		return (String[]) hostPortDetails.get(client);
	}

	/** Copies host, port, database and command into the current REDIS node (or the next one). */
	public void setRedisDetails(RedisDetails details) {
		try {
			MonitorContext mc = monitor();
			synchronized (this) {
				MethodInfo node = mc.openNodes.isEmpty() ? null : mc.openNodes.get(mc.openNodes.size() - 1);
				if (node != null && "REDIS".equals(node.getType())) {
					putRedisDetails(node, details);
				} else {
					mc.pendingRedis = details;
				}
			}
		} catch (Throwable t) {
		}
	}

	/** Cached LDAP URL of a context, null when not cached. */
	public synchronized String getLdapUrl(Object context) {
		return (String) ldapUrls.get(context);
	}

	public synchronized void setLdapUrl(Object context, String url) {
		ldapUrls.put(context, url);
	}

	/** UNIQUE_JVM_GUID the called JVM answered with, on the current exit call. */
	public void setJvmGuid(String jvmGuid) {
		try {
			if (jvmGuid == null) {
				return;
			}
			MonitorContext mc = monitor();
			synchronized (this) {
				MethodInfo node = exitFrame(mc);
				if (node != null) {
					node.getProperties().put("UNIQUE_JVM_GUID", jvmGuid);
				}
			}
		} catch (Throwable t) {
		}
	}

	// ------------------------------------------------------------------ APM measures

	public synchronized boolean isMeasureTypeOne() {
		return measureTypeOne;
	}

	public synchronized boolean isMeasureTypeTwo() {
		return measureTypeTwo;
	}

	/**
	 * Overwriting measure (primary slot). It sets measureTypeOne, and TraceUtils.setApmMeasureValues
	 * skips every later type-1 measure once that is set, so in one request the first value stays.
	 */
	public synchronized void setPrimaryMeasure(String value) {
		measureTypeOne = true;
		root.getProperties().put("PRIMARY_MEASURE", value);
	}

	/** Non-overwriting measure: the first value stays. */
	public synchronized void setSecondaryMeasure(String value) {
		if (!measureTypeTwo) {
			measureTypeTwo = true;
			root.getProperties().put("SECONDARY_MEASURE", value);
		}
	}

	// ------------------------------------------------------------------ state read at the end

	/** The root start component (id 0). */
	public MethodInfo getRootMethodInfo() {
		return root;
	}

	public synchronized boolean isError() {
		return error;
	}

	/** Whether this is a key transaction: the flag of the threshold lookup in calculateMinfo. */
	public boolean isException() {
		return key;
	}

	synchronized void recordSlowCheck() {
		slowChecks++;
	}

	/** Ends every node still open, the root included. */
	synchronized void completeOpenMethods(boolean isError, long now) {
		for (int i = openNodes.size() - 1; i >= 0; i--) {
			if (i < openNodes.size()) {
				MethodInfo node = openNodes.get(i);
				end(node, node == root && isError, now, null);
			}
		}
	}

	void endRequest() {
		synchronized (this) {
			ended = true;
		}
		active.remove(this);
	}

	/**
	 * CPU, blocked and waited time (when tracked), DB wait and pure compute time, the folded
	 * nodes, the transaction-flow timings and the tree go into the root's properties.
	 */
	synchronized void collectStatistics() {
		Map props = root.getProperties();
		if (statsTracker != null) {
			statsTracker.sampleThreadStats(false);
			if (ThreadStatsTracker.isCpuTrackingEnabled()) {
				props.put("CPU_TIME", Long.valueOf(statsTracker.getCpuTimeMs()));
			}
			if (ThreadStatsTracker.isContentionTrackingEnabled()) {
				props.put("BLOCK_TIME", Long.valueOf(statsTracker.getBlockedTimeMs()));
				props.put("WAIT_TIME", Long.valueOf(statsTracker.getWaitedTimeMs()));
			}
		}
		long elapsed = root.getExecutionTime();
		pureCompute = Math.max(0, elapsed - externalWait);
		HashMap<String, String> fast = new HashMap<String, String>();
		for (Map.Entry<String, long[]> e : fastMethods.entrySet()) {
			fast.put(e.getKey(), e.getValue()[0] + " calls, " + e.getValue()[1] + " ms");
		}
		props.put("Fast_Method_Map", fast);
		if (flowTimer != null) {
			props.put("FLOW", new HashMap(flowTimer.getDetails(elapsed, error, root.getType())));
		}
		props.put("CHILD_MAP", treeMap);
	}

	synchronized long getDbWaitTime() {
		return dbWait;
	}

	synchronized long getPureComputeTime() {
		return pureCompute;
	}

	/** Drops what the context holds; the tree stays, the reported root still refers to it. */
	synchronized void release() {
		openNodes.clear();
		errorNodes.clear();
		fastMethods.clear();
		connectionKeys.clear();
		destinationDetails.clear();
		hostPortDetails.clear();
		ldapUrls.clear();
		statsTracker = null;
		flowTimer = null;
	}
}
