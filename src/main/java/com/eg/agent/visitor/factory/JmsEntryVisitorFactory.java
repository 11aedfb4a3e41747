package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.JmsListenerVisitor;

public class JmsEntryVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when JmsListenerVisitor construction throws; callers must check for it.
	 */
	@Override
	public JmsListenerVisitor create() {
		JmsListenerVisitor classVisitor = null;
		try {
			classVisitor = new JmsListenerVisitor();
		} catch (JmsListenerCreateException e) {
		}
		return classVisitor;
	}

}
