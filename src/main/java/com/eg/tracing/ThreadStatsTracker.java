/*
 * Measures one thread's CPU, blocked and waited time between two samples. Construct the tracker on
 * the monitored thread, call sampleThreadStats(true) before the work and (false) after, then read
 * the getters. Static flags, set from strings, choose which kinds are sampled. The static block
 * records in SharedStore when the JVM lacks CPU timing or contention monitoring, and the affected
 * getters then return -100. A value stays -5 when its kind is not tracked or a sample is missing.
 */
package com.eg.tracing;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadStatsTracker {
	
	private static boolean cpuTrackingEnabled = false;

	private static boolean contentionTrackingEnabled = false;
	
	/**
	 * -5 marks "not sampled"; the getters compute a difference only when both ends are > -1.
	 */
	private long blockedTimeAtStart = -5, blockedTimeAtEnd = -5, 
			waitedTimeAtStart = -5, waitedTimeAtEnd = -5
			, cpuTimeAtStart = -5, cpuTimeAtEnd = -5; 
	
	private long cpuTimeMs = -5, blockedTimeMs = -5, waitedTimeMs = -5;
	
	/**
	 * Captured at construction; later samples read this thread's figures whichever thread calls
	 * them.
	 */
	private long threadId = -1;
	
	private static boolean cpuTimeUnsupported = false;
	
	private static boolean contentionUnsupported = false;


	static{
		
		ThreadMXBean tmb = ThreadMxBeanHolder.getThreadMxBean();
		
		if(!tmb.isThreadCpuTimeSupported()){
			cpuTimeUnsupported  = true;
			SharedStore.getStore().put("cpuTimeNotSupported", "true");
		}
		
		if(!tmb.isThreadContentionMonitoringSupported()){
			contentionUnsupported  = true;
			SharedStore.getStore().put("blockedWaitedTimeNotSupported", "true");
		}
		
	}

	public ThreadStatsTracker() {
		
		try{

		threadId = Thread.currentThread().getId(); 
		
		}catch(Exception e) {
			
		}

	}

	
	
	public static boolean isContentionTrackingEnabled() {
		return contentionTrackingEnabled;
	}

	/**
	 * A null or empty value leaves the setting unchanged; otherwise only "true", in any case,
	 * enables it.
	 */
	public static void setContentionTracking(String contentionTracking) {

		if(contentionTracking != null && contentionTracking.length() >0 ){

		if (contentionTracking.equalsIgnoreCase("true") )
			contentionTrackingEnabled = true;
		else
			contentionTrackingEnabled = false;
		}
	}

	public static boolean isCpuTrackingEnabled() {
		return cpuTrackingEnabled;
	}

	public static void setCpuTracking(String cpuTracking) {
		try{
		if(cpuTracking != null && cpuTracking.length() >0){
		if (cpuTracking.equalsIgnoreCase("true"))
			cpuTrackingEnabled = true;
		else
			cpuTrackingEnabled = false;
	}
		}catch(ThreadStatsException e){
		}
	}

	/**
	 * ThreadMXBean CPU time is in nanoseconds and the division truncates; for example, 5,000,000
	 * to 12,500,000 ns gives 7 ms.
	 */
	public long getCpuTimeMs() {
		
		if(cpuTimeAtEnd > -1 && cpuTimeAtStart > -1 )
			cpuTimeMs = (cpuTimeAtEnd - cpuTimeAtStart) / (1000 * 1000);
		
		return cpuTimeMs;
	}

	/**
	 * ThreadInfo blocked and waited times are already in milliseconds and are -1 while contention
	 * monitoring is off, which fails the > -1 test.
	 */
	public long getBlockedTimeMs() {
		
		if(blockedTimeAtEnd > -1 && blockedTimeAtStart > -1)
			blockedTimeMs = blockedTimeAtEnd - blockedTimeAtStart;
		
		return blockedTimeMs;
		
	}

	public long getWaitedTimeMs() {

		try{

			if(waitedTimeAtEnd > -1 && waitedTimeAtStart > -1)
				waitedTimeMs = waitedTimeAtEnd - waitedTimeAtStart;
		
		return waitedTimeMs;
		
		}catch(ThreadStatsException e){
			
			return 0;
		}
		
	}
	
	//assuming this is running in the same thread as the method it is monitoring
		public void sampleThreadStats(boolean start){
			
			try{
			
			ThreadMXBean tmb = ThreadMxBeanHolder.getThreadMxBean();
			
			sampleCpuTime(start, tmb);
			sampleContention(start,tmb);
			
			} catch(ThreadStatsException e){
			}
			
		}
		
		private final void sampleCpuTime(boolean start, ThreadMXBean tmb){
						
			if(cpuTimeUnsupported){
				cpuTimeMs = -100;
				return;
			}
			if(cpuTrackingEnabled){
				
				try{

				// Enables CPU timing for the whole JVM on first use.
				if(!tmb.isThreadCpuTimeEnabled())
					tmb.setThreadCpuTimeEnabled(true);
			
				if(start)
			       cpuTimeAtStart = tmb.getThreadCpuTime(threadId);
				else
					cpuTimeAtEnd =  tmb.getThreadCpuTime(threadId);					
				} catch(Exception e){
					
					BtmLoggers.btmLog.warn("Exception occured while tracking Thread CPU Time {} ",e); 
				}
			}
			
		}
		
		private final void sampleContention(boolean start, ThreadMXBean tmb){
			
			if(contentionUnsupported){
				blockedTimeMs = -100;
				waitedTimeMs = -100;
				return;
			}
			
			if(contentionTrackingEnabled){
				
				try{
				
				if(!tmb.isThreadContentionMonitoringEnabled())				
					tmb.setThreadContentionMonitoringEnabled(true);
			
				// getThreadInfo returns null once the thread has ended; no sample is taken then.
				ThreadInfo ti = tmb.getThreadInfo(threadId); 
						
				if(ti != null){
					if(start){
						blockedTimeAtStart = ti.getBlockedTime();
						waitedTimeAtStart = ti.getWaitedTime();			
					}else{
						blockedTimeAtEnd   = ti.getBlockedTime();
						waitedTimeAtEnd = ti.getWaitedTime();
					}				
				}
				
				}catch(Exception e){
					BtmLoggers.btmLog.warn("Exception occured while tracking ThreadContentionMonitoring {}",e);
				}
			}			
			
		}
	
	
}
