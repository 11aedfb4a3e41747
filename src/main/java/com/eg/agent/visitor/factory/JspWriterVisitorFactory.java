package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JspWriterVisitor;

public class JspWriterVisitorFactory extends VisitorFactory {

	/**
	 * The -1 default is always replaced by the constructor argument.
	 */
	private int index = -1;

	public JspWriterVisitorFactory(final int index) {
		this.index = index;
	}

	/**
	 * Returns null if the JspWriterVisitor constructor throws JspWriterCreateException.
	 */
	@Override
	public JspWriterVisitor create() {
		JspWriterVisitor methodVisitor = null;
		try {
			methodVisitor = new JspWriterVisitor(index);
		} catch (JspWriterCreateException e) {
		}
		return methodVisitor;
	}
}
