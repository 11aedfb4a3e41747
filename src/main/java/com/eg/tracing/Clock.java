package com.eg.tracing;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the tracing code: time, the BTM_Port check, number parsing that never
 * throws, whole-string wildcard matching, and the tables of entry methods, entry (front end) node
 * types and the property names printed per node type.
 */
public final class Clock {

	/** Entry node types: the types that start a transaction. */
	public static final Map frontEndComponents;

	/** Node type -> comma list of the detail keys MethodInfo prints for it. */
	public static final Map propertyNamesByType;

	/** Servlet entry method names that get RUM parameter capture. */
	public static final Map entries;

	static {
		String request = "RequestURI,QUERYSTRING,remoteHost";
		Map front = new HashMap();
		Map props = new HashMap();
		String[] entryTypes = { "HTTPSERVLET", "GENERICSERVLET", "JSP", "STRUTS", "STRUTS2", "SpringDispatcher",
				"JSF", "JMS_ENTRY", "MULE", "WEBSERVICE_ENTRY" };
		for (int i = 0; i < entryTypes.length; i++) {
			front.put(entryTypes[i], Boolean.TRUE);
			props.put(entryTypes[i], request);
		}
		props.put("FORWARD", "PATH");
		props.put("SQL", "QUERY,CONNECTION");
		props.put("HTTP", "EXTURL,METHOD,NODE_ORDER,STATUS");
		props.put("WEBSERVICE", "TargetUrl,OperationName");
		props.put("EJB", "ejbhost,method");
		props.put("RMI", "ENDPOINT");
		props.put("EHCACHE", "CACHE,OPERATION");
		props.put("JMS", "DESTINATION,DEST_TYPE,PROVIDER,NODE_ORDER");
		props.put("IBMMQ", "QUEUE,OPERATION");
		props.put("REDIS", "HOST,PORT,DB,COMMAND");
		props.put("MONGODB", "mongoServerDetails,mongoDBName,mongoTableName,mongoMethodName,mongoQuery");
		props.put("LDAP", "URL,OPERATION");
		props.put("EMAIL", "SERVER");
		props.put("RUNTIME", "COMMAND");
		props.put("SAP JCO", "FUNCTION");
		props.put("THREAD_INIT", "THREAD");
		props.put("THREAD_JOIN", "THREAD");
		Map methods = new HashMap();
		String[] servletMethods = { "service", "doGet", "doPost", "doPut", "doDelete", "doHead", "doOptions",
				"doTrace" };
		for (int i = 0; i < servletMethods.length; i++) {
			methods.put(servletMethods[i], Boolean.TRUE);
		}
		frontEndComponents = Collections.unmodifiableMap(front);
		propertyNamesByType = Collections.unmodifiableMap(props);
		entries = Collections.unmodifiableMap(methods);
	}

	private Clock() {
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/** Startup check of BTM_Port: null when it can be bound, else the reason. */
	public static String testConnection(String btmPort) {
		return validatePort(btmPort);
	}

	/** Null when port is a number in 1-65535 that can be bound now, else the reason. */
	public static String validatePort(String port) {
		int p = toInt(port);
		if (p < 1 || p > 65535) {
			return "BTM_Port " + port + " is not a valid port number (1-65535)";
		}
		ServerSocket socket = null;
		try {
			socket = new ServerSocket(p);
			return null;
		} catch (IOException e) {
			return "BTM_Port " + p + " is unavailable: " + e.getMessage();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The int value of value, -1 when null or not an int. */
	public static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The long value of value, -1 when null or not a long. */
	public static long toLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The double value of value ("4000" or "4000.0"), -1 when null or not a number. */
	public static double toDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Whole-string match of text against pattern, '*' standing for any run; null gives false. */
	public static boolean matches(String text, String pattern) {
		if (text == null || pattern == null) {
			return false;
		}
		int t = 0, p = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (p < pattern.length() && pattern.charAt(p) == text.charAt(t)) {
				p++;
				t++;
			} else if (star >= 0) {
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	public static boolean matchesPattern(String url, String pattern) {
		return matches(url, pattern);
	}
}
