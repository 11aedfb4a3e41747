package com.eg.agent.trace.utils;
// TODO(skeleton): placeholder, replaced by issue 3

import java.util.Properties;

public final class CustomPropsUtil {

	private CustomPropsUtil() {
	}

	public static boolean isAvailable() {
		return false;
	}

	public static long getLastModified() {
		return -1;
	}

	public static Properties loadProps() {
		return null;
	}

	public static void applyProps(Properties props) {
	}

	public static Properties load() {
		return null;
	}

	public static void apply(Properties props) {
	}
}
