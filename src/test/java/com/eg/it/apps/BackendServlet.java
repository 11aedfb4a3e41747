/*
 * Starts local LDAP and SMTP servers and a MongoDB client in init, then for each GET runs each
 * back-end call in a fixed order and writes one result line per step. The ldap and mongo fields
 * are set only in init, which must succeed first. Any exception the request thread sees, other
 * than the insert's MongoException, skips the remaining steps.
 */
package com.eg.it.apps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.sap.mw.jco.JCO;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import redis.clients.jedis.Jedis;

/**
 * One request calling every other back end (BackendsIT): Redis (redis-server on -Dredis.port),
 * MongoDB (nothing listens on -Dmongo.port: the insert fails), an LDAP search (UnboundID
 * in-memory directory), a mail (GreenMail on -Dsmtp.port), Runtime.exec("true"), a thread that
 * runs a command itself and is joined, and a SAP JCo execute (named stand-in). The servers and
 * the MongoDB client start in init, outside the transaction.
 */
public class BackendServlet extends HttpServlet {

	private InMemoryDirectoryServer ldap;
	/**
	 * Built with a 500 ms server selection timeout, so when no server is reachable the insert in
	 * doGet gives up after about half a second.
	 */
	private MongoClient mongo;

	@Override
	public void init() throws ServletException {
		try {
			ldap = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
			// The root entry has to exist before doGet searches under dc=example,dc=com, or the
			// search base would not be found.
			ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
			ldap.startListening();
			// This server is kept in no field and never stopped here. An unset smtp.port makes
			// Integer.getInteger return null, and unboxing it throws, which the catch below wraps
			// in a ServletException.
			new GreenMail(new ServerSetup(Integer.getInteger("smtp.port"), "127.0.0.1", "smtp")).start();
			mongo = new MongoClient(new ServerAddress("127.0.0.1", Integer.getInteger("mongo.port")),
					MongoClientOptions.builder().serverSelectionTimeout(500).build());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		try {
			try (Jedis jedis = new Jedis("127.0.0.1", Integer.getInteger("redis.port"))) {
				jedis.set("order", "42");
				out.println("redis " + jedis.get("order"));
			}
			// Only MongoException is caught, so a failed insert prints a line and the request goes
			// on to the LDAP step.
			try {
				mongo.getDB("shop").getCollection("orders").insert(new BasicDBObject("order", 42));
			} catch (MongoException e) {
				out.println("mongo failed");
			}

			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldap.getListenPort());
			InitialDirContext ctx = new InitialDirContext(env);
			NamingEnumeration<?> found = ctx.search("dc=example,dc=com", "(dc=example)", new SearchControls());
			out.println("ldap " + found.hasMore());
			ctx.close();

			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			// This is the same property that sets GreenMail's port. If it is unset, Properties.put
			// rejects the null value with a NullPointerException.
			props.put("mail.smtp.port", System.getProperty("smtp.port"));
			MimeMessage mail = new MimeMessage(javax.mail.Session.getInstance(props));
			mail.setFrom("shop@example.com");
			mail.setRecipients(Message.RecipientType.TO, "buyer@example.com");
			mail.setSubject("order 42");
			mail.setText("shipped");
			Transport.send(mail);

			// waitFor blocks until the process exits and returns its exit code, so a normal run
			// prints exec 0.
			out.println("exec " + Runtime.getRuntime().exec("true").waitFor());
			Thread worker = new Thread(() -> {
				try {
					Runtime.getRuntime().exec(new String[] { "echo", "from", "worker" }).waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "worker-42");
			worker.start();
			// join keeps the request waiting until the worker's process has exited.
			worker.join();

			new JCO.Client().execute(new JCO.Function("BAPI_USER_GET_DETAIL"));
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
