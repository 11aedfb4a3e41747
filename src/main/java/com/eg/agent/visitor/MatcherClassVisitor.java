/*
 * Instruments methods in two tiers. Methods accepted by MethodMatcher get MatchedMethodAdapter;
 * the others fall back to the base wrapMethod unless the class is on the POJO exclusion list.
 * visit reads that exclusion and the custom target methods for className, so className must be set
 * before visiting.
 */
package com.eg.agent.visitor;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.MatchedMethodAdapter;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class MatcherClassVisitor extends AbstractClassVisitor {

    /**
     * Set in visit and read in visitMethod; it blocks only the wrapMethod fallback.
     */
    private boolean excluded;

    public MatcherClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        excluded = ClassFilterLists.isPojoExcluded(className);
        // targetMethods is not loaded for an excluded class, and wrapMethod is never reached for
        // it, so the flag only keeps the two consistent.
        if(excluded)
            useTargetMethods = false;
        else {
            targetMethods = CustomPointCutRegistry.getMethods(className);
            if (targetMethods != null && targetMethods.size() > 0) {
                useTargetMethods = true;
            }
        }
        if(cv != null)
            cv.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        try {
            MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);

            if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
                return mv;
            }
            // Besides constructors and static initialisers, a plain method named "init" and any
            // name with "$" after its first character are skipped.
            if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init") || name.indexOf("$") > 0) {
                return mv;
            }

            if (mv != null) {
                boolean isException = false;
                if (methodExclusions != null && methodExclusions.containsKey(name)) {
                    ArrayList<String> e = (ArrayList) methodExclusions.get(name);
                    if (e != null && e.contains(method)) {
                        isException = true;
                    }
                }
                // A method excluded by name and descriptor gets neither the matched adapter nor
                // the fallback.
                if (!isException) {
                    MethodMatcher m = new MethodMatcher(className, name, method);
                    if (m.matches()) {
                        mv = new MatchedMethodAdapter(access, mv, name, method, className, level);
                    } else {
                        // An excluded class still gets MatchedMethodAdapter on matched methods;
                        // only the POJO fallback is withheld.
                        if (!excluded) {
                            mv = wrapMethod(access, mv, name, method);
                        }
                    }
                }
            }
            return mv;
        }catch (MatchFailure e){

        }
        return null;
    }

}
