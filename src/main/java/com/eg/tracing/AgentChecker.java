/*
 * Probes an agent over TCP to learn whether it is reachable (discovery) or running in offload
 * mode, retrying from a background thread. The caller picks the mode with setMode and then runs
 * the shared instance. run makes up to four attempts, each calling pingPort on the configured port
 * and/or pingPorts across AgentConfig's port order list, and sleeps five seconds after each
 * failure. pingPort writes a length-prefixed serialized String and hands the first String reply to
 * AgentConfig, whose flags end the loops. After either check the mode returns to NONE, so a new
 * setMode is needed before the next useful run.
 */
package com.eg.tracing;

import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

public final class AgentChecker implements Runnable {
	/**
	 * Both limits count attempts per run. attemptCount starts at 1 and is incremented before each
	 * try, so values 1 through 4 pass the check, giving exactly four attempts.
	 */
	private static final int discoveryAttemptLimit = 4;
	private static final int offloadAttemptLimit = 4;
	private String identity = null;
	private CheckMode mode = CheckMode.NONE;
	private static final long retryDelayMillis = 5*1000l;
	/**
	 * Starts as the configured agent port but is overwritten by pingPorts with each port it tries,
	 * so a later discovery run first pings whichever port was tried last.
	 */
	private int port;

	private static final String OFFLOAD_PING_TAG = "OFFLOAD - PING";

	private AgentChecker(int agentPort) {
		identity = PropsManager.getComponentGuid();
		port = agentPort;
	}

	public void setPort(int port) {
		try {
			this.port = port;
		} catch (AgentException e) {

		}
	}

	public void setMode(CheckMode mode) {
		try {
			this.mode = mode;
		} catch (AgentException e) {

		}
	}

	public CheckMode getMode() {
		return this.mode;
	}

	/**
	 * Lazily created with double-checked locking; volatile makes other threads see a fully
	 * constructed instance.
	 */
	private static volatile AgentChecker instance;

	public static AgentChecker getInstance() {
		if (instance == null) {
			synchronized (AgentChecker.class) {
				if (instance == null) {
					instance = new AgentChecker(AgentConfig.getAgentPort());
				}
			}
		}
		return instance;
	}

	@Override
	public void run() {
		ObjectOutputStream out = null;
		AgentConnectionOpener conn = new AgentConnectionOpener();
		String threadName = "[" + Thread.currentThread().getName() + "]";

		int attemptCount = 1;
		// Only DISCOVERY and OFFLOAD do work; any other mode goes straight to the final status
		// log.
		if(mode == CheckMode.DISCOVERY)
		{
			try{
				BtmLoggers.btmLog.trace("[OFFLoad AgentCheck]- {} check started by {} !!! ",CheckMode.DISCOVERY,threadName);
				while(!AgentConfig.isDiscovered() && attemptCount <= discoveryAttemptLimit) {
					attemptCount++;
					try {
						// The configured port is tried first, and the port order list only when it
						// did not answer. A thrown exception clears the discovered flag so the
						// loop keeps going.
						pingPort(conn, out, port,false,threadName);
						if (!AgentConfig.isDiscovered()) {
							pingPorts(conn, out,false,threadName);
						}
					} catch (Exception e) {
						AgentConfig.resetDiscovered();
						BtmLoggers.btmLog.warn("[OFFLoad AgentCheck] Acme Agent is not reachable from this JVM {} ",e.getMessage());
					} finally {
						// Sleeps after every failed attempt, including the fourth, so a run that
						// never succeeds takes at least four five-second delays.
						if(!AgentConfig.isDiscovered()){
							try {
								Thread.sleep(retryDelayMillis);
								// attemptCount has already been incremented, so the first retry
								// logs 2.
								BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Acme Java BTM trying on {} try to find Acme Agent is reachable or not",attemptCount);
							} catch (Exception e) {
							}
						}

					}
				}
			}catch(Exception e){
				BtmLoggers.btmLog.warn("[OFFLoad AgentCheck] Exception in the {} check due to {} ",CheckMode.DISCOVERY,e);
			}
			// Reset whatever the outcome; the result lives in AgentConfig's flags, not in mode.
			mode = CheckMode.NONE;
		} else if(mode == CheckMode.OFFLOAD){
			try{
				BtmLoggers.btmLog.trace("[OFFLoad AgentCheck]- {} check started by {} !!! ",CheckMode.OFFLOAD,threadName);
				BtmLoggers.btmLog.trace("[OFFLoad AgentCheck]- Is this Offload-Agent?  {} ",AgentConfig.isOffloadRunning());

				// Offload skips the single configured port and goes straight to the port order
				// list.
				while (!AgentConfig.isOffloadRunning() && attemptCount <= offloadAttemptLimit) {
					attemptCount++;
					try {
						pingPorts(conn, out,true,threadName);
					} catch (Exception e) {
						AgentConfig.resetOffloadRunning();
						BtmLoggers.btmLog.warn("[OFFLoad AgentCheck] Acme Agent is not reachable from this JVM {} ",e.getMessage());
					}
					finally{
						if(attemptCount==3 && !AgentConfig.isOffloadRunning()){
						}
					}
					if(!AgentConfig.isOffloadRunning()){
						try {
							Thread.sleep(retryDelayMillis);
							BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Acme Java BTM trying on {} try to find Acme Agent is reachable or not",attemptCount);
						} catch (Exception e) {
						}
					}
				}
			}
			catch(Exception e){
				BtmLoggers.btmLog.warn("[OFFLoad AgentCheck] Exception in the {} check due to {} ",CheckMode.OFFLOAD,e);
			}
			mode = CheckMode.NONE;
		}

		BtmLoggers.btmLog.info("[OFFLoad AgentCheck] Acme Java BTM Status Found as {} ",this.mode);
	}

