package com.eg.jvmmonitor;
// TODO(skeleton): placeholder, replaced by issue 4

import java.io.Serializable;
import java.util.Map;

public class JVMMetricData implements Serializable {

	public Map getProperties() {
		return null;
	}
}
