package com.eg.jtm.learning;
// TODO(skeleton): placeholder, replaced by issue 3

public final class LearningMode {

	private LearningMode() {
	}

	public static void start() {
	}

	public static boolean isEnabled() {
		return false;
	}
}
