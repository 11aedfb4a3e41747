package com.eg.agent.ux;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.Clock;

/**
 * APM measures configured in exclude.props, one per key:
 * <pre>
 * apm.measure.&lt;id&gt;=&lt;class&gt;,&lt;method&gt;,&lt;type 1|2&gt;[,&lt;url pattern&gt;[,&lt;overwrite true|false&gt;]]
 * </pre>
 * The class is written with dots or slashes; the url pattern is a whole-string wildcard ('*' any
 * run, absent or empty: every URL); overwrite defaults to false. The methods named get an
 * {@link ArgumentCaptureAdapter} that hands their arguments to TraceUtils.setApmMeasureValues.
 */
public final class PropertiesHandler {

	static final String MEASURE_PREFIX = "apm.measure.";

	/** "class/Name.method" -> MeasureConfig; replaced as a whole by apply. */
	private static volatile Map measures = new HashMap();

	private PropertiesHandler() {
	}

	/** Takes the apm.measure.* entries of exclude.props; a bad entry is logged and skipped. */
	public static void apply(Properties config) {
		Map found = new HashMap();
		for (Enumeration keys = config.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (!key.startsWith(MEASURE_PREFIX)) {
				continue;
			}
			String id = key.substring(MEASURE_PREFIX.length());
			String[] parts = config.getProperty(key).split(",", -1);
			int type = parts.length >= 3 ? Clock.toInt(parts[2]) : -1;
			if (parts.length > 5 || (type != 1 && type != 2) || parts[0].trim().length() == 0
					|| parts[1].trim().length() == 0) {
				BtmLoggers.btmLog.warn("[IC_For_APM] Invalid measure {} = {} ; expected <class>,<method>,<1|2>[,<url pattern>[,<overwrite>]]",
						key, config.getProperty(key));
				continue;
			}
			String className = parts[0].trim().replace('.', '/');
			String methodName = parts[1].trim();
			String url = parts.length > 3 ? parts[3].trim() : "";
			boolean overwrite = parts.length > 4 && Boolean.parseBoolean(parts[4].trim());
			found.put(className + "." + methodName, new MeasureConfig(id, className, methodName, type, url, overwrite));
			BtmLoggers.btmLog.info("[IC_For_APM] Measure {} : {}.{} type {} url {} overwrite {}",
					new Object[] { id, className, methodName, type, url, overwrite });
		}
		measures = found;
	}

	/** mv itself, or an argument-capturing adapter over it when a measure names this method. */
	public static MethodVisitor wrapMethodVisitor(int access, MethodVisitor mv, String name, String desc,
			String className) {
		if (mv == null || findMeasure(name, className) == null) {
			return mv;
		}
		return new ArgumentCaptureAdapter(access, mv, name, desc, className);
	}

	/** The measure configured for objectName (class, dots or slashes) and methodName, or null. */
	public static MeasureConfig findMeasure(String methodName, String objectName) {
		if (methodName == null || objectName == null) {
			return null;
		}
		return (MeasureConfig) measures.get(objectName.replace('.', '/') + "." + methodName);
	}

	/** The URL path of a transaction's raw URL ("&lt;uri&gt; @ &lt;time&gt;"): no time, query or ;params. */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		int end = url.indexOf(" @ ");
		if (end >= 0) {
			url = url.substring(0, end);
		}
		end = url.indexOf('?');
		if (end >= 0) {
			url = url.substring(0, end);
		}
		end = url.indexOf(';');
		if (end >= 0) {
			url = url.substring(0, end);
		}
		return url.trim();
	}

	/** True when pattern is empty or matches the whole url ('*' any run). */
	public static boolean urlMatches(String url, String pattern) {
		if (pattern == null || pattern.length() == 0) {
			return true;
		}
		return Clock.matches(url, pattern);
	}
}
