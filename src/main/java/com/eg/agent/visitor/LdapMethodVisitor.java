/*
 * Chooses which methods of a visited class get LDAP search instrumentation. A shared static table,
 * built once when the class loads, is read for every method. visitMethod takes the next visitor's
 * method visitor and, on a descriptor-and-name match, puts a LdapSearchAdapter in front of it,
 * passing on the flags given at construction.
 */
package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import com.eg.agent.adapter.LdapSearchAdapter;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Wraps chosen LDAP and JNDI methods with LdapSearchAdapter. A method is chosen when its
 * descriptor is in the table and lists the method's own name.
 */
public class LdapMethodVisitor extends AbstractClassVisitor {

	/**
	 * The table is keyed by descriptor; names that share a descriptor (bind and rebind) are held
	 * together, separated by commas.
	 */
	private static HashMap<String, String> ldapMethodNames;

	/**
	 * Passed unchanged to every LdapSearchAdapter this visitor creates.
	 */
	private int flags;

	static {
		try {
			// Being a HashMap keyed by descriptor, each descriptor can hold only one entry; a
			// second put for the same descriptor would replace the first names.
			ldapMethodNames = new HashMap<String, String>();
			ldapMethodNames.put("(Ljava/lang/String;IIIIZ[Ljava/lang/String;Ljava/lang/String;I[Ljavax/naming/ldap/Control;Ljava/util/Hashtable;ZI)Lcom/sun/jndi/ldap/LdapResult;", "search");
			ldapMethodNames.put("(Ljava/lang/String;[I[Ljavax/naming/directory/Attribute;[Ljavax/naming/ldap/Control;)Lcom/sun/jndi/ldap/LdapResult;", "modify");
			ldapMethodNames.put("(Lcom/sun/jndi/ldap/pool/PoolCallback;)Lcom/sun/jndi/ldap/pool/PooledConnection;", "createPooledConnection");
			// A short descriptor such as ()V matches many methods; the name check then narrows it,
			// so close()V finds "getNextBatch" here and is left alone.
			ldapMethodNames.put("()V", "getNextBatch");
			ldapMethodNames.put("()Ljava/lang/Object;", "nextAux");
			ldapMethodNames.put("(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", "modifyAttributes");
			ldapMethodNames.put("(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", "modifyAttributes");
			ldapMethodNames.put("(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", "modifyAttributes");
			ldapMethodNames.put("(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", "modifyAttributes");
			// Both bind(String, Object, Attributes) and rebind(String, Object, Attributes) match
			// this entry, while unbind with the same descriptor would not.
			ldapMethodNames.put("(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", "bind,rebind");
			ldapMethodNames.put("(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", "bind,rebind");
			ldapMethodNames.put("(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", "search");
			ldapMethodNames.put("(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", "search");
		} catch (LdapInitException e) {
		}
	}

	public LdapMethodVisitor(int flags) {
		super(Opcodes.ASM7);
		this.flags = flags;
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String mname, final String desc, final String signature, final String[] exceptions) {
		// Asking the next visitor first keeps every method in the output, wrapped or not.
		MethodVisitor mv = cv.visitMethod(access, mname, desc, signature, exceptions);
		// Abstract and native methods have no body to instrument.
		if (((access & Opcodes.ACC_ABSTRACT) != 0) || ((access & Opcodes.ACC_NATIVE) != 0)) {
			return mv;
		}

		boolean found = false;
		// The descriptor is looked up first. A method whose name is not among the mapped names is
		// left alone even if the descriptor is listed.
		String mappedName = ldapMethodNames.get(desc);
		if (mappedName != null) {
			// The names are split on commas and compared exactly: "bind,rebind" gives ["bind",
			// "rebind"], so "rebind" matches but "Rebind" does not.
			if (Arrays.asList(mappedName.split(",")).contains(mname)) {
				found = true;
			}
		}

		// A null visitor means the next visitor dropped the method, so there is nothing to wrap.
		if (mv != null && found) {
			mv = new LdapSearchAdapter(access, mv, mname, desc, className, level, flags);
		}
		return mv;
	}

}
