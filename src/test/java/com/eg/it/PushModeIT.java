package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.eg.it.apps.CallServlets;
import com.eg.it.apps.IdleApp;
import com.eg.it.apps.PollingServlet;
import com.eg.it.apps.WebApp;

/** Push mode against the stand-in monitoring agent (stubs/, started as a process) and a failing agent. */
class PushModeIT {

	private static final String SETTINGS = "test=BusinessTransTest\n"
			+ "props=1|3|None|4000|60000|250|10|10|10|10|10|false|300|1000|10|1000|1000|10|None|None|\\\\|50|500|false|false|false|false|false|1024|10|5|100|1000|None\n"
			+ "threshold./shop=60000/100\njvm.BusinessTransTest=true\ncpc.POINTCUT_ORDERS=com.example.Orders.place\n";

	/**
	 * PONG switches the JVM to push mode; heartbeat, configuration with its ACK tokens and finished
	 * transactions go round. From a fresh conf/ (no config.props, no threshold.props), the threshold
	 * the stand-in sends makes /shop slow after the next file check.
	 */
	@Test
	void pushJob() throws Exception {
		int port = AgentJvm.freePort();
		try (AgentJvm jvm = new AgentJvm("push").noConfigProps(port).with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())) {
			Path settings = Files.write(jvm.home().resolve("settings.props"), SETTINGS.getBytes());
			Process standIn = standIn(jvm.home(), port, settings.toString());
			try {
				jvm.start(WebApp.class.getName(), "/db=" + CallServlets.class.getName() + "$Db", "/shop=" + PollingServlet.class.getName());
				String out = jvm.home().resolve("standin.out").toString();
				assertNotNull(jvm.waitFor(out, "PING from .* -> OFFLOAD - PONG", 20000), jvm.output());
				assertNotNull(jvm.waitFor("conf/config.props", "AGENT_PORT=" + port + "\\s", 10000));
				assertTrue(jvm.read("config.props").contains("PUSH_TO_AGENT_MODE=true"));
				assertNotNull(jvm.waitFor(out, "HEARTBEAT from .* JVM [0-9a-f-]{36}", 20000));
				assertNotNull(jvm.waitFor(out,
						"ACK from .*: BTM_PROPS_OK BTM_THRESH_OK OFFLOAD_CONFIG_OK OFFLOAD_CPC_CONFIG_OK", 20000), jvm.output());
				assertTrue(jvm.read("config.props").contains("BusinessTransTest=true"));
				assertTrue(jvm.read("threshold.props").contains("Thresh4B>/shop=60000/100"));
				assertTrue(jvm.read("custom.props").contains("POINTCUT_ORDERS=com.example.Orders.place"));
				assertEquals(200, WebApp.call(WebApp.awaitPort(jvm), "GET", "/db", null).status);
				assertNotNull(jvm.waitFor(out, "TRANSACTION GUID [0-9a-f-]{36} URL /db duration \\d+ ms classification [A-Z]+ .*\n"
						+ "  node 0 HTTPSERVLET .*\n(.*\n)*    node \\d+ SQL \\S+ \\d+ ms \\{CONNECTION=jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1, "
						+ "QUERY=SELECT \\* FROM NO_SUCH_TABLE}\n      node \\d+ EXCEPTION ", 20000));
				WebApp.call(WebApp.awaitPort(jvm), "GET", "/shop?slow", null);
				assertNotNull(jvm.waitFor(out, "URL /shop duration \\d+ ms classification HEALTHY \\(SlowLimit 4000.0 ms", 20000));
				assertNotNull(jvm.waitFor("log/BTMLog.log", "Modification detected for file threshold.props", 75000));
				WebApp.call(WebApp.awaitPort(jvm), "GET", "/shop?slow", null);
				assertNotNull(jvm.waitFor(out, "URL /shop duration \\d+ ms classification SLOW \\(SlowLimit 100.0 ms", 20000));
			} finally {
				standIn.destroy();
			}
		}
	}

	/** A JVM started in push mode sends a JVM sample at once. */
	@Test
	void jvmMetricsJob() throws Exception {
		int port = AgentJvm.freePort();
		try (AgentJvm jvm = push(new AgentJvm("jvm-metrics"), port)) {
			Process standIn = standIn(jvm.home(), port);
			try {
				jvm.start(IdleApp.class.getName(), "120000");
				String sample = jvm.waitFor(jvm.home().resolve("standin.out").toString(), "JVM SAMPLE JVM [0-9a-f-]{36} .*", 20000);
				assertNotNull(sample, jvm.output());
				for (String key : new String[] { "HeapUsed", "NonHeapUsed", "ThreadCount", "GCCount", "GCTime", "ClassesLoaded",
						"ProcessCpuTime", "CpuUsage", "Uptime" }) {
					assertTrue(sample.matches(".*[{ ]" + key + "=[-0-9.E]+[,}].*"), key + " in " + sample);
				}
			} finally {
				standIn.destroy();
			}
		}
	}

	/**
	 * The agent resets the first session after one message, or closes its side of it (no reply from
	 * then on): the send fails, the probe finds the agent again and the second session gets the
	 * heartbeat queued again (the next one is due only after 3 measure periods).
	 */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void failedSendIsQueuedAgain(boolean reset) throws Exception {
		try (ServerSocket agent = new ServerSocket(0);
				AgentJvm jvm = push(new AgentJvm("push-resend"), agent.getLocalPort()).with("config.props", "TRANSMIT_WORKERS", "1")) {
			List<String> received = Collections.synchronizedList(new ArrayList<String>());
			AtomicInteger sessions = new AtomicInteger();
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Socket s = agent.accept();
						new Thread(() -> session(s, sessions, received, reset)).start();
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			jvm.start(IdleApp.class.getName(), "120000");
			long end = System.currentTimeMillis() + 75000;
			while (heartbeats(received, 2) < 1 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals(1, heartbeats(received, 2), received + "\n" + jvm.output());
			assertTrue(received.contains("PING"), received.toString());
		}
	}

	private static long heartbeats(List<String> received, int session) {
		synchronized (received) {
			return received.stream().filter(m -> m.startsWith(session + " HeartBeatCheck")).count();
		}
	}

	/** Fake agent: PING gets PONG; the first worker session is reset (or half closed) after one message, later ones get OK. */
	private static void session(Socket s, AtomicInteger sessions, List<String> received, boolean reset) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			int session = 0;
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				Object m = new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
				if (m.toString().startsWith("OFFLOAD - PING")) {
					received.add("PING");
					out.writeObject("OFFLOAD - PONG");
					out.flush();
					break;
				}
				if (session == 0) {
					session = sessions.incrementAndGet();
				}
				received.add(session + " " + (m instanceof String ? m : m.getClass().getSimpleName()));
				if (session == 1 && reset) {
					s.setSoLinger(true, 0);
					break;
				}
				if (session == 1) {
					if (!s.isOutputShutdown()) {
						s.shutdownOutput();
					}
					continue;
				}
				out.writeObject("OK");
				out.flush();
			}
		} catch (Exception e) {
			// connection ended
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	/** Conf of a JVM already in push mode (as config.props is after a PONG), with its agent at port. */
	private static AgentJvm push(AgentJvm jvm, int port) throws Exception {
		return jvm.agentPort(port).with("config.props", "PUSH_TO_AGENT_MODE", "true").with("config.props", "AGENT_PORT", "" + port)
				.with("config.props", "BACKWARD_COMPATIBILITY_CHECK", "false").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort());
	}

	/** Starts the stand-in agent (StandInAgent push) with its output in home/standin.out. */
	private static Process standIn(Path home, int port, String... settings) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "com.eg.standin.StandInAgent", "push", "" + port));
		cmd.addAll(Arrays.asList(settings));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("standin.out").toFile()).start();
		long end = System.currentTimeMillis() + 10000;
		while (!new String(Files.readAllBytes(home.resolve("standin.out"))).contains("listening") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return p;
	}
}
