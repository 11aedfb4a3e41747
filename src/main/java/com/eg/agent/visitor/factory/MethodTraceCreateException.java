/*
 * Unchecked exception with no members; HttpVisitorFactory.create, and the factories extending it,
 * catch it and return null.
 */
package com.eg.agent.visitor.factory;

public class MethodTraceCreateException extends RuntimeException {
}
