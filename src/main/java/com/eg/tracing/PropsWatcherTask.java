/*
 * Periodic timer task that reloads agent settings when their property files change on disk and,
 * outside polling mode, queues a heartbeat message. The constructor resolves file paths through
 * PropsManager and decides which files to watch. Each run compares every watched file's
 * lastModified with the value recorded on the previous run and reloads through PropsManager on any
 * difference. Heartbeat timing lives in static fields, so all instances share it, while file
 * timestamps are kept per instance.
 */
package com.eg.tracing;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimerTask;
import com.eg.agent.ClassFilterLists;
import com.eg.agent.trace.utils.CustomPropsUtil;
import com.eg.jvmmonitor.JvmMonitorLauncher;

/**
 * TimerTask that
       1.checks for the property files modification
	   2.checks the heartBeat status  
 *
 */

public class PropsWatcherTask extends TimerTask {

	/**
	 * -1 means not yet recorded; because a real timestamp differs from it, the first check of
	 * other, config and threshold props always reloads, whereas btm and custom props only record a
	 * baseline on their first check.
	 */
	private long lastBtmPropsModified = -1;
	private long lastOtherPropsModified = -1;
	private long lastConfigPropsModified = -1;
	private long lastThresholdPropsModified = -1;

	private String homeDir = null;
	private boolean enabled;
	private boolean watchBtmProps = false;
	private boolean watchOtherProps = false;
	private boolean watchConfigProps = false;
	private boolean watchThresholdProps = false;

	/**
	 * Last designated agent and port handed to AgentConnector, kept so an unchanged value is
	 * neither validated nor applied again.
	 */
	private String port, designatedAgent;
	// Heart Beat related variables
	private static long lastHeartbeatMillis=-1 ;
	private static boolean firstHeartbeat = true;
	private static final String MODIFIED_FILE_PREFIX = "Modification detected for file ";
	
	//custom.props modification time
	 private long lastCustomPropsModified =-1;

	/**
	 * Paths are resolved from EG_BTM_HOME only if they are still unset. The watch flags are set
	 * here; config.props and threshold.props are watched as well once they have content (they are
	 * written after start). An empty config dir or any exception leaves the task disabled.
	 */
	public PropsWatcherTask() {
		try{
		if (PropsManager.btmOtherFile == null
				|| PropsManager.btmLoggingFile == null) {
			PropsManager.configDir = System.getProperty("EG_BTM_HOME");
			homeDir = PropsManager.configDir;
			PropsManager.initFilePaths();
		}

		watchBtmProps = PropsManager.isNonEmptyFile(PropsManager.btmLoggingFile);
		watchOtherProps = PropsManager
				.isNonEmptyFile(PropsManager.btmOtherFile);
		watchConfigProps = PropsManager.isNonEmptyFile(PropsManager.configFile);
		watchThresholdProps = PropsManager
				.isNonEmptyFile(PropsManager.thresholdFile);

		// Other props are loaded up front, defaults first and then the file, so settings exist
		// before the first run; the class filter lists are loaded only if either list is still
		// empty.
		if (watchOtherProps) {
			PropsManager.loadDefaults();
			PropsManager.loadBtmFile(true);

			if (ClassFilterLists.excludedClassCount() <= 0
					|| ClassFilterLists.excludedPojoCount() <= 0) {
				ClassFilterLists.loadConfig();
			}
		}

		// enabled depends only on configDir being non-empty; it gates the other, config and
		// threshold checks but not the btm, custom props or heartbeat checks.
		this.homeDir = PropsManager.configDir;
		if (this.homeDir != null && this.homeDir.length() > 0) {
			enabled = true;
		} else {
			enabled = false;
		}
		} catch (Exception e) {
			System.out
					.println(" Exception Occured in  TrackerTask Contructor.....");
			e.printStackTrace();
			enabled = false;
		}
	}

