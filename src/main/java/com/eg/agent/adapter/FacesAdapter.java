package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JSF (FacesVisitor: methods named service, execute or render of FacesServlet and Lifecycle
 * implementations). service(ServletRequest, ServletResponse) is the request entry of a JSF
 * transaction; the lifecycle's execute and render phases are nodes of it.
 */
public class FacesAdapter extends TraceAdviceAdapter {

	public FacesAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		if (m.equals("service") && args != null && args.length == 2) {
			return ServletTraceAdapter.enterWeb("JSF", c, m, d, self, args[0], args[1]);
		}
		return GenericMethodAdapter.openNode(c, m, d, self);
	}

	/** exitWeb ends both: a phase node is never the root. */
	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ServletTraceAdapter.exitWeb(token, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1), t);
	}
}
