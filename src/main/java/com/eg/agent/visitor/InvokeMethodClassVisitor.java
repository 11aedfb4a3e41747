/*
 * Adds InvokeMethodAdapter to concrete methods named invoke, call or handleMessage, and passes
 * every other method through unchanged after forwarding it downstream.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.InvokeMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class InvokeMethodClassVisitor extends AbstractClassVisitor {

    public InvokeMethodClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, method,signature, exceptions);

        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0 ) {//接口 抽象方法， native方法不实现
            return mv;
        }
        // Only a "$" after the first character counts: "access$000" is skipped, but a name
        // starting with "$" is not.
        int idx = name.indexOf("$");

        if(name.equals("<clinit>") || name.equals("<init>") || idx > 0) {
            return mv;
        }

        if(mv != null){
          // Matching is by name only, so every overload of these three names is instrumented.
          if("invoke".equals(name) || "call".equals(name) || "handleMessage".equals(name)){
              mv = new InvokeMethodAdapter(access,mv,name,method,className,level);
          }
        }
        return mv;
    }


}
