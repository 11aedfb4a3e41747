package com.eg.agent.ux;
// TODO(skeleton): placeholder, replaced by issue 3

import java.util.Properties;

import com.eg.org.objectweb.asm.MethodVisitor;

public final class PropertiesHandler {

	private PropertiesHandler() {
	}

	public static void apply(Properties config) {
	}

	public static MethodVisitor wrapMethodVisitor(int access, MethodVisitor mv, String name, String desc,
			String className) {
		return mv;
	}

	public static MeasureConfig findMeasure(String methodName, String objectName) {
		return null;
	}

	public static String normalizeUrl(String url) {
		return null;
	}

	public static boolean urlMatches(String url, String pattern) {
		return false;
	}
}
