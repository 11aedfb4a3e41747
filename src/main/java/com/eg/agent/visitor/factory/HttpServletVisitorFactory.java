/*
 * Builds a new ServletClassVisitor for each create call and returns null if construction throws
 * ServletClassCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ServletClassVisitor;

public class HttpServletVisitorFactory extends VisitorFactory {

    @Override
    public ServletClassVisitor create() {
	ServletClassVisitor classVisitor = null;
	try {
	    classVisitor = new ServletClassVisitor();
	} catch (ServletClassCreateException e) {
	}
	return classVisitor;
    }
}
