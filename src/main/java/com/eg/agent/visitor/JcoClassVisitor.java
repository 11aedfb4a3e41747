/*
 * Wraps every concrete method of com/sap/mw/jco/JCO$Client in a JcoClientAdapter, except static
 * and instance initializers. visit sets isJcoClient from the inherited className, and visitMethod
 * relies on that flag, so visit must come first. Methods of other classes pass through with the
 * downstream visitor.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.JcoClientAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Tracer class visitor for jco client
 */
public class JcoClassVisitor extends AbstractClassVisitor {

	private boolean isJcoClient = false;

	public JcoClassVisitor() {
		super(Opcodes.ASM7);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

		// Matches the exact internal name only, so a subclass of JCO$Client does not set the flag
		// in this visitor.
		if (super.className.equals("com/sap/mw/jco/JCO$Client")) {
			isJcoClient = true;
		}

		if (cv != null) {
			cv.visit(version, access, name, signature, superName, interfaces);
		}

	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		try {
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

			if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
				return mv;
			}

			if (name.equals("<clinit>") || name.equals("<init>")) {
				return mv;
			}

			if (mv != null && isJcoClient) {
				mv = new JcoClientAdapter(access, mv, name, desc, super.className, level);
			}

			return mv;

		} catch (JcoInitException e) {
			// When JcoInitException is caught, null is returned in place of the downstream
			// visitor.
			return null;
		}
	}
}
