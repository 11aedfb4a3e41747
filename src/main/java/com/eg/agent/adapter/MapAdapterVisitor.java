package com.eg.agent.adapter;

import java.util.HashMap;

import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Head of InstrumentationHelper's visitor chain in learning mode: reader, this visitor, the
 * framework's visitor (or OtherClassVisitor), SafeClassWriter. InstrumentationHelper itself hands
 * the learned values to the next visitor as its method exclusions. Learning mode is never on
 * (LearningMode.isEnabled() answers false), so this visitor passes every event on unchanged.
 */
public class MapAdapterVisitor extends ClassVisitor {

	public MapAdapterVisitor(ClassVisitor cv, HashMap learnedValues, String framework) {
		super(Opcodes.ASM7, cv);
	}
}
