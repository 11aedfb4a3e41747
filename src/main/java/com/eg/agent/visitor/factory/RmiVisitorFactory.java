/*
 * Builds a new ExecuteCallVisitor for each create call and returns null if construction throws
 * ExecuteCallCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ExecuteCallVisitor;

public class RmiVisitorFactory extends VisitorFactory {

    @Override
    public ExecuteCallVisitor create() {
	ExecuteCallVisitor methodVisitor = null;
	try {
	    methodVisitor = new ExecuteCallVisitor();
	} catch (ExecuteCallCreateException e) {
	}
	return methodVisitor;
    }
}
