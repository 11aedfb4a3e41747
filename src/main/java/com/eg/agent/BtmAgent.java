package com.eg.agent;

import java.lang.instrument.Instrumentation;

/**
 * Entry point of the agent jar: premain for -javaagent, agentmain for attaching to a running JVM.
 * AgentStarter does the work; late attach also retransforms the classes already loaded.
 */
public class BtmAgent {

	public static void premain(String args, Instrumentation inst) {
		new AgentStarter(inst, true, true, true, false, false);
	}

	public static void agentmain(String args, Instrumentation inst) {
		new AgentStarter(inst, true, true, true, false, true);
	}
}
