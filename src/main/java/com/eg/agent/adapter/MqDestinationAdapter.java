package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * IBM MQ put and get on MQQueue, MQTopic, MQDestination and their subclasses (MqClassVisitor
 * hands over every method; this adapter picks put(MQMessage...) and get(MQMessage...)): IBMMQ
 * nodes with QUEUE (the object's name) and OPERATION (PUT or GET).
 */
public class MqDestinationAdapter extends TraceAdviceAdapter {

	static final String MESSAGE_FIRST = "(Lcom/ibm/mq/MQMessage;";

	public MqDestinationAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, (name.equals("put") || name.equals("get")) && desc.startsWith(MESSAGE_FIRST));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("IBMMQ", c, m, d, null);
			if (token != null) {
				Object name = AdapterGlue.field(self, "name");
				AdapterGlue.put(token, "QUEUE", name == null ? null : name.toString().trim());
				AdapterGlue.put(token, "OPERATION", m.toUpperCase());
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
