/*
 * Wraps selected output methods in a JspWriterAdapter, choosing them by the mode given to the
 * constructor. Mode 0 covers write(String, int, int). Mode 2 adds write(char[], int, int) and
 * write(int). Mode 1 covers getOut() returning JspWriter. Mode 3 covers write(byte[], int, int),
 * write(byte[]) and print(String). Any other mode wraps nothing.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.JspWriterAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class JspWriterVisitor extends AbstractClassVisitor {

	//write() descriptors
	private static final String WRITE_STRING_DESC="(Ljava/lang/String;II)V";
	private static final String WRITE_CHARS_DESC="([CII)V";
	private static final String WRITE_INT_DESC="(I)V";	

	private static final String GET_OUT_DESC="()Ljavax/servlet/jsp/JspWriter;";
	private static final String WRITE_BYTES_DESC="([BII)V";
	private static final String WRITE_BYTE_ARRAY_DESC="([B)V";	
	private static final String PRINT_STRING_DESC="(Ljava/lang/String;)V";
	
	/**
	 * Selects the set of methods to wrap. It is -1 until the constructor sets it, and only the
	 * values 0 to 3 reach any wrapping branch in visitMethod.
	 */
	private int mode=-1;
	
    public JspWriterVisitor(int mode){
    	
    	   super(Opcodes.ASM7);
    	   this.mode=mode;
    		
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,  String[] interfaces) {
    

    		if(cv!=null){
    			cv.visit(version, access, name, signature, superName,
                       interfaces);    			
    		}

    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	
		
	    MethodVisitor mv=cv.visitMethod(access, name, desc, signature, exceptions);
	    
        if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
            return mv;
        }  
         
        // Besides initializers, names containing $ after the first character are skipped.
        if (name.equals("<clinit>") || name.equals("<init>")||(name.indexOf("$")>0)) {
            return mv;
        }		    
	    
	    if(mv!=null){
	    
	       
		    if(name.equals("write")){
		    	   if(mode==0){     //write(String)
				          if(desc.equals(WRITE_STRING_DESC)){    //write(String)
				           
				        	 mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,mode);   
				        	 
				          }	
		    	   }else if(mode==2)
		    	   {		    		         
		    		   if(desc.equals(WRITE_STRING_DESC)||desc.equals(WRITE_CHARS_DESC)){
				        	 mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,mode);     	   
		    		   }else if(desc.equals(WRITE_INT_DESC)){    
		    			   // write(int) passes the constant 5 to the adapter rather than the mode
		    			   // 2 used for the other writes in this mode.
		    			   mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,5);   
		    		   }

		    	   }else if(mode==3){   //write(byte[])
			    		         
		    		   if(desc.equals(WRITE_BYTES_DESC)||desc.equals(WRITE_BYTE_ARRAY_DESC)){
				        	 mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,mode);     	   
		    		   }
		    	   }

	          
	    	   
	         }else if(name.equals("getOut")){
	        	 
	        	 // getOut is wrapped only in mode 1, and only for the no-argument descriptor that
	        	 // returns JspWriter.
	        	 if(desc.equals(GET_OUT_DESC)){ //getOut()
		        	 if(mode==1)
		        	   mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,mode);   
	        	 } 
	        	  
	         }else if(name.equals("print")){ //print(String)
	        	 
	        	 if(mode==3){ 
		        	 if(desc.equals(PRINT_STRING_DESC)){
		        	   // In mode 3, print(String) is wrapped with the constant 4 instead of the
		        	   // mode, while the byte writes keep mode 3.
		        	   mv=new JspWriterAdapter(access,mv,name,desc,super.className,super.level,4);  
		        	 }
	        	 }
	         }

	    }
	    
	    return mv;
	}
}
