/*
 * Starts the monitoring subsystem at most once per JVM. startBtm logs, keeps monitoring disabled,
 * and validates the config directory and connection file. It then loads settings, starts a
 * property-file tracker, optionally an offload checker thread, the JVM monitor and a daemon
 * BtmServer thread, and finally learning mode. Monitoring is switched on only after every check
 * has passed. The static started flag is shared with stopBtm, which shuts the server down only if
 * startup created it.
 */
package com.eg.tracing;

import com.eg.jvmmonitor.JvmMonitorLauncher;
import com.eg.jtm.learning.LearningMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BtmBootstrap {
	
	/**
	 * Set to true both after a full startup and after an aborted one, so any later call skips the
	 * startup body and returns true.
	 */
	static boolean started = false;
	
	static BtmServer btmServer = null;
	
	/**
	 * Returns the flag after the attempt. An exception thrown before the flag is set is printed
	 * and gives false, and a later call runs the sequence again.
	 */
	public static boolean startBtm() {
		
		try{
		if (!started) {
			// Checked a second time inside the class lock, so only one of several threads that
			// passed the first check runs the startup.
			synchronized (BtmBootstrap.class) {
				if (!started) {

					BtmLoggers.initBtmLogger();

					BtmLoggers.initDebugLogger();

					// Disabled first so nothing is traced while startup is half done; only
					// enableBtm further down turns monitoring on.
					PropsManager.disableBtm();

					if (PropsManager.configDir == null) {

						BtmLoggers.btmLog.error("BTM_Error: EG_BTM_HOME property was not set!! Aborting BTM startup...");
						PropsManager.disableBtm();
						started = true;
						return false;
					}

					if (!validateStartupConfig()) {
						BtmLoggers.btmLog.error("BTM_Error: Aborting BTM Startup");
						PropsManager.disableBtm();
						started = true;
						return false;
					}

					BtmLoggers.btmLog.info("*******************************************************************************************");
					BtmLoggers.btmLog.info("************** Zeta Java Business Transaction Monitoring (BTM) Begins *************");
					BtmLoggers.btmLog.info("*******************************************************************************************");
					

					BtmLoggers.btmLog.info("Working in directory {} ", PropsManager.configDir);

					PropsManager.refreshFromProps();

					PropertyFileTracker.start();

					PropsManager.ensureComponentGuid();

					// The checker thread is started only when the checker is idle, so a repeated
					// start does not create a second one.
					if (!isBackwardCompatibilityCheckDisabled()) {

						AgentChecker btmChecker = AgentChecker.getInstance();

						if (btmChecker.getMode().isIdle()) {
							btmChecker.setMode(CheckMode.OFFLOAD);
							Thread checkerThread = new Thread(btmChecker, "Offload_Checker_Frm_StartServer");
							checkerThread.setDaemon(true);
							checkerThread.start();
						}

					}

					// Start agent thread after successfully validating BTM
					// config
					new JvmMonitorLauncher(PropsManager.getComponentGuid());

					// Enabled before the server thread starts, so the server begins with
					// monitoring already on.
					PropsManager.enableBtm();

					btmServer = new BtmServer();
					btmServer.setDaemon(true);
					btmServer.setName("BTM_Server");
					btmServer.start();
					started =true;
					
					LearningMode.start();
					
					ThreadMxBeanHolder.getThreadMxBean();
					
				}
			}
		}


	} catch (Exception e) {	
		System.out.println("Exception While Starting Thread...");
		e.printStackTrace();
	}	
	
	return started;
		
	}

	/**
	 * Does nothing after an aborted startup, because btmServer is then still null.
	 */
	public  static void stopBtm() {

	System.out.println(" stopBTMServer : btmSrv :"+btmServer+" started :"+started);					
	
		if (btmServer != null && started) {
		
			btmServer.shutdown();
		}
	}	
	
	/**
	 * Only the value "false", in any case, disables the check. A missing property, any other
	 * value, or a BtmInitException while reading leaves the check enabled.
	 */
	public static boolean isBackwardCompatibilityCheckDisabled() {

		try {

			String backwardCompatibility = PropsManager.getProperty("BACKWARD_COMPATIBILITY_CHECK");

			if (backwardCompatibility != null && backwardCompatibility.equalsIgnoreCase("false")) {

				return true;
			}

		} catch (BtmInitException e) {

		}

		return false;

	}
	
	/**
	 * Fails fast in order: the directory must exist, the connection file must be non-empty and
	 * must contain BTM_Port. Defaults are then loaded, followed by the file. The port test runs
	 * when the compatibility check is on or polling mode is set.
	 */
	private static boolean validateStartupConfig() {

		if (!new File(PropsManager.configDir).isDirectory()) {
			
			BtmLoggers.btmLog.error("BTM_Error: Cannot find EG_BTM_HOME directory : {} ", PropsManager.configDir);
			return false;
		}

		// Must run before btmOtherFile is used below, since it sets up the file paths checked
		// next.
		PropsManager.initFilePaths();

		if (!PropsManager.isNonEmptyFile(PropsManager.btmOtherFile)) {

			BtmLoggers.btmLog.error("BTM_Error: Could not find BTM connection properties file in {} or the file is empty ",
					PropsManager.configDir);

			return false;
		}

		Properties btmProps = new Properties();

		try {

			// try-with-resources closes the stream even when load throws.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(PropsManager.btmOtherFile))) { btmProps.load(in); }

		} catch (IOException e) {

			BtmLoggers.btmLog.error("BTM_Error: Exception while getting props from {} {} ", PropsManager.btmOtherPath, e);
			return false;
		}

		String btmPort = btmProps.getProperty("BTM_Port");

		if (btmPort == null) {

			BtmLoggers.btmLog.error("BTM_Error: Could not find BTM_Port entry in the connection properties file.");
			return false;
		}

		PropsManager.loadDefaults();

		// The file is checked again just before loading; if it is empty by now, only the defaults
		// loaded above remain in effect.
		if (PropsManager.isNonEmptyFile(PropsManager.btmOtherFile)) {

			PropsManager.loadBtmFile(true);

		} else {

			BtmLoggers.btmLog.warn("Props file was not valid. Could not load props from file. Using default values instead");
		}

		if (!isBackwardCompatibilityCheckDisabled() || PropsManager.isPollingMode()) {

			// A null result means the port test passed; any returned text is treated as the error
			// message and aborts startup.
			String connectionTestResult = Clock.testConnection(btmPort);

			if (connectionTestResult != null) {

				BtmLoggers.btmLog.error("BTM_Error: " + connectionTestResult);
				return false;
			}
		}

		System.out.println("OK to start BTM");
		return true;

	}
}
