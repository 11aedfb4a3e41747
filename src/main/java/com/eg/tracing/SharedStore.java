package com.eg.tracing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * JVM-wide attributes copied into every transaction sent (populate). The permanent entries
 * (TimeZone, CustomPC and the *NotSupported flags) stay for the life of the JVM; any other entry
 * expires at the next flushExpired (the heartbeat tick, about once per measure period).
 */
final class SharedStore {

	private static final Map store = new Hashtable();

	private static final Set PERMANENT = new HashSet(Arrays.asList(new String[] { "TimeZone", "CustomPC",
			"cpuTimeNotSupported", "blockedWaitedTimeNotSupported" }));

	private SharedStore() {
	}

	static Map getStore() {
		return store;
	}

	/** Drops the entries that are not permanent. */
	static void flushExpired() {
		synchronized (store) {
			for (Iterator it = store.keySet().iterator(); it.hasNext();) {
				if (!PERMANENT.contains(it.next())) {
					it.remove();
				}
			}
		}
	}

	/** Copies every entry of the store into props (a transaction's properties). */
	static void populate(Map props) {
		synchronized (store) {
			props.putAll(store);
		}
	}
}
