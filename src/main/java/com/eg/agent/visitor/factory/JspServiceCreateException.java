/*
 * Unchecked exception with no members; JspVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class JspServiceCreateException extends RuntimeException {
}
