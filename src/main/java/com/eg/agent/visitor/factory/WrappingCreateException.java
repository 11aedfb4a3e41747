/*
 * Unchecked, message-less exception; ThreadVisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class WrappingCreateException extends RuntimeException {
}
