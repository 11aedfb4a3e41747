package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * JDBC Driver.connect: inside a transaction an SQL node (QUERY "connect", CONNECTION: the URL) when
 * the driver accepts the URL (DriverManager asks every driver); the URL is kept with the returned
 * connection. Other methods pass untouched.
 */
public class DriverAdapter extends TraceAdviceAdapter {

	public DriverAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, name.equals("connect"));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (RequestContext.current() == null || args.length == 0 || !(args[0] instanceof String)) {
				return null;
			}
			Object accepts = AdapterGlue.call(self, "acceptsURL", args[0]);
			if (Boolean.FALSE.equals(accepts)) {
				return null;
			}
			return StatementAdapter.openSql(c, m, d, m, (String) args[0]);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (r != null && args.length > 0 && args[0] instanceof String) {
			StatementAdapter.connectionUrls.put(r, (String) args[0]);
		}
		AdapterGlue.close(token, t);
	}
}
