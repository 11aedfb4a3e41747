/*
 * Makes a JspWriterVisitor using the mode given to the constructor, returning null if construction
 * throws JspWriterCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JspWriterVisitor;

public class JspWriterVisitorFactory extends VisitorFactory {

	/**
	 * The -1 default is always replaced by the constructor argument.
	 */
	private int mode = -1;

	public JspWriterVisitorFactory(final int mode) {
		this.mode = mode;
	}

	@Override
	public JspWriterVisitor create() {
		JspWriterVisitor methodVisitor = null;
		try {
			methodVisitor = new JspWriterVisitor(mode);
		} catch (JspWriterCreateException e) {
		}
		return methodVisitor;
	}
}
