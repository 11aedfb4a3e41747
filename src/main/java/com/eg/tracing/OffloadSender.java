/*
 * Drains a shared bounded queue on a worker thread and forwards each item to an agent over a
 * socket. Each item goes out as an int length followed by the serialized bytes, and the agent's
 * one-object reply is then read. run loops forever: it idles while the server is disabled, starts
 * a port-finder thread after a failure, connects, and sends MethodInfo, JVMMetricData or String
 * items until an error or disablement ends the connection. Replies may carry configuration maps
 * that are applied locally, and their acknowledgements are queued back as strings for the same
 * loop to send. The static failure flag and port-finder lock are shared by every instance.
 */
package com.eg.tracing;

import com.eg.jvmmonitor.JVMMetricData;
import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class OffloadSender implements Runnable {

	// Worker thread that acts as an offload client

	private BoundedQueue<Object> queue;
	/**
	 * Holds the item being sent until the agent answers OK, so a socket error can put it back on
	 * the queue; pendingHeartBeat does the same for strings.
	 */
	private MethodInfo pendingMethodInfo = null;
	private String pendingHeartBeat=null;

	private static final String jvmGuidKey = "JvmGUID";
	private static final String nodeIdKey = "NodeID";
	/**
	 * Static, so a failure seen by any sender makes every sender's next outer pass go through the
	 * port-finder wait.
	 */
	private static boolean sendFailed = false;

	private static final String offloadConfigOkToken = "OFFLOAD_CONFIG_OK";
	private static final String offloadCpcConfigOkToken = "OFFLOAD_CPC_CONFIG_OK";

	private static final long sendPauseMs = 1000L;
	private static final long idleWaitMs = 60000L;
	private static final long retryWaitMs = 30000L;
	private static final long shortWaitMs = 10L;
	private static final long loopWaitMs = 100L ;

	/**
	 * Map a name from the agent to the token sent back in the acknowledgement; a name not in the
	 * map gives null.
	 */
	private static final HashMap<String, String> btmPropsOkByApp = new HashMap<String, String>(2);
	private static final HashMap<String, String> btmThreshOkByApp = new HashMap<String, String>(2);
	 
	static {
		try {
			btmPropsOkByApp.put("BusinessTransTest", "BTM_PROPS_OK");
			btmPropsOkByApp.put("KBusinessTransTest", "KBTM_PROPS_OK");
			
			btmThreshOkByApp.put("BusinessTransTest", "BTM_THRESH_OK");
			btmThreshOkByApp.put("KBusinessTransTest", "KBTM_THRESH_OK");
		} catch (OffloadInitException e) {

		}
	}
	
	/**
	 * Lets only one caller at a time start a port finder; others return at once instead of
	 * waiting.
	 */
	private static final ReentrantLock portFinderLock = new ReentrantLock();

	public OffloadSender(BoundedQueue<Object> q) {
		queue = q;
	}
	
	@Override
	public void run(){
		
		String tag = "[" + Thread.currentThread().getName() + "]";
		
		AgentConnectionOpener agentConn = new AgentConnectionOpener();
		
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		
		AgentConnection aconn = null;
		
		while (true) {

			try {
				
				BtmLoggers.btmLog.debug("{} Zeta Java BTM able to send offload data? {} ", tag,AgentConfig.isServerEnabled());
				
				if (!AgentConfig.isServerEnabled()) {

					sleep(idleWaitMs);
					
					continue;

				}

				// Set by any send error to leave the inner send loop and close this connection.
				boolean shouldClose = false;
				
				//disconnect from current agent and try connecting to a new agent if send failed
				while (sendFailed) { 
										
					// While the previous round failed: start a port finder (it returns early if
					// one is running), wait 30 s, and clear the flag. The offload-running state is
					// reset only when both checkers are idle.
					startPortFinder(tag);
										
					sleep(retryWaitMs);
					
					sendFailed = false;
					
					if(AgentReachabilityChecker.getInstance().getState().isIdle() 
										&& AgentChecker.getInstance().getMode().isIdle())
					{
						AgentConfig.resetOffloadRunning();
					}
					
					
				}
				
				// If the connection is not established, sendFailed is set and the pass restarts,
				// so the next pass waits in the port-finder loop before reconnecting.
				aconn = agentConn.connect(false,AgentConfig.getAgentPort());
				
				if (aconn.isEstablished()){
					sendFailed = false;				

				out = agentConn.openOutputStream(aconn,tag);
				
				// The input stream is opened only after the output stream; the send loop below
				// needs both.
				if (out != null){
					
					in = agentConn.openInputStream(aconn,true,tag);
				}
				
				// The endpoint text, such as "[name]-host:port", is passed to the send methods in
				// place of the plain tag for logging.
				StringBuilder sb = new StringBuilder();
				sb.append(tag).append("-").append(aconn.getInetAddress()).append(":").append(aconn.getLocalPort());
				String connEndPoint = sb.toString();				

				// Sends at most one queued item per pass. An empty queue costs a 10 ms sleep, and
				// the loop ends on an error or when the server is disabled.
				while (!shouldClose && (out != null && in != null) && AgentConfig.isServerEnabled()) {
					
					try{

					Object data = queue.poll();

					if (data != null) {

						// Items of any other type are polled and dropped without being sent.
						if (data instanceof MethodInfo)
							sendMethodInfo((MethodInfo)data, in, out, connEndPoint,aconn);

						else if (data instanceof JVMMetricData)
							sendJvmMetrics((JVMMetricData)data, in, out, connEndPoint,aconn);
						
						else if (data instanceof String)
							sendHeartBeat((String)data, in, out, connEndPoint,aconn);

					} else {

						sleep(shortWaitMs);
					}
					
					} catch (SocketException e){

						// A socket error ends this connection and marks the sender failed. The
						// item that was mid-send, if any, is offered back to the queue and both
						// pending fields are cleared.
						sendFailed = true;					
						BtmLoggers.btmLog.error("{} Failed to send data to Zeta Agent {} ", tag, e);
						
						shouldClose = true;
						
						if (this.pendingMethodInfo != null) {
							queue.offer(pendingMethodInfo);
							BtmLoggers.btmLog.warn(" Enqueued data which is failed to send. Current Queue size : {} ",
									queue.size());
							BtmLoggers.btmLog.trace(" Failed to send the Minfo for the GUID : {} ", 
									pendingMethodInfo.getGuidString());
						}
						
						if (this.pendingHeartBeat != null) {
							queue.offer(pendingHeartBeat);
							BtmLoggers.btmLog.warn(" Enqueued HeartBeat data[{}] which is failed to send. Current Queue size : {} ",pendingHeartBeat,
									queue.size());
							BtmLoggers.btmLog.trace(" Failed to send the HeartBeat for the GUID : {} ", 
									pendingHeartBeat);
						}
						
						pendingMethodInfo = null;
						pendingHeartBeat = null;
						
					} catch (NullPointerException e) {
						// A NullPointerException ends the connection without setting sendFailed,
						// so the next pass reconnects without the 30 s port-finder wait.
						BtmLoggers.btmLog.error("{}  Failed to send data to Zeta Agent ", tag, e);
						shouldClose = true;
					}catch (Exception e){
						shouldClose = true;
						sendFailed = true;
						BtmLoggers.btmLog.error("{} Failed to send data to Zeta Agent {} ", tag, e);
					}

					sleep(1L);

				}

				// Closed here and again in the finally block; closeStreams ignores errors, so
				// closing twice does no harm.
				closeStreams(in, out, aconn);
				
				sleep(sendPauseMs);
				
				}else{
					sendFailed = true;
					continue;
				}

			} catch (Exception e) {
				BtmLoggers.btmLog.warn("{} Exception occured in the worker thread {}", tag, e);
			} finally {
				closeStreams(in, out, aconn);
			}
			
			// A 100 ms pause between outer passes, including after an exception.
			sleep(loopWaitMs);
		}

	}

	/**
	 * Each resource is closed in its own try, so a failure closing one still lets the others
	 * close, in the order input, output, connection.
	 */
	private final void closeStreams(ObjectInputStream in, ObjectOutputStream out, AgentConnection aconn) {
		try {
			
			if (in != null)
				in.close();
			
		} catch (Exception e) {

		}

		try {
			
			if (out != null)
				out.close();
			
		} catch (Exception e) {

		}

		try {

			if (aconn != null)
				aconn.close();

		} catch (Exception e) {

		}

	}

	/**
	 * Stamps the JVM GUID, node id and app and tier names into the properties before serializing.
	 * The bytes are then written up to twice: numAttempts starts at 1, so the test passes for 1
	 * and 2 and fails at 3. An OK reply clears pendingMethodInfo and stops; if both replies fail,
	 * the field stays set when the method returns.
	 */
	private final void sendMethodInfo(MethodInfo mi, ObjectInputStream in, ObjectOutputStream out, String tag,AgentConnection aconn) throws Exception {

		try {
			
			if (mi != null) {

				this.pendingMethodInfo = mi;
				
				Map<String, String> props = mi.getProperties();

				props.put(jvmGuidKey, PropsManager.getComponentGuid());
				props.put(nodeIdKey, AgentConfig.getNodeId());
				
				props.put("appName", AgentConfig.getApplicationName());
				props.put("tierName", AgentConfig.getTierName());				

				SharedStore.populate(props);

				// Serialized once and reused for the second attempt.
				byte[] miBytes = SerializationUtils.serialize(mi);

				int maxAttempts = 2;

				int numAttempts = 1;

				while (numAttempts++ <= maxAttempts) {

					out.writeInt(miBytes.length);

					out.write(miBytes);

					out.flush();
					BtmLoggers.btmLog.debug("{} Sending BTM data, size of the byte is {}",tag,miBytes.length);
					
					if (readAgentResponse(aconn,in, tag)) {

						this.pendingMethodInfo = null;
						
						break;
					}

				}

			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Sent once; the reply is read but its result is ignored, and no pending field is set, so
	 * metrics are not re-queued on a socket error.
	 */
	private final void sendJvmMetrics(JVMMetricData jvm, ObjectInputStream in, ObjectOutputStream out, String tag,AgentConnection aconn) throws Exception {

		try {
			jvm.getProperties().put(jvmGuidKey, PropsManager.getComponentGuid());

			byte[] jvmMetBytes = SerializationUtils.serialize(jvm);

			out.writeInt(jvmMetBytes.length);

			out.write(jvmMetBytes);

			out.flush();
			BtmLoggers.btmLog.debug("{} Sending JVM data, size of the byte is {}",tag,jvmMetBytes.length);
			readAgentResponse(aconn,in, tag);

		} catch (Exception e) {
			throw e;
		}

	}
	
	private final void sendHeartBeat(String hrtbeat, ObjectInputStream in, ObjectOutputStream out, String tag,AgentConnection aconn) throws Exception {
		try {			
			
			this.pendingHeartBeat = hrtbeat;
			
			// A copy of the string is serialized; pendingHeartBeat is cleared only on an OK reply.
			byte[] hrtbeatBytes = SerializationUtils.serialize(new String(hrtbeat));
			
			int dataLength = hrtbeatBytes.length;

			out.writeInt(dataLength);

			out.write(hrtbeatBytes);

			out.flush();
			BtmLoggers.btmLog.debug("Sending data {} & size of the byte is {}",hrtbeat,dataLength);
			
			if (readAgentResponse(aconn,in, tag)) {
				this.pendingHeartBeat = null;
			}
		
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns at once if offload is already running or the lock is held. A thread is started only
	 * when the reachability checker's state is NONE.
	 */
	private static void startPortFinder(String tag) {
		
		try {
			if (AgentConfig.isOffloadRunning())
				return;

			if (portFinderLock.isLocked())
				return;

			portFinderLock.lock();

			final String name = "Zeta BTM OffLoad Port Finder";

			AgentReachabilityChecker pf = AgentReachabilityChecker.getInstance();

			if (pf.getState() == CheckMode.NONE) {

				pf.setState(CheckMode.OFFLOAD);
				
				// Disabling the server makes every run loop leave its send loop and sleep 60 s per
				// check until it is enabled again.
				AgentConfig.setServerEnabled(false);
				
				AgentConfig.resetAgentOk();

				AgentConfig.resetOffloadRunning();

				Thread portFinder = new Thread(pf);

				portFinder.setDaemon(true);

				portFinder.setName(name);

				portFinder.start();

				BtmLoggers.btmLog.warn("Started the thread {}  by {} , to find OffLoad BTM Port !!! ", name, tag);
			}

			portFinderLock.unlock();

		} catch (OffloadInitException e) {

		}
	}
	
	/**
	 * Reads one reply object. A String goes to handleAgentMessage, whose boolean becomes the
	 * result. An ArrayList is walked element by element: config maps are applied and their OK
	 * tokens collected, each ending in "!;-;!". The first String element ends the walk: collected
	 * tokens are queued as an ACK4BTM_ message with the component GUID, and that string's handling
	 * gives the result. On EOF or I/O errors the socket is closed; on a timeout it stays open. In
	 * both cases the method returns whatever was gathered before the error.
	 */
	private final boolean readAgentResponse(AgentConnection aconn,ObjectInputStream in,String tag) {
		
		boolean isMyAgentOk = false;
		
		// With no input stream there is no reply to read, so offload-running is reset and false is
		// returned.
		if (in == null) {
			
			AgentConfig.resetOffloadRunning(); //since the agent is not working properly
			
			BtmLoggers.btmLog.debug("Zeta Agent OffLoad port is reachable but no response");
			
			return isMyAgentOk;
		}

		
		BtmLoggers.btmLog.debug("{} Trying to get message from Zeta Agent ",tag);

		try{
			
		Object fromAgent = in.readObject();
		
		BtmLoggers.btmLog.info("{} Got data from Zeta Agent : {} ", tag,fromAgent.toString());

		if (fromAgent instanceof String) {

			isMyAgentOk =  AgentConfig.handleAgentMessage((String) fromAgent,aconn,AgentConfig.getAgentPort(),tag);

		} else if (fromAgent instanceof ArrayList<?>) {

			StringBuilder configResult = new StringBuilder();
			
			String entity = null;
			
			String property = null;

			@SuppressWarnings("unchecked")
			ArrayList<Object> agentComponentProps = (ArrayList<Object>) fromAgent;

			for (int i = 0; i < agentComponentProps.size(); i++) {

				Object el = agentComponentProps.get(i);

				if (el == null)
					continue;

				if (el instanceof HashMap<?, ?>) {

					if (((HashMap<?, ?>) el).size() > 0) {

						// A map with Entity is handled only as entity config. Threshold,
						// JVMTestsInfo and cpcInfo are removed from the map before it is passed
						// on. JVMTestsInfo and cpcInfo are tested on the same map, so one map can
						// yield both tokens.
						entity = (String) ((HashMap<?, ?>) el).get("Entity");

						if (entity != null) {

							configResult.append(applyEntityConfig(entity, (HashMap<?, ?>) el));
							isMyAgentOk = true;
							continue;
						}

						property = (String) ((HashMap<?, ?>) el).remove("Threshold");

						if (property != null) {

							configResult.append(buildThresholdResponse(property, (HashMap<?, ?>) el));
							isMyAgentOk = true;
							continue;
						}

						property = (String) ((HashMap<?, ?>) el).remove("JVMTestsInfo");

						if (property != null) {

							// Update model and send ok
							AgentConfig.sendComponentConfig((HashMap<?, ?>) el);

							configResult.append(offloadConfigOkToken).append("!;-;!");
							isMyAgentOk = true;
						}
                                                
                                                property = (String) ((HashMap<?, ?>) el).remove("cpcInfo");

                                                if (property != null) {

							// Update model and send ok
							AgentConfig.sendNodeConfig((HashMap<?, ?>) el);

							configResult.append(offloadCpcConfigOkToken).append("!;-;!");
							isMyAgentOk = true;
						}
					}
				} else if (el instanceof String) {
					
					String agentMessage=(String) el;

					// Queued with offer before the message is handled; the run loop later sends it
					// as a String item.
					if (configResult.length() > 0) {
						
						StringBuilder ackData = new StringBuilder();
						ackData.append("ACK4BTM_").append("!;-;!");
						ackData.append(PropsManager.getComponentGuid()).append("!;-;!");							
						ackData.append(configResult);
						queue.offer(ackData.toString());  // Sending using the same thread used for sending all the results
					}
					return AgentConfig.handleAgentMessage(agentMessage,aconn,AgentConfig.getAgentPort(),tag);
				}

			}
		}
		
		} catch (EOFException e) {
			// An AgentConnection is passed as a Socket here, and the closed socket makes the next
			// send fail and end the connection.
			closeSocket(aconn);
			BtmLoggers.btmLog.debug(" EOFException while reading data from BTM Agent.");
		} catch (SocketTimeoutException e) {			
			BtmLoggers.btmLog.debug(" Read Timed out while reading data from BTM clients.");			
		} catch (IOException e) {
			closeSocket(aconn);
			BtmLoggers.btmLog.error(" IO error while reading data from BTM clients. {} ",e);
		} catch (Exception e) {
			closeSocket(aconn);
			BtmLoggers.btmLog.error(" Error while reading data from BTM clients.{} ",e);
		}
		
		return isMyAgentOk;		

	}
	
	/**
	 * Saves the threshold details and returns the token mapped from the property; an
	 * OffloadInitException gives null.
	 */
	private final StringBuilder buildThresholdResponse(String property, HashMap<?, ?> agentComponentData) {

		try{

		PropsManager.saveThresholdDetails(agentComponentData);

		StringBuilder configResult = new StringBuilder();
		
		configResult.append(btmThreshOkByApp.get(property)).append("!;-;!");

		return configResult;
		} catch (OffloadInitException e) {
			return null;
		}
	}

	/**
	 * Applies the ordered property list through PropsManager, then examines APPLICATION_NAME and
	 * TIER_NAME in the modified values. Any non-empty app name other than MyApp counts as a
	 * change. MyApp counts only when the current name differs: incoming MyApp with current Shop is
	 * a change, MyApp with MyApp is not. Tier names follow the same rule, ignoring case. Remaining
	 * values go to sendComponentConfig, and the entity's props-OK token is always appended last.
	 */
	private final StringBuilder applyEntityConfig(final String entity, final HashMap<?, ?> agentComponentData) {
		
		ArrayList<?> properties = (ArrayList<?>)agentComponentData.get("PropsValuesByOrder");
		
		HashMap values = (HashMap)agentComponentData.get("ModifiedPropsTable");
		
		BtmLoggers.btmLog.debug("Updating config for the entity : {} Properties : {} Values : {}",entity,properties,values);
		
		StringBuilder configResult = new StringBuilder();
		
		if ( properties != null && properties.size()>0){

			PropsManager.applyAgentProps(properties, entity);			
		}
		
		if ( values != null && values.size()>0){
			
			boolean tierRename = false;
			boolean appRename = false;
			boolean tierNameChange = false;
			boolean appNameChange = false;
			
			String appName = (String) values.get("APPLICATION_NAME");
			String tierName = (String) values.get("TIER_NAME");
			
			try {
					if(appName != null && appName.length() > 0 ){
						if(appName.equals("MyApp") && !AgentConfig.getApplicationName().equals("MyApp"))
							appNameChange = true;
						else if(!appName.equals("MyApp"))
							appNameChange = true;
					}else
						appName = "none";
					
					if(tierName != null && tierName.length() > 0){
						if(tierName.equalsIgnoreCase("MyTier")){
							if(!AgentConfig.getTierName().equalsIgnoreCase("MyTier"))
								tierNameChange = true;
						}else if(!tierName.equalsIgnoreCase("MyTier"))
							tierNameChange = true;
					}else
						tierName = "none";
					
					// Adds AUTO_NAMING=true to the values sent on when either current name equals
					// the incoming one; this comparison is case-sensitive.
					if(AgentConfig.getApplicationName().equals(appName) || AgentConfig.getTierName().equals(tierName))
						values.put("AUTO_NAMING",  "true");
					
				} catch (Exception e) {
					BtmLoggers.btmLog.debug(" Unable to process App&Tier data from BTM Agent. {} ",e);
				}
			
			// With auto naming off, both names are stripped so the values sent on cannot rename
			// anything.
			if(!AgentConfig.isAutoNaming()){
				values.remove("APPLICATION_NAME");
				values.remove("TIER_NAME");
			}else{
				if(appNameChange){
					AgentConfig.setApplicationName(appName);
					appRename = true;
				}					
				if(tierNameChange){
					AgentConfig.setTierName(tierName);
					tierRename = true;
				}					
					
				if(appRename){
					configResult.append("APP_RENAME_OK").append("!;-;!");					
				}
				if(tierRename){
					configResult.append("TIER_RENAME_OK").append("!;-;!");					
				}
				
			}
		}
			
		if ( values != null && values.size()>0){
			AgentConfig.sendComponentConfig(values);
		}
		configResult.append(btmPropsOkByApp.get(entity)).append("!;-;!");

		return configResult;

	}
	
	/**
	 * An interrupt is logged and swallowed; Thread.sleep clears the interrupt status, so the
	 * calling loop keeps running.
	 */
	private final void sleep(long period){
		try{
		Thread.sleep(period);
		} catch(Exception e) {
			BtmLoggers.btmLog.error(" Exception in Sleep method due to {}",e);
		}
	}
	
	/**
	 * Skips a socket that is already closed and ignores close errors.
	 */
	private static void closeSocket(Socket s){
		try {

			if (s != null && !s.isClosed())
				s.close();

		} catch (Exception e) {

		}
	}
	
	
}
