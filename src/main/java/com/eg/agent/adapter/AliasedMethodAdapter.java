package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.RequestContext;

/**
 * Custom pointcuts: a method named in a POINTCUT_&lt;CAT&gt; entry (btmOther.props, custom.props;
 * CLASS:METHOD:SIGNATURE with the class in slash form) is a Custom_&lt;CAT&gt; node, the alias
 * CustomPointCutRegistry resolves for it (MAX_POINTCUT_LIMIT applies).
 */
public class AliasedMethodAdapter extends TraceAdviceAdapter {

	public AliasedMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, String alias) {
		super(access, mv, name, desc, className, alias != null && alias.startsWith("Custom_"));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (RequestContext.current() == null) {
				return null;
			}
			String alias = CustomPointCutRegistry.resolveCustomName(c, m, d);
			return alias == null || !alias.startsWith("Custom_") ? null : AdapterGlue.open(alias, c, m, d, null);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
