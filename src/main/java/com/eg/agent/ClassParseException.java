/*
 * Unchecked exception type with no message, cause or extra state.
 */
package com.eg.agent;

public class ClassParseException extends RuntimeException {
}
