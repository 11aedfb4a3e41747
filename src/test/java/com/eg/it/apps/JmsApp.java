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
 * (no transaction) reaches Orders.onMessage (a JMS_ENTRY transaction), which sends a message to
 * "shipments" and receives one from "backlog"; Shipments.onMessage (a second JMS_ENTRY
 * transaction) continues the first's GUID. Then a Mule HTTP event carrying a GUID is routed
 * (MULE transaction). Prints "shipped", stops after args[1] ms.
 */
public class JmsApp {

	static Session session;
	static MessageProducer shipments;
	static MessageConsumer backlog;

	public static class Orders implements MessageListener {
		public void onMessage(Message order) {
			try {
				shipments.send(session.createTextMessage("ship"));
				backlog.receive(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class Shipments implements MessageListener {
		public void onMessage(Message shipment) {
			System.out.println("shipped");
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
		// sessions, producers and consumers made outside any transaction, as an application would
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + args[0]).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		shipments = session.createProducer(session.createQueue("shipments"));
		backlog = session.createConsumer(session.createQueue("backlog"));
		Session main = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		main.createProducer(main.createQueue("backlog")).send(main.createTextMessage("old"));
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(main.createQueue("shipments"))
				.setMessageListener(new Shipments());
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(main.createQueue("orders"))
				.setMessageListener(new Orders());
		main.createProducer(main.createQueue("orders")).send(main.createTextMessage("order"));
		new Route().routeEvent(new HttpEvent());
		Thread.sleep(Long.parseLong(args[1]));
		connection.close();
		broker.stop();
	}
}
