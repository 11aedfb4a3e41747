/*
 * Runs PropsWatcherTask on a daemon Timer thread, first at once and then every minute, until stop
 * cancels both the timer and the task.
 */
package com.eg.tracing;

import java.util.Timer;

public class PropertyFileTracker {

	
	
	static Timer timer;
	static PropsWatcherTask trackerTask;
	
	static final long TRACK_INTERVAL_MS = 1 * 60 * 1000;
	
	
	static{
		try {
			timer  = new Timer("PropFilesTracker", true);
			trackerTask = new PropsWatcherTask();
		} catch (TrackerException e) {
		}
	}
	
	static void start(){
		try{
			timer.schedule(trackerTask, 0, TRACK_INTERVAL_MS);
    		BtmLoggers.btmLog.info("Property files : {} being tracked every {} milliseconds. ",PropsManager.btmOtherPath,TRACK_INTERVAL_MS);
		}catch(TrackerException e){
			
		}
	}
	
	static void stop(){
		try{
			// A cancelled Timer or TimerTask cannot be scheduled again, so calling start after
			// stop does not resume tracking.
			timer.cancel();
			trackerTask.cancel();
			BtmLoggers.btmLog.info("Stopping logging properties file tracker task");
		}catch(TrackerException e){
			
		}
	}
}
