package com.eg.agent.adapter;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Mule entry point: routeEvent(MuleEvent) begins a MULE transaction from
 * TraceUtils.muleRequestDetails (null when the event carries no HTTP request: not traced).
 */
public class RouteEventAdapter extends TraceAdviceAdapter {

	public RouteEventAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (args.length == 0 || args[0] == null) {
				return null;
			}
			return AdapterGlue.begin("MULE", c, m, d, TraceUtils.muleRequestDetails(args[0]));
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
