package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.ParamCaptureAdapter;
import com.eg.agent.adapter.ServletTraceAdapter;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.PropsManager;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
* Visitor to visit the servlet code, will filter out the callback methods
*/
public class ServletVisitor extends AbstractClassVisitor {

    /**
     * Set in visit. Excluded classes still have service wrapped, but all their other methods are
     * returned unwrapped.
     */
    private boolean skipClass;

    /**
     * Servlet service method signature used to find out the entry point.
     */
    private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
    
	private boolean isAbstract = false;

    /**
     * Constructor.
     * 
     */
    public ServletVisitor(){ 
    	super(Opcodes.ASM7);
    }

    /**
     * Callback method for the visited class
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName,  String[] interfaces) {
         
        try {
			//Check for and skip only a list of un-instrumented classes
	    	skipClass=ClassFilterLists.isPojoExcluded(super.className);
	    	
	        // Excluded classes never use custom point cuts. Otherwise point cuts are turned on
	        // only when the registry returns a non-empty list.
	        if (skipClass){
	            useTargetMethods = false;
	        }
	        else{
	            targetMethods=CustomPointCutRegistry.getMethods(super.className);
	            if(targetMethods!=null&&targetMethods.size()>0)
	            	useTargetMethods=true;           
	        }
	
	        if(cv!=null){
	        	isAbstract = (access & ACC_ABSTRACT) != 0;
	            cv.visit(version, access, name, signature, superName,interfaces);
	        }

        } catch(ServletInitException e) {        	
        }
    }

    /**
     * Chooses the adapter for each visited method
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
            return mv;
        }    

        // Besides constructors and static initializers, methods named init and names with '$'
        // after the first character are skipped.
        if (name.equals("<clinit>")||name.equals("<init>")||name.equals("init")||(name.indexOf("$")>0)) {
            return mv;
        }

        if (mv != null) {
            //choose service as the one of entry point
            if (isServiceMethod(name, desc)){                
               // Only service(ServletRequest, ServletResponse) counts as the entry point. A
               // service taking HTTP-specific request and response types has a different
               // descriptor and falls through to wrapMethod. Parameter capture is added on top for
               // concrete classes when the RUM flag is on.
               mv = new ServletTraceAdapter(access, mv, name, desc, super.className, "HTTPSERVLET",super.level);
               
               //Put a check before going for the instrumentation
               if(!isAbstract && (PropsManager.isRumFlag()))
            	    mv = new ParamCaptureAdapter(access, mv, name, desc, super.className, access, false);
               
            }else{                
                // For an excluded class, a non-service method is returned without wrapping.
                if(!skipClass){
                    mv=wrapMethod(access, mv, name, desc); 
                }else{
                    return mv;
                }
            }
        }

        return mv;
    }

    /**
     * Method to check serviceMethod
     * 
     * @param name The Servlet method Name
     * @param desc The Servlet Descriptor
     * @return isValid flag
     */
    private final boolean isServiceMethod(String name, String desc) {
        try {
			boolean isValid = false;
			
			// Both the name and the exact descriptor must match.
			if (name.equals("service") && desc.equals(SERVICE_DESC)){
			    isValid = true;
			}
			
			return isValid;
        } catch(ServletInitException e) {
        	return false;
        }
    }
}
