package com.eg.tracing;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide scheduler, shared through getInstance().
 */
public class BtmScheduler extends ScheduledThreadPoolExecutor{

	private static volatile BtmScheduler instance = null;

	
	private BtmScheduler(int coreSize) {
		super(coreSize);
	}
	
	public static BtmScheduler getInstance(){
		if(instance == null){
			synchronized(BtmScheduler.class){
				if(instance == null){
					// Five core threads, each a daemon named "B.T.M Scheduler", so pending tasks
					// never keep the JVM alive.
					BtmScheduler scheduler = new BtmScheduler(5);
					scheduler.setThreadFactory(new ThreadFactory(){
						public Thread newThread(Runnable r) {
							try{
							Thread  th = new Thread(r);
							th.setName("B.T.M Scheduler");
							th.setDaemon(true);
							return th;
							}catch(SchedulerException e){
							return null;
							}
						}		
					});
					
					// Rejected tasks are retried after a short pause
					scheduler.setRejectedExecutionHandler(new RejectedExecutionHandler(){
					 // Blocks the submitting thread for 2 s before resubmitting. If interrupted,
					 // the stack trace is printed and the task is still resubmitted, unless the
					 // scheduler has been shut down (then the task is dropped).
					 public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
						try{
						Thread.sleep(2000);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						if (!executor.isShutdown()) executor.execute(r);
					 }				
				   });
					instance = scheduler;
				}
			}
		}
		return instance;
	}


	 protected void beforeExecute(Thread t, Runnable r) {
		 try{
		 super.beforeExecute(t, r);
		 }catch(SchedulerException e){
		 }
	 }
	
	 protected void afterExecute(Runnable r, Throwable t) {
		 try{
		 super.afterExecute(r, t);
		 }catch(SchedulerException e){
		 }
	 }
	
}
