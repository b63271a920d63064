/*
 * A command-line tool that attaches to a running JVM by pid and loads the agent jar into it. It
 * passes "configPath;jarPath" as the agent argument, which AgentInstance splits on ';'. Both paths
 * are made canonical and checked for extension and existence before the pid is read from standard
 * input.
 */
package com.valmeto.ia4j;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.util.Scanner;

public class AttachVM {

	static String jarpath;

	static String configpath;

	public static void main(String[] args) {

		// At least two arguments are required, and any beyond the second are ignored.
		if(args.length <= 1){
			System.out.println("Tool needs Two arguments <JAR File Path> <Props File Path>");
			return;
		}
		try {

			if (args.length > 0) {

				File j = new File(args[0]);

				File c = new File(args[1]);

				jarpath = j.getCanonicalPath();

				configpath = c.getCanonicalPath();

			}

		} catch (Exception e) {
			// The paths stay unset, so there is nothing to check or attach.
			e.printStackTrace();
			return;
		}

		if (!isInputValid()) {
			return;
		}

		Scanner in = new Scanner(System.in);
		System.out.println("Enter pid = ");
		// A non-numeric entry throws here, outside the try block, and ends main without attaching.
		int pid = in.nextInt();
		VirtualMachine vm = null;
		try {
			vm = VirtualMachine.attach(pid + "");
		   // The jar path is sent twice: once as the agent to load and once after ';', because the
		   // attach side reads its jar location from this argument.
		   vm.loadAgent(jarpath, configpath+";"+jarpath);
			
			System.out.println("Ia4j Attached to PID " + pid);

		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (vm != null) {

				try {
					vm.detach();
				} catch (Exception e) {
					System.out.println("Exception while detaching ");
					e.printStackTrace();
				}
			}
			in.close();

		}

	}

	static boolean isInputValid() {
		// TODO : What if the fileName is a directory.
		if (!jarpath.endsWith(".jar")) {
			System.out.println("Agent jar is invalid : "+jarpath);
			return false;
		}
		if(!new File(jarpath).exists()){
			System.out.println("Agent jar does not exist on the specified location : "+jarpath);
			return false;
		}
		if (!configpath.endsWith(".props")) {
			System.out.println("Configuration File is invalid : "+configpath);
			return false;
		}
		if(!new File(configpath).exists()){
			System.out.println("Configuration File Does not exist on the specified location : " + configpath);
			return false;
		}
		return true;

	}

}
