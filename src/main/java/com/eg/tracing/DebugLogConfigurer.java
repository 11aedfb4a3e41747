package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 3

import com.eg.ch.qos.logback.classic.Level;

final class DebugLogConfigurer {

	private DebugLogConfigurer() {
	}

	static void configure(String logHome) {
	}

	static void configureLoggers() {
	}

	static void setLogHome(String dir) {
	}

	static Level getLogLevel() {
		return null;
	}

	static Level getDebugLevel() {
		return null;
	}

	static void setLogLevel(Level level) {
	}

	static void setDebugLevel(Level level) {
	}

	static void updateLogLevel(Level level) {
	}

	static void updateDebugLevel(Level level) {
	}

	static int getFileSize() {
		return -1;
	}

	static void setFileSize(int size) {
	}

	static int getDebugFileSize() {
		return -1;
	}

	static void setDebugFileSize(int size) {
	}

	static int getFileCount() {
		return -1;
	}

	static void setFileCount(int count) {
	}

	static int getDebugFileCount() {
		return -1;
	}

	static void setDebugFileCount(int count) {
	}

	static String getFileName() {
		return null;
	}

	static void setFileName(String name) {
	}

	static int getQueueSize() {
		return -1;
	}

	static void setQueueSize(int size) {
	}

	static int getDiscardingThreshold() {
		return -1;
	}

	static void setDiscardingThreshold(int threshold) {
	}

	static void reconfigureLog() {
	}

	static void reconfigureDebugLog() {
	}
}
