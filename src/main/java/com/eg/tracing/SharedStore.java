package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 3

import java.util.Hashtable;
import java.util.Map;

final class SharedStore {

	// One mutable map for both names, so callers that put and read back do not fail.
	private static final Map store = new Hashtable();

	private SharedStore() {
	}

	static Map getStore() {
		return store;
	}

	static Map getMap() {
		return store;
	}

	static void populate(Map props) {
	}

	static void flushExpired() {
	}
}
