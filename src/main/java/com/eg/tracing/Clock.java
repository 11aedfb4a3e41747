package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 3

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Clock {

	public static final Map frontEndComponents = Collections.unmodifiableMap(new HashMap());

	public static final Map propertyNamesByType = Collections.unmodifiableMap(new HashMap());

	public static final Map entries = Collections.unmodifiableMap(new HashMap());

	private Clock() {
	}

	public static long currentTime() {
		return -1;
	}

	public static long now() {
		return -1;
	}

	public static String testConnection(String btmPort) {
		return null;
	}

	public static String validatePort(String port) {
		return null;
	}

	public static int toInt(String value) {
		return -1;
	}

	public static long toLong(String value) {
		return -1;
	}

	public static double toDouble(String value) {
		return -1;
	}

	public static boolean matches(String text, String pattern) {
		return false;
	}

	public static boolean matchesPattern(String url, String pattern) {
		return false;
	}
}
