/*
 * Keeps two static settings for exception capture: the maximum cause depth (default 15) and
 * whether causes are captured (default false). loadConfig overrides either one only when its
 * property is present and not blank.
 */
package com.eg.tracing;

import java.util.Properties;

public class ExceptionConfig {

	
	private static final  int DEFAULT_MAX_EXCEPTION_CAUSE_DEPTH = 15;
	private static int maxExceptionCauseDepth;
	private static boolean captureCauseOfException;
	
	private static final String MAX_EXCEPTION_CAUSE_DEPTH_KEY = "MAX_EXCEPTION_CAUSE_DEPTH";
	private static final String CAPTURE_CAUSE_OF_EXCEPTION_KEY = "CAPTURE_CAUSE_OF_EXCEPTION";
	
	static{
		try {
			maxExceptionCauseDepth = DEFAULT_MAX_EXCEPTION_CAUSE_DEPTH;
			captureCauseOfException = false;
		}catch(ExceptionConfigException e){			
		}
	}
	
	public static boolean isCaptureCauseOfException(){
		return captureCauseOfException;
	}
	
	public static int getMaxExceptionCauseDepth(){
		return maxExceptionCauseDepth;
	}
	
	
	static void loadConfig(Properties btmProperties){
		
		String value = btmProperties.getProperty(MAX_EXCEPTION_CAUSE_DEPTH_KEY);
		if(value != null && value.trim().length() > 0){
			// -1 marks a failed parse, so an unparsable or negative value leaves the current depth
			// unchanged. Zero is accepted.
			int val = -1;
			 try{
				 val = Integer.parseInt(value);
			 }catch(Exception e){
				 BtmLoggers.btmLog.warn("[Ex.Config] - Exception occured while converting the value : {} for the property {} ",value,MAX_EXCEPTION_CAUSE_DEPTH_KEY);	 
			 }			
			if ( val > -1){
				maxExceptionCauseDepth = val;
				BtmLoggers.btmLog.debug("[Ex.Config] - Assigning : {}  for the property  : {} ",val,MAX_EXCEPTION_CAUSE_DEPTH_KEY);
			}
		}
		
		value = btmProperties.getProperty(CAPTURE_CAUSE_OF_EXCEPTION_KEY);
		if(value != null && value.trim().length() > 0){
			// Only "true", "yes" or "on" (trimmed, any case) give true; any other non-blank value,
			// such as "1", sets false.
			boolean val = false;
			try{
				value = value.trim().toLowerCase();
				if(value.equals("true") || value.equals("yes") || value.equals("on")){
					val = true;
				}			
			}catch(Exception e){
				BtmLoggers.btmLog.warn("[Ex.Config] - Exception occured while converting the value {} for the property {} ",value,CAPTURE_CAUSE_OF_EXCEPTION_KEY);
			}
			captureCauseOfException = val;
			BtmLoggers.btmLog.debug("[Ex.Config] - Assigning {} for the property  {} ",val,CAPTURE_CAUSE_OF_EXCEPTION_KEY);
		}
		
		
	}
	
	
	
	
}
