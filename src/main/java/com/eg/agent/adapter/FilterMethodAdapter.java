package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * javax.servlet.Filter implementations (OtherClassVisitor hands over every method): only
 * doFilter(ServletRequest, ServletResponse, FilterChain) is traced, as a web entry of type
 * HTTPSERVLET, so the servlets the chain reaches add no second transaction.
 */
public class FilterMethodAdapter extends TraceAdviceAdapter {

	private static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

	public FilterMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int ruleId) {
		super(access, mv, name, desc, className, name.equals("doFilter") && desc.equals(DO_FILTER_DESC));
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return ServletTraceAdapter.enterWeb("HTTPSERVLET", c, m, d, self, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1));
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ServletTraceAdapter.exitWeb(token, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1), t);
	}
}
