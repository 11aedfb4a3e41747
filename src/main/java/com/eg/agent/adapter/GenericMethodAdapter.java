package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * Spring's DispatcherServlet (PlainMethodClassVisitor hands over every concrete method):
 * doService(HttpServletRequest, HttpServletResponse) is the request entry of a SpringDispatcher
 * transaction (a node when the request already has one, e.g. from FrameworkServlet's
 * HttpServlet entry); every other method inside a transaction is a POJO node.
 */
public class GenericMethodAdapter extends TraceAdviceAdapter {

	private static final String HTTP_ENTRY_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	public GenericMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		if (m.equals("doService") && d.equals(HTTP_ENTRY_DESC)) {
			return ServletTraceAdapter.enterWeb("SpringDispatcher", c, m, d, self, args[0], args[1]);
		}
		return openNode(c, m, d, self);
	}

	/** exitWeb ends both: a POJO node is never the root. */
	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ServletTraceAdapter.exitWeb(token, ServletTraceAdapter.arg(args, 0), ServletTraceAdapter.arg(args, 1), t);
	}

	/** A POJO node of this thread's transaction, null outside one. */
	static Object openNode(String c, String m, String d, Object self) {
		return NODE.runEnter(c, m, d, self, null);
	}

	private static final AdapterGlue.Hooked NODE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			RequestContext rc = RequestContext.current();
			return rc == null ? null : rc.open("POJO", c, m, d, null);
		}
	};
}
