package com.eg.agent.adapter;
// TODO(skeleton): placeholder, replaced by issue 8

import com.eg.org.objectweb.asm.MethodVisitor;

public class ResponseAdapter extends TraceAdviceAdapter {

	public ResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int ruleId) {
		super(access, mv, name, desc, className, false);
	}

	public ResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int ruleId, int mode) {
		super(access, mv, name, desc, className, false);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return null;
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
	}
}
