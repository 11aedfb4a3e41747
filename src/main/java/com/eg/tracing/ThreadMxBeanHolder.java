/*
 * Lazily fetches the JVM's ThreadMXBean from ManagementFactory under a class lock and caches it.
 * If the lookup throws, the error is logged, null is returned, and the next call tries again.
 */
package com.eg.tracing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadMxBeanHolder {
	
	private static ThreadMXBean threadMxBean;
	
	private ThreadMxBeanHolder(){
		
	}
	
	public static ThreadMXBean getThreadMxBean(){
		if(threadMxBean == null){
			synchronized(ThreadMxBeanHolder.class){
				if(threadMxBean == null){
					try {
						threadMxBean = ManagementFactory.getThreadMXBean();
					} catch (Exception e) {
						BtmLoggers.btmLog.error("Exceprion while initializing the ThreadMx Bean ");
					}
					
				}
			}
		}
		return threadMxBean;
	}

}
