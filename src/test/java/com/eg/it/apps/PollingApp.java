package com.eg.it.apps;

import java.util.HashMap;
import java.util.Map;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.RequestContext;

/**
 * Serves the requests of its arguments (URI, "?slow" sleeps 600 ms) the way the servlet glue drives
 * the runtime: TraceUtils.requestDetails, RequestContext.begin, an SQL node, close; then idles.
 */
public class PollingApp {

	public static void main(String[] args) throws Exception {
		for (String uri : args) {
			serve(new Request(uri));
		}
		System.out.println("served " + args.length);
		Thread.sleep(180000);
	}

	private static void serve(Request request) throws Exception {
		MethodInfo root = null;
		if (RequestContext.enterHook()) {
			try {
				root = RequestContext.begin("HTTPSERVLET", "app.Shop", "doGet", "(Ljava/lang/Object;)V",
						TraceUtils.requestDetails(request, null));
			} finally {
				RequestContext.exitHook();
			}
		}
		if (root == null) {
			return;
		}
		RequestContext rc = RequestContext.current();
		Map<String, String> details = new HashMap<String, String>();
		details.put("QUERY", "select * from cart");
		details.put("CONNECTION", "jdbc:h2:mem:shop");
		MethodInfo sql = rc.open("SQL", "app.Dao", "query", "()V", details);
		Thread.sleep(20);
		rc.close(sql, null);
		Thread.sleep("slow".equals(request.getQueryString()) ? 600 : 5);
		rc.close(root, null);
	}

	/** The getters TraceUtils.requestDetails reads from a servlet request. */
	public static class Request {
		private final String uri, query;

		Request(String target) {
			int q = target.indexOf('?');
			uri = q < 0 ? target : target.substring(0, q);
			query = q < 0 ? null : target.substring(q + 1);
		}

		public String getRequestURI() {
			return uri;
		}

		public String getQueryString() {
			return query;
		}

		public String getMethod() {
			return "GET";
		}

		public String getRemoteAddr() {
			return "127.0.0.1";
		}

		public String getHeader(String name) {
			return null;
		}
	}
}
