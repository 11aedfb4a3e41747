package com.eg.agent.adapter;
// TODO(skeleton): placeholder, replaced by issue 7

import java.util.HashMap;

import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class MapAdapterVisitor extends ClassVisitor {

	public MapAdapterVisitor(ClassVisitor cv, HashMap learnedValues, String framework) {
		super(Opcodes.ASM7, cv);
	}
}
