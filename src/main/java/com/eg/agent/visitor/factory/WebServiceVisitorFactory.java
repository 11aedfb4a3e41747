package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.InvokeMethodClassVisitor;

public class WebServiceVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when InvokeMethodClassVisitor construction throws; callers must check for it.
	 */
	@Override
	public InvokeMethodClassVisitor create() {
		InvokeMethodClassVisitor classVisitor = null;
		try {
			classVisitor = new InvokeMethodClassVisitor();
		} catch (InvokeMethodCreateException e) {
		}
		return classVisitor;
	}

}
