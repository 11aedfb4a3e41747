package com.eg.agent.visitor.factory;

/** EJB_HIDE classes get the visitor of HTTP (MethodTraceVisitor picks their methods by class). */
public class EjbHideVisitorFactory extends HttpVisitorFactory {
}
