package com.eg.it.apps;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.transport.AbstractTransportMessageProcessTemplate;

/**
 * Embedded ActiveMQ broker on tcp://localhost:args[0]. An order sent to queue "orders" from main
 * (no transaction) reaches Orders.onMessage (a JMS_ENTRY transaction), which makes its session,
 * producer and consumers when first needed, sends a message to "shipments" and waits for the
 * confirmation on "confirmations"; Shipments.onMessage (a second JMS_ENTRY transaction, on a
 * session thread the first one created) continues the first's GUID, prints "shipped" and
 * confirms. Then a Mule HTTP event carrying a GUID is routed (MULE transaction). Stops after
 * args[1] ms.
 */
public class JmsApp {

	static Connection connection;
	static Session session;
	static MessageProducer shipments;
	static MessageConsumer confirmations;

	public static class Orders implements MessageListener {
		public void onMessage(Message order) {
			try {
				if (session == null) {
					session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					shipments = session.createProducer(session.createQueue("shipments"));
					confirmations = session.createConsumer(session.createQueue("confirmations"));
					Session listener = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					listener.createConsumer(listener.createQueue("shipments")).setMessageListener(new Shipments(listener));
				}
				shipments.send(session.createTextMessage("ship"));
				confirmations.receive(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class Shipments implements MessageListener {
		private final Session session;

		Shipments(Session session) {
			this.session = session;
		}

		public void onMessage(Message shipment) {
			System.out.println("shipped");
			try {
				session.createProducer(session.createQueue("confirmations")).send(session.createTextMessage("confirmed"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A Mule flow's message processing template (named stand-in) and an HTTP event for it. */
	public static class Route extends AbstractTransportMessageProcessTemplate {
		protected MuleEvent process(MuleEvent event) {
			return event;
		}
	}

	public static class HttpEvent implements MuleEvent, MuleMessage {
		public MuleMessage getMessage() {
			return this;
		}

		public Object getInboundProperty(String name) {
			String[] values = { "eG-GUID", "mule-caller#~#2", "http.method", "GET", "http.request.path", "/mule/orders",
					"http.query.string", "id=42" };
			for (int i = 0; i < values.length; i += 2) {
				if (values[i].equals(name)) {
					return values[i + 1];
				}
			}
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + args[0]);
		broker.start();
		connection = new ActiveMQConnectionFactory("tcp://localhost:" + args[0]).createConnection();
		connection.start();
		Session main = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		main.createConsumer(main.createQueue("orders")).setMessageListener(new Orders());
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createProducer(main.createQueue("orders"))
				.send(main.createTextMessage("order"));
		new Route().routeEvent(new HttpEvent());
		Thread.sleep(Long.parseLong(args[1]));
		connection.close();
		broker.stop();
	}
}
