package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JSP request entry: _jspService(HttpServletRequest, HttpServletResponse) of a compiled page, a
 * JSP transaction (or a JSP node inside one, e.g. under a FORWARD).
 */
public class ServiceMethodAdapter extends TraceAdviceAdapter {

	/** active: whether the method is traced (JspServiceVisitor passes true). */
	public ServiceMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, boolean active, int level) {
		super(access, mv, name, desc, className, active);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return ServletTraceAdapter.enterWeb("JSP", c, m, d, self, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1));
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ServletTraceAdapter.exitWeb(token, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1), t);
	}
}
