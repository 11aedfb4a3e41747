/*
 * Builds a new MatcherClassVisitor on each create call and returns null if construction throws
 * MatcherCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.MatcherClassVisitor;

public class StrutsVisitorFactory extends VisitorFactory {

    @Override
    public MatcherClassVisitor create() {
	MatcherClassVisitor classVisitor = null;
	try {
	    classVisitor = new MatcherClassVisitor();
	} catch (MatcherCreateException e) {
	}
	return classVisitor;
    }
}
