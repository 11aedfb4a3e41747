package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 3

final class AgentMode {

	private AgentMode() {
	}

	static void resetMode() {
	}

	static boolean isMonitorDisabled() {
		return false;
	}

	static boolean isDocStatsEnabled() {
		return false;
	}
}
