package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.PlainMethodClassVisitor;

public class SpringVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when PlainMethodClassVisitor construction throws; callers must check for it.
	 */
	@Override
	public PlainMethodClassVisitor create() {
		PlainMethodClassVisitor classVisitor = null;
		try {
			classVisitor = new PlainMethodClassVisitor();
		} catch (PlainMethodCreateException e) {
		}
		return classVisitor;
	}

}
