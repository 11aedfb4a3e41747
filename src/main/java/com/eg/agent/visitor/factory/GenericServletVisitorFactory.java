package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ServletVisitor;

public class GenericServletVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when ServletVisitor construction throws; callers must check for it.
	 */
	@Override
	public ServletVisitor create() {
		ServletVisitor classVisitor = null;
		try {
			classVisitor = new ServletVisitor();
		} catch (ServletCreateException e) {
		}
		return classVisitor;
	}

}