	@Override
	public void run() {
		// Per run: logging props, then other props (which may update agent and port), JVM monitor
		// launch, DST check, then config, threshold and heartbeat only outside polling mode, and
		// custom props last.
		checkBtmProps();
		checkOtherProps();
		startJvmMonitor();
		TimeZoneTracker.checkDaylightChange();
		if (!PropsManager.isPollingMode()) {
			checkConfigProps();
			checkThresholdProps();
			checkHeartbeat();
		}
		checkCustomProps();		
	}

	
	private final void checkCustomProps(){
		if(CustomPropsUtil.isAvailable()){
			long customLastModified = CustomPropsUtil.getLastModified();
			// A file present at the first check was applied at startup (ClassFilterLists), so only
			// its baseline is recorded; a file that appears later counts as a change.
			if(this.lastCustomPropsModified == -1){
				this.lastCustomPropsModified =customLastModified;
				return;
			}
			if(this.lastCustomPropsModified != customLastModified){
				BtmLoggers.btmLog.info("Modification detected for file custom.props");
				CustomPropsUtil.apply(CustomPropsUtil.load());
				this.lastCustomPropsModified=customLastModified;
			}			
		} else if(this.lastCustomPropsModified == -1){
			this.lastCustomPropsModified = 0;
		}
	}
	
	private final void checkHeartbeat(){
		try{
		long time = System.currentTimeMillis();
		long timeSinceRecentHeartBeat = time - lastHeartbeatMillis;
		BtmLoggers.btmLog.trace("[HB-Check] Time since recent heartbeat {} ms & measurement period {} ms.", 
				timeSinceRecentHeartBeat, PropsManager.getMeasurePeriod());
		// A heartbeat goes out on the first run and afterwards once at least three measure periods
		// have passed; e.g. with a 60000 ms period, a gap of 180000 ms or more sends one, while a
		// gap of 60000 to 179999 ms only flushes expired SharedStore entries.
		if (firstHeartbeat
				|| (timeSinceRecentHeartBeat >= 3 * PropsManager
						.getMeasurePeriod())) {
			ThreadPoolManager threadPool = ThreadPoolManager.getInstance();
			StringBuilder messageBuilder = new StringBuilder();
			// The message is the literal HeartBeatCheck and the component GUID joined by the !;-;!
			// separator, queued for the worker threads.
			messageBuilder.append("HeartBeatCheck").append("!;-;!").append(PropsManager.getComponentGuid());
			threadPool.submit(messageBuilder.toString());
			BtmLoggers.btmLog.info("[HB-Check] message [{}] added into the queue & "
					+ "current queue size {} ",messageBuilder,threadPool.size());
			lastHeartbeatMillis = time;
			firstHeartbeat = false;
			SharedStore.flushExpired();
		} else if (timeSinceRecentHeartBeat >= PropsManager.getMeasurePeriod()) {
			SharedStore.flushExpired();
		}
	}catch(TaskException te){
	}
	}

	private final void checkConfigProps() {
		// Once true the flag stays true, so a config file that later empties is still watched; it
		// only turns on when the file first has content.
		watchConfigProps = watchConfigProps || PropsManager.isNonEmptyFile(PropsManager.configFile);
		if (watchConfigProps && enabled) {
			try {
				long lastMod = PropsManager.configFile.lastModified();
				// The timestamp is stored only after loadConfigFile returns, so a load that throws
				// is retried on the next run.
				if (this.lastConfigPropsModified != lastMod) {
					BtmLoggers.btmLog.info("Modification detected for file config.props");
					PropsManager.loadConfigFile();
					this.lastConfigPropsModified = lastMod;
				}
			} catch (Exception e) {
				if (BtmLoggers.btmLog != null) {
					BtmLoggers.btmLog.warn("Exception occured while tracking configProps {}", e);
				}
			}
		}
	}

	private final void startJvmMonitor() {
		if (!AgentMode.isMonitorDisabled()) {
			// A new JvmMonitorLauncher is constructed on every run that passes these checks.
			if (!PropsManager.isPollingMode()
					&& (AgentConfig.isServerEnabled() && AgentMode.isDocStatsEnabled())) {
				new JvmMonitorLauncher(PropsManager.getComponentGuid());
			}
		}
	}

	

	private final void checkThresholdProps() {
		// Same watch and retry rule as config props, applied to the thresholds file.
		watchThresholdProps = watchThresholdProps || PropsManager.isNonEmptyFile(PropsManager.thresholdFile);
		if (watchThresholdProps && enabled) {
			try {
				long lastMod = PropsManager.thresholdFile.lastModified();
				if (this.lastThresholdPropsModified != lastMod) {
					BtmLoggers.btmLog.info("Modification detected for file threshold.props");
					PropsManager.loadThresholds();
					this.lastThresholdPropsModified = lastMod;
				}
			} catch (Exception e) {
				if (BtmLoggers.btmLog != null) {
					BtmLoggers.btmLog
							.warn("Exception occured while tracking threshProps {}", e);
				}
			}
		}
	}

