/*
 * Checks that SafeClassWriter finds a common superclass by reading class files through a loader's
 * resources, using a loader that refuses to load any class. It also checks that an interface or an
 * unknown name falls back to java/lang/Object.
 */
package com.eg.agent.visitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;

class SafeClassWriterTest {

	public static class Base {
	}

	public static class Left extends Base {
	}

	public static class Right extends Base {
	}

	@Test
	void commonSuperClassIsReadFromClassFilesNotLoaded() throws Exception {
		String prefix = SafeClassWriterTest.class.getName().replace('.', '/') + "$";
		ClassLoader test = getClass().getClassLoader();
		// Serves the class files of the test loader, but loads no class.
		ClassLoader resourcesOnly = new ClassLoader(null) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return test.getResourceAsStream(name);
			}

			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				throw new ClassNotFoundException(name);
			}
		};
		// The class being written ("Fresh") is known from its reader alone.
		ClassWriter source = new ClassWriter(0);
		// Fresh's bytes exist only here and not as a resource, so the Fresh and Left case can be
		// answered only from the reader given to the constructor.
		source.visit(52, 1, prefix + "Fresh", null, prefix + "Left", null);
		ClassReader fresh = new ClassReader(source.toByteArray());

		SafeClassWriter w = new SafeClassWriter(fresh, resourcesOnly, ClassWriter.COMPUTE_FRAMES);
		assertEquals(prefix + "Base", w.getCommonSuperClass(prefix + "Left", prefix + "Right"));
		// When one type is an ancestor of the other, the ancestor is the answer.
		assertEquals(prefix + "Base", w.getCommonSuperClass(prefix + "Right", prefix + "Base"));
		assertEquals(prefix + "Left", w.getCommonSuperClass(prefix + "Fresh", prefix + "Left"));
		// JDK classes are read the same way, through the resources the test loader serves.
		assertEquals("java/lang/Number", w.getCommonSuperClass("java/lang/Integer", "java/lang/Long"));
		assertEquals("java/lang/Object", w.getCommonSuperClass(prefix + "Left", "java/lang/Runnable"));
		assertEquals("java/lang/Object", w.getCommonSuperClass(prefix + "Left", "no/such/Type"));

		// No loader: system resources.
		SafeClassWriter system = new SafeClassWriter(fresh, null, ClassWriter.COMPUTE_FRAMES);
		// PrintWriter and StringWriter both extend Writer directly.
		assertEquals("java/io/Writer", system.getCommonSuperClass("java/io/PrintWriter", "java/io/StringWriter"));
	}
}
