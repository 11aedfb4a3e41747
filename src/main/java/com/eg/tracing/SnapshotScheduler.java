/*
 * Counts snapshot periods the agent has not caught up on and schedules the periodic snapshot task.
 * A daemon Timer runs SnapshotTask every 30 s after a 60 s delay, and each run calls
 * recordMissedSnapshot to raise the counter. onAgentStarted sets the counter back to zero. From
 * maxUnreadLostConn on, a warning gives the time left. At maxUnreadAgentNa the agent is marked
 * unreachable, monitoring is switched off and AgentConnector is told. setMeasurePeriod derives the
 * counter's start and both limits from the measure period.
 */
package com.eg.tracing;

import java.util.Date;
import java.util.Timer;

public class SnapshotScheduler {

	static Timer snapshotTimer;
	static SnapshotTask snapshotTask;
	/**
	 * Default start of 3; scheduleSnapshotTaker replaces it through setMeasurePeriod.
	 */
	static int unreadSnapshots = 3;
	private static boolean agentReachable = false;
	private static Date lastUnreachableTime = null;
        private static final int snapshotPeriodMs = 30000;

	private static boolean intervalLogged = false;
	private static int maxUnreadLostConn = 5;
	private static int maxUnreadAgentNa = 10;

        static{
        	// Runs the unreachable marking for its log line, then at once sets reachable with no
        	// timestamp, so counting is active from class load.
        	try {
        	
        	markAgentUnreachable();
        	
        	agentReachable = true;
        	
        	lastUnreachableTime = null;
        	
        	} catch (SnapshotException e) {
        	
        	}
        }
	
	public static void recordMissedSnapshot() {

		try {

		if (isAgentReachable()) {

			unreadSnapshots++;

			
			// With the defaults (start 3, limits 5 and 10): the run reaching 5 warns that
			// (10-5)*30000 = 150000 ms remain, and the run reaching 10 switches monitoring off.
			if (unreadSnapshots >= maxUnreadAgentNa) {

				markAgentUnreachable();

				PropsManager.setBtmEnabled(false);

				BtmLoggers.btmLog.warn("!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!");

				AgentConnector.onAgentUnreachable();

			} else if (PropsManager.isBtmEnabled()) {

				if (unreadSnapshots >= maxUnreadLostConn) {
					
					long unreadTime = unreadSnapshots * snapshotPeriodMs;
					
					long switchOffTime = maxUnreadAgentNa * snapshotPeriodMs;

					BtmLoggers.btmLog
							.warn("*** Looks like the Zeta agent is running slow & if it continues , after {} millisecond BTM Monitoring will be switched OFF !!!",
									(switchOffTime - unreadTime));

				}

			}

		} else
			BtmLoggers.btmLog.warn("Zeta Agent is not reachable from {}",lastUnreachableTime);

		} catch (SnapshotException e) {

		}
	}

	/**
	 * When period >= 30000, the counter is period/30000 and the limits are +5 and +10; for
	 * example, 300000 gives 10, 15 and 20. Otherwise the counter is period itself and the limits
	 * are +2 and +5; for example, 1 gives 1, 3 and 6. A higher start leaves fewer runs before the
	 * limits.
	 */
	private static void setMeasurePeriod(long period) {

		if (period >= getSnapshotPeriodMs()) {

			unreadSnapshots = (int) (period / getSnapshotPeriodMs());

			maxUnreadLostConn = unreadSnapshots + 5;
			maxUnreadAgentNa = unreadSnapshots + 10;

		} else {

			unreadSnapshots = (int) (period);

			maxUnreadLostConn = unreadSnapshots + 2;
			maxUnreadAgentNa = unreadSnapshots + 5;
		}

		if (intervalLogged){
			
			BtmLoggers.btmLog.info(" Since measure period has changed , following shapshot attributes are reassigned!!!");
			
		}else{
			BtmLoggers.btmLog.info("Initialized the following shapshot attributes !!!");
			intervalLogged = true;
		}
		
			BtmLoggers.btmLog.info(" numUnreadSnapshots   : {} ",unreadSnapshots);
			BtmLoggers.btmLog.info(" MAX_UNREAD_LOSTCONN  : {} ",maxUnreadLostConn);
			BtmLoggers.btmLog.info(" MAX_UNREAD_AGTNA     : {}",maxUnreadAgentNa);
		

	}

	public static void onAgentStarted() {

		try {

		PropsManager.setBtmEnabled(true);

		unreadSnapshots = 0;

		markAgentReachable();

		} catch (SnapshotException e) {

		}

	}

	public static void scheduleSnapshotTaker() {

		try {
			// Cancels any earlier timer and task first, so rescheduling does not leave two timers
			// running.
			if (snapshotTimer != null) {
				snapshotTimer.cancel();
				snapshotTimer = null;
			}
			
			if(snapshotTask != null){
				snapshotTask.cancel();
				snapshotTask = null;
			}

			snapshotTimer = new Timer("SnapshotTaker", true);
			snapshotTask = new SnapshotTask();

			snapshotTimer.schedule(snapshotTask, 60000L, getSnapshotPeriodMs());
			
			BtmLoggers.btmLog.info("Scheduled snapshot timer with a period of \"" + getSnapshotPeriodMs() + "\" milliseconds.");
			
			// Resets the counter and limits after each reschedule.
			setMeasurePeriod(PropsManager.getMeasurePeriod());

		} catch (Exception e) {
			BtmLoggers.btmLog.error("Exception in scheduleSnapshotTaker {} ", e);
		}
	}
	
	/**
	 * Precondition: scheduleSnapshotTaker must have run, since both fields are used without a null
	 * check.
	 */
	static void cancelSnapshotTaker(){
		
		try {

		snapshotTimer.cancel();
		snapshotTask.cancel();
		
		BtmLoggers.btmLog.info("Snapshot taker stopped.");

		} catch (SnapshotException e) {

		}
		
	}

	private static void markAgentReachable() {
		
		try {

		BtmLoggers.btmLog.info("*** Agent is Reachable ***");
		
		agentReachable = true;
		
		lastUnreachableTime = null;

		} catch (SnapshotException e) {

		}
	}

	private static void markAgentUnreachable() {

		try {

		BtmLoggers.btmLog.info("*** Agent is NOT reachable***");
		
		agentReachable = false;
		
		lastUnreachableTime = new Date();

		} catch (SnapshotException e) {

		}
		
	}

	public static boolean isAgentReachable() {
		return agentReachable;
	}
	
	public static long getSnapshotPeriodMs(){

		return snapshotPeriodMs;

	}	
	
}
