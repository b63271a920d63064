/*
 * Reads an agent properties file into static flags that decide whether instrumentation is on,
 * whether the agent should detach, and how many seconds the polling thread waits between passes.
 * The constructor records the file's modification time and reads the file once. After that,
 * isPropsFileModified compares the time on each call and reads the file again when it differs. All
 * fields are static, so a second instance overwrites the path and flags of the first. When
 * instrumentation is enabled, each read also builds a Config from the properties and stores it on
 * the AgentInstance singleton.
 */
package com.valmeto.ia4j;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class InstrumentationDecider {

	private static String enableInstrumentation = "false";
	private static String detachAgent = "false";
	private static boolean isInstrumentationEnabled = false;
	private static boolean isDetachAgent = false;
	private static int maxHeapDumps = 10;
	private static int maxDumps = 20;
	private static int masterThreadInterval = 10;
	private static String propsPath = null;
	/**
	 * The file's modification time at the last read. File.lastModified gives 0 for a missing file,
	 * so a file that later appears counts as modified.
	 */
	private static long lastModified = 0;
	private static File file = null;

	InstrumentationDecider(String propspath) {
		propsPath = propspath;
		file = new File(propspath);
		lastModified = file.lastModified();
		readPropsHeaders();
	}

	public boolean isInstrumentationEnabled() {
		return isInstrumentationEnabled;
	}

	public boolean isDetachAgentCalled() {
		return isDetachAgent;
	}

	public int getMasterThreadInterval() {
		return masterThreadInterval;
	}
	
	public static int getMaxDump() {
		return maxDumps;
	}

	public static int getMaxHeapDumps() {
		return maxHeapDumps;
	}
	
	private void readPropsHeaders() {
		try {
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(propsPath)) {
				props.load(in);
			}
			// Fields change only after props.load succeeds, so a missing or unreadable file leaves
			// every earlier value in place.
			detachAgent = props.getProperty("detachAgent");
                        if (detachAgent == null) {
                            detachAgent = "false";
                        }
			// isDetachAgent is only ever set to true; a later file with detachAgent=false does not
			// clear it.
			if (detachAgent.equalsIgnoreCase("true")) {
				isDetachAgent = true;
			}
			enableInstrumentation = props.getProperty("enableInstrumentation");
			String mInterval = props.getProperty("ia4j.masterThreadInterval");
			if (mInterval == null) {
				System.out.println("masterThreadInterval Property not set in the Props File. Setting it to default(10sec).");
				masterThreadInterval = 10;
			} else {
				try {
					// Text that is not an integer, such as "ten", makes Integer.valueOf throw
					// NumberFormatException. The catch below turns that into the default of 10.
					masterThreadInterval = Integer.valueOf(props.getProperty("ia4j.masterThreadInterval"));
				} catch (Exception e) {
					System.out.println("Caught Exception while reading masterThreadInterval. Setting to default(10sec).");
					System.out.println("Exception :" + e.getMessage());
					masterThreadInterval = 10;
				}
			}
				
			if (enableInstrumentation == null) {
				System.out.println("enableInstrumentation Property not set in the Props File. Setting it to default(false). Update the props file to enable the instrumentation.");
				enableInstrumentation = "false";
			}
			if (enableInstrumentation.equalsIgnoreCase("true")) {
				isInstrumentationEnabled = true;
				// The Config is rebuilt from the full property set on every read that finds
				// instrumentation enabled, and it gets a fresh timestamp tag each time.
				AgentInstance.getInstance().config = Config.createConfig(props);
				AgentInstance.getInstance().config.currTimeStampTag = Ia4jRuntime.getTimestampTag();
			} else {
				isInstrumentationEnabled = false;
			}
		} catch (Exception e) {
			System.out.println("Exception in readPropsHeaders of ia4j. Ensure proper props file is used.");
			e.printStackTrace();
		}
	}

	public boolean isPropsFileModified() {
		// Any change of the time, earlier or later, counts as a modification. The time is stored
		// before the file is read, so a read that fails is not retried until the file changes
		// again.
		if (lastModified != file.lastModified()) {
			lastModified = file.lastModified();
			readPropsHeaders();
			return true;
		}
		return false;
	}
}
