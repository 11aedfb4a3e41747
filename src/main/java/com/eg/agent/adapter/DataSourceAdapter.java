package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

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

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		if (!RequestContext.enterHook()) {
			return null;
		}
		try {
			return StatementAdapter.openSql(c, m, d, m, null);
		} catch (Throwable t) {
			return null;
		} finally {
			RequestContext.exitHook();
		}
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (token == null) {
			return;
		}
		if (r != null && RequestContext.enterHook()) {
			try {
				String url = StatementAdapter.urlOf(r);
				if (url != null) {
					AdapterGlue.put(token, "CONNECTION", url);
				}
			} catch (Throwable e) {
			} finally {
				RequestContext.exitHook();
			}
		}
		AdapterGlue.close(token, t);
	}
}
