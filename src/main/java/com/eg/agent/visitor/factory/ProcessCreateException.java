/*
 * Unchecked, message-less exception; RuntimeVisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class ProcessCreateException extends RuntimeException {
}
