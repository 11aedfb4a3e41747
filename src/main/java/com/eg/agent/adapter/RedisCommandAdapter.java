package com.eg.agent.adapter;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * Jedis Connection: one REDIS node per command, from sendCommand (sendCommand true) to the end
 * of the reply read that follows it (reply true: get*Reply, getAll, getOne), with HOST, PORT, DB
 * and COMMAND (redisHostPortDetails, cached per connection in the transaction, and
 * updateRedisDetails). A sendCommand that throws ends its node at once; commands sent one after
 * another before a reply (pipelining) share the node of the first.
 */
public class RedisCommandAdapter extends TraceAdviceAdapter {

	/** The node this thread's last sendCommand opened, until a reply read ends it. */
	private static final ThreadLocal<Object> pending = new ThreadLocal<Object>();

	/** Tokens of a reply read and of a sendCommand that opened no node. */
	private static final Object REPLY = new Object();
	private static final Object SENT = new Object();

	public RedisCommandAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, boolean sendCommand, boolean reply) {
		super(access, mv, name, desc, className, sendCommand || reply);
	}

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		if (!m.equals("sendCommand")) {
			return REPLY;
		}
		if (!RequestContext.enterHook()) {
			return null;
		}
		Object[] token = null;
		try {
			token = AdapterGlue.open("REDIS", c, m, d, null);
			if (token == null) {
				return SENT;
			}
			RequestContext rc = AdapterGlue.context(token);
			String[] hostPort = rc.getHostPortDetails(self);
			if (hostPort == null) {
				hostPort = TraceUtils.redisHostPortDetails(self, rc);
			}
			if (hostPort != null) {
				TraceUtils.updateRedisDetails(self, hostPort, args.length > 0 ? String.valueOf(args[0]) : "-", rc);
			}
			return token;
		} catch (Throwable t) {
			return token != null ? token : SENT;
		} finally {
			RequestContext.exitHook();
		}
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (token == REPLY) {
			Object sent = pending.get();
			if (sent != null) {
				pending.remove();
				AdapterGlue.close(sent, t);
			}
		} else if (token instanceof Object[]) {
			if (t != null) {
				AdapterGlue.close(token, t);
			} else {
				pending.set(token);
			}
		}
	}
}
