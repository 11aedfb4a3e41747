package com.eg.agent.visitor;

import java.io.InputStream;
import java.util.ArrayList;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * The class writer of InstrumentationHelper. With COMPUTE_FRAMES, ASM asks getCommonSuperClass for
 * the nearest common superclass of two types; its own answer loads both classes with Class.forName
 * in the agent's (bootstrap) loader, which does not see application classes and would load classes
 * in the middle of a transform. This writer reads the class files instead, through the loader of the
 * class being written, or the system resources when that loader is null, as
 * ClassTransformer.readClassReader reads them. No class is loaded.
 */
public class SafeClassWriter extends ClassWriter {

	private static final String OBJECT = "java/lang/Object";

	private final ClassReader reader;
	private final ClassLoader loader;

	public SafeClassWriter(ClassReader reader, ClassLoader loader, int flags) {
		super(reader, flags);
		this.reader = reader;
		this.loader = loader;
	}

	/**
	 * Returns the nearest class that both types extend, "java/lang/Object" when either type is an
	 * interface or when a class of either hierarchy cannot be read.
	 */
	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		ArrayList<String> supers1 = superClasses(type1);
		ArrayList<String> supers2 = superClasses(type2);
		if (supers1 == null || supers2 == null) {
			return OBJECT;
		}
		for (int i = 0; i < supers2.size(); i++) {
			if (supers1.contains(supers2.get(i))) {
				return supers2.get(i);
			}
		}
		return OBJECT;
	}

	/**
	 * The type itself followed by its superclasses, nearest first; null for an interface or when a
	 * class of the hierarchy cannot be read.
	 */
	private ArrayList<String> superClasses(String type) {
		ArrayList<String> supers = new ArrayList<String>();
		String name = type;
		while (name != null) {
			ClassReader cr = readClass(name);
			if (cr == null || (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				return null;
			}
			supers.add(name);
			name = cr.getSuperName();
		}
		return supers;
	}

	/**
	 * The class being written is taken from its own reader; any other class from the loader's
	 * resources. Null when the class file cannot be read.
	 */
	private ClassReader readClass(String name) {
		if (name.equals(reader.getClassName())) {
			return reader;
		}
		InputStream in = null;
		try {
			if (loader != null) {
				in = loader.getResourceAsStream(name + ".class");
			} else {
				in = ClassLoader.getSystemResourceAsStream(name + ".class");
			}
			return in == null ? null : new ClassReader(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
