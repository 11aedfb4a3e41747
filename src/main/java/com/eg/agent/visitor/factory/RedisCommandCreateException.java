/*
 * Unchecked, message-less exception; RedisVisitorFactory.create catches it and returns null
 * instead.
 */
package com.eg.agent.visitor.factory;

public class RedisCommandCreateException extends RuntimeException {
}
