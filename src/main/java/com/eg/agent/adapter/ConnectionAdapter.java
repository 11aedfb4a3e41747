package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * JDBC Connection: commit, rollback and close inside a transaction become SQL nodes (QUERY: the
 * method name, CONNECTION: the connection's URL); prepareStatement, prepareCall and the MySQL
 * client/server variants keep their SQL text and the URL with the statement they return (also
 * outside a transaction), for the statement adapters' later execute. Other methods pass untouched.
 */
public class ConnectionAdapter extends TraceAdviceAdapter {

	public ConnectionAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, isPrepare(name) || isCall(name));
	}

	static boolean isPrepare(String name) {
		return name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("clientPrepareStatement")
				|| name.equals("serverPrepareStatement");
	}

	static boolean isCall(String name) {
		return name.equals("commit") || name.equals("rollback") || name.equals("close");
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (isPrepare(m)) {
				// the SQL text is the token; the statement is known at exit
				return args.length > 0 && args[0] instanceof String ? args[0] : null;
			}
			if (RequestContext.current() == null || !isCall(m)) {
				return null;
			}
			return StatementAdapter.openSql(c, m, d, m, StatementAdapter.urlOf(self));
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			StatementAdapter.statements.put(r, new String[] { (String) token, StatementAdapter.urlOf(self), null });
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (!(token instanceof String)) {
			AdapterGlue.close(token, t);
			return;
		}
		if (r != null && t == null) {
			GLUE.runExit(r, token, self, args, t);
		}
	}
}
