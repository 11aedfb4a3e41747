package com.eg.tracing;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Checks (periodically) for any change in daylight-saving-time (DST).<br/>
 * <br/>
 * <br/>
 * {@link #checkDaylightChange()} must be called periodically
 * 
 *
 */
public class TimeZoneTracker {

	private static String timeZoneId=null;
	private static String standardName=null;
	private static TimeZone timeZone=null;
	private static boolean observesDst=false;
	private static String dstName=null;
	
	public static final String TIME_ZONE_KEY = "TimeZone";
	
	
	/**
	 * The first published name is the one in force at class load: a DST zone publishes its DST name
	 * only while DST is in effect, its standard name otherwise.
	 */
	static
	{
		timeZone = Calendar.getInstance().getTimeZone();
		timeZoneId = timeZone.getID();
		standardName = timeZone.getDisplayName(false, TimeZone.SHORT);
		observesDst = TimeZone.getTimeZone(timeZoneId).useDaylightTime();
		if (observesDst) {				
			dstName = timeZone.getDisplayName(true, TimeZone.SHORT);
			SharedStore.getStore().put(TIME_ZONE_KEY, timeZone.inDaylightTime(new Date()) ? dstName : standardName);
			BtmLoggers.btmLog.info("JVM running on the {}  TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {}", 
					SharedStore.getStore().get(TIME_ZONE_KEY), observesDst, timeZoneId);
		} else {
			SharedStore.getStore().put(TIME_ZONE_KEY, standardName);
			BtmLoggers.btmLog.info("JVM running on the {} TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {} ", 
					standardName, observesDst, timeZoneId);
		}
		// Starts the interval clock, so the first real check comes at least CHECK_INTERVAL_MS
		// after class load.
		lastCheckMillis = System.currentTimeMillis();
	}
	
	
	static void checkDaylightChange() {
		// Do nothing if we do not observe daylight-saving-time
				try{
				// Zones without DST keep the name set at class load.
				if (!observesDst) {
					return;
				}
				// Do check only if last check has been done some time ago
				final long thisCheck = System.currentTimeMillis();
				// CHECK_INTERVAL_MS is 10*60*1000 = 600000 ms. Calls within 600000 ms of the last
				// check return at once.
				if (lastCheckMillis >0 && (thisCheck - lastCheckMillis) < CHECK_INTERVAL_MS) {
					return;
				}
				lastCheckMillis = thisCheck;
				final Date thisCheckDate = new Date(thisCheck);
				final String storedName = (String)SharedStore.getStore().get(TIME_ZONE_KEY);
				if (TimeZone.getTimeZone(timeZoneId).inDaylightTime(thisCheckDate)) {
					// The name is written and logged only when it differs from the stored one.
					// Repeated checks in the same period change nothing.
					if (!storedName.equals(dstName)) {
						SharedStore.getStore().put(TIME_ZONE_KEY, dstName);
						BtmLoggers.btmLog.info("JVM uses DayLight Savings Time(DST), "
								+ "so modified {} TimeZone for the {} ",dstName,timeZoneId);
					}
				} else {
					if (!storedName.equals(standardName)) {
						SharedStore.getStore().put(TIME_ZONE_KEY, standardName);
						BtmLoggers.btmLog.info("JVM not using DayLight Savings "
								+ "Time(DST), so modified {} TimeZone for the  {} ",standardName,timeZoneId);
					}
				}
			}
		catch(TimeZoneException te)
		{
		}

	}
	
	// Don't check more often than every 10 min
	private static final long CHECK_INTERVAL_MS = 10*60*1000;

	// Time when DST was last checked
	private static long lastCheckMillis;
}
