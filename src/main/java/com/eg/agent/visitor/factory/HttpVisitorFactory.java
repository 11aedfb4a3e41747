package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.MethodTraceVisitor;

public class HttpVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when MethodTraceVisitor construction throws; callers must check for it.
	 */
	@Override
	public MethodTraceVisitor create() {
		MethodTraceVisitor classVisitor = null;
		try {
			classVisitor = new MethodTraceVisitor();
		} catch (MethodTraceCreateException e) {
		}
		return classVisitor;
	}

}
