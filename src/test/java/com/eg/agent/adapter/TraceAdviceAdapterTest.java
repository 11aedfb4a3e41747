/*
 * Rewrites Sample's class file so that every method goes through RecordingAdapter, checks the
 * result with ASM's verifier, then loads it and calls each method by reflection. The glue of
 * RecordingAdapter appends to one static list, which the test reads entry by entry to see the
 * arguments, receiver, token, result and throwable that the injected code passed.
 */
package com.eg.agent.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

class TraceAdviceAdapterTest {

	/** Test-only adapter whose glue records every call. */
	public static class RecordingAdapter extends TraceAdviceAdapter {
		/**
		 * Every rewritten method writes here. Entries are {"enter", class, method, descriptor,
		 * self, args} and {"exit", result, token, self, args, throwable}, so index 4 and index 5
		 * of an enter entry are self and args.
		 */
		static final List<Object[]> calls = new ArrayList<Object[]>();

		RecordingAdapter(int access, MethodVisitor mv, String name, String desc, String className) {
			// The last argument is false only for constructors. Sample's constructor runs before
			// calls is cleared, so its entries are not part of the count of eight.
			super(access, mv, name, desc, className, !"<init>".equals(name));
		}

		public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
			calls.add(new Object[] { "enter", c, m, d, self, args });
			// The returned value comes back as the token of the matching exit, for example
			// "token-add" for add.
			return "token-" + m;
		}

		public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
			calls.add(new Object[] { "exit", r, token, self, args, t });
		}
	}

	public static class Sample {
		public long add(int a, long b) {
			return a + b;
		}

		public void touch(String s) {
		}

		/**
		 * Throws and catches inside the body, so its exit must show 7 with no throwable.
		 */
		public int guarded() {
			try {
				throw new IllegalArgumentException("inner");
			} catch (IllegalArgumentException e) {
				return 7;
			}
		}

		public static String fail(String msg) {
			throw new IllegalStateException(msg);
		}
	}

	@Test
	void injectsEnterExitAndHandlerWithoutChangingResults() throws Exception {
		String name = Sample.class.getName();
		byte[] bytes;
		try (InputStream in = Sample.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
			ClassReader reader = new ClassReader(in);
			// COMPUTE_FRAMES rebuilds the stack map frames that SKIP_FRAMES dropped from the
			// input, because the injected code changes them.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES);
			reader.accept(new ClassVisitor(Opcodes.ASM7, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String mname, String desc, String sig, String[] exc) {
					MethodVisitor mv = super.visitMethod(access, mname, desc, sig, exc);
					return new RecordingAdapter(access, mv, mname, desc, reader.getClassName());
				}
			}, ClassReader.EXPAND_FRAMES | ClassReader.SKIP_FRAMES);
			bytes = writer.toByteArray();
		}
		StringWriter problems = new StringWriter();
		CheckClassAdapter.verify(new ClassReader(bytes), getClass().getClassLoader(), false, new PrintWriter(problems));
		assertEquals("", problems.toString());

		// Defines Sample from the rewritten bytes instead of delegating. Every other name,
		// RecordingAdapter included, comes from the parent, so the glue writes to the same static
		// list the test reads.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				return n.equals(name) ? defineClass(n, bytes, 0, bytes.length) : super.loadClass(n, resolve);
			}
		};
		Class<?> cls = loader.loadClass(name);
		Object self = cls.getConstructor().newInstance();
		RecordingAdapter.calls.clear();

		assertEquals(5L, cls.getMethod("add", int.class, long.class).invoke(self, 2, 3L));
		cls.getMethod("touch", String.class).invoke(self, "x");
		assertEquals(7, cls.getMethod("guarded").invoke(self));
		Method fail = cls.getMethod("fail", String.class);
		InvocationTargetException ite = assertThrows(InvocationTargetException.class, () -> fail.invoke(null, "boom"));
		assertTrue(ite.getCause() instanceof IllegalStateException);
		assertEquals("boom", ite.getCause().getMessage());

		List<Object[]> c = RecordingAdapter.calls;
		assertEquals(8, c.size());
		Object[] addArgs = (Object[]) c.get(0)[5];
		assertArrayEquals(new Object[] { 2, 3L }, addArgs);
		assertArrayEquals(new Object[] { "enter", "com/eg/agent/adapter/TraceAdviceAdapterTest$Sample", "add", "(IJ)J", self,
				addArgs }, c.get(0));
		assertArrayEquals(new Object[] { "exit", 5L, "token-add", self, addArgs, null }, c.get(1));
		assertArrayEquals(new Object[] { "x" }, (Object[]) c.get(2)[5]);
		assertArrayEquals(new Object[] { "exit", null, "token-touch", self, c.get(2)[5], null }, c.get(3));
		assertArrayEquals(new Object[] { "exit", 7, "token-guarded", self, c.get(4)[5], null }, c.get(5));
		// fail is static, so its enter entry has null for self.
		assertNull(c.get(6)[4]);
		assertArrayEquals(new Object[] { "exit", null, "token-fail", null, c.get(6)[5], ite.getCause() }, c.get(7));
	}
}
