/*
 * Wraps three public process methods in a ProcessAdapter, each matched by name and descriptor and
 * tagged with its own code: exec(String[], String[], File) with 0, start() with 1 and waitFor()
 * returning int with 2. Non-public methods and all other methods keep the downstream visitor.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_PUBLIC;

import com.eg.agent.adapter.ProcessAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class ProcessVisitor extends AbstractClassVisitor {
	
	private static final String EXEC_DESC="([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;";
	private static final String START_DESC="()Ljava/lang/Process;";
	private static final String WAIT_FOR_DESC="()I";

    public ProcessVisitor(){
    	super(Opcodes.ASM7);
    }
 
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	
	    MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	    
	    // Only the public access flag is tested; the chosen methods are then told apart by exact
	    // name and descriptor.
	    if((access&ACC_PUBLIC)!=0){
	        	    
		    if(name.equals("exec")&&desc.equals(EXEC_DESC)){
		         mv=new ProcessAdapter(access,mv,name,desc,super.className,super.level,0);     //exec
		    }else if(name.equals("start")&&desc.equals(START_DESC)){
		         mv=new ProcessAdapter(access,mv,name,desc,super.className,super.level,1);     //start
		    }else if(name.equals("waitFor")&&desc.equals(WAIT_FOR_DESC)){
		    	 mv=new ProcessAdapter(access,mv,name,desc,super.className,super.level,2);      //wait
		    }

	    }
	    
	    return mv;
	}
}
