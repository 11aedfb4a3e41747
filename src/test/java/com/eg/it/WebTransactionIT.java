/*
 * Each test starts a web JVM through webJvm and the path mappings, sends requests with WebApp.call
 * and checks each reply. It then waits in BTMLog for what the agent logged. assertTransaction
 * pairs the "Web entry ... ends" line with the "Transaction ... ended" line, and count tallies
 * matches in a log or a body. The first test covers transactions, errors and exclusions, the
 * second RUM script insertion, and the third the entry nodes of Struts 1, Struts 2, Spring and
 * JSF.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.WebApp;
import com.eg.it.apps.WebServlets;

/**
 * Web transactions (job 3) on embedded Jetty: HttpServlet GET and POST, a Filter, a JSP page and a
 * forwarding servlet each give one transaction with URL, method, status, duration and GUID; a
 * throwing servlet gives an error transaction and the container the same exception; requests
 * matching Excluded_Patterns or Chars_TO_Exclude give none. RUM (job 9):
 * an HTML page carries RUM_SCRIPT once, a JSON answer does not.
 */
class WebTransactionIT {

	private static final String LOG = "log/BTMLog.log";

	/**
	 * Settings shared by all tests. DEBUG level is set for the "Web entry" lines that
	 * assertTransaction waits for, and SHOW_CALLGRAPH_IN_LOG puts the node tree in the log.
	 */
	private static AgentJvm webJvm(String name) throws Exception {
		return new AgentJvm(name).with("exclude.props", "include.package", "com/eg/it/apps/*")
				.with("btmLogging.props", "LOG_LEVEL", "DEBUG")
				.with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true");
	}

	/**
	 * Each entry maps a path to a servlet or filter class nested in WebServlets; jsp= gives the
	 * directory of the JSP pages, resolved from the working directory's parent.
	 */
	private static String[] mappings() {
		String p = WebServlets.class.getName();
		return new String[] { "/page=" + p + "$Page", "/json=" + p + "$Json", "/boom=" + p + "$Boom",
				"/fwd=" + p + "$Forward", "/f/*=" + p + "$Answering",
				"jsp=" + Paths.get("../src/test/resources/webapp").toAbsolutePath().normalize() };
	}

	/** Waits for the transaction of url and checks its end line (method, status, classification). */
	private static void assertTransaction(AgentJvm jvm, String method, String url, int status, String classification)
			throws Exception {
		// Pattern.quote keeps characters such as the dot in /page.jsp literal in the regex.
		String end = jvm.waitFor(LOG, "Web entry " + method + " " + Pattern.quote(url) + " ends: status " + status, 20000);
		assertNotNull(end, method + " " + url + " gave no transaction end with status " + status);
		// The GUID pattern takes 36 hex digits and dashes, the text form of a UUID.
		assertNotNull(jvm.waitFor(LOG, "Transaction " + Pattern.quote(url) + " @ [^\n]* ended: " + classification
				+ " in \\d+ ms, GUID [0-9a-f-]{36}", 20000), url + " not reported as " + classification);
	}

