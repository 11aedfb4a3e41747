package com.eg.agent.adapter;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.RequestContext;

/**
 * Adapter of MethodTraceVisitor, which hands it every method of the HTTP, EJB, EJB_HIDE and EHCACHE
 * classes; it picks its methods by name and descriptor and, at run time, by the class of the object:
 * <ul>
 * <li>HttpURLConnection and the HTTPS implementations: the first of connect, getOutputStream,
 * getInputStream and getResponseCode on a connection opens an HTTP node (TraceUtils.httpCallInfo,
 * which also sets the GUID header); getInputStream or getResponseCode ends it with the status
 * (recordHttpStatus, updateJvmGuidFromConnection);</li>
 * <li>Apache HttpClient 4 (CloseableHttpClient.execute / doExecute): an HTTP node
 * (apacheHttpCallInfo, recordResponseStatus(..., true));</li>
 * <li>commons-httpclient 3 HttpMethodDirector.executeMethod: an HTTP node (apacheHttpCommonCallInfo,
 * recordResponseStatus(..., false));</li>
 * <li>WebLogic BasicRemoteRef/ClusterableRemoteRef.invoke, WebSphere
 * WLMClientRequestInterceptor.send_request, JBoss RemotingConnectionEJBReceiver.processInvocation: an
 * EJB node (weblogicEjbDetails, websphereEjbDetails, jbossEjbDetails);</li>
 * <li>net.sf.ehcache.Cache get, put and remove: an EHCACHE node (CACHE, OPERATION);</li>
 * <li>the public methods of generated EJB stubs: an EJB node (method; ejbhost "-").</li>
 * </ul>
 * Other methods of those classes pass untouched.
 */
public class MethodTraceAdapter extends TraceAdviceAdapter {

	private static final int URL_CONNECTION = 1, APACHE = 2, COMMONS = 3, OTHER = 4;

	private static final String APACHE_CLIENT = "org.apache.http.impl.client.CloseableHttpClient";

	/** Ends the HTTP call of a connection: marks a connection already traced. */
	private static final Object DONE = new Object();

	/** HttpURLConnection -> token of its open HTTP node, or DONE. */
	private static final Map<Object, Object> urlConnections = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

	/** Token of the HTTP call running on this thread: nested calls of the same client add no node. */
	private static final ThreadLocal<Object> httpCall = new ThreadLocal<Object>();

