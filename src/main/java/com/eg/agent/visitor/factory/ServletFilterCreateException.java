/*
 * Unchecked, message-less exception; Struts2VisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class ServletFilterCreateException extends RuntimeException {
}
