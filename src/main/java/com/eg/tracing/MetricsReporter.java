package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 6

public final class MetricsReporter {

	private MetricsReporter() {
	}

	static void initialize() {
	}

	static long getElapsedTime(RequestContext rc, MethodInfo root) {
		return -1;
	}

	static void report(MethodInfo root, boolean isError, RequestContext rc, long elapsed, long dbWait,
			long pureCompute) {
	}

	public static String generateGuid() {
		return null;
	}
}
