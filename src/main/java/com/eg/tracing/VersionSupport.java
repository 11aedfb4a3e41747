package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 3

final class VersionSupport {

	private VersionSupport() {
	}

	static void enableVersion63Support() {
	}

	static void disableVersion63Support() {
	}
}
