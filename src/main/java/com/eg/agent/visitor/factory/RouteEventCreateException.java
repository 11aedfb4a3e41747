/*
 * Unchecked, message-less exception; MuleVisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class RouteEventCreateException extends RuntimeException {
}
