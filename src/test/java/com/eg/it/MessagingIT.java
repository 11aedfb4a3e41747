package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.JmsApp;

/**
 * Messaging job on an embedded ActiveMQ broker: the send and the receive inside a listener's
 * JMS_ENTRY transaction are JMS nodes (call tree in BTMLog with SHOW_CALLGRAPH_IN_LOG), and the
 * listener of the message sent continues the sender's GUID in a transaction of its own (also on
 * the session thread the sender's transaction created, which inherited it); a Mule
 * routeEvent (named stand-in) begins a MULE transaction that continues its event's GUID.
 */
class MessagingIT {

	@Test
	void sendAndReceiveAreJmsNodesAndTheListenerContinuesTheGuid() throws Exception {
		try (AgentJvm jvm = new AgentJvm("jms").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true")
				.with("exclude.props", "include.package", "com/eg/it/apps/*")) {
			jvm.start(JmsApp.class.getName(), "" + AgentJvm.freePort(), "60000");
			String log = "log/BTMLog.log";
			assertNotNull(jvm.waitFor(log, "(?s)ended.*ended.*ended", 60000), jvm.output());
			String text = new String(Files.readAllBytes(jvm.home().resolve(log)));
			assertTrue(text.contains("JmsApp$Orders.onMessage.(Ljavax/jms/Message;)V.#=#JMS_ENTRY"), text);
			assertTrue(text.matches("(?s).*send\\.\\(Ljavax/jms/Message;\\)V\\.#=#JMS\\[\\*#\\*\\]0\\.\\d#=#queue://shipments#=#PRODUCER#=#ActiveMQ#=#1\\.1.*"), text);
			assertTrue(text.matches("(?s).*receive\\.\\(J\\)Ljavax/jms/Message;\\.#=#JMS\\[\\*#\\*\\]0\\.\\d#=#queue://confirmations#=#CONSUMER#=#ActiveMQ.*"), text);
			assertTrue(text.contains("JmsApp$Shipments.onMessage.(Ljavax/jms/Message;)V.#=#JMS_ENTRY[*#*]0#=#"), text);
			List<String> guids = new ArrayList<>();
			Matcher m = Pattern.compile("Transaction  -  @ .* ended: \\w+ in \\d+ ms, GUID (\\S+)").matcher(text);
			while (m.find()) {
				guids.add(m.group(1));
			}
			assertEquals(2, guids.size(), text);
			assertEquals(guids.get(0), guids.get(1), text);
			// Mule's routeEvent is an entry too, continuing the GUID its event carries
			assertTrue(text.contains("AbstractTransportMessageProcessTemplate.routeEvent.(Lorg/mule/api/MuleEvent;)Lorg/mule/api/MuleEvent;.#=#MULE[*#*]0#=#/mule/orders#=#id=42"), text);
			assertTrue(text.matches("(?s).*Transaction /mule/orders @ .* ended: \\w+ in \\d+ ms, GUID mule-caller\\s.*"), text);
		}
	}
}
