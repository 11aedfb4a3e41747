/*
 * Unchecked exception with no members; JdbcMethodVisitor's static initializer catches and rethrows
 * it unchanged.
 */
package com.eg.agent.visitor;

public class JdbcInitException extends RuntimeException {
}
