/*
 * Unchecked exception that DebugLogConfigurer.configure throws when building the loggers fails.
 */
package com.eg.tracing;

public class LoggerInitException extends RuntimeException {
}
