package com.eg.it.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

import com.eg.it.AgentJvm;

/**
 * Web application for the *IT tests: embedded Jetty 9.4 (javax.servlet) on a free port, run as the
 * main class of an {@link AgentJvm}.
 * <p>
 * Arguments, one mapping each: {@code <path spec>=<class>[?<name>=<value>&...]} maps a Servlet or
 * a Filter (chosen by type; filters see REQUEST and FORWARD dispatches) with its init parameters
 * at a path spec such as {@code /hello}, {@code /f/*} or {@code *.do}; {@code listener=<class>}
 * adds a ServletContext listener; {@code context.<name>=<value>} sets a context init parameter;
 * {@code jsp=<dir>} makes a directory the resource base (WEB-INF/ files included) and serves its
 * JSP pages through Jetty's apache-jsp ({@code *.jsp}, compiled on first use). Context path "/",
 * sessions on. It prints
 * {@code WebApp listening on port <n>} and serves until the JVM is stopped.
 * <p>
 * The shipped exclude.props keeps com/eg/* out of instrumentation: servlets under com.eg.it.apps
 * are traced only with {@code .with("exclude.props", "include.package", "com/eg/it/apps/*")}
 * (Jetty's own HttpServlet.service still begins a transaction for them). The runtime logs each
 * ended transaction to log/BTMLog.log ("Transaction &lt;uri&gt; @ ... ended: ..."); with
 * LOG_LEVEL=DEBUG (btmLogging.props) the entry also logs "Web entry &lt;method&gt; &lt;uri&gt; ends:
 * status ..." (status with HTTP_STATUS_CODE=true), SHOW_CALLGRAPH_IN_LOG=true logs the call tree.
 *
 * <pre>
 * try (AgentJvm jvm = new AgentJvm("web")) {
 *     jvm.start(WebApp.class.getName(), "/hello=" + MyServlet.class.getName());
 *     int port = WebApp.awaitPort(jvm);
 *     WebApp.Reply r = WebApp.call(port, "GET", "/hello", null);
 * }
 * </pre>
 */
public final class WebApp {

	private WebApp() {
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		for (String arg : args) {
			int eq = arg.indexOf('=');
			String path = arg.substring(0, eq);
			String value = arg.substring(eq + 1);
			if (path.equals("jsp")) {
				enableJsp(context, value);
				continue;
			}
			if (path.startsWith("context.")) {
				context.setInitParameter(path.substring(8), value);
				continue;
			}
			String[] classAndParams = value.split("\\?", 2);
			Class<?> type = Class.forName(classAndParams[0]);
			Map<String, String> params = new HashMap<>();
			if (classAndParams.length > 1) {
				for (String kv : classAndParams[1].split("&")) {
					params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				}
			}
			if (path.equals("listener")) {
				context.addEventListener((EventListener) type.getDeclaredConstructor().newInstance());
			} else if (Filter.class.isAssignableFrom(type)) {
				FilterHolder holder = context.addFilter(type.asSubclass(Filter.class), path,
						EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
				holder.setInitParameters(params);
			} else {
				ServletHolder holder = context.addServlet(type.asSubclass(Servlet.class), path);
				holder.setInitParameters(params);
			}
		}
		server.setHandler(context);
		server.start();
		System.out.println("WebApp listening on port " + connector.getLocalPort());
		server.join();
	}

	private static void enableJsp(ServletContextHandler context, String dir) throws IOException {
		context.setResourceBase(dir);
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("webapp-jsp").toFile());
		context.setClassLoader(new URLClassLoader(new URL[0], WebApp.class.getClassLoader()));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new JspStarter(context), true);
		ServletHolder jsp = new ServletHolder("jsp", JspServlet.class);
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		jsp.setInitParameter("fork", "false");
		context.addServlet(jsp, "*.jsp");
	}

	/** Runs Jasper's initializer (TLD scan) when the context starts. */
	private static final class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
		private final ServletContextHandler context;

		JspStarter(ServletContextHandler context) {
			this.context = context;
		}

		@Override
		protected void doStart() throws Exception {
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(context.getClassLoader());
			try {
				new JettyJasperInitializer().onStartup(null, context.getServletContext());
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}
		}
	}

	// ------------------------------------------------------------------ test side

	/** Waits (30 s at most) for the started WebApp's port line and returns the port. */
	public static int awaitPort(AgentJvm jvm) throws IOException, InterruptedException {
		String line = jvm.waitFor(AgentJvm.OUTPUT, "WebApp listening on port \\d+", 30000);
		if (line == null) {
			throw new IllegalStateException("WebApp did not start:\n" + jvm.output());
		}
		Matcher m = Pattern.compile("\\d+").matcher(line);
		m.find();
		return Integer.parseInt(m.group());
	}

	/** Status, content type and body of one answer. */
	public static final class Reply {
		public final int status;
		public final String contentType;
		public final String body;

		Reply(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		@Override
		public String toString() {
			return status + " " + contentType + " " + body;
		}
	}

	/** Sends method to http://127.0.0.1:port + path (body as a form when not null). */
	public static Reply call(int port, String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					text.write(buf, 0, n);
				}
			}
		}
		return new Reply(status, c.getContentType(), new String(text.toByteArray(), StandardCharsets.UTF_8));
	}
}
