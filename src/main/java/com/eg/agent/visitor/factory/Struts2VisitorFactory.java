/*
 * Makes a new ServletFilterClassVisitor for each create call and returns null if construction
 * throws ServletFilterCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ServletFilterClassVisitor;

public class Struts2VisitorFactory extends VisitorFactory {

    @Override
    public ServletFilterClassVisitor create() {
	ServletFilterClassVisitor classVisitor = null;
	try {
	    classVisitor = new ServletFilterClassVisitor();
	} catch (ServletFilterCreateException e) {
	}
	return classVisitor;
    }
}
