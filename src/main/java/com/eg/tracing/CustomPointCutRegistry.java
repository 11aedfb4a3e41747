/*
 * Builds three static lookup tables from properties whose keys start with POINTCUT: class name to
 * method names, CLASS:METHOD:SIGNATURE triple to custom name, and custom name to prefix. register
 * fills the tables, logs them, and publishes the prefix table in SharedStore under "CustomPC". The
 * static query methods then read these same tables. The tables are created once and never cleared,
 * so repeated register calls add to earlier entries.
 */
package com.eg.tracing;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class CustomPointCutRegistry {
	
	private static Hashtable<String,String> prefixByCustomName;
	private static Hashtable<String,String> customNameByTriple;
	private static Hashtable<String, ArrayList<String>> methodsByClass;

	public CustomPointCutRegistry(){	
	}
	
	static{
		
		try {
			prefixByCustomName = new Hashtable<String, String>();
			customNameByTriple = new Hashtable<String, String>();
			methodsByClass = new Hashtable<String, ArrayList<String>>();
		} catch (PointCutException e) {
		}
	}
	

	public static void register(Properties props){

		Enumeration keys = props.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			
			if(key == null || key.startsWith("POINTCUT")){
				try{
					
					// The category is the text after the last underscore; for example, POINTCUT_DB
					// gives category DB and custom name Custom_DB.
					int idx = key.lastIndexOf("_");
					if(idx > 0){
						String pointcutCategory = key.substring(idx+1); 
						
						String tuples = props.getProperty(key);
						if(tuples == null || tuples.length() <= 0){
							continue;
						}
						
						String prefix = null;
						String customName = "Custom_" + pointcutCategory;
						
						// Text before the first '#' becomes this category's prefix. For example,
						// "pre#a.B:m:(I)V" stores prefix pre under Custom_DB and leaves
						// "a.B:m:(I)V" to parse.
						idx = tuples.indexOf("#");
						if(idx > 0){
							prefix = tuples.substring(0, idx);
							if(prefix != null && prefix.length()>0){
								prefixByCustomName.put(customName, prefix);
							}
							tuples = tuples.substring(idx+1);
							
						}
						
						if(tuples.length() <= 0){
							continue;
						}
						
						StringTokenizer tokens = new StringTokenizer(tuples,",");
						while(tokens.hasMoreTokens()){
							String pc = tokens.nextToken();
							if(pc == null || pc.length() <= 0 ){
								continue;
							}
							
							StringTokenizer psTokens = new StringTokenizer(pc,":"); // CLASS:METHOD:SIGNATURE
							
							if(psTokens.countTokens() != 3){  // We support only CLASS:METHOD:SIGNATURE format
								continue;
							}
							// Only class and method are indexed here; the signature survives only
							// inside the full triple key stored in customNameByTriple.
							String reg_class = psTokens.nextToken();
							String reg_method = psTokens.nextToken();
							
							
							if(methodsByClass.containsKey(reg_class)){
								ArrayList<String> mets = methodsByClass.get(reg_class);
								// Method names are kept without duplicates, so overloads with the
								// same name share one entry.
								if(!mets.contains(reg_method)){
									mets.add(reg_method);
									methodsByClass.put(reg_class, mets);
								}
							}else{
								ArrayList<String> mets = new ArrayList<String>();
								mets.add(reg_method);
								methodsByClass.put(reg_class, mets);
							}
							// If the same triple is listed under two categories, the one processed
							// later wins; the order follows Hashtable key enumeration.
							customNameByTriple.put(pc, customName);
						}
					}					
				
				}catch(Exception e){
					BtmLoggers.btmLog.error("Exception while iterating custom pointcut- {} {}", key,e);
				}
			}
		}
		
		logDetails();
		
		SharedStore.getStore().put("CustomPC",prefixByCustomName);
	}
	
	
	private static  void logDetails(){
		try{
		
		if(BtmLoggers.btmLog.isInfoEnabled()){
			BtmLoggers.btmLog.info("********** Custom PointCut Details *****************");
		
			if(methodsByClass != null && methodsByClass.size() > 0 ){
				for(String className : methodsByClass.keySet()){
					ArrayList<String> methods = methodsByClass.get(className);
					BtmLoggers.btmLog.info("{} == {}" ,className, methods);
				}
			}
			if(customNameByTriple != null && customNameByTriple.size() > 0 ){
				for(String triple : customNameByTriple.keySet()){
					String customName = customNameByTriple.get(triple);
					BtmLoggers.btmLog.info("{} == {}" ,triple, customName);
				}
			}
			
			if(prefixByCustomName != null && prefixByCustomName.size() > 0 ){
				for(String customName : prefixByCustomName.keySet()){
					String prefix = prefixByCustomName.get(customName);
					BtmLoggers.btmLog.info("{} == {}" ,customName, prefix);
				}
			}
		}
		}catch(PointCutException e){			
		}
}
	

	
	public static boolean containsPointCut(String className){
		
		try{
		return methodsByClass.containsKey(className);
		}catch(PointCutException e){
		return false;
		}		
	}
	
	/**
	 * Returns the stored list itself, or null when the class was never registered.
	 */
	public static ArrayList getMethods(String className){
		try{
		return methodsByClass.get(className);
		}catch(PointCutException e){
		return null;
		}
	}
	
	public static String getCustomPrefix(String customName){
		try{
		return prefixByCustomName.get(customName);
		}catch(PointCutException e){
		return null;
		}
	}
	
	public static Hashtable getPrefixMap(){
		return prefixByCustomName;
	}
	
	/**
	 * Rebuilds the triple in the exact CLASS:METHOD:SIGNATURE text used by register. An
	 * unregistered triple gives "POJO".
	 */
	public static String resolveCustomName(String type,String methodName,String signature){
		try{
		StringBuffer buffer = new StringBuffer(type).append(":").append(methodName).append(":").append(signature);
		String val = customNameByTriple.get(buffer.toString());
		if(val != null){
			return val;
		}
		return "POJO";
		}catch(PointCutException e){
		return null;
		}
		
	}
	
	

	
}
