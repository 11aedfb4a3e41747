package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Connection adapter of the older JdbcClassVisitor, which hands it every method of a Connection:
 * the same choice of methods and the same nodes as ConnectionAdapter.
 */
public class ConnectionAdapter2 extends ConnectionAdapter {

	public ConnectionAdapter2(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, adapterMode);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return ConnectionAdapter.onEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		ConnectionAdapter.onExit(r, token, self, args, t);
	}
}
