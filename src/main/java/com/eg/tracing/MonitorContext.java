package com.eg.tracing;

import java.util.ArrayList;

/**
 * Per-thread state of the transaction this thread adds to: its open nodes, innermost last, the
 * node it closed last (status and JVM GUID read after a call arrive there), whether a status is
 * being read, Redis details that came before their node, and the last throwable recorded, so that
 * one exception passing out of nested nodes is recorded once.
 */
class MonitorContext {

	final RequestContext context;

	final ArrayList<MethodInfo> openNodes = new ArrayList<MethodInfo>();

	MethodInfo lastClosed = null;

	Throwable lastThrown = null;

	RedisDetails pendingRedis = null;

	boolean statusCapture = false;

	MonitorContext(RequestContext context) {
		this.context = context;
	}
}
