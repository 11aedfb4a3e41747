package com.eg.agent.matcher;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Tells whether a method is a request entry of the class being instrumented, for the visitors of
 * HttpServlet subclasses (ServletClassVisitor) and of the Struts ActionServlet
 * (MatcherClassVisitor). An entry takes the HTTP request and response and returns void:
 * HttpServlet's service and doXxx methods, or, in a class with an entry of its own (the Struts
 * ActionServlet and its process), that method alone.
 */
public class MethodMatcher {

	private static final String HTTP_ENTRY_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	/** HttpServlet's request methods. */
	private static final HashSet<String> servletEntries = new HashSet<String>();

	/**
	 * Classes whose request entry is a method of their own: their doGet and doPost only pass the
	 * request on to it.
	 */
	private static final HashMap<String, String> classEntries = new HashMap<String, String>();

	static {
		servletEntries.add("service");
		servletEntries.add("doGet");
		servletEntries.add("doPost");
		servletEntries.add("doPut");
		servletEntries.add("doDelete");
		servletEntries.add("doHead");
		servletEntries.add("doOptions");
		servletEntries.add("doTrace");

		classEntries.put("org/apache/struts/action/ActionServlet", "process");
	}

	private final String className;
	private final String methodName;
	private final String desc;

	public MethodMatcher(String className, String methodName, String desc) {
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
	}

	public boolean matches() {
		if (!HTTP_ENTRY_DESC.equals(desc)) {
			return false;
		}
		String entry = classEntries.get(className);
		if (entry != null) {
			return entry.equals(methodName);
		}
		return servletEntries.contains(methodName);
	}
}
