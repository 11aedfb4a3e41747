package com.eg.jtm.learning;

// Nothing in this code base produces learned rules or names a setting that turns learning on: isEnabled() is false, start() adds nothing.

/**
 * Learning mode: when enabled, the instrumentation applies learned rules (LearnedRuleSet) per
 * class.
 */
public final class LearningMode {

	private LearningMode() {
	}

	public static void start() {
	}

	public static boolean isEnabled() {
		return false;
	}
}
