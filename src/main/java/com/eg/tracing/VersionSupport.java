package com.eg.tracing;

/**
 * Whether the monitoring agent is 6.3 or later (PropsManager decides from the agent's props
 * list): such agents take the CPU, blocked and waited time events. PropsManager keeps what the
 * version decides (trackedEventCount, isAgentVersion63Plus) and nothing asks this class, so it
 * records nothing.
 */
final class VersionSupport {

	private VersionSupport() {
	}

	static void enableVersion63Support() {
	}

	static void disableVersion63Support() {
	}
}
