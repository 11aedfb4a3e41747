/*
 * Unchecked exception type with no message, cause or fields.
 */
package com.eg.tracing;

public class QueueException extends RuntimeException {
}
