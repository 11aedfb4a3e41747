package com.eg.agent.adapter;

import java.util.HashMap;
import java.util.Map;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.RequestContext;

/**
 * RequestDispatcher.forward(ServletRequest, ServletResponse) inside a transaction: a FORWARD node.
 * Its PATH is the request URI the first entry under it (the forward's target: servlet, JSP, ...)
 * sees, "-" when no traced entry is reached.
 */
public class ForwardAdapter extends TraceAdviceAdapter {

	/** The FORWARD node of this thread whose PATH is still to be set. */
	private static final ThreadLocal<MethodInfo> pending = new ThreadLocal<MethodInfo>();

	public ForwardAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			RequestContext rc = RequestContext.current();
			if (rc == null) {
				return null;
			}
			Map details = new HashMap();
			details.put("PATH", "-");
			String owner = self == null ? c : self.getClass().getName().replace('.', '/');
			MethodInfo node = rc.open("FORWARD", owner, m, d, details);
			if (node == null) {
				return null;
			}
			Object[] token = new Object[] { node, pending.get() };
			pending.set(node);
			return token;
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			Object[] held = (Object[]) token;
			pending.set((MethodInfo) held[1]);
			RequestContext rc = RequestContext.current();
			if (rc != null) {
				rc.close((MethodInfo) held[0], t);
			}
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		GLUE.runExit(r, token, self, args, t);
	}

	/** Called by the entry glue when an entry begins inside a transaction. */
	static void targetReached(Map requestDetails) {
		MethodInfo node = pending.get();
		if (node != null && "-".equals(node.getProperties().get("PATH"))) {
			Object uri = requestDetails.get("RequestURI");
			if (uri != null) {
				node.getProperties().put("PATH", uri.toString());
			}
		}
	}
}
