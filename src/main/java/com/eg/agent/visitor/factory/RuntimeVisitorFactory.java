package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ProcessVisitor;

public class RuntimeVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when ProcessVisitor construction throws; callers must check for it.
	 */
	@Override
	public ProcessVisitor create() {
		ProcessVisitor classVisitor = null;
		try {
			classVisitor = new ProcessVisitor();
		} catch (ProcessCreateException e) {
		}
		return classVisitor;
	}

}
