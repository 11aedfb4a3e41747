/*
 * Unchecked exception with no members; MongoDbVisitorFactory.create catches it and returns null.
 */
package com.eg.agent.visitor.factory;

public class MongoCollectionCreateException extends RuntimeException {
}