	/**
	 * Counts non-overlapping matches, 0 when there is none.
	 */
	private static int count(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	@Test
	void servletFilterJspForwardAndErrorGiveOneTransactionEach() throws Exception {
		// /f/skip* and the ~ character exclude the later /f/skip/me and /f/a~b requests.
		try (AgentJvm jvm = webJvm("web").with("btmOther.props", "Excluded_Patterns", "*.css,/f/skip*")
				.with("btmOther.props", "Chars_TO_Exclude", "~")) {
			jvm.start(WebApp.class.getName(), mappings());
			int port = WebApp.awaitPort(jvm);

			assertEquals(200, WebApp.call(port, "GET", "/page", null).status);
			assertTransaction(jvm, "GET", "/page", 200, "HEALTHY");
			assertEquals(201, WebApp.call(port, "POST", "/page", "a=1").status);
			assertTransaction(jvm, "POST", "/page", 201, "HEALTHY");
			assertEquals("filtered", WebApp.call(port, "GET", "/f/x", null).body);
			assertTransaction(jvm, "GET", "/f/x", 200, "HEALTHY");
			assertTrue(WebApp.call(port, "GET", "/page.jsp", null).body.contains("JSP page"));
			assertTransaction(jvm, "GET", "/page.jsp", 200, "HEALTHY");
			assertTrue(WebApp.call(port, "GET", "/fwd", null).body.contains("JSP page /page.jsp"));
			assertTransaction(jvm, "GET", "/fwd", 200, "HEALTHY");

			WebApp.Reply boom = WebApp.call(port, "GET", "/boom", null);
			assertEquals(500, boom.status);
			assertTrue(boom.body.contains("javax.servlet.ServletException: boom-42"), boom.body);
			assertNotNull(jvm.waitFor(LOG, "Web entry GET /boom ends: status 500, .*error javax.servlet.ServletException: boom-42", 20000));
			assertNotNull(jvm.waitFor(LOG, "Transaction /boom @ [^\n]* ended: ERROR", 20000));

			// Excluded_Patterns, Chars_TO_Exclude: not traced, served as before
			assertEquals("filtered", WebApp.call(port, "GET", "/f/skip/me", null).body);
			// The third /page request follows the two excluded ones and serves as a marker: once
			// its transaction is logged, the excluded requests would already show had they been
			// traced.
			assertEquals("filtered", WebApp.call(port, "GET", "/f/a~b", null).body);
			assertEquals(200, WebApp.call(port, "GET", "/page", null).status);
			assertNotNull(jvm.waitFor(LOG, "(?s)(Transaction /page @.*){3}", 20000));

			// "(?s).*" matches the whole file at once, so this returns the full log text.
			String log = jvm.waitFor(LOG, "(?s).*", 1000);
			// Three: the first GET, the POST and the last GET.
			assertEquals(3, count(log, "Transaction /page @"), log);
			assertEquals(1, count(log, "Transaction /f/x @"));
			assertEquals(0, count(log, "Transaction /f/skip/me @"));
			assertEquals(0, count(log, "Transaction /f/a~b @"));
			assertEquals(1, count(log, "Transaction /page.jsp @"));
			assertEquals(1, count(log, "Transaction /fwd @"));
			// the forward is a node of /fwd holding the target, the page a JSP node under it
			assertTrue(log.contains("FORWARD[*#*]0.0#=#/page.jsp"), "no FORWARD node");
		}
	}

	@Test
	void rumScriptGoesOnceIntoHtmlAndNeverIntoJson() throws Exception {
		String script = "<script src=\"/rum.js\"></script>";
		// RUM insertion is on for all URLs except /fwd.
		try (AgentJvm jvm = webJvm("rum").with("btmOther.props", "RUMFLAG", "true")
				.with("btmOther.props", "RUM_SCRIPT", script)
				.with("btmOther.props", "Rum_Include_Url_Pattern", "*")
				.with("btmOther.props", "Rum_Exclude_Url_Pattern", "/fwd")) {
			jvm.start(WebApp.class.getName(), mappings());
			int port = WebApp.awaitPort(jvm);
			// servlet writer, JSP writer: after <head>, once
			for (String url : new String[] { "/page", "/page.jsp" }) {
				String body = WebApp.call(port, "GET", url, null).body;
				assertEquals(1, count(body, Pattern.quote(script)), body);
				// The script must follow <head> after two spaces.
				assertTrue(body.contains("<head>  " + script), body);
			}
			String json = WebApp.call(port, "GET", "/json", null).body;
			// The JSON body must come back unchanged even though it contains <head></head>.
			assertEquals("{\"html\":\"<head></head>\"}", json);
			String excluded = WebApp.call(port, "GET", "/fwd", null).body;
			assertFalse(excluded.contains(script), excluded);
			// The JSON request is still traced although no script went in.
			assertNotNull(jvm.waitFor(LOG, "Transaction /json @", 20000));
		}
	}

	@Test
	void strutsSpringAndJsfRequestsGiveTheirTransactions() throws Exception {
		String webapp = Paths.get("../src/test/resources/webapp").toAbsolutePath().normalize().toString();
		try (AgentJvm jvm = webJvm("frameworks")) {
			jvm.start(WebApp.class.getName(), "*.do=org.apache.struts.action.ActionServlet",
					"/s2/*=org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter",
					"/spring/*=org.springframework.web.servlet.DispatcherServlet?contextClass="
							+ "org.springframework.web.context.support.AnnotationConfigWebApplicationContext"
							+ "&contextConfigLocation=com.eg.it.apps.Frameworks$SpringController",
					"listener=org.apache.myfaces.webapp.StartupServletContextListener",
					"*.xhtml=javax.faces.webapp.FacesServlet", "jsp=" + webapp);
			int port = WebApp.awaitPort(jvm);
			// Each row holds the request path, a text its reply must contain and the node type of
			// the framework's entry.
			String[][] requests = { { "/hello.do", "struts1", "STRUTS" }, { "/s2/hello.action", "struts2", "STRUTS2" },
					{ "/spring/hello", "spring", "SpringDispatcher" }, { "/hello.xhtml", "jsf 2", "JSF" } };
			for (String[] r : requests) {
				WebApp.Reply reply = WebApp.call(port, "GET", r[0], null);
				assertTrue(reply.status == 200 && reply.body.contains(r[1]), r[0] + ": " + reply);
				assertTransaction(jvm, "GET", r[0], 200, "HEALTHY");
				// the framework's entry is in the tree (the root, or a node under HttpServlet.service)
				assertNotNull(jvm.waitFor(LOG, "#=#" + r[2] + "\\[\\*#\\*\\]0[.0]*#=#" + Pattern.quote(r[0]) + "#=#", 20000),
						r[0] + " has no " + r[2] + " entry");
			}
		}
	}
}
