package com.eg.agent.visitor.factory;

/** EHCACHE classes get the visitor of HTTP (MethodTraceVisitor picks their methods by class). */
public class EhcacheVisitorFactory extends HttpVisitorFactory {
}
