package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Framework request entry picked by the visitors: the Struts ActionServlet entry that MethodMatcher
 * accepts (MatcherClassVisitor, a STRUTS transaction) and the Struts 2 filters'
 * doFilter(ServletRequest, ServletResponse, FilterChain) (ServletFilterClassVisitor, STRUTS2).
 * Arguments 1 and 2 are the request and the response.
 */
public class MatchedMethodAdapter extends TraceAdviceAdapter {

	public MatchedMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		String type = d.indexOf("Ljavax/servlet/FilterChain;") >= 0 ? "STRUTS2" : "STRUTS";
		return ServletTraceAdapter.enterWeb(type, c, m, d, self, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1));
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ServletTraceAdapter.exitWeb(token, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1), t);
	}
}
