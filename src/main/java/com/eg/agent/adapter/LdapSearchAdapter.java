package com.eg.agent.adapter;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * LDAP nodes (URL, OPERATION = the method) for the methods LdapMethodVisitor picks. flags names
 * the class: 1 LdapClient search/modify (URL from ldapClientUrl), 2 LdapClientFactory
 * createPooledConnection (URL of the connection it returns), 3 LdapNamingEnumeration
 * getNextBatch/nextAux (ldapHostNameFromContext), 4 InitialDirContext and its subclasses
 * (initialLdapContextUrl, cached per context in the transaction). An LDAP call made inside
 * another (InitialDirContext.search reaching LdapClient.search) adds no node of its own.
 */
public class LdapSearchAdapter extends TraceAdviceAdapter {

	public LdapSearchAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, int flags) {
		super(access, mv, name, desc, className, flags >= 1 && flags <= 4);
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			Object[] token = AdapterGlue.open("LDAP", c, m, d, null);
			if (token == null) {
				return null;
			}
			AdapterGlue.put(token, "OPERATION", m);
			if (c.equals("com/sun/jndi/ldap/LdapClient")) {
				AdapterGlue.put(token, "URL", TraceUtils.ldapClientUrl(self));
			} else if (c.equals("com/sun/jndi/ldap/LdapNamingEnumeration")) {
				AdapterGlue.put(token, "URL", TraceUtils.ldapHostNameFromContext(self));
			} else if (!c.equals("com/sun/jndi/ldap/LdapClientFactory")) {
				AdapterGlue.put(token, "URL", TraceUtils.initialLdapContextUrl(self, AdapterGlue.context(token)));
			}
			return token;
		}

		void exit(Object r, Object token, Object self, Object[] args, Throwable t) {
			// createPooledConnection: the connection made
			AdapterGlue.put(token, "URL", r == null ? null : TraceUtils.ldapClientUrl(r));
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (token != null && AdapterGlue.get(token, "URL") == null) {
			GLUE.runExit(r, token, self, args, t);
		}
		AdapterGlue.close(token, t);
	}
}
