/*
 * Unchecked exception type with only the implicit no-argument constructor.
 */
package com.eg.tracing;

public class ConfigException extends RuntimeException {
}
