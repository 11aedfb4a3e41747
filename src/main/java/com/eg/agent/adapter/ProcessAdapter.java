package com.eg.agent.adapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * Process nodes (type RUNTIME, COMMAND = the command line) for the three methods ProcessVisitor
 * picks: kind 0 Runtime.exec(String[], String[], File), 1 ProcessBuilder.start(), 2
 * ProcessImpl.waitFor(). A waitFor names the command its process was started with inside a
 * transaction, "-" for one started outside.
 */
public class ProcessAdapter extends TraceAdviceAdapter {

	/** Processes started inside a transaction -> their command line. */
	private static final Map<Object, String> commands = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	public ProcessAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, int kind) {
		super(access, mv, name, desc, className, kind >= 0 && kind <= 2);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (RequestContext.current() == null) {
				return null;
			}
			String command;
			if (m.equals("exec")) {
				command = join(args.length > 0 && args[0] instanceof String[] ? (Object[]) args[0] : null);
			} else if (self instanceof ProcessBuilder) {
				List list = ((ProcessBuilder) self).command();
				command = join(list == null ? null : list.toArray());
			} else {
				command = commands.get(self);
			}
			Object[] token = AdapterGlue.open("RUNTIME", c, m, d, null);
			if (token != null) {
				AdapterGlue.put(token, "COMMAND", command);
			}
			return token;
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			commands.put(r, (String) AdapterGlue.get(token, "COMMAND"));
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (r instanceof Process) {
			GLUE.runExit(r, token, self, args, t);
		}
		AdapterGlue.close(token, t);
	}

	private static String join(Object[] parts) {
		if (parts == null || parts.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(i == 0 ? "" : " ").append(parts[i]);
		}
		return sb.toString();
	}
}
