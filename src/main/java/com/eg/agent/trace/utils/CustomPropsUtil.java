package com.eg.agent.trace.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.eg.tracing.BtmLoggers;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.PropsManager;

/**
 * custom.props in EG_BTM_HOME, written by the monitoring agent (cpcInfo): its POINTCUT_&lt;CAT&gt;
 * entries are registered as those of btmOther.props. A missing file is no error.
 */
public final class CustomPropsUtil {

	private CustomPropsUtil() {
	}

	private static File file() {
		if (PropsManager.customFile != null) {
			return PropsManager.customFile;
		}
		return new File(PropsManager.configDir, "custom.props");
	}

	public static boolean isAvailable() {
		return file().isFile();
	}

	public static long getLastModified() {
		return file().lastModified();
	}

	/** The entries of custom.props; empty when the file is missing or unreadable. */
	public static Properties load() {
		Properties props = new Properties();
		File f = file();
		if (f.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				props.load(in);
			} catch (IOException e) {
				BtmLoggers.btmLog.warn("Exception while reading {} : {} ", f, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return props;
	}

	/** Registers the POINTCUT_ entries of props. */
	public static void apply(Properties props) {
		if (props != null && !props.isEmpty()) {
			CustomPointCutRegistry.register(props);
		}
	}
}
