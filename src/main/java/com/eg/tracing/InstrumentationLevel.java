package com.eg.tracing;

/**
 * INSTRUMENTATION_LEVEL: ONE adds POJO method tracing to the framework instrumentation.
 */
public enum InstrumentationLevel {
	ONE(1), TWO(2), THREE(3);

	private final int level;

	InstrumentationLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
