package com.eg.agent.trace.utils;
// TODO(skeleton): placeholder, replaced by issue 6

import java.util.Hashtable;
import java.util.Map;

final class TransactionMatcher {

	private TransactionMatcher() {
	}

	static String matchKeyTransaction(String uri, String query, Map paramMap, Hashtable headers, String keyName) {
		return null;
	}

	static String matchTransaction(String uri, String query, Map paramMap, Hashtable headers) {
		return null;
	}
}
