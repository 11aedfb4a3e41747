/*
 * Builds a new JcoClassVisitor on each create call and returns null if construction throws
 * JcoCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JcoClassVisitor;

public class JcoVisitorFactory extends VisitorFactory {

    @Override
    public JcoClassVisitor create() {
	JcoClassVisitor classVisitor = null;
	try {
	    classVisitor = new JcoClassVisitor();
	} catch (JcoCreateException e) {
	}
	return classVisitor;
    }
}
