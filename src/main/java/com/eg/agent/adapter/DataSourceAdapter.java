package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JDBC DataSource (also ConnectionPoolDataSource, XADataSource): getConnection, getPooledConnection
 * and getXAConnection inside a transaction become SQL nodes (QUERY: the method name, CONNECTION: the
 * URL of the returned connection, or "-"). Other methods pass untouched.
 */
public class DataSourceAdapter extends TraceAdviceAdapter {

	public DataSourceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className,
				name.equals("getConnection") || name.equals("getPooledConnection") || name.equals("getXAConnection"));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			return StatementAdapter.openSql(c, m, d, m, null);
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			String url = StatementAdapter.urlOf(r);
			if (url != null) {
				AdapterGlue.put(token, "CONNECTION", url);
			}
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (r != null) {
			GLUE.runExit(r, token, self, args, t);
		}
		AdapterGlue.close(token, t);
	}
}
