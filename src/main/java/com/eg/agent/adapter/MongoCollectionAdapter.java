package com.eg.agent.adapter;

import java.util.List;
import java.util.Map;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * A MONGODB node per DBCollection operation MongoCollectionClassVisitor picks (find true for
 * find, insert, update, remove, distinct and getCount, whose first argument is the query or the
 * documents; drop true for drop, which has none), with the details of
 * TraceUtils.mongoDbDetails: server (mongoHostPortDetails, cached per collection in the
 * transaction; the address the client was given when no server answers), database, collection,
 * operation and query.
 */
public class MongoCollectionAdapter extends TraceAdviceAdapter {

	public MongoCollectionAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, boolean find, boolean drop) {
		super(access, mv, name, desc, className, find || drop);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("MONGODB", c, m, d, null);
			if (token == null) {
				return null;
			}
			RequestContext rc = AdapterGlue.context(token);
			String[] hostPort = rc.getHostPortDetails(self);
			if (hostPort == null) {
				hostPort = TraceUtils.mongoHostPortDetails(self, rc);
			}
			if (hostPort == null) {
				// no primary known (the server cannot be reached): the server the client was given
				Object all = AdapterGlue.call(AdapterGlue.call(AdapterGlue.call(self, "getDB"), "getMongo"), "getAllAddress");
				if (all instanceof List && !((List) all).isEmpty()) {
					hostPort = new String[] { String.valueOf(((List) all).get(0)) };
					rc.setHostPortDetails(self, hostPort);
				}
			}
			Object query = m.equals("drop") || args.length == 0 ? null : args[0];
			Map details = TraceUtils.mongoDbDetails(self, query, hostPort, m);
			if (details != null) {
				AdapterGlue.node(token).getProperties().putAll(details);
			}
			return token;
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}
}
