package com.eg.tracing;

/**
 * JVM-test switches the monitoring agent writes into config.props (its JVMTestsInfo map),
 * re-read by resetMode() each time config.props is loaded: JvmMonitorTest=false turns the JVM
 * monitor off, JvmDocStatsTest=true turns on the JVM samples taken on every props check in push
 * mode.
 */
final class AgentMode {

	static final String MONITOR_TEST_KEY = "JvmMonitorTest", DOC_STATS_TEST_KEY = "JvmDocStatsTest";

	private static volatile boolean monitorDisabled = false;
	private static volatile boolean docStatsEnabled = false;

	private AgentMode() {
	}

	static void resetMode() {
		monitorDisabled = "false".equalsIgnoreCase(trim(PropsManager.getProperty(MONITOR_TEST_KEY)));
		docStatsEnabled = "true".equalsIgnoreCase(trim(PropsManager.getProperty(DOC_STATS_TEST_KEY)));
		BtmLoggers.btmLog.info("JVM monitor disabled : {} , JVM doc stats enabled : {} ", monitorDisabled,
				docStatsEnabled);
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}

	static boolean isMonitorDisabled() {
		return monitorDisabled;
	}

	static boolean isDocStatsEnabled() {
		return docStatsEnabled;
	}
}
