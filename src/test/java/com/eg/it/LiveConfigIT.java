package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.MethodServlet;
import com.eg.it.apps.PollingServlet;
import com.eg.it.apps.WebApp;

/**
 * Live configuration job: files of two running JVMs are changed and take effect at the watcher's
 * next 60 s check. Polling JVM: BTM_Port moves the listener, Designated_Agent admits only that
 * agent, a POINTCUT_ entry of btmOther.props and one of a custom.props written then trace the
 * methods of classes loaded afterwards (application classes: INSTRUMENTATION_LEVEL=1),
 * LOG_LEVEL=DEBUG. Push JVM (the code re-reads
 * threshold.props only in push mode): config.props turns BusinessTransTest on and the new slow
 * limit of threshold.props classifies the next request.
 */
class LiveConfigIT {

	@Test
	void changedFilesTakeEffectAtTheNextCheck() throws Exception {
		int port = AgentJvm.freePort(), moved = AgentJvm.freePort();
		String app = "com/eg/it/apps/MethodServlet$", log = "log/BTMLog.log";
		try (AgentJvm polling = new AgentJvm("live-polling").with("btmOther.props", "BTM_Port", "" + port)
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true").with("btmOther.props", "INSTRUMENTATION_LEVEL", "1")
				.with("exclude.props", "include.package", "com/eg/it/apps/*").with("exclude.props", "exclude.pojo", "org/*|javax/*");
				AgentJvm push = new AgentJvm("live-push").with("config.props", "PUSH_TO_AGENT_MODE", "true")
						.with("config.props", "BACKWARD_COMPATIBILITY_CHECK", "false")
						.with("config.props", "AGENT_PORT", "" + AgentJvm.freePort())
						.with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
						.with("threshold.props", "Thresh4B>/live", "60000/2000")) {
			polling.start(WebApp.class.getName(), "/methods=" + MethodServlet.class.getName());
			push.start(WebApp.class.getName(), "/live=" + PollingServlet.class.getName());
			assertNotNull(polling.waitFor(log, "BTM listening to eG agents on port " + port, 30000), polling.output());
			assertEquals("served", probe("127.0.0.1", port));
			int web = WebApp.awaitPort(push);
			WebApp.call(web, "GET", "/live?slow", null);
			assertNotNull(push.waitFor(log, "Transaction /live .* ended: HEALTHY", 10000), push.output());

			polling.change("btmOther.props", "BTM_Port", "" + moved);
			polling.change("btmOther.props", "Designated_Agent", "127.0.0.2");
			polling.change("btmOther.props", "POINTCUT_LIVE", app + "Checkout:submit:(I)V");
			polling.change("custom.props", "POINTCUT_AGENT", app + "Pricing:total:(I)I");
			polling.change("btmLogging.props", "LOG_LEVEL", "DEBUG");
			push.change("config.props", "BusinessTransTest", "true");
			push.change("threshold.props", "Thresh4B>/live", "60000/300");

			assertNotNull(polling.waitFor(log, "BTM_Port set to " + moved, 70000), polling.output());
			assertEquals("refused", probe("127.0.0.1", port)); // not the designated agent; the listener wakes and moves
			assertNotNull(polling.waitFor(log, "BTM listening to eG agents on port " + moved, 10000));
			assertEquals("down", probe("127.0.0.1", port));
			assertEquals("refused", probe("127.0.0.1", moved));
			assertEquals("served", probe("127.0.0.2", moved));
			assertNotNull(polling.waitFor(log, "Modification detected for file custom.props", 10000));
			WebApp.call(WebApp.awaitPort(polling), "GET", "/methods", null);
			String tree = polling.waitFor(log, "HTTPSERVLET\\[\\*#\\*\\]0#=#/methods.*", 10000);
			assertNotNull(tree, polling.output());
			assertTrue(tree.contains("Checkout.submit.(I)V.#=#Custom_LIVE"), tree);
			assertTrue(tree.contains("Pricing.total.(I)I.#=#Custom_AGENT"), tree);
			assertNotNull(polling.waitFor(log, "DEBUG - Web entry GET /methods ends", 10000));

			assertNotNull(push.waitFor(log, "Thresh4B>/live=60000/300", 70000), push.output());
			WebApp.call(web, "GET", "/live?slow", null);
			assertNotNull(push.waitFor(log, "Transaction /live .* ended: SLOW", 10000), push.output());
		}
	}

	/**
	 * Connects to the BTM's port from a local address: "served" when the BTM answers with its stream
	 * header, "refused" when it closes the connection at once, "down" when nothing listens.
	 */
	private static String probe(String from, int port) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(from, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			s.setSoTimeout(5000);
			return s.getInputStream().read() < 0 ? "refused" : "served";
		} catch (ConnectException e) {
			return "down";
		}
	}
}
