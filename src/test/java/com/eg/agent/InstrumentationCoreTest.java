/*
 * Reads private static maps of InstrumentationHelper and ClassTransformer through reflection and
 * works on the live objects. The first test wraps every registered factory so it can record which
 * call types create a visitor during each transform, then puts the original factories back. Class
 * bytes come from the test's class loader as resources, and names it cannot find are skipped. The
 * second test builds matchers and an LDAP visitor directly and checks which methods each one
 * picks.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;

import com.eg.agent.adapter.LdapSearchAdapter;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.agent.visitor.AbstractClassVisitor;
import com.eg.agent.visitor.LdapMethodVisitor;
import com.eg.agent.visitor.factory.VisitorFactory;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Call type (ClassTransformer) -> factory (InstrumentationHelper) -> visitor, run through
 * ClassTransformer.transform on every class of callTypeByClass that the JDK or a test dependency
 * serves, and on subclasses of a few of them; each result must pass ClassTransformer.verifyClass.
 * Then the method choices of MethodMatcher (request entries) and LdapMethodVisitor (bind, rebind).
 */
class InstrumentationCoreTest {

	/** The visitor each call type's factory creates (issue 7's mapping). */
	private static final String[] MAPPING = { "GENERICSERVLET=ServletVisitor", "HTTPSERVLET=ServletClassVisitor",
			"JSP=JspServiceVisitor", "JSF=FacesVisitor", "STRUTS=MatcherClassVisitor",
			"STRUTS2=ServletFilterClassVisitor", "SpringDispatcher=PlainMethodClassVisitor",
			"THREAD=WrappingClassVisitor", "RUNTIME=ProcessVisitor", "WAITFOR=ProcessVisitor",
			"HTTP=MethodTraceVisitor", "WEBSERVICE=InvokeMethodClassVisitor",
			"WEBSERVICE_ENTRY=InvokeMethodClassVisitor", "POJO=GenericMethodClassVisitor",
			"EMAIL=SendMethodClassVisitor", "IBMMQ=MqClassVisitor", "SAP JCO=JcoClassVisitor",
			"LDAP1=LdapMethodVisitor", "LDAP2=LdapMethodVisitor", "LDAP3=LdapMethodVisitor",
			"LDAP4=LdapMethodVisitor", "RMI=ExecuteCallVisitor", "EJB=MethodTraceVisitor",
			"EJB_HIDE=MethodTraceVisitor", "MULE=RouteEventClassVisitor", "MONGODB=MongoCollectionClassVisitor",
			"REDIS=RedisCommandVisitor", "JMS_ENTRY=JmsListenerVisitor", "JspWriter=JspWriterVisitor",
			"JspContext=JspWriterVisitor", "PrintWriter=JspWriterVisitor", "OutputStream=JspWriterVisitor",
			"RequestDispatcher=ForwardVisitor", "EHCACHE=MethodTraceVisitor" };

	/**
	 * Inherits everything from HttpServlet and is mapped to HTTPSERVLET below, so a class that
	 * only inherits its servlet methods must also be transformed; it is one of the names required
	 * at the end.
	 */
	public static class Servlet extends HttpServlet {
	}

	/**
	 * Mapped to RequestDispatcher; only forward is declared, with an empty body.
	 */
	public abstract static class Forwarder implements RequestDispatcher {
		public void forward(ServletRequest req, ServletResponse res) {
		}
	}

	/**
	 * Mapped to THREAD.
	 */
	public static class Worker extends Thread {
	}

	/**
	 * Mapped to "Others", which has no factory, so transforming it must create no visitor through
	 * a factory.
	 */
	public static class Task implements Runnable {
		public void run() {
		}
	}

