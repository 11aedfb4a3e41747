/*
 * Adds SendMessageAdapter to concrete methods named send or sendMessage with any descriptor; every
 * other method is forwarded downstream and returned as is.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.SendMessageAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class SendMethodClassVisitor extends AbstractClassVisitor {

    public SendMethodClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {

        MethodVisitor mv = cv.visitMethod(access, name, method,signature, exceptions);

        // 只对send、sendMessage进行埋点
        if(!name.equals("send") && !name.equals("sendMessage")){
            return mv;
        }

        // An abstract or native send method has no code to wrap, so it is returned as forwarded.
        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0 ) {//接口 抽象类 native方法不实现
            return mv;
        }

        if(name.equals("<clinit>") || name.equals("<init>")) {
            return mv;
        }

        if (mv != null) {
            mv = new SendMessageAdapter(access, mv, name, method, className, level);
        }
        return mv;
    }


}
