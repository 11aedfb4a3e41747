package com.eg.tracing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * Reads what the monitoring agent sends (probe and push replies, polling requests). Only the
 * classes of its messages are resolved: Strings and the ArrayList, HashMap and Hashtable that
 * carry the configuration; any other class or a proxy is refused before it is built.
 */
final class AgentInputStream extends ObjectInputStream {

	private static final List<String> MESSAGE_CLASSES = Arrays.asList("java.util.ArrayList", "java.util.HashMap",
			"java.util.Hashtable");

	AgentInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!MESSAGE_CLASSES.contains(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "not a message class of the monitoring agent");
		}
		return super.resolveClass(desc);
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
		throw new InvalidClassException(Arrays.toString(interfaces), "not a message class of the monitoring agent");
	}
}
