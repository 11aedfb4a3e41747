package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JDBC PreparedStatement: execute, executeQuery, executeUpdate and executeBatch become SQL nodes with the text given
 * to prepareStatement (the text kept by ConnectionAdapter); see StatementAdapter.
 */
public class PreparedStatementAdapter extends StatementAdapter {

	public PreparedStatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, adapterMode);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return StatementAdapter.onEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		StatementAdapter.onExit(r, token, self, args, t);
	}
}
