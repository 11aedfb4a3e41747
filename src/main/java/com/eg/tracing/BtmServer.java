/*
 * Runs a listener thread that accepts agent connections on the port AgentConnector reports and
 * hands each accepted socket to a new TestHandler thread. It listens only in polling mode and
 * waits for the port to be assigned. On each pass it rebinds when the port changes, restores the
 * accept timeout after a reset, and can limit clients to one designated address. shutdown clears
 * the running flag and closes the socket so a blocked accept returns and the loop exits, then
 * stops the property tracker and snapshot task.
 */
package com.eg.tracing;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BtmServer extends Thread 
{

	/**
	 * serverSocket is replaced on each rebind; timeoutCount counts consecutive accept timeouts;
	 * running is volatile so a shutdown from another thread is seen by the loop.
	 */
	ServerSocket serverSocket = null;
	int timeoutCount = 0;
	volatile boolean running = true;

	@Override
	public void run() 
	{
		int port = AgentConnector.getPort();
		
		// In offload mode the thread exits at once without binding any port.
		if (!PropsManager.isPollingMode())
		{
			BtmLoggers.btmLog.info("BTM running at Offloading mode, so BTM Server not started on the port {} ", port);
			return;
		}
		else
		{
			BtmLoggers.btmLog.info("BTM running at Non-offload mode, so BTM Server started on the port {} ",port);
		}
		
		// -1 means the port is not assigned yet; it is polled once a second with no limit.
		while(port == -1)
		{
			try { Thread.sleep(1000);} catch (InterruptedException logOrIgnore) { /* ignore */ }
			port = AgentConnector.getPort();
			BtmLoggers.btmLog.info("Port not yet initialized. Waiting for 1 more second ....");
		}
		BtmLoggers.btmLog.debug("port is {}  and useDesigAgtOnly is {} and desigAgtInetAddr is {} ",port ,AgentConnector.isDesignatedAgentOnly(),AgentConnector.getDesignatedAgentAddress());
		
		AgentConnector.initialize();
		
		int retries = 0;
		
		//Start accepting connections from various agents
		while (running) 
		{
			Socket socket = null;
			
			// A failed rebind is retried once a second. retries runs from 0 to 11, so the twelfth
			// consecutive failure disables BTM, restores the old port, cancels snapshots and ends
			// the thread.
			if (AgentConnector.isPortChanged()) // Recreate the server socket if the port is changed
			{
				if (!createServerSocket())
				{
					BtmLoggers.btmLog.info("Unable to recreate server socket with new port. Retrying after one second...");
 
					if (retries <= 10)
					{
						sleepMillis(1000);
						retries++;
						continue;
					}
					else
					{
						PropsManager.setBtmEnabled(false); // disable BTM
						AgentConnector.restoreOldPort();
						SnapshotScheduler.cancelSnapshotTaker();
						BtmLoggers.btmLog.warn("SHUTTING DONE BTM !!! - Unable to create server socket with the port {} ",port);
						return;
					}
				}
				else
				{
					AgentConnector.resetPortChanged();
					retries = 0;
				}
			}
			
			/*
			 * If the timeout has been reset previously, then set it back.
			 */
			if (AgentConnector.isTimeoutReset() && applySoTimeout())
			{
				// The reset flag is cleared only when the timeout was applied, so a failure is
				// retried on the next pass.
				AgentConnector.clearTimeoutReset();
			}
			
			// Covers a pass with no signalled port change and no socket yet; the return value is
			// not checked.
			if(serverSocket == null)
				createServerSocket();
			
			try {
				/* Listen for a connection request */
				socket = serverSocket.accept();
				timeoutCount = 0;
			} 
			catch (SocketTimeoutException logOrIgnore) 
			{
				BtmLoggers.btmLog.debug("BTM Server timed-out. Waiting again....");
				// Example: with a measure period of 60000 the accept timeout is 120000 ms. After
				// the fifth timeout in a row it becomes 0, which makes accept block indefinitely
				// until applySoTimeout runs again after a timeout reset.
				timeoutCount++;
				if (timeoutCount > 4)
				{
					BtmLoggers.btmLog.debug("BTM Server timed-out 5 times in a row. Will now wait indefinitely");
					setSocketTimeout(0);
				}
				closeSocket(socket);
				continue;
			}
			catch (Exception e) 
			{
				BtmLoggers.btmLog.error("Exception while accepting connection from Test. Ignoring connection request.. {}",e );
				closeSocket(socket);
				continue;
			}

			InetAddress clientIP = socket.getInetAddress();
			boolean permitConnection = false;
			boolean isDesignatedAgent = false;
			try 
			{
		    	// In designated-only mode a client is accepted only if its address equals the
		    	// designated one; a null designated address or any exception rejects it. Otherwise
		    	// every client is accepted.
		    	if (AgentConnector.isDesignatedAgentOnly())
		    	{
			    	InetAddress designatedAgentIP = AgentConnector.getDesignatedAgentAddress();
			    	if (designatedAgentIP != null)
			    	{
			    		if (designatedAgentIP.equals(clientIP))
			    		{
			    			 permitConnection = true;
			    			 isDesignatedAgent = true;
			    		}
			    		else 
			    		{
			    			 BtmLoggers.btmLog.warn("Client IPAddress : {} doesn't match with Designated Agent IPAddress:{} ",clientIP,designatedAgentIP);
			    			 BtmLoggers.btmLog.warn("So,Rejecting Request from Client IPAddress : {} ",clientIP);
			    		}
		    		}
		    	}
		    	else permitConnection = true;
		    }
		    catch (Exception e)
		    {
		    	BtmLoggers.btmLog.warn("Exception Occured during Designated IPAddress validation");
		    	permitConnection = false;
		    }
		    
		    if (permitConnection)
		    {
				// Each connection gets its own thread, so a slow handler does not hold up accept;
				// the handler takes over the socket from here.
				TestHandler thandler = new TestHandler(isDesignatedAgent, socket);
				new Thread(thandler,"BTM Test Handler").start();
		    }
		    else closeSocket(socket);
		}
	}

	/**
	 * Closing the socket makes a blocked accept throw. The loop catches it, continues, sees
	 * running is false and exits.
	 */
	final void shutdown()
	{
		running = false;
		if (serverSocket != null){
			try {
				serverSocket.close();
			}
			catch (Exception logOrIgnore) { }
		}
		try {
			PropertyFileTracker.stop();
		} 
		catch (Exception logOrIgnore) { }
		
		try {
			SnapshotScheduler.cancelSnapshotTaker();
		}
		catch (Exception logOrIgnore) { }
	}
	
	private final void sleepMillis(long mSec) 
	{
		try {Thread.sleep(mSec);} 
		catch (Exception logOrIgnore) { }
	}

	private final void closeSocket(Socket clientSocket)
	{
		if (clientSocket != null)
		{
			try{
				clientSocket.close();
			}catch(IOException IOEx){
				BtmLoggers.btmLog.warn("Error closing client socket {} ",clientSocket.toString() ,IOEx);
			}
		}
	}

	/**
	 * Closes any previous socket first, logging the old port if that fails, then binds the current
	 * port. On a bind failure it returns false; on success it applies the standard accept timeout.
	 */
	private final boolean createServerSocket()
	{
		int oldPort = AgentConnector.getOldPort();
		int localPort = AgentConnector.getPort();
		
		if (serverSocket != null)
		{
			try {
				serverSocket.close();
				} 
			catch (IOException e) {
				BtmLoggers.btmLog.warn("Exception while closing server on port {} {} ",oldPort,e );
				}
		}
	        
		try {
			serverSocket = new ServerSocket(localPort);
		} 
		catch (Exception e)
		{
			if (e instanceof BindException)
			{
				BtmLoggers.btmLog.error("Unable to start BTM Server on port {} . Port may already be in use. {} ",localPort,e );
			}
			else
			{
				BtmLoggers.btmLog.error("Unable to start BTM Server due to Exception. {} ",e );
			}
			return false;
		}
		
		applySoTimeout();
		
		BtmLoggers.btmLog.info("BTM listening to eG agents on port {} ", localPort);
		return true;
	}
	
	/**
	 * Sets the accept timeout to twice PropsManager.getMeasurePeriod(), cast to int. Returns false
	 * when there is no socket or the setting fails.
	 */
	private final boolean applySoTimeout()
	{
		try {
			if(serverSocket != null)
			{
				serverSocket.setSoTimeout((int)(PropsManager.getMeasurePeriod() * 2)); 
				return true;
			}
			else
			{
				BtmLoggers.btmLog.error("BTM Server socket becomes NULL");
				return false;
			}
		} 
		catch (SocketException e) 
		{
			BtmLoggers.btmLog.error("Unable to set timeout for BTM Server socket due to Exception : {}", e);
			return false;
		}
	}
	
	/**
	 * Used only to switch to indefinite waiting after repeated timeouts.
	 */
	private final boolean setSocketTimeout(int timeout)
	{
		try 
		{
			if(serverSocket != null)
			{
				serverSocket.setSoTimeout(timeout);
				return true;
			}
			return false;
		} 
		catch (SocketException e) 
		{
			BtmLoggers.btmLog.error("Unable to set timeout for BTM Server socket due to Exception. {}", e);
			return false;
		}
	}
	
}
