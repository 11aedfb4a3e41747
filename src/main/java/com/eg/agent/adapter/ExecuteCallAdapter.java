package com.eg.agent.adapter;

import java.util.HashMap;
import java.util.Map;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.tracing.RequestContext;

/**
 * RMI: sun.rmi.transport.StreamRemoteCall.executeCall() inside a transaction becomes an RMI node
 * with ENDPOINT, the endpoint of the call's connection (e.g. "[127.0.0.1:1099]"), or "-".
 * <p>
 * sun.rmi.transport is not open to the agent, so the injected code reads the endpoint inside the
 * JDK class (getConnection().getChannel().getEndpoint(), any failure giving null) and hands it to
 * the glue as the only element of the argument array (executeCall has no arguments).
 */
public class ExecuteCallAdapter extends TraceAdviceAdapter {

	public ExecuteCallAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, name.equals("executeCall") && desc.equals("()V"));
	}

	@Override
	public void loadArgArray() {
		Label start = new Label();
		Label end = new Label();
		Label handler = new Label();
		Label done = new Label();
		int endpoint = newLocal(OBJECT_TYPE);
		mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		mv.visitLabel(start);
		loadThis();
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, "getConnection", "()Lsun/rmi/transport/Connection;", false);
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "sun/rmi/transport/Connection", "getChannel",
				"()Lsun/rmi/transport/Channel;", true);
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "sun/rmi/transport/Channel", "getEndpoint",
				"()Lsun/rmi/transport/Endpoint;", true);
		storeLocal(endpoint);
		mv.visitLabel(end);
		goTo(done);
		mv.visitLabel(handler);
		pop();
		mv.visitInsn(Opcodes.ACONST_NULL);
		storeLocal(endpoint);
		mv.visitLabel(done);
		push(1);
		newArray(OBJECT_TYPE);
		dup();
		push(0);
		loadLocal(endpoint);
		arrayStore(OBJECT_TYPE);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (RequestContext.current() == null) {
				return null;
			}
			Map details = new HashMap();
			details.put("ENDPOINT", args.length > 0 && args[0] != null ? args[0].toString() : "-");
			return AdapterGlue.open("RMI", c, m, d, details);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
