/*
 * Keeps the settings of two logback loggers in static fields and applies them to the logger
 * context. Setters only store values; configure, configureLoggers, reconfigureLog,
 * reconfigureDebugLog and the update*Level methods change the live loggers. configure resets the
 * whole context before rebuilding, and build writes no files while the log home is null or "none".
 * Every non-private method holds the class lock, so a rebuild never reads half-changed settings.
 */
package com.eg.tracing;

import java.io.File;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.ch.qos.logback.core.util.FileSize;
import com.eg.org.slf4j.LoggerFactory;

/**
 * Builds the two agent loggers, BTMLog and BTMDebug, on logback: each non-additive, writing a
 * size-rolled file in the log home behind an async appender. LogConfigurator fills the settings
 * from btmLogging.props; the startup thread and the props tracker timer both call in, hence
 * synchronized.
 */
final class DebugLogConfigurer {

	/**
	 * Both loggers are fetched by these names, and build derives their appender names from them,
	 * such as BTMLog-file and BTMLog-async.
	 */
	private static final String LOG_NAME = "BTMLog", DEBUG_NAME = "BTMDebug";
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level - %msg%n";

	private static String logHome = null;
	/**
	 * fileSize is in megabytes and fileCount is the highest rolled index: 2 and 5 give BTMLog.log
	 * rolled at 2 MB into BTMLog.log.1 up to BTMLog.log.5.
	 */
	private static String fileName = "BTMLog.log";
	private static int fileSize = 2;
	private static int fileCount = 5;
	/**
	 * Stays OFF until a setter stores another level, so a logger built before then logs nothing.
	 */
	private static Level logLevel = Level.OFF;
	private static final String debugFileName = "BTMDebug.log";
	private static int debugFileSize = 2;
	private static int debugFileCount = 5;
	private static Level debugLevel = Level.OFF;
	/**
	 * Both values go to each AsyncAppender in build. A discarding threshold of 0 keeps every
	 * event, so a full queue makes logging threads wait rather than drop events.
	 */
	private static int queueSize = 500;
	private static int discardingThreshold = 0;

	private DebugLogConfigurer() {
	}

	private static LoggerContext context() {
		// Casts the SLF4J factory to logback's context; with any other binding the cast throws,
		// and configure turns that into LoggerInitException.
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	/** Drops what logback configured by itself, then builds both loggers (files unless "none"). */
	static synchronized void configure(String home) {
		try {
			logHome = home;
			// Clears every appender and level in the context, including any from a logback
			// configuration file, so it must come before the rebuild below.
			context().reset();
			configureLoggers();
			reconfigureLog();
			reconfigureDebugLog();
		} catch (RuntimeException e) {
			System.out.println("Exception while configuring the BTM loggers: " + e);
			throw new LoggerInitException();
		}
	}

	static synchronized void configureLoggers() {
		// Applies only the stored levels and non-additivity and leaves appenders alone, so it
		// still works when build writes no files.
		Logger log = context().getLogger(LOG_NAME);
		log.setLevel(logLevel);
		log.setAdditive(false);
		Logger debug = context().getLogger(DEBUG_NAME);
		debug.setLevel(debugLevel);
		debug.setAdditive(false);
	}

	static synchronized void setLogHome(String dir) {
		logHome = dir;
	}

	static synchronized Level getLogLevel() {
		return logLevel;
	}

	static synchronized Level getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Only stores the level; updateLogLevel below also applies it to the live logger at once.
	 */
	static synchronized void setLogLevel(Level level) {
		logLevel = level;
	}

	static synchronized void setDebugLevel(Level level) {
		debugLevel = level;
	}

	static synchronized void updateLogLevel(Level level) {
		logLevel = level;
		context().getLogger(LOG_NAME).setLevel(level);
	}

	static synchronized void updateDebugLevel(Level level) {
		debugLevel = level;
		context().getLogger(DEBUG_NAME).setLevel(level);
	}

	static synchronized int getFileSize() {
		return fileSize;
	}

	/**
	 * Size and count setters take effect at the next reconfigureLog or reconfigureDebugLog.
	 */
	static synchronized void setFileSize(int size) {
		fileSize = size;
	}

	static synchronized int getDebugFileSize() {
		return debugFileSize;
	}

	static synchronized void setDebugFileSize(int size) {
		debugFileSize = size;
	}

	static synchronized int getFileCount() {
		return fileCount;
	}

	static synchronized void setFileCount(int count) {
		fileCount = count;
	}

	static synchronized int getDebugFileCount() {
		return debugFileCount;
	}

	static synchronized void setDebugFileCount(int count) {
		debugFileCount = count;
	}

	static synchronized String getFileName() {
		return fileName;
	}

	static synchronized void setFileName(String name) {
		fileName = name;
	}

	static synchronized int getQueueSize() {
		return queueSize;
	}

	static synchronized void setQueueSize(int size) {
		queueSize = size;
	}

	static synchronized int getDiscardingThreshold() {
		return discardingThreshold;
	}

	static synchronized void setDiscardingThreshold(int threshold) {
		discardingThreshold = threshold;
	}

	static synchronized void reconfigureLog() {
		build(LOG_NAME, logLevel, fileName, fileSize, fileCount);
	}

	static synchronized void reconfigureDebugLog() {
		build(DEBUG_NAME, debugLevel, debugFileName, debugFileSize, debugFileCount);
	}

	/** Replaces the logger's appenders by async -> rolling file; no files without a log home. */
	private static void build(String name, Level level, String file, int sizeMb, int count) {
		// Any case of none, such as NONE, turns off files, and the logger's existing appenders are
		// then left as they were.
		if (logHome == null || logHome.equalsIgnoreCase("none")) {
			return;
		}
		LoggerContext ctx = context();
		Logger lg = ctx.getLogger(name);
		// Removing the old chain first stops repeated rebuilds from stacking a second appender on
		// the same file.
		lg.detachAndStopAllAppenders();
		lg.setAdditive(false);
		lg.setLevel(level);

		PatternLayoutEncoder enc = new PatternLayoutEncoder();
		enc.setContext(ctx);
		enc.setPattern(PATTERN);
		// Each component is started before it is attached, because logback components ignore
		// events until they are started.
		enc.start();

		String path = new File(logHome, file).getPath();
		RollingFileAppender<ILoggingEvent> rfa = new RollingFileAppender<ILoggingEvent>();
		rfa.setContext(ctx);
		rfa.setName(name + "-file");
		rfa.setFile(path);
		rfa.setEncoder(enc);

		FixedWindowRollingPolicy rp = new FixedWindowRollingPolicy();
		rp.setContext(ctx);
		rp.setParent(rfa);
		// With count 5 the rolled files are path.1 through path.5, and anything older is dropped.
		rp.setFileNamePattern(path + ".%i");
		rp.setMinIndex(1);
		rp.setMaxIndex(count);
		rp.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> tp = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		tp.setContext(ctx);
		tp.setMaxFileSize(FileSize.valueOf(sizeMb + "MB"));
		tp.start();

		rfa.setRollingPolicy(rp);
		rfa.setTriggeringPolicy(tp);
		rfa.start();

		// The async appender wraps the file appender, so calling threads only enqueue events and a
		// worker thread writes the file.
		AsyncAppender async = new AsyncAppender();
		async.setContext(ctx);
		async.setName(name + "-async");
		async.setQueueSize(queueSize);
		async.setDiscardingThreshold(discardingThreshold);
		async.addAppender(rfa);
		async.start();
		lg.addAppender(async);
	}
}
