/*
 * Boots the BTM agent from its constructor. It points PropsManager at the EG_BTM_HOME directory
 * and, when the JRE is compatible and BTM is enabled, starts BTM, dumps the environment to the
 * debug log and builds a ClassTransformer over the Instrumentation. A failure to start BTM or to
 * build the transformer is written to standard out through logMessage, followed by
 * BtmBootstrap.stopBtm().
 */
package com.eg.agent;

import com.eg.tracing.BtmBootstrap;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Starts eG Business Transaction Monitor (BTM) that is responsible for monitoring the
 * business transactions of business applications.
 */

public class AgentStarter {

	private Instrumentation instrumentation;
	private boolean jreCompatible;
	private boolean jre6OrAbove;
	private boolean agentEnabled;
	private boolean vmAttach;

	public AgentStarter(Instrumentation instrumentation, boolean jreCompatible, boolean jre6OrAbove, boolean btmEnabled,
			boolean savePojos, boolean vmAttach) {
		this.instrumentation = instrumentation;
		this.jreCompatible = jreCompatible;
		this.jre6OrAbove = jre6OrAbove;
		this.agentEnabled = btmEnabled;
		this.vmAttach = vmAttach;
		startAgent();
	}

	private final void startAgent() {

		// This is set before the compatibility check, so PropsManager has the directory even when
		// monitoring is not started; it is null when EG_BTM_HOME is undefined.
		PropsManager.configDir = System.getProperty("EG_BTM_HOME");

		// Monitoring starts only when the JRE is compatible and BTM is enabled.
		if (jreCompatible && agentEnabled) {

			// The environment is logged and the transformer built only after startBtm() reports
			// success; a false result logs and calls stopBtm() instead.
			if (BtmBootstrap.startBtm()) {
				logEnvironment();

				ClassTransformer cft = null;
				try {
					// Throwable is caught, not just Exception, so an Error raised while
					// constructing the transformer still stops BTM.
					cft = new ClassTransformer(instrumentation, this.jre6OrAbove, true, this.vmAttach);
				} catch (Throwable throwable) {

					logMessage("ERROR","Problem occured while creating instance of \"EgClassFileTransformer\" "
							+ stackTraceOf(throwable));
					BtmBootstrap.stopBtm();
					if (cft != null) {
						try {
							boolean isRemoved = instrumentation.removeTransformer(cft);
							logMessage("INFO","Is Transformer Removed Successfully? :" + isRemoved);
						} catch (Exception e) {
							// Ignore
						}
					}
				}
			} else {
				logMessage("INFO","Problem occured StartServer.startThread() method.");
				BtmBootstrap.stopBtm();
			}
		} else {
			logMessage("INFO","eG Business Transaction Monitor not started either JRE is below 1.5 (or) BTM jar file is failed to add BootstrapClassLoader");
		}
	}

	/**
	 * Returns the printed stack trace as text, or null if printing fails, in which case the
	 * caller's message ends in the word null.
	 */
	private final String stackTraceOf(final Throwable throwable) {
		String exceptionMsg = null;
		try {
			StringWriter sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));
			exceptionMsg = sw.toString();
		} catch (Exception ex) {
			logMessage("ERROR","Exception occured while converting stacktrace " + ex.getMessage());
		}
		return exceptionMsg;
	}

	/*
	 * Logs the system properties and the VM arguments
	 */
	private final void logEnvironment() {
		// Dump system props
		if (BtmLoggers.debugLog.isInfoEnabled()) {
			// The whole dump runs only when the debug log accepts INFO.
			Properties properties = System.getProperties();
			Iterator keys = properties.keySet().iterator();
			String key = null;
			String value = null;

			BtmLoggers.debugLog.info(" **************** System Properties Begin********************");

			while (keys.hasNext()) {
				key = (String) keys.next();
				value = properties.getProperty(key);
				BtmLoggers.debugLog.info("{} == {}" , key , value);
			}
			BtmLoggers.debugLog.info(" **************** System Properties End ********************");

			// Dump VM args
			List<String> args = null;
			try {
				// A failure here leaves args null, which skips only the VM-argument section; the
				// system properties are already logged.
				RuntimeMXBean mbean = ManagementFactory.getRuntimeMXBean();
				args = mbean.getInputArguments();
			} catch (Exception e) {
				BtmLoggers.debugLog.error("Exception while getting VM Arguments from RuntimeMXBean", e);
			}
			if (args != null) {
				String arg = null;
				int size = args.size();
				BtmLoggers.debugLog.info(" **************** VM Arguments Begin ********************");
				for (int i = 0; i < size; i++) {
					arg = args.get(i);
					BtmLoggers.debugLog.info("[ {} ] = {}" , i , arg);
				}
				BtmLoggers.debugLog.info(" **************** VM Arguments End ********************");
			}
		}
	}

	/**
	 * Logs the message to the console in appropriate level
	 *
	 * @param strLevel
	 *            This holds the log level
	 * @param strMsg
	 *            This holds the value to be logged
	 */
	private static void logMessage(String strLevel, String strMsg) {
		// A null or empty level becomes INFO and a null message prints nothing; output looks like
		// "<date> ERROR  [eG BTM] - text".
		if (strLevel == null || strLevel.length() == 0) {
			strLevel = "INFO";
		}
		if (strMsg != null) {
			System.out.println((new Date()) + " " + strLevel + "  [eG BTM] - " + strMsg);
		}
	}

}
