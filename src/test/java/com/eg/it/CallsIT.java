package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eg.it.apps.CallServlets;
import com.eg.it.apps.WebApp;

/**
 * Calls made in a servlet request become nodes of its transaction (call tree of
 * SHOW_CALLGRAPH_IN_LOG in BTMLog): database calls (job 4) on an in-memory H2 database and outgoing
 * HTTP, web-service, Ehcache and RMI calls (jobs 5 and 7), the callee servlets continuing the caller's
 * GUID with the next node order.
 */
class CallsIT {

	private static final String LOG = "log/BTMLog.log";

	private static AgentJvm jvm;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		jvm = new AgentJvm("calls").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true").with("btmOther.props", "SQL_Exec_CutOff", "0");
		String p = CallServlets.class.getName();
		jvm.start(WebApp.class.getName(), "/db=" + p + "$Db", "/call=" + p + "$Caller", "/callee=" + p + "$Callee",
				"/echo=" + p + "$Echo", "/soap=" + p + "$Soap");
		port = WebApp.awaitPort(jvm);
	}

	@AfterAll
	static void stop() throws Exception {
		jvm.close();
	}

	/** The call tree line of the transaction of uri (nodes "order#=#ms#=#method#=#TYPE[*#*]order#=#detail..."). */
	private static String tree(String uri) throws Exception {
		String line = jvm.waitFor(LOG, "[^\n]*\\[\\*#\\*\\]0#=#" + Pattern.quote(uri) + "#=#[^\n]*", 20000);
		assertNotNull(line, "no call tree of " + uri + "\n" + jvm.output());
		return line;
	}

	/** Order of the node of type with these details (exact, in order), failing when there is none. */
	private static String node(String tree, String type, String... details) {
		StringBuilder regex = new StringBuilder(Pattern.quote(type + "[*#*]")).append("([0-9.]+)");
		for (String d : details) {
			regex.append("#=#").append(Pattern.quote(d));
		}
		Matcher m = Pattern.compile(regex + "(%\\*%|$)").matcher(tree);
		assertTrue(m.find(), type + " node " + String.join(" ", details) + " not in " + tree);
		return m.group(1);
	}

	@Test
	void jdbcStatementsThroughDriverManagerAndDataSourceAreSqlNodes() throws Exception {
		WebApp.Reply reply = WebApp.call(port, "GET", "/db", null);
		assertEquals("bad query: 42102\nitem: ink", reply.body);
		String tree = tree("/db");
		String url = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
		node(tree, "SQL", "connect", url);
		node(tree, "SQL", "CREATE TABLE IF NOT EXISTS ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))", url);
		node(tree, "SQL", "DELETE FROM ITEM WHERE ID = 2", url);
		node(tree, "SQL", "MERGE INTO ITEM KEY(ID) VALUES(?, ?)", url);
		String bad = node(tree, "SQL", "SELECT * FROM NO_SUCH_TABLE", url);
		assertTrue(tree.contains("EXCEPTION[*#*]" + bad + ".0#=#org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \"NO_SUCH_TABLE\" not found"),
				tree);
		node(tree, "SQL", "getConnection", "jdbc:h2:mem:shop");
		node(tree, "SQL", "{call RENAME_ITEM(?, ?)}", "jdbc:h2:mem:shop");
		node(tree, "SQL", "SELECT NAME FROM ITEM", "jdbc:h2:mem:shop");
		// the procedure's own statement runs inside the call's node: no node of its own
		assertFalse(tree.contains("UPDATE ITEM"), tree);
	}

	@Test
	void httpWebServiceCacheAndRmiCallsAreNodesAndCalleesContinueTheGuid() throws Exception {
		WebApp.Reply reply = WebApp.call(port, "GET", "/call", null);
		String ended = jvm.waitFor(LOG, "Transaction /call @ [^\n]* ended: \\w+ in \\d+ ms, GUID [0-9a-f-]{36}", 20000);
		assertNotNull(ended, jvm.output());
		String guid = ended.substring(ended.length() - 36);
		// the callee's call carries the caller's GUID with the order below the caller's call
		assertTrue(reply.body.startsWith("url: 200 200 " + guid + "#~#1.1.1\napache: 200 " + guid + "#~#1.2.1\ncache: v\n"
				+ "soap: helloResponse\nrmi: "), reply.body);
		String rmiPort = reply.body.replaceAll("(?s).*rmi: (\\d+).*", "$1");

		String tree = tree("/call");
		String base = "http://127.0.0.1:" + port;
		node(tree, "HTTP", base + "/callee?via=url", "GET", "1.1", "200");
		node(tree, "HTTP", base + "/callee?via=apache", "GET", "1.2", "200");
		node(tree, "EHCACHE", "calls", "put");
		node(tree, "EHCACHE", "calls", "get");
		String soap = node(tree, "WEBSERVICE", base + "/soap", "hello");
		assertEquals(soap + ".0", node(tree, "HTTP", base + "/soap", "POST", "1.3", "200"));
		node(tree, "RMI", "[127.0.0.1:" + rmiPort + "]");

		for (String order : new String[] { "1.1", "1.2" }) {
			assertNotNull(jvm.waitFor(LOG, "HTTP\\[\\*#\\*\\][0-9.]+#=#" + Pattern.quote(base + "/echo") + "#=#GET#=#"
					+ Pattern.quote(order + ".1") + "#=#200", 20000), "no callee call with order " + order + ".1");
		}
		assertNotNull(jvm.waitFor(LOG, "Transaction /callee @ [^\n]* ended: \\w+ in \\d+ ms, GUID " + guid, 20000));
	}
}
