package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.FacesVisitor;

public class JsfVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when FacesVisitor construction throws; callers must check for it.
	 */
	@Override
	public FacesVisitor create() {
		FacesVisitor classVisitor = null;
		try {
			classVisitor = new FacesVisitor();
		} catch (FacesCreateException e) {
		}
		return classVisitor;
	}

}
