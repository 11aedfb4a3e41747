/*
 * Instruments only routeEvent methods whose descriptor takes and returns an
 * org.mule.api.MuleEvent, using RouteEventAdapter. All other methods pass through unchanged after
 * being forwarded downstream.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.RouteEventAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class RouteEventClassVisitor extends AbstractClassVisitor {

    private static final String ROUTE_EVENT_DESCRIPTOR = "(Lorg/mule/api/MuleEvent;)Lorg/mule/api/MuleEvent;";

    public RouteEventClassVisitor() {
        super(Opcodes.ASM7);

    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {

        MethodVisitor mv = cv.visitMethod(access, name, method,signature, exceptions);

        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0 ) {//接口 抽象类 native方法不实现
            return mv;
        }
        if(name.equals("<clinit>") || name.equals("<init>")) {
            return mv;
        }

        // Both name and descriptor must match, so a routeEvent overload with any other signature
        // is left unwrapped.
        if (mv != null && "routeEvent".equals(name) && ROUTE_EVENT_DESCRIPTOR.equals(method)) {
            mv = new RouteEventAdapter(access, mv, name, method, className, level);
        }

        return mv;
    }

}
