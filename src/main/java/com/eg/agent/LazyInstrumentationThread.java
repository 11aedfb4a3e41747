package com.eg.agent;

import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;

/**
 * Instruments the classes of lazy.retransform.packages (exclude.props) late. ClassTransformer loads
 * them unchanged while ClassFilterLists.lazyPatterns holds their patterns. Once
 * PropsManager.lazyPeriodSeconds (LazyTimePeriod of btmOther.props) has passed, this thread
 * empties that list, so that ClassTransformer no longer skips them, and retransforms every loaded
 * class that matches the patterns it was given. Classes loaded later are instrumented as they load.
 */
class LazyInstrumentationThread extends Thread {

	private final Instrumentation inst;
	private final boolean retransformSupported;
	private final ArrayList<String> lazyPatterns;

	LazyInstrumentationThread(Instrumentation inst, boolean retransformSupported, ArrayList<String> lazyPatterns) {
		super("BTM_LazyInstrumentation");
		setDaemon(true);
		this.inst = inst;
		this.retransformSupported = retransformSupported;
		// A copy: the list given is the one ClassTransformer consults, which run() replaces.
		this.lazyPatterns = new ArrayList<String>(lazyPatterns);
	}

	@Override
	public void run() {
		if (!retransformSupported || lazyPatterns.isEmpty()) {
			return;
		}
		try {
			Thread.sleep(PropsManager.lazyPeriodSeconds * 1000L);
		} catch (InterruptedException e) {
			return;
		}
		// A new empty list rather than clear(): transforms running now may still be reading the old.
		ClassFilterLists.lazyPatterns = new ArrayList<String>();

		ArrayList<Class> classes = new ArrayList<Class>();
		Class[] loaded = inst.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			try {
				if (inst.isModifiableClass(loaded[i])
						&& ClassFilterLists.isLazyRetransform(loaded[i].getName().replace('.', '/'), lazyPatterns)) {
					classes.add(loaded[i]);
				}
			} catch (Throwable t) {
			}
		}
		BtmLoggers.btmLog.info("Lazy retransformation of {} classes matching {} after {} s",
				Integer.valueOf(classes.size()), lazyPatterns, Integer.valueOf(PropsManager.lazyPeriodSeconds));

		// One class per call, so that a failure skips only that class.
		for (int i = 0; i < classes.size(); i++) {
			Class cls = classes.get(i);
			try {
				BtmLoggers.btmLog.debug("Lazy retransformation of the class {}", cls.getName());
				inst.retransformClasses(new Class[] { cls });
			} catch (Throwable e) {
				BtmLoggers.btmLog.warn("Failure occured while retransforming class {} : {} ", cls.getName(),
						e.getMessage());
			}
		}
	}
}
