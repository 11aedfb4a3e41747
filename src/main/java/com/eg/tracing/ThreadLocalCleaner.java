/*
 * Finishes one request for the thread that ran it and detaches its state from that thread. run
 * first uses reflection on Thread's internal ThreadLocal maps to null out entries holding this
 * request's RequestContext, MonitorContext or ProbeContext. It then polls every millisecond until
 * the root method completes, closing open methods meanwhile. Finally it ends the request, collects
 * statistics, reports metrics and releases the context. A reflection failure at any step ends that
 * clearing pass quietly, and run ignores both results. task is nulled at the end, so a second run
 * returns at once.
 */
package com.eg.tracing;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ThreadLocalCleaner implements Runnable {

	private RequestContext task = null;
	private Thread thread = null;
	private MonitorContext monitorContext = null;
	private ProbeContext probeContext=null;
	public ThreadLocalCleaner(RequestContext task, MonitorContext monitorContext, ProbeContext probeContext, Thread thread) {
		super();
		this.task = task;
		this.thread = thread;
		this.monitorContext = monitorContext;
		this.probeContext=probeContext;
	}

	@SuppressWarnings("deprecation")
	public void run(){
		// Without both a task and a thread there is nothing to clean or report.
		if (task == null || thread == null) {
			return;
		}
		MetricsReporter.initialize();

		clearThreadLocals();
		clearInheritableThreadLocals();

		MethodInfo rootInfo = this.task.getRootMethodInfo();
		boolean isError=false;
		// start is captured once, so every completeOpenMethods call during the wait gets the same
		// start time, and isError stays false until the wait ends.
		long start = Clock.now();

		// wait until the root method of the request has completed
		while (!rootInfo.isCompleted()) {
			// No timeout bounds this loop; it ends only when the root method is marked completed.
			task.completeOpenMethods(isError, start);
			try{Thread.currentThread().sleep(1);}catch(Exception e){}
		}

		// endRequest and collectStatistics run before the elapsed, database wait and compute times
		// are read, and release comes only after report has used the context.
		isError=task.isError();
		task.endRequest();
		task.collectStatistics();
		long elapsed = MetricsReporter.getElapsedTime(task, rootInfo);
		long dbWaitTime=task.getDbWaitTime();
		long pureComputeTime=task.getPureComputeTime();
		rootInfo.calculateMinfo(task, false);
		MetricsReporter.report(rootInfo, isError, task, elapsed,dbWaitTime,pureComputeTime);
		task.release();
		// Dropping the reference makes a repeated run return at the first check.
		task=null;
		return;
	}

	// Removes this request's own values from the thread's ThreadLocal map by reflection
	private final boolean clearThreadLocals() {
		// Returns true if at least one entry was cleared. The walk goes from Thread's threadLocals
		// field to the map's table array, then to each entry's value field.
		boolean ret = false;
		if(thread==null){
			return ret;
		}
		Field threadLocalField = null;
		Class<?> threadLocalClass = null;
		Field tableField = null;

		Object threadLocalMap = null;
		try {
			// The field and the map class are private JDK internals, so a missing field or class
			// returns false instead of failing.
			threadLocalField = Thread.class.getDeclaredField("threadLocals");
			threadLocalField.setAccessible(true);
			threadLocalClass = null;
			threadLocalClass = null;
			tableField = null;
			threadLocalMap = null;
		} catch (SecurityException se) {
			return ret;
		} catch (NoSuchFieldException nsfe) {
			return ret;
		}

		try {
			threadLocalClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
		} catch (ClassNotFoundException cnfe) {
			return ret;
		}

		try {
			tableField = threadLocalClass.getDeclaredField("table");
			tableField.setAccessible(true);

			threadLocalMap = threadLocalField.get(thread);
		} catch (SecurityException se) {
			return ret;
		} catch (NoSuchFieldException nsfe) {
			return ret;
		} catch (IllegalArgumentException iare) {
			return ret;
		} catch (IllegalAccessException iae) {
			return ret;
		} catch (Throwable e) {
			return ret;
		}

		// A thread that has never used a ThreadLocal has no map.
		if (threadLocalMap == null) {
			return ret;
		}

		Object table = null;

		try {
			table = tableField.get(threadLocalMap);
		} catch (IllegalArgumentException iare) {
			return ret;
		} catch (IllegalAccessException iae) {
			return ret;
		}

		if (table == null) {
			return ret;
		}

		int length = Array.getLength(table);
		for (int i = 0; i < length; i++) {
			Object entry = null;

			entry = Array.get(table, i);

			// Table slots without an entry are null and are skipped.
			if (entry == null) {
				continue;
			}

			try {
				Field valueField = null;
				Object value = null;

				valueField = entry.getClass().getDeclaredField("value");
				valueField.setAccessible(true);

				value = valueField.get(entry);

				// Only values whose class is in the com.eg.tracing package are examined; values
				// from other code are never touched.
				if (value == null || !value.getClass().getName().startsWith("com.eg.tracing.")) {
					continue;
				}

				if (value instanceof RequestContext) {
					// Uses identity comparison, so only this request's own objects are cleared,
					// and any other RequestContext on the thread stays in place.
					if (task == value) {
						// Only the value is nulled; the entry and its key stay in the table.
						valueField.set(entry, null);
						ret = true;
					}
				} else if (value instanceof MonitorContext) {
					if (monitorContext == value) {
						valueField.set(entry, null);
						ret = true;
					}
				} else if (value instanceof ProbeContext){
					if(probeContext == value){
						valueField.set(entry, null);
						ret = true;
					}
				}
			} catch (Exception e) {
				// Any reflection error stops the scan, leaves later entries uncleared and returns
				// what was cleared so far.
				return ret;
			}
		}
		return ret;
	}

	// Removes this request's context from the thread's inheritable ThreadLocal map by reflection
	private final boolean clearInheritableThreadLocals() {
		// Same walk over the inheritable map, but with no package filter and only RequestContext
		// values cleared.
		boolean ret = false;
		if(thread==null){
			return ret;
		}
		Field threadLocalField = null;
		Class<?> threadLocalClass = null;
		Field tableField = null;

		Object threadLocalMap = null;
		try {
			threadLocalField = Thread.class.getDeclaredField("inheritableThreadLocals");
			threadLocalField.setAccessible(true);
			threadLocalClass = null;
			threadLocalClass = null;
			tableField = null;
			threadLocalMap = null;
		} catch (SecurityException se) {
			return ret;
		} catch (NoSuchFieldException nsfe) {
			return ret;
		}

		try {
			threadLocalClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
		} catch (ClassNotFoundException cnfe) {
			return ret;
		}

		try {
			tableField = threadLocalClass.getDeclaredField("table");
			tableField.setAccessible(true);

			threadLocalMap = threadLocalField.get(thread);
		} catch (SecurityException se) {
			return ret;
		} catch (NoSuchFieldException nsfe) {
			return ret;
		} catch (IllegalArgumentException iare) {
			return ret;
		} catch (IllegalAccessException iae) {
			return ret;
		} catch (Throwable e) {
			return ret;
		}

		if (threadLocalMap == null) {
			return ret;
		}

		Object table = null;

		try {
			table = tableField.get(threadLocalMap);
		} catch (IllegalArgumentException iare) {
			return ret;
		} catch (IllegalAccessException iae) {
			return ret;
		}

		if (table == null) {
			return ret;
		}

		int length = Array.getLength(table);
		for (int i = 0; i < length; i++) {
			Object entry = null;

			entry = Array.get(table, i);

			if (entry == null) {
				continue;
			}

			try {
				Field valueField = null;
				Object value = null;

				valueField = entry.getClass().getDeclaredField("value");
				valueField.setAccessible(true);

				value = valueField.get(entry);

				if (value == null) {
					continue;
				}

				if (value instanceof RequestContext) {
					if (task == value) {
						valueField.set(entry, null);
						ret = true;
					}
				}
			} catch (Exception e) {
				return ret;
			}

		}
		return ret;
	}

}