	/**
	 * Walks AgentConfig's port order in sequence, parsing each entry as an int. It stops at the
	 * first port that sets the flag for the current mode. A null list does nothing, and an
	 * AgentException ends the walk quietly.
	 */
	private final void pingPorts(AgentConnectionOpener conn,
			ObjectOutputStream out, boolean offload, String threadName) {
		try {
			List<String> portOrder = AgentConfig.getAgentPortOrder();
			if (portOrder != null) {
				for (int idx = 0; idx < portOrder.size(); ++idx) {
					port = Integer.parseInt(portOrder.get(idx));
					pingPort(conn, out,port,offload,threadName);
					if (offload?AgentConfig.isOffloadRunning():AgentConfig.isDiscovered()) {
						return;
					}
				}
			}
		} catch (AgentException e) {
		}
	}

	/**
	 * One request and reply per call. In offload mode the message is "OFFLOAD - PING!;-;!"
	 * followed by identity; in discovery it is identity alone. Exceptions are logged and not
	 * rethrown, so run learns the outcome only from AgentConfig's flags.
	 */
	private final void pingPort(AgentConnectionOpener conn, ObjectOutputStream out, int port, boolean offload, String threadName)
	{
		AgentConnection connection = null;
		try
		{
			conn.closeOutputStream(out, threadName);
			connection = conn.connect(true, port);
			// One retry when connect returns null.
			if (connection == null) {
				connection = conn.connect(true, port);
			}
			ObjectOutputStream outStream = out=conn.openOutputStream(connection, threadName,port);
			if (outStream == null)
			{
				BtmLoggers.btmLog.info("[OFFLoad AgentCheck] Getting NULL Stream while pinging Acme Agent.");
			}
			else
			{
				StringBuilder sb = new StringBuilder();
				String offloadLog = "DISCOVER message [DISCOVER_ME]";
				if (offload)
				{
					sb.append("OFFLOAD - PING" + "!;-;!");
					offloadLog = "PING message ["+ "OFFLOAD - PING" +"]";
				}
				sb.append(identity);
				byte[] object = SerializationUtils.serialize(new String(sb));
				// The int length goes first so the receiver knows how many bytes follow; for
				// example, a 40-byte payload is preceded by the int 40.
				outStream.writeInt(object.length);
				outStream.write(object);
				outStream.flush();
				BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Sent "+ offloadLog + " to Acme Agent {}:{}",AgentConfig.getAgentIp(), port);
				ObjectInputStream inStream = conn.openInputStream(connection, false, threadName);
				try
				{
					if (inStream == null)
					{
						// No input stream means no answer, so the flag for this mode is cleared
						// and the caller's loop continues.
						if (offload) {
							AgentConfig.resetOffloadRunning();
						} else {
							AgentConfig.resetDiscovered();
						}
						BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Acme Java Agent is reachable but NO response ");
					}
					else
					{
						BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Trying to get reply from Acme Agent {}:{}",
								connection.getInetAddress(),connection.getLocalPort());
						Object objectIn = null;
						// Objects that are not Strings are skipped. If the stream ends first,
						// readObject throws and the IOException branch below closes the socket.
						do
						{
							objectIn = inStream.readObject();
							BtmLoggers.btmLog.debug("[OFFLoad AgentCheck] Got reply from Acme Agent {}:{}",
									connection.getInetAddress(),connection.getLocalPort());
						}while (!(objectIn instanceof String));
						String reply = (String)objectIn;
						if (offload) {
							AgentConfig.handleAgentMessage(reply, connection, port, threadName);
						} else {
							AgentConfig.handleDiscoveryMessage(reply, connection, threadName);
						}
					}
				}
				catch (IOException e)
				{
					try
					{
						// Only IO failures close the socket here; other exceptions are just
						// logged.
						closeQuietly(connection);
						BtmLoggers.btmLog.warn("[OFFLoad AgentCheck] IO Exception due to {} ",e);
					}
					catch (Exception e1)
					{
					}
				}
				catch (Exception e)
				{
					BtmLoggers.btmLog.error("[OFFLoad AgentCheck] Exception due to {} ",e);
				}
			}
		} catch (Exception e) {
			BtmLoggers.btmLog.error("[OFFLoad AgentCheck] Exception occured while doing OFFLoad / Discovery check ",e);
		}
	}
	/**
	 * Closes only a socket that is still open and ignores any error from close.
	 */
	private static void closeQuietly(Socket s) {
		try {
			if (s != null && !s.isClosed()) {
				s.close();
			}
		} catch (Exception e) {
		}
	}
}
