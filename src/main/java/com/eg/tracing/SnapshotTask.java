/*
 * Runs on the timer: while monitoring is enabled it takes, processes and reports a snapshot; on
 * every run it counts one more unread snapshot.
 */
package com.eg.tracing;

import java.util.TimerTask;

class SnapshotTask extends TimerTask {

	@Override
	public void run() {
		
		try{
			
		if (PropsManager.isBtmEnabled()) {			
			
			AgentConnector.takeSnapshot();
			AgentConnector.processSnapshot();	
			AgentConnector.reportSnapshot(SnapshotScheduler.getSnapshotPeriodMs());
		}
		
		SnapshotScheduler.recordMissedSnapshot();
		
		} catch (Exception e){
			
			BtmLoggers.btmLog.error("Exception in run method of SnapshotTaker Thread {} ", e);
		}
	}

}
