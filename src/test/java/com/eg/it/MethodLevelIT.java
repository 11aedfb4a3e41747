package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.MethodServlet;
import com.eg.it.apps.WebApp;

/**
 * Method-level tracing in a web request (MethodServlet): at INSTRUMENTATION_LEVEL=1 the
 * application's methods are POJO nodes, a POINTCUT_ORDERS entry makes Checkout.submit a
 * Custom_ORDERS node, the IllegalStateException leaving Pricing.check is an EXCEPTION node and
 * the NumberFormatException named in IGNORE_EXCEPTIONS is not. The JSF classes (FacesServlet,
 * MyFaces' lifecycle) lie under exclude.pojo: of theirs a JSF request gets only the lifecycle's
 * execute and render phase nodes.
 */
class MethodLevelIT {

	@Test
	void pojoCustomAndExceptionNodes() throws Exception {
		String app = "com/eg/it/apps/MethodServlet\\$";
		try (AgentJvm jvm = new AgentJvm("methods").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "SHOW_CALLGRAPH_IN_LOG", "true")
				.with("btmOther.props", "INSTRUMENTATION_LEVEL", "1")
				.with("btmOther.props", "Method_Exec_CutOff", "0")
				.with("btmOther.props", "POINTCUT_ORDERS", "ord#com/eg/it/apps/MethodServlet$Checkout:submit:(I)V")
				.with("btmOther.props", "IGNORE_EXCEPTIONS", "java.lang.NumberFormatException")
				.with("exclude.props", "include.package", "com/eg/it/apps/*")
				.with("exclude.props", "exclude.pojo", "org/*|javax/*")) {
			String webapp = Paths.get("../src/test/resources/webapp").toAbsolutePath().normalize().toString();
			jvm.start(WebApp.class.getName(), "/methods=" + MethodServlet.class.getName(),
					"listener=org.apache.myfaces.webapp.StartupServletContextListener", "*.xhtml=javax.faces.webapp.FacesServlet",
					"jsp=" + webapp);
			int port = WebApp.awaitPort(jvm);
			WebApp.Reply reply = WebApp.call(port, "GET", "/methods", null);
			assertEquals("checked\nparsed\ntotal 42\n", reply.body, reply + jvm.output());
			String tree = jvm.waitFor("log/BTMLog.log", "0#=#\\d+#=#[^\\n]*#=#HTTPSERVLET\\[\\*#\\*\\]0#=#/methods[^\\n]*", 30000);
			assertNotNull(tree, jvm.output());
			String[] nodes = { app + "Pricing\\.total\\.\\(I\\)I\\.#=#POJO%",
					app + "Checkout\\.submit\\.\\(I\\)V\\.#=#Custom_ORDERS\\[\\*#\\*\\][0-9.]+#=#ord%",
					"(0\\.\\d+)#=#\\d+#=#" + app + "Pricing\\.check\\.\\(I\\)V\\.#=#POJO%\\*%\\1\\.0#=#\\d+#=#" + app
							+ "Pricing\\.check\\.\\.#=#EXCEPTION[^%]*IllegalStateException: total -1 too small\\?\\^\\?at "
							+ "com\\.eg\\.it\\.apps\\.MethodServlet\\$Pricing\\.check",
					app + "Pricing\\.parse\\.\\(Ljava/lang/String;\\)I\\.#=#POJO($|%)" };
			for (String node : nodes) {
				assertTrue(Pattern.compile(node).matcher(tree).find(), node + " in\n" + tree);
			}
			assertFalse(tree.contains("NumberFormatException"), tree);

			assertEquals(200, WebApp.call(port, "GET", "/hello.xhtml", null).status);
			String jsf = jvm.waitFor("log/BTMLog.log", "[^\\n]*\\[\\*#\\*\\]0#=#/hello\\.xhtml#=#[^\\n]*", 30000);
			assertNotNull(jsf, jvm.output());
			assertTrue(jsf.contains("org/apache/myfaces/lifecycle/LifecycleImpl.render.(Ljavax/faces/context/FacesContext;)V.#=#POJO"), jsf);
			assertFalse(Pattern.compile("#=#(javax/faces|org/apache/myfaces)/[^#.]*\\.(?!execute\\.|render\\.)[^#]*#=#POJO").matcher(jsf).find(), jsf);
		}
	}
}
