/*
 * Wraps every concrete method of the visited class in a MethodTraceAdapter. Only native and
 * abstract methods and static and instance initializers skip the wrap and are returned as the
 * downstream visitor. No per-class state is kept, so each decision depends only on a method's
 * access flags and name.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.MethodTraceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class MethodTraceVisitor extends AbstractClassVisitor{
	
	public MethodTraceVisitor(){
    	super(Opcodes.ASM7);
	}
	
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
    {  	      
        MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	    
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {//exclude
            return mv;
        }
         
        if (name.equals("<clinit>")||name.equals("<init>")) {
            return mv;
        }       
        
        if(mv!=null){	            
        	 mv=new MethodTraceAdapter(access,mv,name,desc,className,level); 
        }             
	      
        return mv;
    }

}
