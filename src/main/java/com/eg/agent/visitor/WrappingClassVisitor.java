/*
 * Adds TimingMethodAdapter to every concrete method except constructors, static initialisers and
 * names with "$" after the first character, passing the class name and level from the base class.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.TimingMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class WrappingClassVisitor extends AbstractClassVisitor {

    public WrappingClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, method,signature, exceptions);

        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0 ) {//接口 抽象方法， native方法不实现
            return mv;
        }
        if(name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) {
            return mv;
        }

        if (mv != null) {
            mv = new TimingMethodAdapter(access, mv, name, method, className, level);
        }
        return mv;
    }


}
