package com.eg.tracing;

/**
 * Whether the monitoring agent is 6.3 or later (PropsManager decides from the agent's props
 * list): such agents take the CPU, blocked and waited time events.
 */
final class VersionSupport {

	private static volatile boolean version63Supported = false;

	private VersionSupport() {
	}

	static void enableVersion63Support() {
		version63Supported = true;
	}

	static void disableVersion63Support() {
		version63Supported = false;
	}

	static boolean isVersion63Supported() {
		return version63Supported;
	}
}
