package com.eg.tracing;

/**
 * The check an AgentChecker or AgentReachabilityChecker is running: none, discovery of a GUID,
 * or the offload (push mode) probe.
 */
public enum CheckMode {
	NONE, DISCOVERY, OFFLOAD;

	/**
	 * @return true when no check is running
	 */
	public boolean isIdle() {
		return this == NONE;
	}
}
