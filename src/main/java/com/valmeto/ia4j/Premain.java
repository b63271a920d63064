/*
 * Serves as the Java agent entry point both at JVM start (premain) and on attach (agentmain). It
 * finds the path of the jar that holds this class and appends that jar to the bootstrap class
 * loader search. It then loads Agent from the same package through the system class loader and
 * calls that class's static premain by reflection with the same arguments. Any failure is printed
 * to standard error instead of being thrown.
 */
package com.valmeto.ia4j;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Adds this jar to the bootclasspath and then calls premain of the
 * Agent class in the same package.
 */
public class Premain {
	public static void agentmain(String agentArgument, Instrumentation instrumentation) {
		premain(agentArgument,instrumentation);
	}

	public static void premain(String agentArgument, Instrumentation instrumentation) {
		try {
			String path = getAgentJarPath();
                    println("Adding "+path + " to bootclasspath");
                    JarFile agentJar = new JarFile(path);
                    // With the jar on the bootstrap search path, parent-first delegation lets the
                    // system loader's request below resolve Agent through the bootstrap loader.
                    instrumentation.appendToBootstrapClassLoaderSearch(agentJar);
                    Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(Premain.class.getPackage().getName() + ".Agent");
                    Method preMain = agent.getDeclaredMethod("premain", String.class, Instrumentation.class);
                    // The receiver is null because premain is static.
                    preMain.invoke(null, agentArgument, instrumentation);
		} catch (Exception e) {
			System.err.println("Exception while setting bootclasspath "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Tries three sources in order: the code source of this class, then a -javaagent JVM argument,
	 * then ia4j.jar in the working directory.
	 */
	public static String getAgentJarPath() {
		try {
			// JVM input arguments, including -javaagent:xyz.jar
			List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		    	String curDir = new File(".").getAbsolutePath();
		    	// agent class is in jar, we can check by protection domain 
		    	String path = null;
		    	ProtectionDomain pd = Premain.class.getProtectionDomain();
		    	if (pd!= null) {
		    		CodeSource cs = pd.getCodeSource();
		    		if (cs!= null) {
		    			URL url = cs.getLocation();
		    			// toURI decodes escaped characters in the URL, such as %20, into a usable
		    			// file path.
		    			path = new File(url.toURI()).getAbsolutePath();
		    		}
		    	} 
		    	
		    	if (path == null) {
		    		String JAVAAGENT_PREFIX = "-javaagent:";
		    		for(String arg : args) {
		    			System.out.println(arg);
		    			if (arg.startsWith(JAVAAGENT_PREFIX)) {
		    				// For "-javaagent:dist/ia4j.jar=configFile=x.props", the first piece
		    				// is "-javaagent:dist/ia4j.jar" and removing the prefix leaves
		    				// "dist/ia4j.jar". When several -javaagent arguments appear, the last
		    				// one wins.
		    				String[] agent = arg.split("=");
		    				path = agent[0].substring(JAVAAGENT_PREFIX.length());
		    				
		    			}
		    		}
		    	}
		    	// fall back to ia4j.jar in the working directory
		    	if (path == null) {
		    		// The absolute path of "." ends in a separator and a dot, so "/opt/app/."
		    		// loses two characters and becomes "/opt/app/ia4j.jar".
		    		path = curDir.substring(0,curDir.length()-2) + "/ia4j.jar";
		    		path = new File(path).getAbsolutePath();
		    	}
		    	return path;
		    } catch (Exception e) {
		    	// Wrapped as unchecked, so premain's catch reports it.
		    	throw new RuntimeException(e);
		    }
	}

	public static void println(String str) {
		System.err.println(new Date() + " | " + Thread.currentThread().getName() + " | ia4j: " + str);
	}
	
	public static void main(String[] args) {
		premain("-javaagent:dist/ia4j.jar=configFile=excatch_ia4j.props",null);
	}

}
