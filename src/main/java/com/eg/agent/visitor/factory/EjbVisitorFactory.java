package com.eg.agent.visitor.factory;

/** EJB classes get the visitor of HTTP (MethodTraceVisitor picks their methods by class). */
public class EjbVisitorFactory extends HttpVisitorFactory {
}
