package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JspServiceVisitor;

public class JspVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when JspServiceVisitor construction throws; callers must check for it.
	 */
	@Override
	public JspServiceVisitor create() {
		JspServiceVisitor classVisitor = null;
		try {
			classVisitor = new JspServiceVisitor();
		} catch (JspServiceCreateException e) {
		}
		return classVisitor;
	}

}
