package com.eg.agent.trace.utils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Names the transaction a request belongs to (the MATCH property): a key transaction by the name
 * its URL_Patterns entry gives it, an auto-discovered one by its URI.
 */
final class TransactionMatcher {

	private TransactionMatcher() {
	}

	/**
	 * putMatchDetails calls this once the URI matched the pattern of the key transaction keyName
	 * (URL_Patterns entry "keyName:pattern"); the transaction is grouped under that name.
	 */
	static String matchKeyTransaction(String uri, String query, Map paramMap, Hashtable headers, String keyName) {
		if (keyName == null || keyName.trim().length() == 0) {
			return uri;
		}
		return keyName.trim();
	}

	/**
	 * Auto-discovered transactions are grouped by their URI cut to Max_URL_Segments segments, which
	 * TraceUtils.truncateUri does when this answers null; no other setting names them.
	 */
	static String matchTransaction(String uri, String query, Map paramMap, Hashtable headers) {
		return null;
	}
}
