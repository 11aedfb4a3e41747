/*
 * Unchecked exception with no members; JsfVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class FacesCreateException extends RuntimeException {
}
