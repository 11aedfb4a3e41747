/*
 * Unchecked exception type with no message, cause or fields of its own.
 */
package com.eg.tracing;

public class TimeZoneException extends RuntimeException {
}
