package com.eg.agent.ux;

import java.util.ArrayList;
import java.util.Arrays;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.org.objectweb.asm.commons.Method;
import com.eg.tracing.RequestContext;

/**
 * Adapter of a method that carries an APM measure: at entry it passes the boxed arguments to
 * {@link #capture}, which hands them to TraceUtils.setApmMeasureValues for the transaction bound
 * to the thread. The method itself runs unchanged.
 */
public class ArgumentCaptureAdapter extends AdviceAdapter {

	private static final Type OWNER = Type.getType(ArgumentCaptureAdapter.class);
	private static final Method CAPTURE = Method.getMethod("void capture(Object[], String, String)");

	private final String className;
	private final String methodName;

	public ArgumentCaptureAdapter(int access, MethodVisitor mv, String name, String desc, String className) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
	}

	@Override
	protected void onMethodEnter() {
		loadArgArray();
		push(className);
		push(methodName);
		invokeStatic(OWNER, CAPTURE);
	}

	/** Glue called by the injected code; never throws. */
	public static void capture(Object[] args, String className, String methodName) {
		if (args == null || args.length == 0 || !RequestContext.enterHook()) {
			return;
		}
		try {
			RequestContext rc = RequestContext.current();
			if (rc != null) {
				TraceUtils.setApmMeasureValues(new ArrayList(Arrays.asList(args)), className, methodName, rc);
			}
		} catch (Throwable t) {
		} finally {
			RequestContext.exitHook();
		}
	}
}
