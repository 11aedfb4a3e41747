package com.eg.agent.visitor;
// TODO(skeleton): placeholder, replaced by issue 7

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;

public class SafeClassWriter extends ClassWriter {

	public SafeClassWriter(ClassReader reader, ClassLoader loader, int flags) {
		super(reader, flags);
	}
}
