/*
 * Applies logging settings from a properties file to DebugLogConfigurer, at startup and on
 * reloads. configure needs the EG_LOG_HOME system property. The value "none" (any case) applies
 * built-in defaults; any other value loads btmLogging.props and sets every setting, with missing
 * or bad values falling back to defaults. applyProperties is the reload path. It touches only keys
 * that are present and non-empty, changes only values that differ, and collects file changes in
 * configChanged so both logs are rebuilt once. Unknown level names mean OFF at startup but are
 * ignored on reload.
 */
package com.eg.tracing;

import com.eg.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class LogConfigurator {

	/**
	 * Used when a startup value is missing or not positive, and by applyDefaults. The main level
	 * defaults to OFF, so logging stays silent unless a level is given.
	 */
	private static final String defaultFileName = "BTMLog.log";
	private static final Level defaultLevel = Level.OFF;
	private static final int defaultFileCount = 5;
	private static final int defaultFileSize = 2;
	private static final int defaultQueueSize = 500;
	/**
	 * Zero is a valid threshold, and negative values are replaced by it.
	 */
	private static final int defaultDiscardingThreshold = 0;

	private static final String LOG_LEVEL_KEY = "LOG_LEVEL",LOG_FILE_COUNT_KEY = "LOG_FILE_COUNT";
	private static final String LOG_FILE_SIZE_KEY = "LOG_FILE_SIZE",LOG_FILE_NAME_KEY = "LOG_FILE_NAME";
	private static final String QUEUE_SIZE_KEY = "QUEUE_SIZE",DISCARDING_THRESHOLD_KEY = "DISCARDING_THRESHOLD";

	private static final Level defaultDebugLevel = Level.OFF;
	private static final int defaultDebugFileCount = 5;
	private static final int defaultDebugFileSize = 2;

	private static final String DEBUG_LOG_LEVEL_KEY = "DEBUG_LOG_LEVEL",DEBUG_LOG_FILE_COUNT_KEY = "DEBUG_LOG_FILE_COUNT";
	private static final String DEBUG_LOG_FILE_SIZE_KEY = "DEBUG_LOG_FILE_SIZE";

	/**
	 * Set by the reload helpers when a size, count, name, queue or threshold changes, and cleared
	 * after applyProperties rebuilds the logs. Level changes do not set it.
	 */
	private static boolean configChanged = false;

	public static void configure(String eg_log_path) {
		String eg_log_home=System.getProperty("EG_LOG_HOME");
		// An unset or empty EG_LOG_HOME leaves every setting untouched and skips logger
		// configuration.
		if(eg_log_home!=null && eg_log_home.length()>0){

			// This branch does not call configureLoggers or setLogHome.
			if(eg_log_home.equalsIgnoreCase("none")){ // EG_LOG_HOME set to 'none': apply the default settings
				BtmLoggers.ready = true;
				System.out.println("EG_LOG_HOMEis None. Applying default logging properties");
				applyDefaults();
			}else{
				try{
					// The file is looked up in eg_log_path, the method argument, not in
					// EG_LOG_HOME.
					String fileName=eg_log_path+File.separatorChar+"btmLogging.props";
					File file=new File(fileName);
					Properties props=new Properties();
					try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) { props.load(in); }
					String logLevel=props.getProperty(LOG_LEVEL_KEY);
					String fileCount=props.getProperty(LOG_FILE_COUNT_KEY);
					String fileSize=props.getProperty(LOG_FILE_SIZE_KEY);
					String logFileName=props.getProperty(LOG_FILE_NAME_KEY);
					String queueSize=props.getProperty(QUEUE_SIZE_KEY);
					int nQueueSize=defaultQueueSize;
					// Parse errors here are not caught locally. QUEUE_SIZE=abc throws, the catch
					// below runs applyDefaults, and every other value in the file is discarded
					// too.
					if(queueSize!=null && queueSize.length()>0)
						nQueueSize=Integer.parseInt(queueSize);
					String sDiscardThresh=props.getProperty(DISCARDING_THRESHOLD_KEY);
					int nDiscardingThreshold=defaultDiscardingThreshold;
					if(sDiscardThresh!=null && sDiscardThresh.length()>0)
						nDiscardingThreshold=Integer.parseInt(sDiscardThresh);
					// Each startup setter writes its value unconditionally, so the result depends
					// only on this file, not on earlier state.
					applyLevelOrOff(logLevel);
					applyFileCountOrDefault(fileCount);
					applyFileSizeOrDefault(fileSize);
					applyLogFileName(logFileName);
					applyQueueSizeOrDefault(nQueueSize);
					applyDiscardingThresholdOrZero(nDiscardingThreshold);
					logLevel=props.getProperty(DEBUG_LOG_LEVEL_KEY);
					fileCount=props.getProperty(DEBUG_LOG_FILE_COUNT_KEY);
					fileSize=props.getProperty(DEBUG_LOG_FILE_SIZE_KEY);
					applyDebugLevelOrOff(logLevel);
					applyDebugFileCountOrDefault(fileCount);
					applyDebugFileSizeOrDefault(fileSize);
				}
				catch(Exception e){
					System.out.println("Exception Occured while Reading logging properties from btmLogging.props");
					System.out.println("Acme BTM proceeds with default logging properties ");
					applyDefaults();
				}
				// Runs after either the file values or the defaults were applied, so the loggers
				// start from a complete set of values.
				DebugLogConfigurer.configureLoggers();
				DebugLogConfigurer.setLogHome(eg_log_home);
			}
		}
	}

	/**
	 * Reload path for the debug level. An unrecognised name parses to null and leaves the current
	 * level in place. The update happens only when the level differs, and it does not set
	 * configChanged.
	 */
	private static void applyDebugLevel(String value) {
		try {
			Level newLevel = parseLevel(value);
			if (newLevel != null) {
				if (!newLevel.equals(DebugLogConfigurer.getDebugLevel())) {
					DebugLogConfigurer.updateDebugLevel(newLevel);
				}
			}
		} catch (LogConfigException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Same rules as applyDebugLevel, applied to the main log level.
	 */
	private static void applyLogLevel(String value) {
		try {
			Level newLevel = parseLevel(value);
			if (newLevel != null) {
				if (!newLevel.equals(DebugLogConfigurer.getLogLevel())) {
					DebugLogConfigurer.updateLogLevel(newLevel);
				}
			}
		} catch (LogConfigException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Accepts only a positive number that differs from the current size. For example, "0", "-1" or
	 * "2MB" leave the size as it is, while "4" against a current 2 sets it and marks the config
	 * changed.
	 */
	private static void applyDebugFileSize(String value) {
		try {
			int newValue = Integer.parseInt(value);
			int oldValue = DebugLogConfigurer.getDebugFileSize();
			if (newValue > 0 && newValue != oldValue) {
				configChanged = true;
				DebugLogConfigurer.setDebugFileSize(newValue);
			}
		} catch (NumberFormatException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Main-log counterpart of applyDebugFileSize, with the same rules.
	 */
	private static void applyFileSize(String value) {
		try {
			int newValue = Integer.parseInt(value);
			int oldValue = DebugLogConfigurer.getFileSize();
			if (newValue > 0 && newValue != oldValue) {
				configChanged = true;
				DebugLogConfigurer.setFileSize(newValue);
			}
		} catch (NumberFormatException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Same rule for the debug file count: the value must be positive and different, otherwise it
	 * is ignored.
	 */
	private static void applyDebugFileCount(String newValue) {
		try {
			int newCount = Integer.parseInt(newValue);
			int oldCount = DebugLogConfigurer.getDebugFileCount();
			if (newCount > 0 && newCount != oldCount) {
				configChanged = true;
				DebugLogConfigurer.setDebugFileCount(newCount);
			}
		} catch (NumberFormatException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Main-log counterpart of applyDebugFileCount.
	 */
	private static void applyFileCount(String newValue) {
		try {
			int newCount = Integer.parseInt(newValue);
			int oldCount = DebugLogConfigurer.getFileCount();
			if (newCount > 0 && newCount != oldCount) {
				configChanged = true;
				DebugLogConfigurer.setFileCount(newCount);
			}
		} catch (NumberFormatException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Compares case-insensitively, so "btmlog.log" against a current "BTMLog.log" counts as no
	 * change and keeps the old name.
	 */
	private static void applyChangedFileName(String newValue) {
		try {
			String oldName = DebugLogConfigurer.getFileName();
			if (!newValue.equalsIgnoreCase(oldName)) {
				DebugLogConfigurer.setFileName(newValue);
				configChanged = true;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Rejects non-numbers and values of zero or less. For example, "0" differs from a current 500
	 * but fails the positive check, so nothing changes.
	 */
	private static void applyQueueSize(String queueSize) {
		int nQueueSize=defaultQueueSize;
		try {
			nQueueSize=Integer.parseInt(queueSize);
		} catch (NumberFormatException e) {
			return; // keep the current queue size (and the reload timer alive)
		}
		if (nQueueSize!=DebugLogConfigurer.getQueueSize()) {
			if (nQueueSize > 0) {
				configChanged = true;
				applyQueueSizeOrDefault(nQueueSize);
			}
		}
	}

	/**
	 * Unlike the queue size, zero is accepted here. A negative number differs from the current
	 * value but fails the check and is ignored.
	 */
	private static void applyDiscardingThreshold(String sDiscardThresh) {
		int nDiscardingThreshold=defaultDiscardingThreshold;
		try {
			if(sDiscardThresh!=null && sDiscardThresh.length()>0)
				nDiscardingThreshold=Integer.parseInt(sDiscardThresh);
		} catch (NumberFormatException e) {
			return; // keep the current threshold (and the reload timer alive)
		}
		if (nDiscardingThreshold!=DebugLogConfigurer.getDiscardingThreshold()) {
			if (nDiscardingThreshold >= 0) {
				configChanged = true;
				applyDiscardingThresholdOrZero(nDiscardingThreshold);
			}
		}
	}

	/**
	 * Each setting is handled only when its key is present and non-empty. Levels are applied at
	 * once through the update calls. File changes only set configChanged, so several of them lead
	 * to one rebuild of each log.
	 */
	public static void applyProperties(Properties props) {
		String logLevel = props.getProperty(LOG_LEVEL_KEY);
		String logFileCount = props.getProperty(LOG_FILE_COUNT_KEY);
		String logFileSize = props.getProperty(LOG_FILE_SIZE_KEY);
		String logFileName = props.getProperty(LOG_FILE_NAME_KEY);
		String queueSize=props.getProperty(QUEUE_SIZE_KEY);
		String discardingThreshold=props.getProperty(DISCARDING_THRESHOLD_KEY);

		String debugLogLevel = props.getProperty(DEBUG_LOG_LEVEL_KEY);
		String debugFileCount = props.getProperty(DEBUG_LOG_FILE_COUNT_KEY);
		String debugFileSize = props.getProperty(DEBUG_LOG_FILE_SIZE_KEY);

		if (logLevel != null && logLevel.length() > 0) {
			applyLogLevel(logLevel);
		}

		if (logFileCount != null && logFileCount.length() > 0) {
			applyFileCount(logFileCount);
		}

		if (logFileSize != null && logFileSize.length() > 0) {
			applyFileSize(logFileSize);
		}

		if (logFileName != null && logFileName.length() > 0) {
			applyChangedFileName(logFileName);
		}

		if(queueSize!=null && queueSize.length()>0){
			applyQueueSize(queueSize);
		}

		if(discardingThreshold!=null && discardingThreshold.length()>0){
			applyDiscardingThreshold(discardingThreshold);
		}

		if (debugLogLevel != null && debugLogLevel.length() > 0) {
			applyDebugLevel(debugLogLevel);
		}

		if (debugFileCount != null && debugFileCount.length() > 0) {
			applyDebugFileCount(debugFileCount);
		}

		if (debugFileSize != null && debugFileSize.length() > 0) {
			applyDebugFileSize(debugFileSize);
		}

		// Both logs are rebuilt even when only one of them changed.
		if(configChanged){
			DebugLogConfigurer.reconfigureLog();
			DebugLogConfigurer.reconfigureDebugLog();
			configChanged=false;
		}
	}

	/**
	 * Matches the seven level names regardless of case; anything else returns null, which the
	 * reload callers treat as keeping the current level. A null argument would fail on
	 * toLowerCase, so callers pass only non-empty strings.
	 */
	private static Level parseLevel(String logLevel) {

		Level newLevel = null;
		logLevel = logLevel.toLowerCase();
		if (logLevel.equals("all")) {
			newLevel = Level.ALL;
		}
		else if (logLevel.equals("off")) {
			newLevel = Level.OFF;
		}
		else if (logLevel.equals("info")) {
			newLevel = Level.INFO;
		}
		else if (logLevel.equals("warn")) {
			newLevel = Level.WARN;
		}
		else if (logLevel.equals("debug")) {
			newLevel = Level.DEBUG;
		}
		else if (logLevel.equals("trace")) {
			newLevel = Level.TRACE;
		}
		else if (logLevel.equals("error")) {
			newLevel = Level.ERROR;
		}
		return newLevel;

	}

	/**
	 * Sets every value directly. A LogConfigException from any setter skips the remaining ones,
	 * leaving those settings as they were.
	 */
	private static void applyDefaults() {
		try {
			DebugLogConfigurer.setFileName(getDefaultFileName());
			DebugLogConfigurer.setFileSize(getDefaultFileSize());
			DebugLogConfigurer.setLogLevel(getDefaultLevel());
			DebugLogConfigurer.setFileCount(getDefaultFileCount());

			DebugLogConfigurer.setDebugFileSize(defaultDebugFileSize);
			DebugLogConfigurer.setDebugFileCount(defaultDebugFileCount);
			DebugLogConfigurer.setDebugLevel(defaultDebugLevel);
			applyQueueSizeOrDefault(defaultQueueSize);
			applyDiscardingThresholdOrZero(defaultDiscardingThreshold);

		} catch (LogConfigException tex) {
			// We can ignore this exception since we still have the old settings
		}
	}


	/**
	 * A missing or empty name falls back to BTMLog.log.
	 */
	private static void applyLogFileName(String fileName) {

		try {
			if (fileName != null && fileName.length() > 0) {
				DebugLogConfigurer.setFileName(fileName);
			}
			else {
				DebugLogConfigurer.setFileName(getDefaultFileName());
			}
		} catch (LogConfigException tex) {
			// We can ignore this exception since we still have the old debug settings
		}
	}

	/**
	 * Returns the parsed value only if it is positive. Missing, empty, non-numeric, zero and
	 * negative input all give 0; for example, "-3" gives 0, which callers replace with the
	 * default.
	 */
	private static int parseIntOrZero(String newValue) {
		int value = 0;
		if (newValue != null && newValue.length() > 0) {
			try {
				value = Integer.parseInt(newValue);
			} catch (Exception e) {
				value = 0;
			}

			if (value <= 0) {
				value = 0;
			}
		}
		return value;
	}

	private static void applyFileSizeOrDefault(String newValue) {
		int newSize = parseIntOrZero(newValue);
		if (newSize <= 0) {
			newSize = getDefaultFileSize();
		}
		DebugLogConfigurer.setFileSize(newSize);

	}

	private static void applyDebugFileSizeOrDefault(String newValue) {
		int newSize = parseIntOrZero(newValue);
		if (newSize <= 0) {
			newSize = defaultDebugFileSize;
		}
		DebugLogConfigurer.setDebugFileSize(newSize);
	}

	/**
	 * Gives the same results as parseIntOrZero. An empty string does reach parseInt here, but it
	 * fails and yields 0 all the same.
	 */
	private static int parseIntOrZeroIfSet(String newValue) {
		int value = 0;
		if (newValue != null) {
			try {
				value = Integer.parseInt(newValue);
			} catch (Exception e) {
				value = 0;
			}

			if (value <= 0) {
				value = 0;
			}
		}
		return value;
	}

	private static void applyFileCountOrDefault(String newValue) {
		int newCount = parseIntOrZeroIfSet(newValue);
		if (newCount <= 0) {
			newCount = getDefaultFileCount();
		}
		DebugLogConfigurer.setFileCount(newCount);
	}

	private static void applyDebugFileCountOrDefault(String newValue) {
		int newCount = parseIntOrZeroIfSet(newValue);
		if (newCount <= 0) {
			newCount = defaultDebugFileCount;
		}
		DebugLogConfigurer.setDebugFileCount(newCount);
	}

	/**
	 * Startup parser: like parseLevel, but missing or unknown names give OFF instead of null, so
	 * "verbose" turns the log off.
	 */
	private static Level parseLevelOrOff(String newVal){
		Level level=Level.OFF;
		if(newVal!=null && newVal.length()>0){
			newVal = newVal.toLowerCase();
			if (newVal.equals("all")) {
				level = Level.ALL;
			}
			else if (newVal.equals("off")) {
				level = Level.OFF;
			}
			else if (newVal.equals("info")) {
				level = Level.INFO;
			}
			else if (newVal.equals("warn")) {
				level = Level.WARN;
			}
			else if (newVal.equals("debug")) {
				level = Level.DEBUG;
			}
			else if (newVal.equals("trace")) {
				level = Level.TRACE;
			}
			else if (newVal.equals("error")) {
				level = Level.ERROR;
			}
		}
		return level;
	}

	private static void applyDebugLevelOrOff(String newVal){
		try{
			DebugLogConfigurer.setDebugLevel(parseLevelOrOff(newVal));
		}
		catch(LogConfigException ex){

		}
	}

	private static void applyLevelOrOff(String newVal){
		try{
			DebugLogConfigurer.setLogLevel(parseLevelOrOff(newVal));
		}
		catch(LogConfigException ex){

		}
	}

	/**
	 * Zero or negative falls back to 500.
	 */
	private static void applyQueueSizeOrDefault(int queueSize){
		try {
			if (queueSize > 0) {
				DebugLogConfigurer.setQueueSize(queueSize);
			} else {
				DebugLogConfigurer.setQueueSize(defaultQueueSize);
			}
		} catch (LogConfigException tex) {

		}
	}

	/**
	 * A negative threshold becomes 0. No LogConfigException is caught here.
	 */
	private static void applyDiscardingThresholdOrZero(int discardThresh){
		if(discardThresh>=0){
			DebugLogConfigurer.setDiscardingThreshold(discardThresh);
		}else{
			DebugLogConfigurer.setDiscardingThreshold(0);
		}
	}

	private static String getDefaultFileName() {
		return defaultFileName;
	}
	private static Level getDefaultLevel() {
		return defaultLevel;
	}

	private static int getDefaultFileCount() {
		return defaultFileCount;
	}

	private static int getDefaultFileSize() {
		return defaultFileSize;
	}
}
