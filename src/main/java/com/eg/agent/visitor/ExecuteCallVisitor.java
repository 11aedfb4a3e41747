/*
 * Wraps a non-native, non-abstract method named executeCall that takes no arguments and returns
 * void in an ExecuteCallAdapter. Every other method keeps the downstream visitor unchanged. Each
 * method is first declared to the next class visitor, and the adapter wraps the visitor that call
 * returns.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.ExecuteCallAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class ExecuteCallVisitor extends AbstractClassVisitor {

	private static final String EXEC_CALL_DESC="()V";

    public ExecuteCallVisitor(){
    	super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	
	    MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	   
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
            return mv;
        }  
    	
	    if(mv!=null){    	
	  	    
	         if(name.equals("executeCall")&&desc.equals(EXEC_CALL_DESC)){
	        	 mv=new ExecuteCallAdapter(access,mv,name,desc,className,level);
	         }
	          	    
	    }
	    
	    return mv;
	}
}
