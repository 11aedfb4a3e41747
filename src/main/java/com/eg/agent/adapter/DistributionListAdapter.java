/*
 * Traces a distribution-list put. The constructor's flag is true only for put whose descriptor
 * starts with MESSAGE_FIRST. onEnter, inside the hook guard, opens the node and reads the queue
 * names by reflection, and onExit ends the node with any thrown exception.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * IBM MQ distribution lists: MQDistributionList.put(MQMessage...) (MqClassVisitor hands over
 * every method; this adapter picks put) is an IBMMQ node with OPERATION PUT and QUEUE, the
 * queues of the list's items, comma-separated.
 */
public class DistributionListAdapter extends TraceAdviceAdapter {

	public DistributionListAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, name.equals("put") && desc.startsWith(MqDestinationAdapter.MESSAGE_FIRST));
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("IBMMQ", c, m, d, null);
			if (token != null) {
				StringBuilder queues = new StringBuilder();
				Object item = AdapterGlue.call(self, "getFirstDistributionListItem");
				// Follows the item chain until a call yields null or 100 items are read, so the
				// walk stays bounded even if the chain never ends.
				for (int i = 0; item != null && i < 100; i++) {
					Object queue = AdapterGlue.field(item, "queueName");
					// For example, items with queue names "Q1 " and null give "Q1,-".
					queues.append(i == 0 ? "" : ",").append(queue == null ? "-" : queue.toString().trim());
					item = AdapterGlue.call(item, "getNextDistributedItem");
				}
				// An empty list stores null, which put turns into "-".
				AdapterGlue.put(token, "QUEUE", queues.length() == 0 ? null : queues.toString());
				AdapterGlue.put(token, "OPERATION", "PUT");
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