	private final void checkOtherProps() {
		try {
		if (watchOtherProps && enabled) {
			long lastMod = PropsManager.btmOtherFile.lastModified();
			if (this.lastOtherPropsModified != lastMod) {
				// Reload the file, apply its settings, then push agent and port; the timestamp is
				// stored last, so any exception leaves it unchanged and the whole reload repeats
				// on the next run.
				PropsManager.loadBtmFile(false);
				PropsManager.applyOtherProps();
				applyAgentAndPort(PropsManager.getDesignatedAgent(),
						PropsManager.getBtmPort());
				this.lastOtherPropsModified = lastMod;
			}
		}
	} catch (Exception e) {
	    System.out.println("Exception Occured in trackOtherProps ....");
		e.printStackTrace();
	}
}

	private final void checkBtmProps() {
		// Watched only while BtmLoggers.ready is false; the first check records the baseline, so
		// only later edits trigger a reload.
		if (watchBtmProps && !BtmLoggers.ready) {
			long lastMod = PropsManager.btmLoggingFile.lastModified();
			if (this.lastBtmPropsModified == -1) {
				this.lastBtmPropsModified = lastMod;
				return;
			}
			if (this.lastBtmPropsModified != lastMod) {
				BtmLoggers.btmLog.info(MODIFIED_FILE_PREFIX
						+ PropsManager.btmLoggingPath);
				reloadBtmProps();
				this.lastBtmPropsModified = lastMod;
			}
		}
	}

	private final void reloadBtmProps() {

		// On an IOException the stack trace is printed and LogConfigurator is not called, yet
		// checkBtmProps still records the new timestamp, so that edit is not retried until the
		// file changes again.
		Properties props = new Properties();
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(
					PropsManager.btmLoggingPath));
			props.load(bis);
			LogConfigurator.applyProperties(props);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (IOException e) {
			}
			props = null;
		}
	}

	private final void applyAgentAndPort(String newAgent, String newPort) {
		// Agent and port are pushed only in polling mode; in any other mode the method returns
		// before comparing anything.
		if (!PropsManager.isPollingMode())
			return;
		// An empty or null agent clears the designated agent; a changed one is applied only once
		// its host name resolves, otherwise the previous value stays and a warning is logged.
		if (newAgent != null && newAgent.length() > 0) {
			if (this.designatedAgent == null
					|| !this.designatedAgent.equals(newAgent)) {
				String errMsg = validateAgentHost(newAgent);
				if (errMsg == null) {
					AgentConnector.setDesignatedAgent(newAgent);
					this.designatedAgent = newAgent;
				} else {
					BtmLoggers.btmLog.warn("New Designated Agent in btm connection properties file seems to be invalid : {}  . Please rectify. ",errMsg);
				}
			}
		} else {
			this.designatedAgent = null;
			AgentConnector.clearDesignatedAgent();
		}

		// A null port only logs a warning and keeps the current port; a changed port is applied
		// only when Clock.validatePort returns null.
		if (newPort != null) {
			if (this.port == null || !this.port.equals(newPort)) {
				String errMsg = Clock.validatePort(newPort);
				if (errMsg == null) {
					AgentConnector.setPort(newPort);
					this.port = newPort;
				} else {
					BtmLoggers.btmLog.warn("New port in btm connection properties file is invalid/unavailable : {} . Please rectify.", errMsg);
				}
			}
		} else {
			BtmLoggers.btmLog.warn("Please provide the BTM Port value in the BTM connection properties file.");
		}
	}

	/**
	 * Returns null when InetAddress.getByName resolves the name, which can mean a blocking DNS
	 * lookup on the timer thread, otherwise a message describing why it failed.
	 */
	private final String validateAgentHost(String desiAgtToChk) {
		String errMsg = null;

			try {
				InetAddress.getByName(desiAgtToChk);
			} catch (UnknownHostException uhe) {
				errMsg = "Designated Agent cannot be resolved.";
			} catch (Exception e) {
				BtmLoggers.btmLog.error("[chkDesigAgtValidity] - DesigAgtToChk : {} {}", desiAgtToChk,e);
				errMsg = "Cannot determine validity of designated agent."
						+ e.toString();
			}

		return errMsg;
	}

}
