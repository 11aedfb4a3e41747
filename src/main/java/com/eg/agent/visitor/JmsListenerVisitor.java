/*
 * Wraps a JMS listener's onMessage(Message) method in a JmsMessageAdapter, and routes other
 * concrete methods of non-excluded classes through the inherited wrapMethod. visit computes
 * skipClass and the custom point cut settings from the inherited className before forwarding the
 * class header. visitMethod depends on that flag, so visit must run first. onMessage is matched by
 * name and descriptor and is wrapped even in excluded classes.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.JmsMessageAdapter;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class JmsListenerVisitor extends AbstractClassVisitor {
    
    private static final String ON_MESSAGE_DESC = "(Ljavax/jms/Message;)V";

    private boolean skipClass = false;
    
	public JmsListenerVisitor(){
    	super(Opcodes.ASM7);
    }

    /**
     * Callback method for the visited class
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName,  String[] interfaces) {

        //Check for and skip only a list of un-instrumented classes
    	skipClass=ClassFilterLists.isPojoExcluded(super.className);
    	
        if (skipClass){
            useTargetMethods = false;
        }
        else{
            targetMethods=CustomPointCutRegistry.getMethods(super.className);
            if(targetMethods!=null&&targetMethods.size()>0)
            	useTargetMethods=true;            
        }

        if(cv!=null){
            cv.visit(version, access, name, signature, superName,interfaces);
        }

    }
  
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	
    	try{
	    MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	    
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {//exclude
            return mv;
        }
         
	    // Initializers and methods named init are returned before either branch, so they bypass
	    // wrapMethod as well.
	    if (name.equals("<clinit>")||name.equals("<init>")||name.equals("init")) {
	        return mv;
	    }	    

	    if(mv!=null){	
	        if (name.equals("onMessage")&&desc.equals(ON_MESSAGE_DESC)){
                // The argument order differs from the other adapters here: the class name comes
                // before the method name and descriptor.
                mv=new JmsMessageAdapter(access,mv,super.className, name, desc, super.level,true);                
             }else if(!skipClass){
                 mv=wrapMethod(access, mv, name, desc);
            }
	    }
	      
	    return mv;
	    
    	}catch(JmsInitException e){
    		return null;
    	}
	}
}
