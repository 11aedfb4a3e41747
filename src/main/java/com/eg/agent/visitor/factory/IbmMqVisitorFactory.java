package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.MqClassVisitor;

public class IbmMqVisitorFactory extends VisitorFactory {

	/**
	 * Returns null when MqClassVisitor construction throws; callers must check for it.
	 */
	@Override
	public MqClassVisitor create() {
		MqClassVisitor classVisitor = null;
		try {
			classVisitor = new MqClassVisitor();
		} catch (MqCreateException e) {
		}
		return classVisitor;
	}

}
