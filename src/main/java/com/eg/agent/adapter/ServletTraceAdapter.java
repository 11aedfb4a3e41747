package com.eg.agent.adapter;

import java.util.Map;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.PropsManager;
import com.eg.tracing.RequestContext;

/**
 * Servlet request entry (HttpServlet service/doXxx, GenericServlet service): arguments 1 and 2
 * are the request and the response. The entry begins the transaction from
 * TraceUtils.requestDetails (an entry met inside a transaction opens a node instead, or nothing
 * when it is of the same type); its exit records the response status (HTTP_STATUS_CODE on; 500
 * for an exception leaving the entry before the response is committed, as the container will
 * answer), content type and session id on the root and ends it, an exception marking it error.
 * <p>
 * enterWeb and exitWeb are the glue every web entry adapter of the package shares.
 */
public class ServletTraceAdapter extends TraceAdviceAdapter {

	/**
	 * framework is the entry type; both visitors (ServletClassVisitor, ServletVisitor) pass
	 * "HTTPSERVLET", the type the glue begins with.
	 */
	public ServletTraceAdapter(int access, MethodVisitor mv, String name, String desc, String className, String framework, int level) {
		super(access, mv, name, desc, className, true);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return enterWeb("HTTPSERVLET", c, m, d, self, arg(args, 0), arg(args, 1));
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		exitWeb(token, arg(args, 0), arg(args, 1), t);
	}

	static Object arg(Object[] args, int i) {
		return args != null && args.length > i ? args[i] : null;
	}

	/**
	 * Begins the transaction of a web entry (or a node of it inside one); the token for exitWeb,
	 * null when the request is not traced.
	 */
	static Object enterWeb(String type, String c, String m, String d, Object self, Object request, Object response) {
		if (request == null || !RequestContext.enterHook()) {
			return null;
		}
		try {
			Map details = TraceUtils.requestDetails(request, response);
			if (details == null) {
				return null;
			}
			String owner = self == null ? c : self.getClass().getName().replace('.', '/');
			MethodInfo node = RequestContext.begin(type, owner, m, d, details);
			if (node != null) {
				if (node.isStartComponent()) {
					ResponseAdapter.clearStatus();
				} else {
					ForwardAdapter.targetReached(details);
				}
			}
			return node;
		} catch (Throwable t) {
			return null;
		} finally {
			RequestContext.exitHook();
		}
	}

	/** Ends what enterWeb began; for a root, records status, content type and session first. */
	static void exitWeb(Object token, Object request, Object response, Throwable thrown) {
		if (!(token instanceof MethodInfo) || !RequestContext.enterHook()) {
			return;
		}
		try {
			RequestContext rc = RequestContext.current();
			if (rc == null) {
				return;
			}
			MethodInfo node = (MethodInfo) token;
			if (node == rc.getRootMethodInfo()) {
				Map props = node.getProperties();
				String url = String.valueOf(props.get("RequestURI"));
				Object status = null;
				if (response != null) {
					if (PropsManager.isHttpStatusEnabled()) {
						status = TraceUtils.fetchResponseStatus(response);
						if (!(status instanceof Integer)) {
							status = ResponseAdapter.capturedStatus();
						}
						if (thrown != null && !(status instanceof Integer && ((Integer) status).intValue() >= 400)
								&& Boolean.FALSE.equals(AdapterGlue.call(response, "isCommitted"))) {
							// the container answers an exception it gets with 500
							status = Integer.valueOf(500);
						}
						if (status instanceof Integer) {
							rc.setResponseStatus(((Integer) status).intValue());
						}
					}
					String contentType = TraceUtils.fetchContentType(response, url);
					if (contentType != null) {
						props.put("CONTENT_TYPE", contentType);
					}
				}
				TraceUtils.updateSessionId(request, node, rc.getGuid(), url);
				BtmLoggers.btmLog.debug("Web entry {} {} ends: status {}, content type {}, error {}",
						new Object[] { props.get("METHODTYPE"), url, status, props.get("CONTENT_TYPE"), String.valueOf(thrown) });
			}
			rc.close(node, thrown);
		} catch (Throwable t) {
		} finally {
			RequestContext.exitHook();
		}
	}
}
