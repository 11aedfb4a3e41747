package com.eg.agent;
// TODO(skeleton): placeholder, replaced by issue 7

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;

class LazyInstrumentationThread extends Thread {

	LazyInstrumentationThread(Instrumentation inst, boolean retransformSupported, ArrayList<String> lazyPatterns) {
	}
}
