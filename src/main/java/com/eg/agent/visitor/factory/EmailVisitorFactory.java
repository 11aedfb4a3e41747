/*
 * Builds a new SendMethodClassVisitor on each create call and returns null if its construction
 * throws SendMethodCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.SendMethodClassVisitor;

public class EmailVisitorFactory extends VisitorFactory {

	@Override
	public SendMethodClassVisitor create() {
		SendMethodClassVisitor classVisitor = null;
		try {
			classVisitor = new SendMethodClassVisitor();
		} catch (SendMethodCreateException e) {
		}
		return classVisitor;
	}

}
