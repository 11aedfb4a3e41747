/*
 * Instruments servlet and JSF entry methods, and sends other methods of non-excluded classes
 * through the inherited wrapMethod. visit decides from the inherited className whether the class
 * is excluded and loads any registered custom point cuts. visitMethod then reads that skipClass
 * flag, so visit must run before the methods are visited. Methods named service, execute or render
 * get a FacesAdapter even in excluded classes.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.FacesAdapter;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class FacesVisitor extends AbstractClassVisitor{
	
	private boolean skipClass = false;
	
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String FACES_DESC = "(Ljavax/faces/context/FacesContext;)V";	
   
	/**
	 * Maps entry method names to their expected descriptors. visitMethod only checks that the name
	 * is a key, so the descriptor values are never compared there.
	 */
	private static HashMap<String,String> ENTRY_DESCRIPTORS;

	static{
		try{
	      ENTRY_DESCRIPTORS=new HashMap<String,String>(); 
	      ENTRY_DESCRIPTORS.put("service",SERVICE_DESC);
	      ENTRY_DESCRIPTORS.put("execute",FACES_DESC);
	      ENTRY_DESCRIPTORS.put("render",FACES_DESC);
		}catch(FacesInitException e){
		}
	}

	public FacesVisitor(){ 
    	super(Opcodes.ASM7);
    	
    }

    /**
     * Callback method for the visited class
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName,  String[] interfaces) {

    	try {
			//Check for and skip  classes based on exclusion list
	    	skipClass=ClassFilterLists.isPojoExcluded(super.className);
	    	
	        // An excluded class uses no custom point cuts. Otherwise useTargetMethods is set to
	        // true only when the registry returns a non-empty list, and keeps its earlier value
	        // when it does not.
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
    	} catch(FacesInitException e) {
    	}
    }

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
			return mv;
		}
		// Static and instance initializers, methods named init and names containing $ after the
		// first character are returned unwrapped.
		if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init") || (name.indexOf("$") > 0)) {
			return mv;
		}

		if (mv != null) {
			// entry point methods are matched by name
			if (ENTRY_DESCRIPTORS.get(name) != null) {

				// The match is by name alone, so a method named render with any descriptor is
				// wrapped, even when skipClass is true.
				mv = new FacesAdapter(access, mv, name, desc, super.className, super.level);
			} else if (!skipClass) {

				mv = wrapMethod(access, mv, name, desc);

			}
		}

		return mv;
	}


}
