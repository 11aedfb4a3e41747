/*
 * Holds two shared slf4j loggers, BTMLog and BTMDebug, fetched once at class load, plus two setup
 * methods that configure them from the directories named by the EG_BTM_HOME and EG_LOG_HOME system
 * properties.
 */
package com.eg.tracing;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

public class BtmLoggers {

	static public Logger btmLog = null;
	
	static public boolean ready = false; // Whether slf4j has been initialized
									// or not
	static {
        try{
		btmLog = LoggerFactory.getLogger("BTMLog");
		debugLog = LoggerFactory.getLogger("BTMDebug");
        }catch (LoggerInitException le) {
		}
	}
	/**
	 * No initializer here on purpose: the static block above has already set this field, and an
	 * initializer would run after it and overwrite it.
	 */
	static public Logger debugLog;

	public static void initBtmLogger() {
		try {
			String btmHome = System.getProperty("EG_BTM_HOME");
			if (btmHome != null && btmHome.length() > 0) {
				LogConfigurator.configure(btmHome);
			} else {
				System.out
						.println("[BTMLog - initBTMLogger] EG_BTM_HOME is not set properly...");
			}
		} catch (LoggerInitException le) {
		}

	}

	public static void initDebugLogger() {
		try {
			String btmHome = System.getProperty("EG_LOG_HOME");
			if (btmHome != null && btmHome.length() > 0) {
				DebugLogConfigurer.configure(btmHome);
			} else {
				System.out
						.println("[BTMLog - initBTMDebugLogger] EG_LOG_HOME is not set properly...");
			}
		} catch (LoggerInitException le) {
		}

	}

}
