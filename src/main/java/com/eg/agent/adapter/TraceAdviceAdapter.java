package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.org.objectweb.asm.commons.Method;

/**
 * Shared base of the method adapters. For an active method it injects calls to the static glue
 * of the runtime subclass (owner):
 * <ul>
 * <li>at entry: {@code Object token = owner.onEnter(className, methodName, desc, thisOrNull, args)},
 * token and the boxed argument array kept in locals;</li>
 * <li>before each normal return: {@code owner.onExit(returnedBoxedOrNull, token, thisOrNull, args, null)},
 * the returned value left unchanged;</li>
 * <li>a catch-all handler around the original body: {@code owner.onExit(null, token, thisOrNull,
 * args, thrown)}, then the same throwable is rethrown.</li>
 * </ul>
 * Subclasses declare {@code public static Object onEnter(String, String, String, Object, Object[])}
 * and {@code public static void onExit(Object, Object, Object, Object[], Throwable)}; the glue must
 * never throw. A subclass may override the emit methods where the generic form does not fit.
 * An inactive method is left as it is.
 */
public abstract class TraceAdviceAdapter extends AdviceAdapter {

	protected static final Type OBJECT_TYPE = Type.getType(Object.class);
	protected static final Type OBJECT_ARRAY_TYPE = Type.getType(Object[].class);
	protected static final Type THROWABLE_TYPE = Type.getType(Throwable.class);
	protected static final Method ON_ENTER = Method.getMethod(
			"Object onEnter(String, String, String, Object, Object[])");
	protected static final Method ON_EXIT = Method.getMethod(
			"void onExit(Object, Object, Object, Object[], Throwable)");

	protected final String className;
	protected final String methodName;
	protected final String methodDesc;
	protected final boolean active;
	protected final Type owner;

	private int tokenLocal = -1;
	private int argsLocal = -1;
	private Label tryStart = null;

	protected TraceAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className,
			boolean active) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDesc = desc;
		this.active = active;
		this.owner = Type.getObjectType(Type.getInternalName(getClass()));
	}

	protected boolean isStatic() {
		return (methodAccess & Opcodes.ACC_STATIC) != 0;
	}

	/** Pushes this, or null for a static method. */
	protected void loadSelf() {
		if (isStatic()) {
			mv.visitInsn(Opcodes.ACONST_NULL);
		} else {
			loadThis();
		}
	}

	@Override
	protected void onMethodEnter() {
		if (active) {
			emitEnter();
			tryStart = new Label();
			mv.visitLabel(tryStart);
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		if (active && tryStart != null && opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (active && tryStart != null) {
			Label handler = new Label();
			mv.visitLabel(handler);
			emitHandler();
			// Registered last, so the method's own handlers keep precedence.
			mv.visitTryCatchBlock(tryStart, handler, handler, null);
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	/** Stores the argument array and the token returned by owner.onEnter in new locals. */
	protected void emitEnter() {
		loadArgArray();
		argsLocal = newLocal(OBJECT_ARRAY_TYPE);
		storeLocal(argsLocal);
		push(className);
		push(methodName);
		push(methodDesc);
		loadSelf();
		loadLocal(argsLocal);
		invokeStatic(owner, ON_ENTER);
		tokenLocal = newLocal(OBJECT_TYPE);
		storeLocal(tokenLocal);
	}

	/** Calls owner.onExit with a boxed copy of the returned value (null for void). */
	protected void emitExit(int opcode) {
		if (opcode == Opcodes.RETURN) {
			mv.visitInsn(Opcodes.ACONST_NULL);
		} else if (opcode == Opcodes.ARETURN) {
			dup();
		} else {
			if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN) {
				dup2();
			} else {
				dup();
			}
			valueOf(Type.getReturnType(methodDesc));
		}
		loadLocal(tokenLocal);
		loadSelf();
		loadLocal(argsLocal);
		mv.visitInsn(Opcodes.ACONST_NULL);
		invokeStatic(owner, ON_EXIT);
	}

	/** Handler body, the throwable on the stack: calls owner.onExit with it and rethrows it. */
	protected void emitHandler() {
		int thrown = newLocal(THROWABLE_TYPE);
		storeLocal(thrown);
		mv.visitInsn(Opcodes.ACONST_NULL);
		loadLocal(tokenLocal);
		loadSelf();
		loadLocal(argsLocal);
		loadLocal(thrown);
		invokeStatic(owner, ON_EXIT);
		loadLocal(thrown);
		throwException();
	}
}
