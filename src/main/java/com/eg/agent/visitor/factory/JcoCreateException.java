/*
 * Unchecked exception with no members; JcoVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class JcoCreateException extends RuntimeException {
}
