/*
 * Instruments page classes as they load by putting adapters in front of the next class visitor,
 * cv. visit looks up any custom pointcut methods for the class, then passes the header on.
 * visitMethod gets each method's visitor from cv first and then decides how to wrap it. The
 * request-handling _jspService method gets the service adapter; other eligible methods go through
 * wrapMethod.
 */
package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import com.eg.agent.adapter.ParamCaptureAdapter;
import com.eg.agent.adapter.ServiceMethodAdapter;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.PropsManager;

import java.util.ArrayList;

public class JspServiceVisitor extends AbstractClassVisitor {

	private static final String jspServiceName = "_jspService";

	private static final String jspServiceDesc = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	/**
	 * When true, visit skips the registry lookup and visitMethod wraps nothing except _jspService.
	 */
	private boolean disabled = false;

	public JspServiceVisitor() {
		super(Opcodes.ASM7);
	}

	@Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
		try {
			if (disabled) {
				useTargetMethods = false;
			} else {
			    // Keyed by the className field from AbstractClassVisitor; useTargetMethods is only
			    // switched on for a non-empty list and is otherwise left as it was.
			    targetMethods = CustomPointCutRegistry.getMethods(className);
				if (targetMethods != null && targetMethods.size() > 0) {
					useTargetMethods = true;
				}
			}
			if (cv != null) {
				cv.visit(version, access, name, signature, superName, interfaces);
			}
		} catch (JspInitException e) {
		}
	}

	@Override
    public MethodVisitor visitMethod(final int access, final String mname, final String desc, final String signature, final String[] exceptions) {
		// The next visitor is asked first, so a method that is skipped is still emitted unchanged;
		// a null result means nothing is wrapped.
		MethodVisitor m = cv.visitMethod(access, mname, desc, signature, exceptions);
		if (((access & Opcodes.ACC_ABSTRACT) != 0) || ((access & Opcodes.ACC_NATIVE) != 0)) {
			return m;
		}
		// A $ counts only after the first character: "a$b" is skipped, but "$a" passes this check.
		if (mname.equals("<clinit>") || mname.equals("<init>") || mname.equals("init") || mname.indexOf("$") > 0) {
			return m;
		}
		if (m != null) {
			boolean callInstrument = true;
			if (methodExclusions != null) {
				// Exclusions map a method name to a list of descriptors, so an overload is
				// excluded only when its own descriptor is listed.
				if (methodExclusions.containsKey(mname)) {
					ArrayList fm = (ArrayList) methodExclusions.get(mname);
					if (fm != null) {
						if (fm.contains(desc)) {
							callInstrument = false;
						}
					}
				}
			}
			if (callInstrument) {
				if (mname.equals(jspServiceName) && desc.equals(jspServiceDesc)) { 
					 
					m = new ServiceMethodAdapter(access, m, mname, desc, className, true, level);
					// ParamCaptureAdapter wraps the service adapter, so it is outermost and sees
					// each visit call first.
					if(PropsManager.isRumFlag())
						m= new ParamCaptureAdapter(access, m, mname,desc, className, access, false);
				} else {
					// DO NOT INSTRUMENT JSP METHODS/
					if (!disabled) {
						boolean isValidForWrapper = true;
						if (mname.startsWith("_")) {
							isValidForWrapper = false;
						}
						if (isValidForWrapper) {
							m = wrapMethod(access, m, mname, desc);
						}
					}
				}
			}
		}
		return m;
	}
}
