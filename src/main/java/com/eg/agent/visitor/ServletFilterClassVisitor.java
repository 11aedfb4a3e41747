/*
 * Two-tier instrumentation like MatcherClassVisitor, but the first tier is fixed: a doFilter with
 * the servlet Filter descriptor gets MatchedMethodAdapter. Other concrete methods fall back to
 * wrapMethod unless className is on the POJO exclusion list. visit loads the exclusion and the
 * custom target methods for className, so the name must be set before visiting.
 */
package com.eg.agent.visitor;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.MatchedMethodAdapter;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class ServletFilterClassVisitor extends AbstractClassVisitor {


    private static final String DO_FILTER_DESCRIPTOR = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

    /**
     * Set in visit; it withholds only the wrapMethod fallback, not the doFilter adapter.
     */
    private boolean excluded = false;

    public ServletFilterClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        excluded = ClassFilterLists.isPojoExcluded(className);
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
        MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);
        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
            return mv;
        }
        // Also skips a plain method named "init" and names with "$" after the first character.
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
            if (!isException) {
                boolean filterable = false;
                // doFilter(ServletRequest, ServletResponse, FilterChain) returning void matches. A
                // doFilter taking HttpServletRequest has another descriptor and falls to
                // wrapMethod instead.
                if (name.equals("doFilter") && method.equals(DO_FILTER_DESCRIPTOR)) {
                    filterable = true;
                }
                if (filterable) {
                    mv = new MatchedMethodAdapter(access, mv, name, method, className, level);
                } else {
                    if (!excluded) {
                        mv = wrapMethod(access, mv, name, method);
                    }
                }
            }
        }
        return mv;
    }


}
