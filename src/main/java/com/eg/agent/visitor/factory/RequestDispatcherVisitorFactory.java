/*
 * Builds a new ForwardVisitor on each create call and returns null if construction throws
 * ForwardCreateException.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.ForwardVisitor;

public class RequestDispatcherVisitorFactory extends VisitorFactory {

	@Override
	public ForwardVisitor create() {
		ForwardVisitor methodVisitor = null;
		try {
			methodVisitor = new ForwardVisitor();
		} catch (ForwardCreateException e) {
		}
		return methodVisitor;
	}
}
