/*
 * Unchecked Error subclass declaring no fields, constructors or message of its own.
 */
package com.eg.agent.trace.utils;

public class MissingClassError extends Error {
}
