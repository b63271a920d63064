package com.valmeto.ia4j;

import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * On attach the agent jar is only on the system class path, so it is put on the bootstrap search
 * path as Premain does for -javaagent; instrumented classes of any loader then reach Ia4jRuntime.
 */
public class BootLoader {

	public static void loadIa4jIntoBootClassLoader(Instrumentation instrumentation) {
		try {
			String path = Premain.getAgentJarPath();
			Premain.println("Adding " + path + " to bootclasspath");
			instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(path));
		} catch (Exception e) {
			System.err.println("Exception while setting bootclasspath " + e);
			e.printStackTrace();
		}
	}
}
