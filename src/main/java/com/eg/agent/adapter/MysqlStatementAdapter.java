package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Plain Statement of the MySQL driver (com/mysql/jdbc/): the same SQL nodes as StatementAdapter; the
 * older JdbcClassVisitor uses it for every plain Statement.
 */
public class MysqlStatementAdapter extends StatementAdapter {

	public MysqlStatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, adapterMode);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return StatementAdapter.onEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		StatementAdapter.onExit(r, token, self, args, t);
	}
}
