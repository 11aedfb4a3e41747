package com.eg.tracing;

/**
 * Per-thread guard of the hooks: set while this thread runs agent glue, so that instrumented
 * code the agent itself calls (Thread, URLConnection, ...) does not re-enter the hooks.
 */
class ProbeContext {

	boolean inside = false;
}
