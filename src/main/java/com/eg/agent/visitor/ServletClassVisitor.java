/*
 * Instruments servlet classes. Methods accepted by a MethodMatcher become trace entry points, and
 * other methods of non-excluded classes go through the inherited wrapMethod. visit records
 * per-class state that visitMethod reads: exclusion, custom point cuts, abstractness and whether
 * the class is Tomcat's DefaultServlet. visit must therefore come first. Per-method exclusions
 * from the inherited methodExclusions map are checked before any wrapping.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.ClassFilterLists;
import com.eg.agent.adapter.ParamCaptureAdapter;
import com.eg.agent.adapter.ServletTraceAdapter;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.tracing.Clock;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.PropsManager;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class ServletClassVisitor extends AbstractClassVisitor {


	private boolean skipClass=false;
	private boolean isTomcatDefaultServlet = false;
	private boolean isAbstract = false;
	

    public ServletClassVisitor(){ 
    	super(Opcodes.ASM7);

    }   
  
    @Override
    public void visit(int version, int access, String name, String signature, String superName,  String[] interfaces) {

        //Check for and skip only a list of un-instrumented classes
    	skipClass=ClassFilterLists.isPojoExcluded(super.className);
    	
    	if(super.className.equals("org/apache/catalina/servlets/DefaultServlet"))
    		isTomcatDefaultServlet = true;
    	
        if (skipClass){
            useTargetMethods = false;
        }
        else{
            targetMethods=CustomPointCutRegistry.getMethods(super.className);
            if(targetMethods!=null&&targetMethods.size()>0)
            	useTargetMethods=true;   
        }

        if(cv!=null){
        	// isAbstract is set only when a downstream visitor exists. It later blocks parameter
        	// capture for abstract classes.
        	isAbstract = (access & ACC_ABSTRACT) != 0;
            cv.visit(version, access, name, signature, superName,interfaces);
        }

    }

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		
		try{		
	    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
	    
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
            return mv;
        }
         
        if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init") ||(name.indexOf("$")>0)) {
            return mv;
        } 
		
		if(mv!=null){
            
			//method exclusion check comes first
			boolean exclFlag = false;
			// methodExclusions maps a method name to a list of descriptors. A method is skipped
			// only when both its name and its exact descriptor are listed.
			if(methodExclusions != null && methodExclusions.containsKey(name)){
				ArrayList methodDescList = (ArrayList) methodExclusions.get(name);
				if(methodDescList != null && methodDescList.contains(desc)){
					exclFlag= true;
				}
			}
			if(exclFlag){
				return mv;
			}
				
			
	         //don't instrument classes start with org.apache.catalina.servlets but tomcat default servlet, nor the jasper JspServlet
	         if((isTomcatDefaultServlet||!super.className.startsWith("org/apache/catalina/servlets/"))&&
	        	!super.className.startsWith("org/apache/jasper/servlet/JspServlet")
	          ){   
	        	
	            // This code runs only for Tomcat's DefaultServlet or for classes outside
	            // org/apache/catalina/servlets/, and never for names starting with
	            // org/apache/jasper/servlet/JspServlet. Methods of other classes keep the
	            // downstream visitor.
	            MethodMatcher matcher=new MethodMatcher(super.className,name,desc);
	                     
	            if(matcher.matches()){    
	            	
		           // Matched methods are traced even when the class is excluded, because skipClass
		           // is consulted only in the else branch.
		           mv=new ServletTraceAdapter(access,mv,name,desc,super.className,"HTTPSERVLET",level);
		           
		           // Parameter capture is added only in a concrete class, with the RUM flag on and
		           // the method name present in Clock.entries. It wraps the trace adapter, so it
		           // receives each visit event first.
		           if(!isAbstract && (PropsManager.isRumFlag()) && (Clock.entries.get(name) != null)){
		        	   mv = new ParamCaptureAdapter(access, mv, name, desc, super.className, access, false);
		           }
		           
	            }else   if(!skipClass){
	                
	                mv=wrapMethod(access,mv,name,desc);                
	            }
	         }       
        }
		
		return mv;
		}catch(ProcessInitException e){
			return null;
		}
		
	}
}
