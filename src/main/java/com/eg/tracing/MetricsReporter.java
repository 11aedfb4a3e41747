package com.eg.tracing;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Hands finished transactions on: in push mode to ThreadPoolManager's queue, in polling mode to
 * AgentConnector's current snapshot (polling mode never loads ThreadPoolManager). Also the source
 * of the GUID that outgoing calls carry, and the starter of the stalled-transaction check.
 */
public final class MetricsReporter {

	/** How often running transactions are checked against their stalled threshold. */
	private static final long STALL_CHECK_MS = 500;

	private static volatile boolean initialized = false;

	private MetricsReporter() {
	}

	/** Starts the stalled-transaction check on BtmScheduler, once. */
	static void initialize() {
		if (initialized) {
			return;
		}
		synchronized (MetricsReporter.class) {
			if (initialized) {
				return;
			}
			initialized = true;
			BtmScheduler.getInstance().scheduleWithFixedDelay(new Runnable() {
				public void run() {
					try {
						RequestContext.handOverStalled();
					} catch (Throwable t) {
						BtmLoggers.btmLog.warn("Stalled transaction check failed : {}", t);
					}
				}
			}, STALL_CHECK_MS, STALL_CHECK_MS, TimeUnit.MILLISECONDS);
		}
	}

	static long getElapsedTime(RequestContext rc, MethodInfo root) {
		return root.getExecutionTime();
	}

	/**
	 * Writes ELAPSED, DB_WAIT, PURE_COMPUTE and CLASSIFICATION into the root's properties (the
	 * MethodInfo flags do not survive serialization), fixes every node's execution time and hands
	 * the root on by mode.
	 */
	static void report(MethodInfo root, boolean isError, RequestContext rc, long elapsed, long dbWait,
			long pureCompute) {
		try {
			Map props = root.getProperties();
			String classification = (isError || root.isErrorURL()) ? "ERROR"
					: root.isStalled() ? "STALLED" : root.isSlowURL() ? "SLOW" : "HEALTHY";
			props.put("ELAPSED", Long.valueOf(elapsed));
			props.put("DB_WAIT", Long.valueOf(dbWait));
			props.put("PURE_COMPUTE", Long.valueOf(pureCompute));
			props.put("CLASSIFICATION", classification);
			Map tree = (Map) props.get("CHILD_MAP");
			if (tree != null) {
				Iterator nodes = tree.values().iterator();
				while (nodes.hasNext()) {
					((MethodInfo) nodes.next()).getExecutionTime();
				}
			}
			BtmLoggers.btmLog.info("Transaction {} ended: {} in {} ms, GUID {}", new Object[] { root.getRawURL(),
					classification, Long.valueOf(elapsed), root.getGuidString() });
			if (PropsManager.isPollingMode()) {
				AgentConnector.addToSnapshot(root);
			} else {
				ThreadPoolManager.getInstance().submit(root);
			}
		} catch (Throwable t) {
			BtmLoggers.btmLog.warn("Could not report the transaction : {}", t);
		}
	}

	/** "&lt;guid&gt;#~#&lt;order&gt;" of this thread's transaction, null when there is none. */
	public static String generateGuid() {
		RequestContext rc = RequestContext.current();
		return rc == null ? null : rc.getGuid();
	}
}
