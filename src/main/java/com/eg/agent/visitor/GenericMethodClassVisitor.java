/*
 * Wraps ordinary methods through the base wrapMethod. visit records whether a class loader was set
 * and loads the custom target methods for className. That means setClassName and setClassLoader
 * must be called before visiting starts. visitMethod forwards every method downstream and wraps
 * only concrete, non-constructor, non-excluded methods of classes that have a loader.
 */
package com.eg.agent.visitor;

import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class GenericMethodClassVisitor extends AbstractClassVisitor {

    /**
     * Snapshot taken in visit; a loader set after visit has no effect on this class.
     */
    private boolean noLoader = false;

    public GenericMethodClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        noLoader = (classLoader == null);
        // Looked up by the className field, not by the name argument ASM passes in.
        targetMethods = CustomPointCutRegistry.getMethods(className);
        if(targetMethods != null && targetMethods.size() > 0)
            useTargetMethods = true;
        if(cv != null)
            cv.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        try {
            MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);

            // classes without a class loader are left untouched
            if (noLoader) {
                return mv;
            }

            // Abstract and native methods have no code, so the visitor returned downstream is
            // passed back untouched.
            if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
                return mv;
            }
            if (name.equals("<init>") || name.equals("<clinit>")) {
                return mv;
            }

            // Exclusion needs both name and descriptor to match: with {"foo" -> ["()V"]}, foo()V
            // is skipped but foo(I)V is still wrapped.
            boolean isException = false;
            if (methodExclusions != null && methodExclusions.containsKey(name)) {
                ArrayList e = (ArrayList) methodExclusions.get(name);
                if (e != null && e.contains(method)) {
                    isException = true;
                }
            }

            if (!isException) {
                // A null downstream visitor means the method is being dropped, so there is nothing
                // to wrap.
                if (mv != null) {
                    mv = wrapMethod(access, mv, name, method);
                }
            }

            return mv;
        }catch (RouteFailure e){

        }
        return null;

    }
}
