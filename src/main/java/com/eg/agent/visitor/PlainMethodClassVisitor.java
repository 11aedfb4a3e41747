/*
 * Adds GenericMethodAdapter to every concrete method except constructors, static initialisers,
 * methods named "init" and names with "$" after the first character. No exclusion list or custom
 * target methods are consulted.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.GenericMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class PlainMethodClassVisitor extends AbstractClassVisitor {

    public PlainMethodClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        try{
            MethodVisitor mv = cv.visitMethod(access, name, method,signature, exceptions);

            if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
                return mv;
            }
            if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init")  || name.indexOf("$") > 0) {
                return mv;
            }

            // A null downstream visitor means the method is dropped, so no adapter is attached.
            if (mv != null) {
                mv = new GenericMethodAdapter(access, mv, name, method, className, level);

            }
            return mv;
        }catch (VisitFailure e){

        }
        return null;
    }
}
