package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.WrappingClassVisitor;

public class ThreadVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when WrappingClassVisitor construction throws; callers must check for it.
	 */
	@Override
	public WrappingClassVisitor create() {
		WrappingClassVisitor classVisitor = null;
		try {
			classVisitor = new WrappingClassVisitor();
		} catch (WrappingCreateException e) {
		}
		return classVisitor;
	}

}
