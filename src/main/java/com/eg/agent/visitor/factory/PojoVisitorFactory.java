package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.GenericMethodClassVisitor;

public class PojoVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when GenericMethodClassVisitor construction throws; callers must check for it.
	 */
	@Override
	public GenericMethodClassVisitor create() {
		GenericMethodClassVisitor classVisitor = null;
		try {
			classVisitor = new GenericMethodClassVisitor();
		} catch (GenericMethodCreateException e) {
		}
		return classVisitor;
	}

}
