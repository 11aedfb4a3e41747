package com.eg.it.apps;

import java.util.HashMap;

import com.eg.tracing.MethodInfo;
import com.eg.tracing.RequestContext;

/**
 * Runs a transaction /push/tx with one SQL node every 500 ms through the runtime hooks, as an
 * adapter's glue calls them.
 */
public class HookTransactionApp {
	public static void main(String[] args) throws InterruptedException {
		while (true) {
			HashMap<String, String> request = new HashMap<>();
			request.put("RequestURI", "/push/tx");
			request.put("requestID", "/push/tx @ now");
			request.put("MATCH", "/push/tx");
			MethodInfo root = RequestContext.begin("HTTPSERVLET", "shop.TxServlet", "doGet", "()V", request);
			RequestContext rc = RequestContext.current();
			if (rc != null) {
				HashMap<String, String> details = new HashMap<>();
				details.put("QUERY", "select 1");
				details.put("CONNECTION", "jdbc:test");
				MethodInfo sql = rc.open("SQL", "test.Statement", "executeQuery", "(Ljava/lang/String;)", details);
				Thread.sleep(20);
				rc.close(sql, null);
				rc.close(root, null);
			}
			Thread.sleep(500);
		}
	}
}
