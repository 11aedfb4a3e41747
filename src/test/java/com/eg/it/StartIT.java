/*
 * Starts four JVMs at once and then checks each in turn. The normally started one must exit with 0
 * and print done, and must log the BTM banner, its listening port, a COMPONENT_GUID in
 * config.props and the retransform lines. The attached one gets the agent jar through jcmd and
 * must log the same retransforms from the Attach Listener thread. The two with a bad conf must log
 * their BTM_Error and still finish with no class transformed. None may show a VerifyError or an
 * exception.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.StartApp;

/**
 * Start job, four JVMs side by side running StartApp (Thread, Runtime.exec, URLConnection): the
 * README start command with the shipped conf, an attach with jcmd to a running JVM (late-attach
 * path), and two bad confs (no BTM_Port; BTM_Port in use) that leave the application unmonitored.
 */
class StartIT {

	/**
	 * Regexes for the BTMDebug lines that show each core class transformed with its call type.
	 */
	private static final String[] RETRANSFORMED = { "java/lang/Thread ==> \\[CALL TYPE\\] : THREAD",
			"java/lang/Runtime ==> \\[CALL TYPE\\] : RUNTIME", "java/net/URLConnection ==> \\[CALL TYPE\\] : HTTP" };

	@Test
	void startsAttachesAndRunsOnUnmonitoredWithABadConf() throws Exception {
		int port = AgentJvm.freePort();
		// busy holds its port for the whole test, so inUse's BTM_Port is taken when that JVM
		// starts.
		try (ServerSocket busy = new ServerSocket(0);
				AgentJvm started = new AgentJvm("start").with("btmOther.props", "BTM_Port", "" + port);
				AgentJvm attached = new AgentJvm("attach").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort()).attachLater();
				AgentJvm noPort = new AgentJvm("no-port");
				AgentJvm inUse = new AgentJvm("port-in-use").with("btmOther.props", "BTM_Port", "" + busy.getLocalPort())) {
			// Overwrites the file with a comment only, so no BTM_Port entry remains.
			Files.write(noPort.home().resolve("conf/btmOther.props"), "# no BTM_Port\n".getBytes());
			started.start(StartApp.class.getName(), "3", "100");
			attached.start(StartApp.class.getName(), "60", "200");
			noPort.start(StartApp.class.getName(), "1", "0");
			inUse.start(StartApp.class.getName(), "1", "0");

			String log = "log/BTMLog.log", debug = "log/BTMDebug.log";
			// The later waits use 1 s because the JVM has exited and its logs are complete.
			assertEquals(0, started.waitForExit(60000), started.output());
			assertTrue(started.output().contains("done"), started.output());
			assertNotNull(started.waitFor(log, "Business Transaction Monitoring \\(BTM\\) Begins", 1000));
			assertNotNull(started.waitFor(log, "BTM listening to eG agents on port " + port, 1000));
			assertNotNull(started.waitFor("conf/config.props", "COMPONENT_GUID=[0-9a-f-]{36}", 1000));
			assertNotNull(started.waitFor(log, "isRetransformClassesSupported \\? :true", 1000));
			for (String cls : RETRANSFORMED) {
				assertNotNull(started.waitFor(debug, cls, 1000), cls);
			}

			String pid = attached.waitFor(AgentJvm.OUTPUT, "pid \\d+", 30000);
			assertNotNull(pid, attached.output());
			// pid.substring(4) drops "pid "; JVMTI.agent_load loads the jar named by the
			// btm.agent.jar property into the running JVM.
			Process jcmd = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(),
					pid.substring(4), "JVMTI.agent_load", System.getProperty("btm.agent.jar")).inheritIO().start();
			assertEquals(0, jcmd.waitFor());
			for (String cls : RETRANSFORMED) {
				assertNotNull(attached.waitFor(debug, "\\[Attach Listener\\] .*" + cls, 30000), cls);
			}
			assertEquals(0, attached.waitForExit(60000), attached.output());
			assertTrue(attached.output().contains("done"), attached.output());

			assertEquals(0, noPort.waitForExit(30000), noPort.output());
			assertNotNull(noPort.waitFor(log, "BTM_Error: Could not find BTM_Port entry", 1000));
			assertEquals(0, inUse.waitForExit(30000), inUse.output());
			assertNotNull(inUse.waitFor(log, "BTM_Error: BTM_Port " + busy.getLocalPort() + " is unavailable", 1000));
			for (AgentJvm jvm : new AgentJvm[] { started, attached, noPort, inUse }) {
				assertFalse(jvm.output().matches("(?s).*(VerifyError|Exception).*"), jvm.output());
				// A 0 ms timeout checks the log once, as it stands.
				assertNull(jvm.waitFor(log, "VerifyError|Failure occured while retransforming", 0));
			}
			for (AgentJvm jvm : new AgentJvm[] { noPort, inUse }) {
				assertTrue(jvm.output().contains("done"), jvm.output());
				assertNull(jvm.waitFor(debug, "CALL TYPE", 0), "unmonitored: no class transformed");
			}
		}
	}
}
