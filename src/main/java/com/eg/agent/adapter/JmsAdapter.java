package com.eg.agent.adapter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * JMS exit calls on every method of a JMS Connection, Session, MessageProducer or
 * MessageConsumer implementor (OtherClassVisitor); it picks its methods itself:
 * <ul>
 * <li>send / publish with a Message argument: a JMS node (DESTINATION, DEST_TYPE, PROVIDER) and
 * the transaction's GUID put into the message (addGuidToJmsMessage; its node order is
 * NODE_ORDER), which the listener's JMS_ENTRY transaction continues;</li>
 * <li>receive / receiveNoWait: a JMS node with the destination of the message received;</li>
 * <li>the create methods of connections and sessions: remember who created which session,
 * producer or consumer, so a send or receive finds its connection (provider) and a consumer its
 * destination. No node.</li>
 * </ul>
 * Session.run (javax.jms.Session extends Runnable) is TimingMethodAdapter's, so runnable changes
 * nothing here.
 */
public class JmsAdapter extends TraceAdviceAdapter {

	private static final int SEND = 1;
	private static final int RECEIVE = 2;
	private static final int CREATE = 3;

	private static final String MESSAGE = "Ljavax/jms/Message;";
	private static final String[] DESTINATIONS = { "Ljavax/jms/Destination;", "Ljavax/jms/Queue;", "Ljavax/jms/Topic;" };
	private static final String CREATED = "Ljavax/jms/Session;Ljavax/jms/QueueSession;Ljavax/jms/TopicSession;"
			+ "Ljavax/jms/MessageProducer;Ljavax/jms/QueueSender;Ljavax/jms/TopicPublisher;"
			+ "Ljavax/jms/MessageConsumer;Ljavax/jms/QueueReceiver;Ljavax/jms/TopicSubscriber;";

	/** Session, producer or consumer -> {the connection or session that made it, its destination}. */
	private static final Map<Object, Object[]> makers = Collections.synchronizedMap(new WeakHashMap<Object, Object[]>());

	public JmsAdapter(int access, MethodVisitor mv, String name, String desc, String className, boolean runnable, int ruleId) {
		super(access, mv, name, desc, className, kind(name, desc) != 0);
	}

	static int kind(String name, String desc) {
		String returned = desc.substring(desc.indexOf(')') + 1);
		if ((name.equals("send") || name.equals("publish")) && desc.indexOf(MESSAGE) > 0) {
			return SEND;
		}
		if ((name.equals("receive") || name.equals("receiveNoWait")) && returned.equals(MESSAGE)) {
			return RECEIVE;
		}
		if (name.startsWith("create") && returned.startsWith("Ljavax/jms/") && CREATED.indexOf(returned) >= 0) {
			return CREATE;
		}
		return 0;
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			int kind = kind(m, d);
			if (kind == CREATE) {
				return new Made(self, AdapterGlue.arg(d, args, DESTINATIONS));
			}
			Object[] token = AdapterGlue.open("JMS", c, m, d, null);
			if (token == null || kind != SEND) {
				return token;
			}
			RequestContext rc = AdapterGlue.context(token);
			Object destination = AdapterGlue.arg(d, args, DESTINATIONS);
			if (destination == null) {
				destination = AdapterGlue.call(self, "getDestination");
			}
			String provider = provider(rc, self);
			String[] details = TraceUtils.jmsDestinationDetails(self, destination, provider, true);
			AdapterGlue.put(token, "DESTINATION", details[0]);
			AdapterGlue.put(token, "DEST_TYPE", details[1]);
			AdapterGlue.put(token, "PROVIDER", details[2]);
			Object message = AdapterGlue.arg(d, args, MESSAGE);
			String order = message == null ? null : TraceUtils.addGuidToJmsMessage(message, rc, details[2], details[0], details[1]);
			AdapterGlue.put(token, "NODE_ORDER", order);
			return token;
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			if (token instanceof Made) {
				if (r != null) {
					makers.put(r, new Object[] { ((Made) token).maker, ((Made) token).destination });
				}
				return;
			}
			if (AdapterGlue.get(token, "DESTINATION") == null) {
				// receive: the message's destination, else the consumer's
				Object[] made = makers.get(self);
				Object destination = r == null ? null : AdapterGlue.call(r, "getJMSDestination");
				if (destination == null && made != null) {
					destination = made[1];
				}
				String[] details = TraceUtils.jmsDestinationDetails(self, destination, provider(AdapterGlue.context(token), self), false);
				AdapterGlue.put(token, "DESTINATION", details[0]);
				AdapterGlue.put(token, "DEST_TYPE", details[1]);
				AdapterGlue.put(token, "PROVIDER", details[2]);
			}
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		GLUE.runExit(r, token, self, args, t);
		AdapterGlue.close(token, t);
	}

	/** What a create method was called on, and its destination argument. */
	private static final class Made {
		final Object maker;
		final Object destination;

		Made(Object maker, Object destination) {
			this.maker = maker;
			this.destination = destination;
		}
	}

	/** JMS provider of the connection behind a producer, consumer or session ("-" when unknown). */
	private static String provider(RequestContext rc, Object jmsObject) {
		Object connection = jmsObject;
		for (int i = 0; i < 2; i++) {
			Object[] made = makers.get(connection);
			if (made == null) {
				break;
			}
			connection = made[0];
		}
		String provider = rc.getConnectionKey(connection);
		if ("-".equals(provider)) {
			provider = TraceUtils.jmsProviderName(connection);
			rc.setConnectionKey(connection, provider);
		}
		return provider;
	}
}
