/*
 * Unchecked exception with no fields; only its default constructor exists, so it carries no
 * message.
 */
package com.eg.agent.visitor.factory;

public class ServletClassCreateException extends RuntimeException {
}