	/**
	 * Reads a static field by name, private ones included; the cast is unchecked, so a wrong T
	 * fails only where the value is used, and an instance field makes get(null) throw
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	@Test
	void servedClassesGetTheVisitorOfTheirCallTypeAndStillVerify() throws Exception {
		Map<String, VisitorFactory> factories = field(InstrumentationHelper.class, "visitorFactories");
		Map<String, String> expected = new TreeMap<>();
		for (String m : MAPPING) {
			// Splits at the first '=', so "SAP JCO=JcoClassVisitor" gives key "SAP JCO" and value
			// "JcoClassVisitor".
			expected.put(m.substring(0, m.indexOf('=')), m.substring(m.indexOf('=') + 1));
		}
		Map<String, String> actual = new TreeMap<>();
		// Calls each factory once to get the simple name of its visitor; the equality check also
		// fails on any extra or missing call type.
		factories.forEach((type, f) -> actual.put(type, f.create().getClass().getSimpleName()));
		assertEquals(expected, actual);

		// Classes to transform: each of callTypeByClass that can be read, and the subclasses above.
		Map<String, String> cases = new TreeMap<>(InstrumentationCoreTest.<Map<String, String>>field(ClassTransformer.class,
				"callTypeByClass"));
		// Nested classes use '$' in their binary names, giving internal names such as
		// com/eg/agent/InstrumentationCoreTest$Servlet, the form that transform and the resource
		// lookup expect.
		String prefix = InstrumentationCoreTest.class.getName().replace('.', '/') + "$";
		cases.put(prefix + "Servlet", "HTTPSERVLET");
		cases.put(prefix + "Forwarder", "RequestDispatcher");
		cases.put(prefix + "Worker", "THREAD");
		cases.put(prefix + "Task", "Others");

		// The copy must be taken before wrapping: each wrapper delegates to the saved factory, not
		// to the map, so it never calls itself.
		Map<String, VisitorFactory> saved = new HashMap<>(factories);
		List<String> created = new ArrayList<>();
		// Iterates over the copy while replacing values in the live map, which swaps the helper's
		// real factories for recording ones.
		saved.forEach((type, f) -> factories.put(type, new VisitorFactory() {
			@Override
			public AbstractClassVisitor create() {
				created.add(type);
				return f.create();
			}
		}));
		ClassLoader loader = getClass().getClassLoader();
		List<String> transformed = new ArrayList<>();
		try {
			ClassTransformer transformer = new ClassTransformer(true);
			for (Map.Entry<String, String> c : cases.entrySet()) {
				byte[] bytes = read(loader, c.getKey());
				if (bytes == null) {
					continue;
				}
				// Cleared before each class, so created holds only the factory calls made by this
				// one transform.
				created.clear();
				byte[] out = transformer.transform(loader, c.getKey(), null, null, bytes);
				// "Others" takes OtherClassVisitor (no factory); java/lang/Object has no visitor.
				if (factories.containsKey(c.getValue())) {
					// Exactly one create, for the class's own call type.
					assertEquals(Arrays.asList(c.getValue()), created, c.getKey());
					// Compares references: returning the very same array counts as an unchanged
					// class.
					assertNotSame(bytes, out, c.getKey() + " left unchanged: the visitor failed");
				} else {
					assertEquals(Collections.emptyList(), created, c.getKey());
				}
				// A null result is not verified; any other result must make verifyClass return the
				// empty string.
				if (out != null) {
					assertEquals("", ClassTransformer.verifyClass(out, loader), c.getKey());
				}
				// Only classes whose bytes were found get here.
				transformed.add(c.getKey());
			}
		} finally {
			// Runs in finally so a failed assertion never leaves the recording wrappers in the
			// shared static map.
			factories.putAll(saved);
		}
		// Stops the loop from passing by skipping everything: these classes must have been
		// readable and transformed, and the message lists what was.
		assertTrue(transformed.containsAll(Arrays.asList("java/lang/Thread", "javax/servlet/http/HttpServlet",
				"org/apache/http/impl/client/CloseableHttpClient", "javax/xml/soap/SOAPConnection", "javax/mail/Transport",
				prefix + "Servlet")), transformed.toString());
	}

	@Test
	void methodSelectionOfTheMatcherAndTheLdapVisitor() {
		String http = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
		// doPost with the request/response descriptor matches on any class, while process does
		// not, and doGet with another descriptor does not. On ActionServlet the choice flips:
		// process matches and doGet does not.
		assertTrue(new MethodMatcher("a/MyServlet", "doPost", http).matches());
		assertFalse(new MethodMatcher("a/MyServlet", "process", http).matches());
		assertFalse(new MethodMatcher("a/MyServlet", "doGet", "(Ljavax/servlet/ServletRequest;)V").matches());
		assertTrue(new MethodMatcher("org/apache/struts/action/ActionServlet", "process", http).matches());
		assertFalse(new MethodMatcher("org/apache/struts/action/ActionServlet", "doGet", http).matches());

		// bind and rebind share their descriptors; both are traced.
		LdapMethodVisitor ldap = new LdapMethodVisitor(4);
		// A ClassWriter with flags 0 gives visitMethod a delegate and computes neither frames nor
		// max values.
		ldap.setClassVisitor(new ClassWriter(0));
		ldap.setClassName("javax/naming/directory/InitialDirContext");
		String desc = "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V";
		for (String name : new String[] { "bind", "rebind" }) {
			assertTrue(ldap.visitMethod(Opcodes.ACC_PUBLIC, name, desc, null, null) instanceof LdapSearchAdapter, name);
		}
		// unbind has the same descriptor and is not wrapped, so the choice depends on the method
		// name.
		assertFalse(ldap.visitMethod(Opcodes.ACC_PUBLIC, "unbind", desc, null, null) instanceof LdapSearchAdapter);
	}

	/**
	 * Returns null when the class is not a resource of the loader; try-with-resources accepts the
	 * null and skips close.
	 */
	private static byte[] read(ClassLoader loader, String name) throws IOException {
		try (InputStream in = loader.getResourceAsStream(name + ".class")) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, so the loop stops there; each pass copies
			// at most 8192 bytes.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
