package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 5

import java.net.InetAddress;

final class AgentConnector {

	private AgentConnector() {
	}

	static int getPort() {
		return -1;
	}

	static void setPort(String port) {
	}

	static int getOldPort() {
		return -1;
	}

	static void restoreOldPort() {
	}

	static boolean isPortChanged() {
		return false;
	}

	static void resetPortChanged() {
	}

	static void initialize() {
	}

	static boolean isDesignatedAgentOnly() {
		return false;
	}

	static InetAddress getDesignatedAgentAddress() {
		return null;
	}

	static void setDesignatedAgent(String host) {
	}

	static void clearDesignatedAgent() {
	}

	static boolean isTimeoutReset() {
		return false;
	}

	static void clearTimeoutReset() {
	}

	static void takeSnapshot() {
	}

	static void processSnapshot() {
	}

	static void reportSnapshot(long snapshotPeriodMs) {
	}

	static void onAgentUnreachable() {
	}

	static void refresh() {
	}

	static void setExcludedPatterns(String patterns) {
	}

	static void setManualExcludedPatterns(String patterns) {
	}

	static void setMaxUrlSegments(String segments) {
	}

	static void setUrlPatterns(String patterns) {
	}

	static void setUrlPatternsEnabled(boolean enabled) {
	}

	public static void addToSnapshot(MethodInfo root) {
	}
}
