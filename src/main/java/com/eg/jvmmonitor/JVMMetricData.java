package com.eg.jvmmonitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One sample of the JVM (memory, threads, garbage collection, classes, CPU, uptime), sent to the
 * monitoring agent in push mode. The values are in the properties map under the keys of
 * JvmMonitorLauncher; OffloadSender adds "JvmGUID".
 */
public class JVMMetricData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	public Map getProperties() {
		return properties;
	}
}
