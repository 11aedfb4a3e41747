/*
 * Unchecked, message-less exception; SpringVisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class PlainMethodCreateException extends RuntimeException {
}
