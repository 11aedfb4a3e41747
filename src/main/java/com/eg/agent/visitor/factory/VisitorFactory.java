package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.AbstractClassVisitor;

/**
 * Creates the class visitor for one call type (see InstrumentationHelper).
 */
public abstract class VisitorFactory {

	public abstract AbstractClassVisitor create();
}
