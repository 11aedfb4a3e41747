package com.eg.agent.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import com.eg.tracing.MethodInfo;
import com.eg.tracing.RequestContext;

/**
 * Pieces the static glue of several adapters shares. A token is {transaction, node} of a node
 * the glue opened (null when none), so the exit closes it on the transaction it belongs to.
 * Callers run inside RequestContext.enterHook / exitHook (Hooked takes them around an adapter's
 * logic), except {@link #close}, which guards itself.
 */
final class AdapterGlue {

	private static final Object[] NO_ARGS = new Object[0];

	private AdapterGlue() {
	}

	/**
	 * The logic of an adapter's onEnter (and of a part of its onExit), which runEnter and runExit
	 * call inside RequestContext.enterHook / exitHook: nothing is called when the thread is already
	 * inside agent glue, and a throwable ends in null (enter) or nothing (exit).
	 */
	abstract static class Hooked {

		abstract Object enter(String c, String m, String d, Object self, Object[] args);

		/** Called for a token enter gave; nothing by default. */
		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
		}

		final Object runEnter(String c, String m, String d, Object self, Object[] args) {
			if (!RequestContext.enterHook()) {
				return null;
			}
			try {
				return enter(c, m, d, self, args);
			} catch (Throwable t) {
				return null;
			} finally {
				RequestContext.exitHook();
			}
		}

		final void runExit(Object r, Object token, Object self, Object[] args, Throwable t) {
			if (token == null || !RequestContext.enterHook()) {
				return;
			}
			try {
				exit(r, token, self, args, t);
			} catch (Throwable e) {
			} finally {
				RequestContext.exitHook();
			}
		}
	}

	/** Opens a node of the given type in this thread's transaction; null when none or refused. */
	static Object[] open(String type, String className, String methodName, String desc, Map details) {
		RequestContext rc = RequestContext.current();
		if (rc == null) {
			return null;
		}
		MethodInfo node = rc.open(type, className, methodName, desc, details);
		return node == null ? null : new Object[] { rc, node };
	}

	/** Begins a transaction at an entry point (a node of its type inside a running one). */
	static Object[] begin(String type, String className, String methodName, String desc, Map requestMap) {
		MethodInfo node = RequestContext.begin(type, className, methodName, desc, requestMap);
		RequestContext rc = node == null ? null : RequestContext.current();
		return rc == null ? null : new Object[] { rc, node };
	}

	static RequestContext context(Object token) {
		return (RequestContext) ((Object[]) token)[0];
	}

	static MethodInfo node(Object token) {
		return (MethodInfo) ((Object[]) token)[1];
	}

	/** Adds a detail to the token's node ("-" for null). */
	static void put(Object token, String key, Object value) {
		node(token).getProperties().put(key, value == null ? "-" : value);
	}

	static Object get(Object token, String key) {
		return node(token).getProperties().get(key);
	}

	/** Ends the token's node (thrown: the exception that left the method); null token ignored. */
	static void close(Object token, Throwable thrown) {
		if (!(token instanceof Object[]) || !RequestContext.enterHook()) {
			return;
		}
		try {
			Object[] t = (Object[]) token;
			((RequestContext) t[0]).close((MethodInfo) t[1], thrown);
		} catch (Throwable e) {
		} finally {
			RequestContext.exitHook();
		}
	}

	/** The argument whose declared type is one of the given descriptors, or null. */
	static Object arg(String desc, Object[] args, String... typeDescs) {
		int i = 0;
		int at = 1;
		while (desc.charAt(at) != ')' && i < args.length) {
			int end = at;
			while (desc.charAt(end) == '[') {
				end++;
			}
			end = desc.charAt(end) == 'L' ? desc.indexOf(';', end) + 1 : end + 1;
			String type = desc.substring(at, end);
			for (int k = 0; k < typeDescs.length; k++) {
				if (type.equals(typeDescs[k])) {
					return args[i];
				}
			}
			at = end;
			i++;
		}
		return null;
	}

	/** Result of a public no-argument method, null when it cannot be called. */
	static Object call(Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			Method m = target.getClass().getMethod(name);
			accessible(m);
			return m.invoke(target, NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Result of a public one-argument method whose parameter takes arg, null when none. */
	static Object call(Object target, String name, Object arg) {
		if (target == null || arg == null) {
			return null;
		}
		try {
			Method[] methods = target.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				Class[] params = methods[i].getParameterTypes();
				if (methods[i].getName().equals(name) && params.length == 1 && params[0].isInstance(arg)) {
					accessible(methods[i]);
					return methods[i].invoke(target, new Object[] { arg });
				}
			}
		} catch (Throwable t) {
		}
		return null;
	}

	private static void accessible(Method m) {
		try {
			m.setAccessible(true);
		} catch (RuntimeException notOpen) {
			// a public method of an exported type is called without it
		}
	}

	/** Value of a public field, null when it cannot be read. */
	static Object field(Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			Field f = target.getClass().getField(name);
			return f.get(target);
		} catch (Throwable t) {
			return null;
		}
	}
}
