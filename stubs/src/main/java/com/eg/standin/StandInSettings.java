package com.eg.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stand-in monitoring agent: the configuration it sends to the BTM, read from a settings file
 * (java.util.Properties):
 * <pre>
 * test=BusinessTransTest                      the test (Entity): BusinessTransTest or KBusinessTransTest
 * props=v0|v1|...|v33                         its positional props list (PropsValuesByOrder)
 * threshold.&lt;pattern&gt;=&lt;stalledMs&gt;/&lt;slowMs&gt;  per-pattern thresholds
 * jvm.&lt;key&gt;=&lt;value&gt;                        JVMTestsInfo entries (written to config.props)
 * cpc.&lt;key&gt;=&lt;value&gt;                        cpcInfo entries (they replace custom.props)
 * </pre>
 */
public final class StandInSettings {

	private final String test;
	private final ArrayList<String> props = new ArrayList<String>();
	private final Hashtable<String, String> thresholds = new Hashtable<String, String>();
	private final HashMap<String, String> jvmTests = new HashMap<String, String>();
	private final HashMap<String, String> cpc = new HashMap<String, String>();

	private StandInSettings(Properties p) {
		test = p.getProperty("test", "BusinessTransTest");
		String list = p.getProperty("props");
		if (list != null && list.length() > 0) {
			props.addAll(Arrays.asList(list.split("\\|", -1)));
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("threshold.")) {
				thresholds.put(key.substring("threshold.".length()), p.getProperty(key));
			} else if (key.startsWith("jvm.")) {
				jvmTests.put(key.substring("jvm.".length()), p.getProperty(key));
			} else if (key.startsWith("cpc.")) {
				cpc.put(key.substring("cpc.".length()), p.getProperty(key));
			}
		}
	}

	/**
	 * @return the settings of the file, or null when no file is given
	 */
	public static StandInSettings load(String path) throws IOException {
		if (path == null) {
			return null;
		}
		Properties p = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return new StandInSettings(p);
	}

	public String getTest() {
		return test;
	}

	public ArrayList<String> getProps() {
		return props;
	}

	/** pattern -> "stalled/slow", without the Thresh4B&gt; / Thresh4KB&gt; prefix */
	public Hashtable<String, String> getThresholds() {
		return thresholds;
	}

	public HashMap<String, String> getJvmTests() {
		return jvmTests;
	}

	public HashMap<String, String> getCpc() {
		return cpc;
	}
}
