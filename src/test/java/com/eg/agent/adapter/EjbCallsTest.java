/*
 * Transforms the given classes, defines them in a child loader that serves the transformed bytes,
 * and calls them through reflection inside a request opened by RequestContext.begin and closed in
 * finally. The root's child ids are then looked up in its CHILD_MAP property, and each node is
 * rendered as type, ejbhost and method. The expected list fixes both the number and the order of
 * the nodes: six calls give four nodes, because getChannel and associate add none.
 */
package com.eg.agent.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.eg.agent.ClassTransformer;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.PropsManager;
import com.eg.tracing.RequestContext;

/**
 * The EJB branches of MethodTraceAdapter for the servers that are not served: classes named like
 * WebLogic's, WebSphere's and JBoss' remote calls and a generated stub (test stand-ins) go through
 * ClassTransformer, still verify, and called inside a transaction give EJB nodes with the details of
 * TraceUtils' helpers and unchanged results; their other methods add no node.
 */
class EjbCallsTest {

	/**
	 * Its expected node has "-" as host and the class name joined to the method name as method.
	 */
	public static class HelloStub extends weblogic.rmi.internal.Stub {
		public String hello(String name) {
			return "hi " + name;
		}
	}

	/** WebSphere's ClientRequestInfo and its connection data. */
	public static class RequestInfo {
		public Object target() {
			return this;
		}

		public String operation() {
			return "hello";
		}

		public Object getConnectionData() {
			return this;
		}

		public String getRemoteHost() {
			return "127.0.0.1";
		}

		public int getRemotePort() {
			return 2809;
		}
	}

	/** JBoss' invocation contexts and channel association. */
	public static class Invocation {
		/**
		 * "hello" is the method expected in the JBoss node.
		 */
		public String getInvokedMethod() {
			return "hello";
		}

		public Object getContextData() {
			return null;
		}

		/**
		 * Returns the same "receiver" value that the test passes as the first argument to
		 * associate.
		 */
		public Object getEjbReceiverContext() {
			return "receiver";
		}
	}

	public static class Association {
		/**
		 * This channel value is the host expected in the JBoss node; it is handed to associate
		 * before processInvocation is called.
		 */
		private final String channel = "remote://127.0.0.1:4447";
	}

	private static Class<?>[] transformed(Class<?>... classes) throws Exception {
		ClassLoader parent = EjbCallsTest.class.getClassLoader();
		ClassTransformer transformer = new ClassTransformer(true);
		Map<String, byte[]> out = new HashMap<String, byte[]>();
		for (Class<?> c : classes) {
			String name = c.getName().replace('.', '/');
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = parent.getResourceAsStream(name + ".class")) {
				// Reads one byte per call until -1; a missing resource makes in null, and the read
				// then fails with NullPointerException.
				for (int b; (b = in.read()) >= 0;) {
					bytes.write(b);
				}
			}
			byte[] result = transformer.transform(parent, name, null, null, bytes.toByteArray());
			assertNotNull(result, name);
			assertEquals("", ClassTransformer.verifyClass(result, parent), name);
			// Keyed by dotted binary name, the form loadClass receives.
			out.put(c.getName(), result);
		}
		ClassLoader loader = new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				// Removing the entry defines each transformed class at most once; a later request
				// for the same name, and any other name, goes to the parent, which holds the
				// untransformed version.
				byte[] b = out.remove(n);
				return b != null ? defineClass(n, b, 0, b.length) : super.loadClass(n, resolve);
			}
		};
		Class<?>[] loaded = new Class<?>[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Loaded in argument order, so c[0] to c[3] match the classes passed in.
			loaded[i] = loader.loadClass(classes[i].getName());
		}
		return loaded;
	}

	@Test
	void remoteRefsAndStubsOfUnservedServersGiveEjbNodes() throws Exception {
		Class<?>[] c = transformed(weblogic.rmi.internal.BasicRemoteRef.class, com.ibm.ws.wlm.client.WLMClientRequestInterceptor.class,
				org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver.class, HelloStub.class);
		Object weblogic = c[0].getConstructor().newInstance();
		Object websphere = c[1].getConstructor().newInstance();
		Object jboss = c[2].getConstructor().newInstance();
		Object stub = c[3].getConstructor().newInstance();

		// Turned on before the request begins.
		PropsManager.enableBtm();
		Map<String, String> request = new HashMap<String, String>();
		request.put("RequestURI", "/ejb");
		request.put("MATCH", "/ejb");
		MethodInfo root = RequestContext.begin("HTTPSERVLET", "app/Shop", "service", "()V", request);
		try {
			// The transformed invoke must still return "done"; the second argument, "hello()", is
			// the method shown in the WebLogic node.
			assertEquals("done", c[0].getMethod("invoke", Remote.class, Object.class, Object[].class, Method.class)
					.invoke(weblogic, null, "hello()", null, null));
			c[0].getMethod("getChannel").invoke(weblogic);
			c[1].getMethod("send_request", Object.class).invoke(websphere, new RequestInfo());
			c[2].getMethod("associate", Object.class, Object.class).invoke(jboss, "receiver", new Association());
			c[2].getMethod("processInvocation", Object.class, Object.class).invoke(jboss, new Invocation(), new Invocation());
			assertEquals("hi you", c[3].getMethod("hello", String.class).invoke(stub, "you"));
		} finally {
			// Closes the root in finally so the request context ends even when a call fails.
			RequestContext.current().close(root, null);
		}

		// CHILD_MAP maps the Long ids from getChildMinfos to the child MethodInfo nodes.
		Map tree = (Map) root.getProperties().get("CHILD_MAP");
		List<String> nodes = new ArrayList<String>();
		for (Long id : root.getChildMinfos()) {
			MethodInfo node = (MethodInfo) tree.get(id);
			// A property that is missing prints as "null", which makes the comparison below fail.
			nodes.add(node.getType() + " " + node.getProperties().get("ejbhost") + " " + node.getProperties().get("method"));
		}
		assertEquals(Arrays.asList("EJB t3://127.0.0.1:7001 hello()", "EJB //127.0.0.1:2809 " + RequestInfo.class.getName() + ".hello()",
				"EJB remote://127.0.0.1:4447 hello", "EJB - " + HelloStub.class.getName() + ".hello"), nodes);
	}
}
