/*
 * Unchecked runtime exception declaring no fields, constructors or message of its own.
 */
package com.eg.agent.visitor;

public class FilterFailure extends RuntimeException {
}
