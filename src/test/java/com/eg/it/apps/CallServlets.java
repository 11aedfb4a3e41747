/*
 * Db creates the H2 shop table and the RENAME_ITEM alias on one connection, then reopens the
 * database through a JdbcDataSource to call the alias, which runs rename. Caller's static block
 * makes an RMI registry and an Ehcache cache once per class load, and all requests share them.
 * Caller fetches /callee and Callee fetches /echo through get, which puts the status in front of
 * each body it returns.
 */
package com.eg.it.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.h2.jdbcx.JdbcDataSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Servlets of the call ITs, mapped by {@link WebApp} arguments ({@code /db=com.eg.it.apps.CallServlets$Db}, ...):
 * Db runs JDBC on an in-memory H2 database, Caller makes HTTP (HttpURLConnection to /callee, Apache
 * HttpClient to /callee), Ehcache, SOAPConnection (to /soap) and RMI (a registry of this JVM) calls;
 * Callee calls /echo, which answers the eG-GUID header it got.
 */
public final class CallServlets {

	private CallServlets() {
	}

	/** Stored procedure of the Db servlet (an H2 alias). */
	public static void rename(Connection c, int id, String name) throws SQLException {
		// H2 passes the calling connection as the leading Connection parameter, so the alias's two
		// SQL arguments map to id and name. An unknown id updates no row and raises nothing.
		try (PreparedStatement p = c.prepareStatement("UPDATE ITEM SET NAME = ? WHERE ID = ?")) {
			p.setString(1, name);
			p.setInt(2, id);
			p.executeUpdate();
		}
	}

	public static class Db extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			StringBuilder out = new StringBuilder();
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
			// so the second connection below and later requests still find the table and the
			// alias.
			try (Connection c = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1")) {
				Statement s = c.createStatement();
				s.executeUpdate("CREATE TABLE IF NOT EXISTS ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))");
				s.executeUpdate("CREATE ALIAS IF NOT EXISTS RENAME_ITEM FOR '" + CallServlets.class.getName() + ".rename'");
				s.execute("DELETE FROM ITEM WHERE ID = 2");
				// MERGE keyed on ID inserts row 1 or overwrites it, so each request resets the
				// name to pen before the call renames it.
				PreparedStatement p = c.prepareStatement("MERGE INTO ITEM KEY(ID) VALUES(?, ?)");
				p.setInt(1, 1);
				p.setString(2, "pen");
				p.executeUpdate();
				try {
					s.executeQuery("SELECT * FROM NO_SUCH_TABLE");
				} catch (SQLException e) {
					out.append("bad query: ").append(e.getErrorCode()).append('\n');
				}
			} catch (SQLException e) {
				throw new ServletException(e);
			}
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:shop");
			try (Connection c = ds.getConnection()) {
				CallableStatement call = c.prepareCall("{call RENAME_ITEM(?, ?)}");
				call.setInt(1, 1);
				call.setString(2, "ink");
				call.executeUpdate();
				// Row 1 is the only row this code writes, so after the call the output ends with
				// item: ink.
				ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM ITEM");
				rs.next();
				out.append("item: ").append(rs.getString(1));
			} catch (SQLException e) {
				throw new ServletException(e);
			}
			resp.getWriter().print(out);
		}
	}

	public static class Caller extends HttpServlet {
		/**
		 * Binding port 0 lets the OS pick a free port. The socket is then closed so the registry
		 * can take that port.
		 */
		static final int RMI_PORT;
		static final Cache CACHE;

		static {
			try (ServerSocket s = new ServerSocket(0)) {
				RMI_PORT = s.getLocalPort();
			} catch (IOException e) {
				// An exception here fails class initialization, so the servlet class cannot be
				// loaded.
				throw new IllegalStateException(e);
			}
			try {
				LocateRegistry.createRegistry(RMI_PORT);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
			CacheManager manager = CacheManager.create();
			manager.addCache("calls");
			CACHE = manager.getCache("calls");
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			String base = "http://127.0.0.1:" + req.getLocalPort();
			StringBuilder out = new StringBuilder();
			// Example: if Echo sees header value g, Callee answers 200 g and this line reads url:
			// 200 200 g. The Apache line below reads apache: 200 g, because EntityUtils returns
			// only the body.
			out.append("url: ").append(get(base + "/callee?via=url")).append('\n');
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				out.append("apache: ").append(EntityUtils.toString(client.execute(new HttpGet(base + "/callee?via=apache")).getEntity()))
						.append('\n');
			}
			CACHE.put(new Element("k", "v"));
			out.append("cache: ").append(CACHE.get("k").getObjectValue()).append('\n');
			try {
				SOAPMessage msg = MessageFactory.newInstance().createMessage();
				msg.getSOAPBody().addChildElement("hello", "h", "urn:hello");
				// Soap answers with helloResponse as the body's first child, so this line reads
				// soap: helloResponse.
				SOAPMessage reply = SOAPConnectionFactory.newInstance().createConnection().call(msg, base + "/soap");
				out.append("soap: ").append(reply.getSOAPBody().getFirstChild().getLocalName()).append('\n');
			} catch (Exception e) {
				throw new ServletException(e);
			}
			out.append("rmi: ").append(RMI_PORT).append(' ')
					.append(Arrays.toString(LocateRegistry.getRegistry("127.0.0.1", RMI_PORT).list()));
			resp.getWriter().print(out);
		}
	}

	public static class Callee extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(get("http://127.0.0.1:" + req.getLocalPort() + "/echo"));
		}
	}

	public static class Echo extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(req.getHeader("eG-GUID"));
		}
	}

	public static class Soap extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// text/xml is the SOAP 1.1 content type that the default SAAJ MessageFactory parses in
			// the Caller's reply.
			resp.setContentType("text/xml; charset=utf-8");
			resp.getWriter().print("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<S:Body><helloResponse/></S:Body></S:Envelope>");
		}
	}

	static String get(String url) throws IOException {
		// For a status of 400 or more, getInputStream throws an IOException, so an error answer
		// fails the caller instead of returning its status.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		// Reading the status after the body reuses the answer already received. The body is
		// decoded as UTF-8 whatever charset the answer names.
		return c.getResponseCode() + " " + body.toString("UTF-8");
	}
}
