package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * SAP JCo calls: the execute methods of com.sap.mw.jco.JCO$Client (JcoClassVisitor hands over
 * every method; the others stay as they are) become "SAP JCO" nodes with FUNCTION, the function
 * executed (a name argument, or the JCO.Function's getName()).
 */
public class JcoClientAdapter extends TraceAdviceAdapter {

	public JcoClientAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, name.equals("execute") && !desc.startsWith("()"));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("SAP JCO", c, m, d, null);
			if (token != null) {
				Object function = args[0] instanceof String ? args[0] : AdapterGlue.call(args[0], "getName");
				AdapterGlue.put(token, "FUNCTION", function);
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
