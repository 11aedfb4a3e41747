/*
 * Wraps the non-native, non-abstract forward(ServletRequest, ServletResponse) method returning
 * void in a ForwardAdapter, matched by both name and descriptor. All other methods keep the
 * downstream visitor. Each method is first declared to the next class visitor, and the adapter
 * wraps the visitor that call returns.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.ForwardAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class ForwardVisitor extends AbstractClassVisitor {
	
    public ForwardVisitor(){
    	super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	
	    MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	    
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
            return mv;
        }
        
	    if(mv!=null){    	
		        	    
		    if(name.equals("forward")&&desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")){      		         
		         mv=new ForwardAdapter(access,mv,name,desc,className,level);     //forward
		    }     
		    
	    }
	    
	    return mv;
	}

}
