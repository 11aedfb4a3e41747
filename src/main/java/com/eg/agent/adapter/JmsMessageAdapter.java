package com.eg.agent.adapter;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JMS entry point: MessageListener.onMessage(Message) begins a JMS_ENTRY transaction from
 * TraceUtils.jmsEntryDetails, which continues the GUID the sender put into the message
 * (JmsAdapter, addGuidToJmsMessage). The class name comes before the method name here
 * (JmsListenerVisitor's order); entry is true for every onMessage the visitor hands over.
 */
public class JmsMessageAdapter extends TraceAdviceAdapter {

	public JmsMessageAdapter(int access, MethodVisitor mv, String className, String name, String desc, int level, boolean entry) {
		super(access, mv, name, desc, className, entry);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (args.length == 0 || args[0] == null) {
				return null;
			}
			return AdapterGlue.begin("JMS_ENTRY", c, m, d, TraceUtils.jmsEntryDetails(self, args[0]));
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
