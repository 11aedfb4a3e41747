package com.eg.agent.adapter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * Thread hand-off. WrappingClassVisitor hands over every method of java.lang.Thread and its
 * subclasses, OtherClassVisitor the run method of Runnables; this adapter picks:
 * <ul>
 * <li>java.lang.Thread's private init(...) (up to JDK 8, where every constructor calls it) and
 * start(): a thread created or started inside a transaction is noted as handed that
 * transaction (which it inherits through the runtime's InheritableThreadLocal);</li>
 * <li>run() on such a thread: a THREAD_INIT node (THREAD = its name) under the transaction's
 * root, holding the nodes the thread adds; a Runnable run inside Thread.run adds no second
 * one;</li>
 * <li>java.lang.Thread.join(...) inside a transaction: a THREAD_JOIN node (THREAD = the joined
 * thread's name).</li>
 * </ul>
 * Every other method is left as it is. With no transaction the glue only reads two thread
 * locals; threads created or started while agent glue runs (the agent's own) are never noted.
 */
public class TimingMethodAdapter extends TraceAdviceAdapter {

	private static final int HAND_OFF = 1;
	private static final int RUN = 2;
	private static final int JOIN = 3;

	/** Threads created or started inside a transaction, until their run begins. */
	private static final Map<Thread, RequestContext> handedOff = Collections
			.synchronizedMap(new WeakHashMap<Thread, RequestContext>());

	public TimingMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, kind(className, name, desc) != 0);
	}

	static int kind(String className, String name, String desc) {
		if (name.equals("run") && desc.equals("()V")) {
			return RUN;
		}
		if (!"java/lang/Thread".equals(className)) {
			return 0;
		}
		if (name.equals("init") || (name.equals("start") && desc.equals("()V"))) {
			return HAND_OFF;
		}
		return name.equals("join") ? JOIN : 0;
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			RequestContext rc = RequestContext.current();
			int kind = kind(c, m, d);
			if (kind == RUN) {
				Thread thread = Thread.currentThread();
				RequestContext handed = handedOff.isEmpty() ? null : handedOff.remove(thread);
				if (handed == null || handed != rc) {
					return null;
				}
				Object[] token = AdapterGlue.open("THREAD_INIT", c, m, d, null);
				if (token != null) {
					AdapterGlue.put(token, "THREAD", thread.getName());
				}
				return token;
			}
			if (rc == null || !(self instanceof Thread)) {
				return null;
			}
			if (kind == HAND_OFF) {
				handedOff.put((Thread) self, rc);
				return null;
			}
			Object[] token = AdapterGlue.open("THREAD_JOIN", c, m, d, null);
			if (token != null) {
				AdapterGlue.put(token, "THREAD", ((Thread) self).getName());
			}
			return token;
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
