package com.eg.jvmmonitor;
// TODO(skeleton): placeholder, replaced by issue 4

public class JvmMonitorLauncher {

	public JvmMonitorLauncher(String componentGuid) {
	}
}
