/*
 * Unchecked exception with no members; JmsEntryVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class JmsListenerCreateException extends RuntimeException {
}
