package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * A POJO node for each call of a method AbstractClassVisitor.wrapMethod hands over (at
 * INSTRUMENTATION_LEVEL=1); the runtime applies the POJO limits (MAX_POJO_TRACE_COUNT, the trace
 * period, the method cut-off). isException only says that learning mode's map names the method; an
 * exception leaving the method is captured either way.
 */
public class PojoMethodAdapter extends TraceAdviceAdapter {

	public PojoMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, boolean isException) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			return AdapterGlue.open("POJO", c, m, d, null);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
