/*
 * Builds a new RedisCommandVisitor on each create call, typed only as AbstractClassVisitor, and
 * returns null if construction throws RedisCommandCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.AbstractClassVisitor;
import com.eg.agent.visitor.RedisCommandVisitor;

public class RedisVisitorFactory extends VisitorFactory {

    @Override
    public AbstractClassVisitor create() {
	AbstractClassVisitor classVisitor = null;
	try {
	    classVisitor = new RedisCommandVisitor();
	} catch (RedisCommandCreateException e) {
	}
	return classVisitor;
    }
}
