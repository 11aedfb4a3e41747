/*
 * Unchecked exception with no members; JspWriterVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class JspWriterCreateException extends RuntimeException {
}
