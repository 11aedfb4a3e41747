/*
 * Runs as a singleton Runnable that, in the mode set through setState, keeps starting AgentChecker
 * on new daemon threads. In OFFLOAD mode it loops until AgentConfig reports the agent confirmed;
 * in DISCOVERY mode it loops until a GUID is received. When either loop ends, the mode goes back
 * to NONE. Each loop first waits a short delay, then waits longer retry delays and counts attempts
 * in rep. The offload loop also stops the ThreadPoolManager queue when it holds more than 500
 * entries. setState must be called before the thread runs, because run does nothing in any other
 * mode.
 */
package com.eg.tracing;

public final class AgentReachabilityChecker implements Runnable{

	
	
	/**
	 * Set true on entry to each loop so the first wait uses the short delay. It is cleared after
	 * that wait, so every later wait uses the retry delay.
	 */
	private boolean sleepPending = false;
	private CheckMode state = CheckMode.NONE;
	private static AgentReachabilityChecker instance;
	
	private AgentReachabilityChecker(){
	}
	
	public static AgentReachabilityChecker getInstance(){
		if(instance == null){
			synchronized(AgentReachabilityChecker.class){
				if(instance == null){
					instance = new AgentReachabilityChecker();
				}
			}
		}
		return instance;
	}

	public CheckMode getState() {
		return state;
	}

	public void setState(CheckMode state) {
		try{
		this.state = state;
		}catch(ReachabilityException e){
		}
	}

	public void run() {
		try{	
		String name = "["+ Thread.currentThread().getName()+"]";
		
		if(state == CheckMode.DISCOVERY){
			runDiscoveryLoop(name);
			
			// The mode goes back to NONE only after the loop exits, so a later run does nothing
			// until setState is called again.
			state = CheckMode.NONE;
		}else if(state == CheckMode.OFFLOAD){
			runOffloadLoop(name);
			state = CheckMode.NONE;
		}
		
		}catch(ReachabilityException e){
		}
	}
	
	private final void runOffloadLoop(String name){
		long sleepTimeInMS = 20*1000L;
		long retrySleepTimeInMS = 3*60*1000L;
		
		int rep = 1;
		
		sleepPending = true;
		AgentChecker agentChecker = null;
		Thread finderThread = null;
		while(!AgentConfig.isAgentOk()){
			try {
				BtmLoggers.btmLog.trace("{}  Is this JVMGUID / NodeID validated by eG Agent? {} " , name ,AgentConfig.isAgentOk());
				agentChecker = AgentChecker.getInstance();
				// A finder thread starts only when AgentChecker is idle, so an attempt still in
				// progress is never duplicated by this loop.
				if(agentChecker.getMode().isIdle()){
					agentChecker.setMode(CheckMode.OFFLOAD);
					finderThread = new Thread(agentChecker,"OFFLoad PortNo Finder " + rep);
					finderThread.setDaemon(true);
					finderThread.start();
				}
			} catch (Exception e) {
				AgentConfig.resetOffloadRunning();
				BtmLoggers.btmLog.warn(name+"Exception while trying to find OFFLoad Port No. of eG Agent. ",e);
			}finally{
				int queueSize = ThreadPoolManager.getInstance().size();
				BtmLoggers.btmLog.debug("{} eG BTM Queue : Current size {} " ,name ,queueSize);
				// For example, at 501 queued entries the queue is stopped on this pass, whatever
				// the value of rep.
				if(queueSize > 500){
    				BtmLoggers.btmLog.warn("{} eG BTM Queue size reached maximum threashold size of [500] while agent not reachable. To avoid overhead, going to clear collected data.!!!",name);
    				// The BTM queue is cleared to avoid the overhead of the collected data
    				ThreadPoolManager.getInstance().stop();
    				BtmLoggers.btmLog.warn("{} eG Java BTM cleared collected data from the queue.!!!",name);
    				
				}
				
				//If agent not reachable even after couple of attempts, BTM queue will be cleared
				if(rep > 3){
					BtmLoggers.btmLog.warn("{} eG Agent not reachable for couple of attempts. So, going to clear collected data.!!!",name);
					ThreadPoolManager.getInstance().stop();
					PropsManager.setBtmEnabled(false);
					AgentConfig.setServerEnabled(false);
					BtmLoggers.btmLog.warn("{} eG Java BTM cleared collected data from the queue.!!!",name);
					rep = 1; // Reset
				}
			}
			//put sleep time between each check
			if ( sleepPending ){
				try {
					BtmLoggers.btmLog.info("{} eG Java BTM will try to find the OFFLoad port after 20 seconds.!!!",name);
					Thread.sleep( sleepTimeInMS );
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("{} Unable to do sleep {}" , name ,e);
				}
				
				sleepPending = false;
				// Skips the retry check on the first pass, so the loop re-checks after only 20 s.
				continue;
			}
			// The 3-minute wait and the rep increment happen only while no offload check is marked
			// running; otherwise the loop goes straight back to re-checking.
			if(!AgentConfig.isOffloadRunning()){
				try {
					BtmLoggers.btmLog.info("{} eG Java BTM will try to find the OFFLoad port after 3 minutes.!!! ",name);
					Thread.sleep( retrySleepTimeInMS );
					rep++;
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("{} Unable to do sleep {} " , name ,e);
				}
			}
		}
	
	}
	
	private final void runDiscoveryLoop(String name){
		long sleepTimeInMS = 15*1000L;
		long retrySleepTimeInMS = 1*60*1000L;
		AgentChecker agentChecker = null;
		Thread discoveryChecker = null;
		int rep = 1;
		sleepPending = true;
		// Same pattern as the offload loop with 15 s and 1-minute delays, but here rep only names
		// the thread and has no limit. The waits sit in finally, so they also run after an
		// exception.
		while(!AgentConfig.isGuidReceived()){
			
		try {			
			agentChecker = AgentChecker.getInstance();
			if(agentChecker.getMode().isIdle()){
				agentChecker.setMode(CheckMode.DISCOVERY);
				discoveryChecker = new Thread(agentChecker,"Discovery_Checker_" + rep);
				discoveryChecker.setDaemon(true);
				discoveryChecker.start();
			}
			
			}catch(Exception e){
				AgentConfig.resetDiscovered();
				BtmLoggers.btmLog.warn("{} Exception in Contacting agent {}",name,e);
			} finally {
				if ( sleepPending ){
					try {
						BtmLoggers.btmLog.info("{}  Infinite Discovery check : Waiting for 15 secs and will retry  ",name);
						Thread.sleep( sleepTimeInMS );
					} catch (InterruptedException e) {
						BtmLoggers.btmLog.warn("{}  Unable to do sleep {} " , name , e);
					}
					
					sleepPending = false;
				} else if ( !AgentConfig.isDiscovered() ){
					try {
						BtmLoggers.btmLog.info("{} Infinite Discovery check : Waiting for 1 minutes and will retry  ",name);
						Thread.sleep( retrySleepTimeInMS );
						rep++;
					} catch (InterruptedException e) {
						BtmLoggers.btmLog.warn("{} Unable to do sleep {}",name,e);
					}
				}
			}		
		}
}
	
}
