/*
 * Builds a new MongoCollectionClassVisitor on each create call, handed back under its
 * AbstractClassVisitor type.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.AbstractClassVisitor;
import com.eg.agent.visitor.MongoCollectionClassVisitor;

public class MongoDbVisitorFactory extends VisitorFactory {

    /**
     * Returns a MongoCollectionClassVisitor, or null when its constructor throws
     * MongoCollectionCreateException.
     */
    @Override
    public AbstractClassVisitor create() {
	// Stays null unless the constructor returns normally; only MongoCollectionCreateException is
	// caught, others propagate.
	AbstractClassVisitor classVisitor = null;
	try {
	    classVisitor = new MongoCollectionClassVisitor();
	} catch (MongoCollectionCreateException e) {
	}
	return classVisitor;
    }
}
