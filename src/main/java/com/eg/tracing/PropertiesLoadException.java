/*
 * Unchecked exception type with no message, cause or fields.
 */
package com.eg.tracing;

public class PropertiesLoadException extends RuntimeException {
}
