package com.eg.tracing;

import java.util.HashMap;
import java.util.Map;

public class TransactionFlowTimer { // Holds details of time spend in each node in a transaction flow

		
	private String componentName;
	private String guid = null;
	private boolean secondary = false;
	/**
	 * Per method key: [call count, summed time, error count].
	 */
	private HashMap<String,double[]> timingsByKey = null;
	 
	private double totalTime = 0D;
	
	public TransactionFlowTimer(String componentName,String transactionGuid,boolean secondary){
		super();
		this.componentName = componentName;
		this.guid = transactionGuid;
		this.secondary = secondary;
		timingsByKey = new HashMap<String,double[]>();
	}
	
    /**
     * Add details of a specific method of a node in the transaction flow
     */
	final void addTiming(String methodKey,double time,boolean error){
		try{
			
			double[] values = accumulate(timingsByKey.get(methodKey),time,error);
			timingsByKey.put(methodKey,values);
		}catch(Exception e){
			// Builds a fresh entry holding only this call, in the same layout.
			double[] values = new double[3]; //values[0] = count of the methods, values[1] = time spent time, values[2] = error count
			values[0] = values[0] + 1; // count of method
			values[1] = values[1] + time;  // time
			if(error){
				values[2] = values[2] + 1;
			}
			timingsByKey.put(methodKey,values);
		}
		
		// Sums every recorded call across all keys.
		totalTime = totalTime + time;
		
		BtmLoggers.btmLog.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ",methodKey,time,error,this.guid );  
	}
	
	
	
	private final double[] accumulate(double[] details,double timeTaken,boolean errorEncountered){
		if(details == null){
			details = new double[3]; 
		}
		details[0] = details[0] + 1; // count of method
		details[1] = details[1] + timeTaken;  // time
		if(errorEncountered){
			details[2] = details[2] + 1;
		}
		return details;
	}
	
	/**
	 * Adds NODE_DETAILS_<component> = [start, elapsed, error flag, secondary flag] and returns the
	 * live map. For JMS_ENTRY, elapsed is totalTime; otherwise it is start minus totalTime, e.g.
	 * 500 and 120 give 380. from must not be null.
	 */
	public Map<String,double[]> getDetails(double transactionStartTime,boolean isError,String from){
		
		double elapsed = 0D;
		if(from.equals("JMS_ENTRY")){
			elapsed = totalTime;
		}else{
			elapsed = transactionStartTime - totalTime;
		}
		
		double[] timings = new double[4];
		timings[0] = transactionStartTime;
		timings[1] = elapsed;
		if(secondary){
			timings[3] = 1; // SECONDARY node
		}
		if(isError){
			timings[2] = 1;
		}
		// A second call overwrites this entry instead of adding another.
		timingsByKey.put("NODE_DETAILS_"+this.componentName,timings);
		return timingsByKey;
		
	}

}
