/*
 * Starts a redis-server process, runs WebApp with BackendServlet in an agent JVM and makes one
 * request. It then matches each expected back-end node against the single call-tree line of that
 * request in BTMLog. The redis process is destroyed in the finally block whether or not the
 * assertions pass.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.BackendServlet;
import com.eg.it.apps.WebApp;

/**
 * Other back ends in one web request (BackendServlet): Redis (a redis-server this test starts on
 * a free port), MongoDB (no server: the failed insert), LDAP, mail, Runtime.exec, a thread started
 * and joined in the request, SAP JCo; each a node of its type with its details in the call tree
 * BTMLog shows with SHOW_CALLGRAPH_IN_LOG.
 */
class BackendsIT {

	@Test
	void eachBackEndCallIsANodeOfItsType() throws Exception {
		int redisPort = AgentJvm.freePort();
		// --save "" and --appendonly no keep Redis from writing data files, and its output goes to
		// target/redis-<port>.log.
		Process redis = new ProcessBuilder("redis-server", "--port", "" + redisPort, "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(new File("target/redis-" + redisPort + ".log")).start();
		try (AgentJvm jvm = new AgentJvm("backends").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true")
				.with("exclude.props", "include.package", "com/eg/it/apps/*")
				.jvmArg("-Dredis.port=" + redisPort).jvmArg("-Dsmtp.port=" + AgentJvm.freePort())
				.jvmArg("-Dmongo.port=" + AgentJvm.freePort())) {
			jvm.start(WebApp.class.getName(), "/backends=" + BackendServlet.class.getName());
			int port = WebApp.awaitPort(jvm);
			// Polls up to 50 times at 100 ms, about 5 s, for Redis to accept connections, then
			// goes on either way.
			for (int i = 0; i < 50 && !listening(redisPort); i++) {
				Thread.sleep(100);
			}
			WebApp.Reply reply = WebApp.call(port, "GET", "/backends", null);
			assertEquals(200, reply.status, reply + jvm.output());
			assertTrue(reply.body.contains("redis 42") && reply.body.contains("mongo failed"), reply.body);
			// Matches only the line whose HTTPSERVLET node of order 0 is /backends; [^\n]* keeps
			// the match on that one line.
			String tree = jvm.waitFor("log/BTMLog.log", "0#=#\\d+#=#[^\\n]*#=#HTTPSERVLET\\[\\*#\\*\\]0#=#/backends[^\\n]*", 30000);
			assertNotNull(tree, jvm.output());
			String order = "\\[\\*#\\*\\][0-9.]+#=#";
			// Nodes are separated by %*%. In the thread pattern the worker's order is captured,
			// and the exec it runs must carry that order plus .0, for example 0.7 then 0.7.0.
			String[] nodes = { "REDIS" + order + "127\\.0\\.0\\.1#=#" + redisPort + "#=#0#=#SET",
					"REDIS" + order + "127\\.0\\.0\\.1#=#" + redisPort + "#=#0#=#GET",
					"DBCollection\\.insert\\.[^#]*#=#MONGODB" + order + "127\\.0\\.0\\.1:\\d+#=#shop#=#orders#=#insert#=#\\[\\{\"order\": 42\\}\\]",
					"#=#EXCEPTION" + order + "com\\.mongodb\\.MongoTimeoutException",
					"InitialDirContext\\.search\\.[^#]*#=#LDAP" + order + "ldap://127\\.0\\.0\\.1:\\d+#=#search",
					"Transport\\.send\\.[^#]*#=#EMAIL" + order + "smtp://[^#%]*127\\.0\\.0\\.1",
					"Runtime\\.exec\\.[^#]*#=#RUNTIME" + order + "true%",
					"ProcessImpl\\.waitFor\\.\\(\\)I\\.#=#RUNTIME" + order + "true%",
					"Thread\\.run\\.\\(\\)V\\.#=#THREAD_INIT\\[\\*#\\*\\](0\\.\\d+)#=#worker-42%\\*%\\1\\.0#=#\\d+#=#java/lang/Runtime\\.exec\\.[^#]*#=#RUNTIME" + order + "echo from worker",
					"Thread\\.join\\.[^#]*#=#THREAD_JOIN" + order + "worker-42",
					"JCO\\$Client\\.execute\\.[^#]*#=#SAP JCO" + order + "BAPI_USER_GET_DETAIL" };
			// Each pattern is searched anywhere in the line, so the order of the nodes is not
			// checked.
			for (String node : nodes) {
				assertTrue(Pattern.compile(node).matcher(tree).find(), node + " in\n" + tree);
			}
		} finally {
			redis.destroy();
		}
	}

	private static boolean listening(int port) {
		// Any failure to connect, such as a refused connection, counts as not listening.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