	public MethodTraceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, isTraced(access, name, desc, className));
	}

	static boolean isTraced(int access, String name, String desc, String className) {
		if ((access & Opcodes.ACC_STATIC) != 0) {
			return false;
		}
		return isUrlConnectionMethod(name, desc) || isApacheMethod(name, desc) || isCommonsMethod(name, desc)
				|| name.equals("invoke") && className.startsWith("weblogic/") || name.equals("send_request")
				|| name.equals("processInvocation") || isCacheMethod(name) || isStubMethod(access, name, className);
	}

	private static boolean isUrlConnectionMethod(String name, String desc) {
		return name.equals("connect") && desc.equals("()V") || isResponseMethod(name, desc)
				|| name.equals("getOutputStream") && desc.equals("()Ljava/io/OutputStream;");
	}

	private static boolean isResponseMethod(String name, String desc) {
		return name.equals("getInputStream") && desc.equals("()Ljava/io/InputStream;")
				|| name.equals("getResponseCode") && desc.equals("()I");
	}

	private static boolean isApacheMethod(String name, String desc) {
		return (name.equals("execute") || name.equals("doExecute"))
				&& (desc.startsWith("(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;")
						|| desc.startsWith("(Lorg/apache/http/client/methods/HttpUriRequest;"));
	}

	private static boolean isCommonsMethod(String name, String desc) {
		return name.equals("executeMethod") && desc.equals("(Lorg/apache/commons/httpclient/HttpMethod;)V");
	}

	private static boolean isCacheMethod(String name) {
		return name.equals("get") || name.equals("put") || name.equals("remove");
	}

	/** A remote method of a generated stub: public, not a CORBA/Object helper, not a library class. */
	private static boolean isStubMethod(int access, String name, String className) {
		if ((access & Opcodes.ACC_PUBLIC) == 0 || name.startsWith("_") || name.equals("toString")
				|| name.equals("hashCode") || name.equals("equals")) {
			return false;
		}
		String[] libraries = { "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/omg/", "org/apache/http/",
				"org/apache/commons/httpclient/", "net/sf/ehcache/", "weblogic/rmi/", "com/ibm/ws/wlm/",
				"org/jboss/ejb/client/" };
		for (int i = 0; i < libraries.length; i++) {
			if (className.startsWith(libraries[i])) {
				return false;
			}
		}
		return true;
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			RequestContext rc = RequestContext.current();
			if (rc == null) {
				return null;
			}
			if (self instanceof HttpURLConnection) {
				return isUrlConnectionMethod(m, d) ? enterUrlConnection(c, m, d, self, rc) : null;
			}
			if (isApacheMethod(m, d) && isA(self, APACHE_CLIENT)) {
				Object running = httpCall.get();
				if (running != null) {
					// nested execute of the same call: its response still gives the status
					boolean apache = ((Integer) ((Object[]) running)[0]).intValue() == APACHE;
					return apache ? new Object[] { Integer.valueOf(APACHE), rc, null } : null;
				}
				Object target = args.length > 1 && isA(args[0], "org.apache.http.HttpHost") ? args[0] : null;
				Map details = TraceUtils.apacheHttpCallInfo(target, target == null ? args[0] : args[1], rc);
				return open(APACHE, rc, "HTTP", c, m, d, details);
			}
			if (isCommonsMethod(m, d)) {
				if (httpCall.get() != null) {
					return null;
				}
				return open(COMMONS, rc, "HTTP", c, m, d, TraceUtils.apacheHttpCommonCallInfo(args[0], rc));
			}
			Map details = null;
			if (m.equals("invoke") && args.length == 4) {
				details = TraceUtils.weblogicEjbDetails(self, args[1], rc);
			} else if (m.equals("send_request") && args.length == 1 && isA(self, "com.ibm.ws.wlm.client.WLMClientRequestInterceptor")) {
				details = TraceUtils.websphereEjbDetails(self, args[0], rc);
			} else if (m.equals("processInvocation") && args.length == 2
					&& isA(self, "org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver")) {
				details = TraceUtils.jbossEjbDetails(self, args[0], args[1], rc);
			}
			if (details != null) {
				return open(OTHER, rc, "EJB", c, m, d, details);
			}
			if (isCacheMethod(m) && isA(self, "net.sf.ehcache.Cache")) {
				details = new HashMap();
				details.put("CACHE", String.valueOf(AdapterGlue.call(self, "getName")));
				details.put("OPERATION", m);
				return open(OTHER, rc, "EHCACHE", c, m, d, details);
			}
			if (isA(self, "javax.rmi.CORBA.Stub") || isA(self, "org.omg.CORBA_2_3.portable.ObjectImpl")
					|| isA(self, "weblogic.rmi.internal.Stub")) {
				details = new HashMap();
				details.put("method", self.getClass().getName() + "." + m);
				details.put("ejbhost", "-");
				return open(OTHER, rc, "EJB", c, m, d, details);
			}
			return null;
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return self == null ? null : GLUE.runEnter(c, m, d, self, args);
	}

	/**
	 * The first traced call on a connection that is not yet connected opens its HTTP node (and sets
	 * the GUID header); the node stays open until getInputStream or getResponseCode returns.
	 */
	private static Object enterUrlConnection(String c, String m, String d, Object self, RequestContext rc) {
		if (httpCall.get() != null) {
			return null;
		}
		Object state = urlConnections.get(self);
		if (state == DONE) {
			return null;
		}
		MethodInfo node;
		if (state == null) {
			Map details = TraceUtils.httpCallInfo(self, rc);
			// no URL or header: it was connected before
			if (details == null || details.get("EXTURL") == null || details.get("CONNECTED") != null) {
				urlConnections.put(self, DONE);
				return null;
			}
			node = rc.open("HTTP", c, m, d, details);
			if (node == null) {
				urlConnections.put(self, DONE);
				return null;
			}
			urlConnections.put(self, new Object[] { rc, node });
		} else {
			rc = (RequestContext) ((Object[]) state)[0];
			node = (MethodInfo) ((Object[]) state)[1];
		}
		Object[] token = { Integer.valueOf(URL_CONNECTION), rc, node, Boolean.valueOf(isResponseMethod(m, d)) };
		httpCall.set(token);
		return token;
	}

	private static Object open(int kind, RequestContext rc, String type, String c, String m, String d, Map details) {
		MethodInfo node = rc.open(type, c, m, d, details);
		if (node == null) {
			return null;
		}
		Object[] token = { Integer.valueOf(kind), rc, node };
		if (kind != OTHER) {
			httpCall.set(token);
		}
		return token;
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (!(token instanceof Object[])) {
			return;
		}
		Object[] parts = (Object[]) token;
		int kind = ((Integer) parts[0]).intValue();
		RequestContext rc = (RequestContext) parts[1];
		MethodInfo node = (MethodInfo) parts[2];
		if (httpCall.get() == token) {
			httpCall.remove();
		}
		if (kind == URL_CONNECTION) {
			boolean response = ((Boolean) parts[3]).booleanValue();
			if (!response && t == null) {
				// connect or getOutputStream: the node waits for the response
				return;
			}
			urlConnections.put(self, DONE);
		}
		boolean entered = RequestContext.enterHook();
		try {
			if (!entered) {
				// inside agent glue: no status
			} else if (kind == URL_CONNECTION) {
				if (((Boolean) parts[3]).booleanValue()) {
					TraceUtils.recordHttpStatus(self, rc);
					if (t == null) {
						TraceUtils.updateJvmGuidFromConnection(self, rc);
					}
				}
			} else if (kind == APACHE) {
				if (t == null && isA(r, "org.apache.http.HttpResponse")) {
					TraceUtils.recordResponseStatus(r, rc, true);
				}
			} else if (kind == COMMONS) {
				if (t == null) {
					TraceUtils.recordResponseStatus(args[0], rc, false);
				}
			}
		} catch (Throwable e) {
		} finally {
			if (entered) {
				RequestContext.exitHook();
			}
		}
		rc.close(node, t);
	}

	/** Whether o's class is, extends or implements the named type. */
	static boolean isA(Object o, String type) {
		if (o == null) {
			return false;
		}
		for (Class k = o.getClass(); k != null; k = k.getSuperclass()) {
			if (k.getName().equals(type) || implementsType(k, type)) {
				return true;
			}
		}
		return false;
	}

	private static boolean implementsType(Class k, String type) {
		Class[] interfaces = k.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].getName().equals(type) || implementsType(interfaces[i], type)) {
				return true;
			}
		}
		return false;
	}
}
