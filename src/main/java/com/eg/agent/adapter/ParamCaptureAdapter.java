package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Layered over a servlet or JSP entry when RUMFLAG is on: keeps the request and response the
 * outermost entry of this thread serves (arguments 1 and 2) for the RUM writers
 * (JspWriterAdapter) until that entry returns or throws.
 */
public class ParamCaptureAdapter extends TraceAdviceAdapter {

	/** The callers pass the method's access flags as level and false as flag; neither is used. */
	public ParamCaptureAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, boolean flag) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			return JspWriterAdapter.beginResponse(ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1));
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		try {
			JspWriterAdapter.endResponse(token);
		} catch (Throwable e) {
		}
	}
}
