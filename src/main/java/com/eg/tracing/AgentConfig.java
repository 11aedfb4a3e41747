/*
 * Holds the process-wide agent connection settings and status flags as static fields, fills them
 * from properties through loadConfigFromProps, and turns the text replies the agent sends into
 * state changes. handleDiscoveryMessage and handleAgentMessage interpret the replies: a
 * discovery-prefixed reply stores the component GUID, an offload pong switches this JVM into
 * offload mode, and an unmonitored-host reply starts a background reachability checker.
 * checkAgentConnection compares lastActiveConnectionTime with maxWaitTime to disable collection
 * and stop the thread pool once the agent has been silent too long. sendComponentConfig and
 * sendNodeConfig write key/value maps to property files under one shared lock.
 */
package com.eg.tracing;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public final class AgentConfig {
	
	/**
	 * Property keys read by loadConfigFromProps, also named in the log message when a given value
	 * is rejected.
	 */
	private static final String transmitWorkersKey  = "TRANSMIT_WORKERS";
	private static final String eventQueueCapacityKey  = "EVENT_QUEUE_CAPACITY";
	
	/**
	 * handleAgentMessage enters offload mode only when the text before the first separator equals
	 * this reply, ignoring case.
	 */
	private static final String offloadPongMessage = "OFFLOAD - PONG";
	private static final String okMessage = "OK";						//Received when BTM is able to talk with eG Agent
	private static final String unmonitoredHostMessage = "UNMONITORED HOST";  //Received when BTM is not yet discovered by eG Agent
	private static final  String heartBeatOkMessage="HeartBeatCheck_OK";      //Received when BTM agent socket connectivity check request is accepted by agent
	
	static final String appRenameOk = "APP_RENAME_OK";
	static final String tierRenameOk = "TIER_RENAME_OK"; 
	
 	/**
 	 * Discovery replies start with this prefix, and the text after it is taken as the component
 	 * GUID.
 	 */
 	private final static String discoveredPrefix = "COMPONENT_DISCOVERD_";
	
	private static final int defaultTransmitWorkers  = 5;
	private static final int defaultQueueCapacity = 100000; 
	private static final int defaultAgentPort = 13700;
	
	  
	/**
	 * Start at the defaults and change only through the parse methods, which replace them with a
	 * positive parsed value or reset them to the default.
	 */
	private static int transmitWorkers	= defaultTransmitWorkers;
	private static int queueCapacity	= defaultQueueCapacity;
	
	private static String  agentIp        	= "127.0.0.1";   /* The IP address of agent is initialized to loopback address */
	private static String  applicationName	= "MyApp";   	  
	private static String  tierName         = "MyTier";   
	private static boolean autoNaming		= true;
	private static int     agentPort 		= defaultAgentPort;
	private static int     socketTimeout	= 1000;
	/**
	 * Recomputed by updateCollectorFlag whenever an IP or port is accepted, so it stays false
	 * until one of those setters succeeds.
	 */
	private static boolean collectorConfigured = false;
	private static boolean serverEnabled	= true;
	/**
	 * Status flags set by the message handlers and cleared through the reset methods; they are
	 * plain statics with no synchronization.
	 */
	private static boolean agentOk        	= false; 
	private static boolean offloadRunning 	= false; 
	private static boolean discovered       = false;		
	private static boolean guidReceived     = false;
	
	/**
	 * Milliseconds of agent silence that checkAgentConnection tolerates before disabling
	 * collection; the default 300000 is five minutes, and setMaxWaitTime replaces it with twice
	 * the test frequency.
	 */
	private static long maxWaitTime	=  300000; 
	/**
	 * -1 means no reference time yet, so the first checkAgentConnection call only records the
	 * current time.
	 */
	private static long lastActiveConnectionTime = -1; 
	/**
	 * Makes the unreachable warning and queue report fire once per outage; it is cleared when the
	 * agent answers again.
	 */
	private static boolean agentUnreachable = false;

	/**
	 * Returned by getAgentPortOrder when AGENT_PORT_ORDER is empty or cannot be read.
	 */
	private static final String defaultPortOrder[] = { "11700" , "12700" , "13700", "14700", "15700", "16700", "17700", "18700", "19700", "20700"};
	
	private static String nodeId = "NONE";   /* ID provided by user for this JVM (config.props) */
	
	/**
	 * Serializes writes to both property files, so sendComponentConfig and sendNodeConfig never
	 * write at the same time.
	 */
	private static final Object configLock = new Object();
	
	private AgentConfig() { }
	
	static int getTransmitWorkers() { return transmitWorkers; }
	/**
	 * Only reached from parseTransmitWorkers, which has already replaced non-positive counts with
	 * the default.
	 */
	private static void setTransmitWorkers(int noOfWorkers) { 
		
		transmitWorkers = noOfWorkers;
		BtmLoggers.btmLog.info("Assigning {} worker threads for sending data to eG Agent",transmitWorkers); 
	}
	
	static int getQueueCapacity() { return queueCapacity; }
	private static void setQueueCapacity(int qCapacity) {
		
		queueCapacity = qCapacity;
		BtmLoggers.btmLog.info("Assigning offLoad worker threads queue capacity as  : {}",queueCapacity); 
	}

	/**
	 * Example: a test frequency of 60000 gives a maxWaitTime of 120000, so silence lasting two
	 * test periods marks the agent unreachable.
	 */
	static void setMaxWaitTime(long testFrequency) {
		
		updateMaxWaitTime(testFrequency);
	}
	
	/**
	 * Returns AGENT_PORT_ORDER split on commas, or the default list. Entries are neither trimmed
	 * nor parsed, so "11700, 12700" yields " 12700" with a leading space. The result is a
	 * fixed-size Arrays.asList view, so callers cannot add or remove entries.
	 */
	static List getAgentPortOrder(){
		
        String portOrder[] = defaultPortOrder;
        String portOrderValue ="";
        
        List agtPortList = java.util.Arrays.asList(portOrder);
        
        try {
        	
        	portOrderValue = PropsManager.getProperty("AGENT_PORT_ORDER");
			// A null or empty property keeps defaultPortOrder.
			if (portOrderValue != null && portOrderValue.length() > 0 )  {
				
				portOrder = portOrderValue.split(",");
			}
			else { 
				BtmLoggers.btmLog.warn(" AGENT_PORT_ORDER empty , so using default port order :{} ",portOrder);			
			}
			
			agtPortList = java.util.Arrays.asList(portOrder);
			BtmLoggers.btmLog.info(" Given AGENT_PORT_ORDER : {}",agtPortList);
        
        } catch (Exception Ex) {
        	
        	// If any step throws, the list built from the defaults before the try is returned.
        	BtmLoggers.btmLog.debug(" Given AGENT_PORT_ORDER : {}",portOrderValue);
        	BtmLoggers.btmLog.warn(" Unable to parse AGENT_PORT_ORDER , so using default port order :{} ",portOrder,Ex);
        }
		return agtPortList;
	}
	
	
	private static void updateMaxWaitTime(long testFrequency) {
		
		maxWaitTime	=  testFrequency * 2;
		 	  
	 	BtmLoggers.btmLog.debug(" Assigned maxWaitTime is  : {} for the test frequency of {} ",maxWaitTime, testFrequency); 
	 
	}
	
	/**
	 * Called when a heartbeat reply arrives; it refreshes the time from which checkAgentConnection
	 * measures silence.
	 */
	private static void updateLastActiveTime(long lastActiveTime) {
		
		lastActiveConnectionTime = lastActiveTime;
		BtmLoggers.btmLog.trace(" Last Agent active connection Time : {} ", lastActiveConnectionTime);
	}
	
	/**
	 * Called with the outcome of a connection attempt. A success refreshes the timestamp and
	 * re-enables collection, while a failure acts only once the silence reaches maxWaitTime.
	 * Example: last active at 1,000,000 with maxWaitTime 300000, a failed check at 1,250,000 does
	 * nothing, but one at 1,300,000 disables collection and stops the pool.
	 */
	static void checkAgentConnection(boolean agtConnected) {
		
		// The first call only seeds the timestamp, whatever agtConnected says, so an early failure
		// cannot trip the timeout at once.
		if(lastActiveConnectionTime <= 0) {
			
			lastActiveConnectionTime = Clock.currentTime();
			agentUnreachable = false;
			return;
		}
		
		if(agtConnected) {
			
			lastActiveConnectionTime = Clock.currentTime();
			PropsManager.setBtmEnabled(true);
			agentUnreachable = false;
			BtmLoggers.btmLog.info("eG Java BTM is able to talk with eG Agent & lastActiveConnectionTime is {} ",new Date(lastActiveConnectionTime));
		}		
		else {
			
			long currentTime = Clock.currentTime();
			long timeDifference =  currentTime- lastActiveConnectionTime;
			
			if(timeDifference >= maxWaitTime) {
				
				PropsManager.setBtmEnabled(false);
				
				// The warning and queue-size report happen only on the change into the unreachable
				// state.
				if(!agentUnreachable) {
					
					BtmLoggers.btmLog.warn("eG Agent is not reachable from {} ", new Date(lastActiveConnectionTime));
					
					if(ThreadPoolManager.getInstance().size() > 0) {
						
						ThreadPoolManager.getInstance().stop();
						int qSize =  ThreadPoolManager.getInstance().size();
										
						BtmLoggers.btmLog.warn(" Clearing collected information to avoid performance overhead. Current Queue size is : {} ",qSize);
					}
				}
				agentUnreachable = true;
				ThreadPoolManager.getInstance().stop(); //always call stop method
			}
		}
	}	
	
	
	/**
	 * Null or empty input leaves the current count. Zero, negative or unparsable input resets it
	 * to the default. Example: "8" gives 8, "0" gives 5 with a log line, and "abc" gives 5
	 * silently.
	 */
	private static void parseTransmitWorkers(String noOfWorkers){
		
		if(noOfWorkers != null && noOfWorkers.length() > 0) {
			
			try {	
					int nWorkers =  Integer.parseInt(noOfWorkers);   
						    
					if(nWorkers > 0) {
						
						setTransmitWorkers(nWorkers);	
					}
					else {
						BtmLoggers.btmLog.info("Given value for {} is not valid, so considering default value",transmitWorkersKey);
						setTransmitWorkers(defaultTransmitWorkers);	
					}
			}
			catch(Exception ex) { setTransmitWorkers(defaultTransmitWorkers); }	
		}
	}
	
	/**
	 * Same rule as parseTransmitWorkers, with 100000 as the fallback capacity.
	 */
	private static void parseQueueCapacity(String offLoadQCapacity){
		
		if(offLoadQCapacity != null && offLoadQCapacity.length() > 0) {
			
			try {	
					int eventQCapacity =  Integer.parseInt(offLoadQCapacity);   
						    
					if(eventQCapacity > 0) {
						
						setQueueCapacity(eventQCapacity);	
					}
					else {
						
						 BtmLoggers.btmLog.info("Given value for {}  is not valid, so considering default value",eventQueueCapacityKey);
						 setQueueCapacity(defaultQueueCapacity);	
					}
			}
			catch(Exception ex) { setQueueCapacity(defaultQueueCapacity); }	
		}
	}
	
	/**
	 * Only runs from setAgentIp and setAgentPort after they accept a value; a port of 1024 or
	 * below clears the flag.
	 */
	private static void updateCollectorFlag(){
		
		if(agentIp != null && agentPort > 1024){
			
			collectorConfigured = true;
			BtmLoggers.btmLog.debug("Collector Agent IP & Port is - {} {} ",agentIp,agentPort);
		}
		else { collectorConfigured = false; }
	}
	  
	 /**
	  * Null or empty input is logged and keeps the current IP, which starts as the loopback
	  * address.
	  */
	 private static void setAgentIp(String agentIP){
		try {
			 if(agentIP != null && agentIP.length() > 0){
			   
		 		agentIp = agentIP;
		 		BtmLoggers.btmLog.debug("Collector AgentIP is assigned as : {} ",agentIp);
		 		 
		 		updateCollectorFlag();
			}
			else { BtmLoggers.btmLog.debug("Collector AgentIP is not valid {} ",agentIp);}
		}
		catch(ConfigException configEx) { }
		 
	  }
		
	  /**
	   * A port of 1024 or below is logged and ignored, keeping the previous port, but unparsable
	   * text resets the port to 13700. Only an accepted port is pushed to AgentChecker and
	   * refreshes the collector flag. Example: "900" keeps the current port, while "x" sets 13700.
	   */
	  private static void setAgentPort(String agentPortValue){
			if(agentPortValue != null && agentPortValue.length() > 0){
				
				try {
					int portValue =	 Integer.parseInt(agentPortValue);
					if(portValue > 1024){
						
						agentPort = portValue;
	 					AgentChecker.getInstance().setPort(agentPort);
						
	 					BtmLoggers.btmLog.debug("collectorAgentPort : {} ",agentPort);
	 					updateCollectorFlag();
					} 
					else { BtmLoggers.btmLog.debug("collectorAgentPort is not Valid :{} ",portValue); }  
				}catch(Exception ex) { 
					agentPort = defaultAgentPort; 
					BtmLoggers.btmLog.debug("collectorAgentPort is not Valid : {} , Assigning default value of {} ",agentPortValue,agentPort);
				} 
	 		}
	  }
	
	  /**
	   * Values of 1000 or less, and unparsable text, become 1000, so the timeout never drops below
	   * that floor; null or empty input keeps the current value.
	   */
	  private static void setSocketTimeout(String socketTimeOut){
			if(socketTimeOut != null && socketTimeOut.length() > 0){
				
				try {
					int sockTimeOut =	 Integer.parseInt(socketTimeOut);
					
					if(sockTimeOut > 1000){
						
						socketTimeout = sockTimeOut;
	 				} 
	 				else { socketTimeout = 1000; }
					
					BtmLoggers.btmLog.debug("Assigned SocketConnection TimeOut as {} ",socketTimeout);
	 			 
				}catch(Exception ex) { 
					socketTimeout = 1000;
					BtmLoggers.btmLog.debug("SocketConnection TimeOut is not Valid : {} , Assigning default value of  {} ",socketTimeOut,socketTimeout);
				} 
	 		}
	  }
	  
	  /**
	   * "none" in any case resets the name to MyApp, but only when the name differs from MyApp;
	   * otherwise it falls to the not-valid log. Null, empty and rejected values leave the name
	   * unchanged. Example: "none" while the name is "Orders" gives "MyApp".
	   */
	  static void setApplicationName(String applName){
			try {
				  if(applName != null && applName.length() > 0 && !applName.equalsIgnoreCase("none")){
		   
			 		applicationName = applName;
			 		BtmLoggers.btmLog.debug("Application Name is assigned as : {} ",applicationName);
	    	}
			  else if((applName != null && applName.equalsIgnoreCase("none")) && (!(applicationName.equals("MyApp")))){
	 			
	 			applicationName = "MyApp";
	 			BtmLoggers.btmLog.debug("Application Name is assigned as : {} ",applicationName);
	 		}
			  else { BtmLoggers.btmLog.debug("Application Name is not valid {} ",applName);}
				 
			} catch(Exception ex) {
				
				BtmLoggers.btmLog.warn("Application Name is not valid {} ",ex);
			}
	  }
	  
	  /**
	   * Same rule as setApplicationName with MyTier as the default, except the current name is
	   * compared with MyTier ignoring case.
	   */
	  static void setTierName(String tName){
			try {
				if(tName != null && tName.length() > 0 && !tName.equalsIgnoreCase("none")){
		   
			 		tierName = tName;
			 		BtmLoggers.btmLog.debug("Tier Name is assigned as : {} ",tierName);
	 		}
				else if ((tName != null && tName.equalsIgnoreCase("none")) && (!(tierName .equalsIgnoreCase("MyTier")))){
		 			
		 			tierName = "MyTier";
		 			BtmLoggers.btmLog.debug("Tier Name is assigned as : {} ",tierName);
		 		}
				else { BtmLoggers.btmLog.debug("Tier Name is not valid {} ",tName); }
				 
			}catch(Exception ex) {
				
				BtmLoggers.btmLog.warn("Tier Name - {} - is not Valid {}", tName,ex);
			}
	  }
	  
 
	  /**
	   * Accepts yes/true and no/false in any case. Any other non-empty value leaves autoNaming
	   * unchanged, but the current value is still logged.
	   */
	  static void setAutoNaming(String aNaming){
			 try {
				  
				 if(aNaming != null && aNaming.length() > 0){
					 
					if(aNaming.equalsIgnoreCase("yes") || aNaming.equalsIgnoreCase("true")) { autoNaming = true; }
					else if(aNaming.equalsIgnoreCase("no") || aNaming.equalsIgnoreCase("false")) {autoNaming = false; }
					 
			 	BtmLoggers.btmLog.debug("AutoNaming value is set as : {}",autoNaming);
			 	} 
			 	else { BtmLoggers.btmLog.debug("AutoNaming value is not valid {} " ,aNaming); }
	
			}catch(Exception ex) {
				
				BtmLoggers.btmLog.warn("AutoNaming value {}  is not Valid {} ",aNaming ,ex);
			}
	  }
	  
	  static boolean isAutoNaming(){ return autoNaming; } 
	  static boolean isCollectorConfigured(){ return collectorConfigured; }

	  static String getAgentIp() { return agentIp; }
	  static String getApplicationName() { return applicationName; }
	  static String getTierName() { return tierName; }
	  
	  static int getAgentPort() { return agentPort; }
	  static int getSocketTimeout() { return socketTimeout; }
	  
	  static void setServerEnabled(boolean serverTaskEnabled) { serverEnabled = serverTaskEnabled; }  
	  public static boolean isServerEnabled() { return serverEnabled;	  }
	  
	  
	  public static boolean isDiscovered(){ return discovered; } 
	  static void resetDiscovered() { discovered = false; }
	  
	  public static boolean isGuidReceived(){ return guidReceived; }
	  static void resetGuidReceived() { guidReceived = false;  }
			  				  
	  public static boolean isOffloadRunning() { return offloadRunning; }
	  static void resetOffloadRunning() {	offloadRunning = false; }
	  
	  public static boolean isAgentOk() { return agentOk; }
	  static void resetAgentOk() { agentOk = false; }
	  
	  /** Receive Discovery message from eG Agent and parse */
	  static boolean handleDiscoveryMessage(String agentMessage,AgentConnection agtConn,String threadName) {
	  
		// The literal text "null" and the empty string count as no reply and return false.
		if(!(agentMessage.equals("null")) && !(agentMessage.equals(""))) {
			
			// Only a discovery-prefixed reply returns true here. Every other reply goes to
			// handleAgentMessage for its side effects, and this method still returns false even
			// when that call accepts the reply, for example OK or an offload pong.
			if(agentMessage.startsWith(discoveredPrefix)){
				
				// replace removes every occurrence of the prefix, not only the leading one. A
				// reply that is just the prefix leaves an empty GUID and is rejected.
				String componentGUID = agentMessage.replace(discoveredPrefix, "");
				if(componentGUID.equals("")){
					
					BtmLoggers.btmLog.warn("Found Invalid message from eG Agent during Discovery - {}.",agentMessage);
					return false;
				}
			
				PropsManager.setBtmEnabled(true);
				setServerEnabled(true);
				guidReceived = true;
				discovered = true; 
				
				// The GUID is written to the component config file as well as setting the
				// in-memory flags.
				HashMap configFileMap = new HashMap();
				configFileMap.put("COMPONENT_GUID",componentGUID);
				BtmLoggers.btmLog.info("Found JVM GUID for this JVM during Discovery - {}.",componentGUID);
				sendComponentConfig(configFileMap);
				return true;
			}
			 
			// Passes the configured agent port, which enableOffloadMode hands to setAgentPort if
			// the reply is an offload pong.
			if(!handleAgentMessage(agentMessage,agtConn, getAgentPort(), threadName))
				BtmLoggers.btmLog.warn("Found Invalid message from eG Agent during Discovery - {}.",agentMessage);
	 	}
		return false;
	}
	  
	  
	 /**
	  * Returns true for OK, heartbeat OK and a well-formed offload pong; the unmonitored-host
	  * reply and unknown replies return false. Exact replies match ignoring case, but the pong
	  * check first uses a case-sensitive startsWith and then a case-insensitive compare of the
	  * first split segment.
	  */
	 static boolean handleAgentMessage(String agentMessage,AgentConnection agtConn, final int port ,String threadName){
	
		if(agentMessage != null && !(agentMessage.equals("null")) && !(agentMessage.equals(""))){
	
			if(agentMessage.equalsIgnoreCase(okMessage)){
				
				agentOk = true; 
				BtmLoggers.btmLog.debug("Received [OK] from eG Agent by the thread - {} ", threadName);
				return true;
			}
			// A heartbeat reply only refreshes lastActiveConnectionTime and does not set agentOk.
			if(agentMessage.equalsIgnoreCase(heartBeatOkMessage))
			{
				updateLastActiveTime(Clock.currentTime());
				return true;
			}
	
			if(agentMessage.startsWith(offloadPongMessage)) {
	
				// Splitting lets a pong that carries extra segments still match. Text that merely
				// starts with the prefix, such as the prefix plus more characters with no
				// separator, fails the equality check and returns false.
				String[] ptMessages = agentMessage.split("!;-;!");
	 			if((ptMessages[0].equalsIgnoreCase(offloadPongMessage))){
					
						BtmLoggers.btmLog.debug("Received {} from eG Agent, marking this JVM running as OFFLoad mode.", offloadPongMessage);
						// The port passed to handleAgentMessage becomes the new agent port inside
						// enableOffloadMode.
						enableOffloadMode(agtConn,String.valueOf(port));
						return true;
				}
	 			else { return false; }
			}
			else if(agentMessage.equalsIgnoreCase(unmonitoredHostMessage)){
				
				showUnmonitoredSuggestions();
				return false;
			}
	 	}
		return false;
	}
	
	/**
	 * Logs troubleshooting hints when warn logging is on. It then starts a daemon checker thread
	 * in OFFLOAD mode, but only while the checker is idle, so repeated unmonitored replies do not
	 * start extra threads. serverEnabled, offloadRunning and agentOk are cleared before the thread
	 * starts.
	 */
	private static void showUnmonitoredSuggestions() {
				
		if(BtmLoggers.btmLog.isWarnEnabled()) {
		
			BtmLoggers.btmLog.warn("----------------------------------------------------------------------------------");
			BtmLoggers.btmLog.warn("             Suggestion(s) : Why Java BTM metrics are not reporting?              ");
			BtmLoggers.btmLog.warn("----------------------------------------------------------------------------------");
			BtmLoggers.btmLog.warn("  1. Verify this JVM (or) Server is monitored by eG Manager.");
			BtmLoggers.btmLog.warn("  2. Verify Java BTM test(s) are enabled for this JVM.");
			BtmLoggers.btmLog.warn("  3. Verify this JVM is assigned with valid GUID {} & NODE ID {} by referring config.props file.",PropsManager.getComponentGuid(), getNodeId());
			BtmLoggers.btmLog.warn("  4. Not reporting Java BTM metrics due to recent restart of eG Agent. Pls, wait until BTM Test(s) are initialized.");
			BtmLoggers.btmLog.warn("  5. Restarting eG Agent may solve the issue.");
			BtmLoggers.btmLog.warn("----------------------------------------------------------------------------------");
		}
			  
		AgentReachabilityChecker checker = AgentReachabilityChecker.getInstance();
		if(checker.getState().isIdle()){
			
			checker.setState(CheckMode.OFFLOAD);			
			serverEnabled = false;
 			offloadRunning = false;
 			
 			String newThreadName = "eGInfinite OFFLoad Check";
			agentOk = false;
			Thread checkerThread = new Thread(checker,newThreadName);
 			checkerThread.setDaemon(true);
 			checkerThread.start();
 			
 			BtmLoggers.btmLog.warn(" {} Started, when this JVM is not monitored by eG Agent either OFFLoad or Non-OFFLoad mode",newThreadName);
		}			 		
	 }

		
	 
	/**
	 * Steps run in order: the flags and port are updated first, then the push mode and port are
	 * written to the component config, the connection is switched to offload, the non-offload
	 * server is stopped if it was started, a new property-file tracker is started, and the thread
	 * pool singleton is created.
	 */
	private static void enableOffloadMode(AgentConnection agtConn,final String apiPort) {
		try {
			PropsManager.pollingEnabled = false;
			PropsManager.setBtmEnabled(true);
			
			agentOk = true;
			offloadRunning = true;
	 		setServerEnabled(true);
	 		setAgentPort(apiPort);
	 			 		
	 		BtmLoggers.btmLog.info("eG Agent OFFLoad Port (new) {} is assigned for this JVM.", apiPort);
	 		
	 		HashMap configFileMap = new HashMap();
	 		configFileMap.put("PUSH_TO_AGENT_MODE","true");
	 		configFileMap.put("BACKWARD_COMPATIBILITY_CHECK","false");
	  		configFileMap.put("AGENT_PORT",apiPort);   	//offload agent port
	 
	 		sendComponentConfig(configFileMap);
	 		
	 		agtConn.setOffloadMode(true);

	 		/* BTM Non-offload mode shutdown because this JVM running in OFFLoad mode.  */ 
	 		if((null != BtmBootstrap.btmServer) && BtmBootstrap.started) {	BtmBootstrap.stopBtm(); }
	 		
	 		BtmLoggers.btmLog.debug("This JVM is running in OFFLoad mode, shutting down Non-Offload mode.");
	 		
	 		// The daemon Timer does not keep the JVM alive on its own.
	 		PropertyFileTracker.timer = new Timer("PropFilesTracker", true);
	 		PropertyFileTracker.trackerTask = new PropsWatcherTask();				 
	 		PropertyFileTracker.start();
	 		
	 		/* Initialize ThreadPoolManager for OFFLoad mode */
	 		BtmLoggers.btmLog.debug("Initializing Java BTM ThreadPool Manager & Worker Threads for OFFLoad mode.");
	 		// Called only to create the singleton; the returned instance is discarded.
	 		ThreadPoolManager.getInstance();
		}catch(ConfigException configEx) { }
		
	}
	
	/**
	 * Reads each setting in a fixed order. Each setter ignores null or empty values, so missing
	 * properties keep their current values. An exception from any step skips every setting after
	 * it and is logged.
	 */
	static void loadConfigFromProps() {
	
		try { 	
				parseTransmitWorkers(PropsManager.getProperty(transmitWorkersKey));
				parseQueueCapacity(PropsManager.getProperty(eventQueueCapacityKey));
				
				/* Load Collector configs from props */
				setNodeId(PropsManager.getProperty("NODE_ID"));

				setAgentIp(PropsManager.getProperty("AGENT_IP"));
				setAgentPort(PropsManager.getProperty("AGENT_PORT"));
				setSocketTimeout(PropsManager.getProperty("AGENT_SOCKET_TIMEOUT"));
				setApplicationName(PropsManager.getProperty("APPLICATION_NAME"));
				setTierName(PropsManager.getProperty("TIER_NAME"));
				setAutoNaming(PropsManager.getProperty("AUTO_NAMING"));
		
		} catch(Exception Ex) {
			
			BtmLoggers.btmLog.warn(" Unable to update offload configs from props file {}",Ex );
		}
		
	}
	
	/**
	 * Returns without writing for an empty map or when ensureFileExists reports false. The
	 * component file is written with a header line and a final argument of false.
	 */
	public static void sendComponentConfig(HashMap configData) {
		
		if (configData.size() == 0) return;
		
		// Check for the existence of the config file
		if (!PropsManager.ensureFileExists(PropsManager.configFile)) return;
		
		synchronized (configLock)
		{
			PropsManager.writePropsFile(PropsManager.configFile, configData, "Please, Don't edit below config for the component", false);
		}
	}
	
	/**
	 * Same guards as sendComponentConfig, but it writes the custom file with no header and a final
	 * argument of true.
	 */
	public static void sendNodeConfig(HashMap configData) {
		
		if (configData.size() == 0) return;
		
		// Check for the existence of the config file
		if (!PropsManager.ensureFileExists(PropsManager.customFile)) return;
		
		synchronized (configLock) 
		{
			PropsManager.writePropsFile(PropsManager.customFile,configData,null,true);
		}
	}
	
	/**
	 * Null or empty IDs are logged and ignored, so nodeId stays "NONE" until a valid ID is given.
	 */
	static void setNodeId(String idGiven) {
		
		if( idGiven == null || idGiven.length() == 0) {
			
			BtmLoggers.btmLog.warn("Invalid Node ID for this JVM - {}",idGiven);
		}
		else {
			
			nodeId = idGiven;
			BtmLoggers.btmLog.info("This JVM is assigned with an ID: {}",nodeId);
		}
	}
	
	public static String getNodeId() { return nodeId; }
}
