package com.eg.agent.adapter;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * An EMAIL node (SERVER = TraceUtils.emailServerAddress of the transport) for the send and
 * sendMessage methods of javax.mail.Transport and its subclasses. Transport's send methods are
 * static: their transport is the one the message's session gives for its first recipient, as
 * Transport.send picks it.
 */
public class SendMessageAdapter extends TraceAdviceAdapter {

	private static final String[] ADDRESSES = { "[Ljavax/mail/Address;" };

	public SendMessageAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, true);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("EMAIL", c, m, d, null);
			if (token == null) {
				return null;
			}
			Object transport = self;
			if (transport == null && args.length > 0) {
				Object to = AdapterGlue.arg(d, args, ADDRESSES);
				if (to == null) {
					to = AdapterGlue.call(args[0], "getAllRecipients");
				}
				Object first = to instanceof Object[] && ((Object[]) to).length > 0 ? ((Object[]) to)[0] : null;
				transport = AdapterGlue.call(AdapterGlue.call(args[0], "getSession"), "getTransport", first);
			}
			AdapterGlue.put(token, "SERVER", transport == null ? null : TraceUtils.emailServerAddress(transport));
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
