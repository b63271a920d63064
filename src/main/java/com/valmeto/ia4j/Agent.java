/*
 * Receives control from the JVM either at startup as a -javaagent (premain) or after attaching to
 * a running VM (agentmain), records which of the two it was, and hands the argument string and
 * Instrumentation to a new maximum-priority MasterThread, which then does the agent's work off the
 * caller's thread.
 */
package com.valmeto.ia4j;

import java.lang.instrument.Instrumentation;

/* Entry point for the JVM core.This is the MAIN CLASS OF THE AGENT */
public class Agent {

	private static String launchType;

	public static void premain(String agentArgument, Instrumentation instrumentation) {
		// These two literals are the exact values AgentInstance's constructor compares against to
		// choose how agentArgument is parsed.
		launchType = "javaagent";
		createMasterThread(agentArgument, instrumentation, launchType);
	}

	public static void agentmain(String agentArgument, Instrumentation instrumentation) {
		launchType = "attachVM";
		BootLoader.loadIa4jIntoBootClassLoader(instrumentation);
		createMasterThread(agentArgument, instrumentation, launchType);
	}

	public static void createMasterThread(String agentArgument, Instrumentation instrumentation, String launchType) {
		MasterThread thread = new MasterThread(agentArgument, instrumentation, launchType);
		if (thread != null) {
			thread.setPriority(Thread.MAX_PRIORITY); // Having max priority
			thread.start();

		}
		thread.setName("IA4J-MasterThread");
	}

}
