/*
 * Unchecked exception with only the implicit constructor, so no message.
 */
package com.eg.agent;

public class ConfigException extends RuntimeException {
}
