/*
 * Unchecked exception type; it carries no message, cause or fields.
 */
package com.eg.agent;

public class TransformException extends RuntimeException {
}
