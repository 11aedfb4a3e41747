package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * HttpServletResponse implementations. sendError / setStatus (no mode): the status code passed
 * is kept for the entry's exit, which uses it when the response cannot tell its status (no
 * getStatus before Servlet 3.0). getWriter (mode 1) and getOutputStream (mode 2): the returned
 * writer or stream is registered as output of this thread's response for RUM injection.
 */
public class ResponseAdapter extends TraceAdviceAdapter {

	/** Status last set on a response inside this thread's transaction. */
	private static final ThreadLocal<Integer> captured = new ThreadLocal<Integer>();

	public ResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int ruleId) {
		super(access, mv, name, desc, className, true);
	}

	public ResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int ruleId, int mode) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (args != null && args.length > 0 && args[0] instanceof Integer && RequestContext.current() != null) {
				captured.set((Integer) args[0]);
			}
			return null;
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (r != null) {
			JspWriterAdapter.registerOutput(r);
		}
	}

	/** The status kept since the last call (cleared by it), null when none. */
	static Integer capturedStatus() {
		Integer status = captured.get();
		captured.remove();
		return status;
	}

	static void clearStatus() {
		captured.remove();
	}
}
