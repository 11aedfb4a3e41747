/*
 * Builds a new RouteEventClassVisitor for each create call and returns null if construction throws
 * RouteEventCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.RouteEventClassVisitor;

public class MuleVisitorFactory extends VisitorFactory {

    @Override
    public RouteEventClassVisitor create() {
	RouteEventClassVisitor classVisitor = null;
	try {
	    classVisitor = new RouteEventClassVisitor();
	} catch (RouteEventCreateException e) {
	}
	return classVisitor;
    }
}
