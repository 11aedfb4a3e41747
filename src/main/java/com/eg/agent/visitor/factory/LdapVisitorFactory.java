/*
 * Makes an LdapMethodVisitor on each create call and returns null if construction throws
 * LdapCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.LdapMethodVisitor;

public class LdapVisitorFactory extends VisitorFactory {

	/**
	 * Passed through as the visitor's flags argument, which it hands to each LdapSearchAdapter.
	 */
	private int index;

	public LdapVisitorFactory(final int index) {
		this.index = index;
	}

	@Override
	public LdapMethodVisitor create() {
		LdapMethodVisitor methodVisitor = null;
		try {
			methodVisitor = new LdapMethodVisitor(index);
		} catch (LdapCreateException e) {
		}
		return methodVisitor;
	}

}
