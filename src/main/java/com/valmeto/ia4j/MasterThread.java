/*
 * Runs as a background daemon thread that drives the agent's lifecycle from its properties file.
 * The constructor reuses the AgentInstance singleton, or creates and registers one. run then polls
 * an InstrumentationDecider every interval. While first-time setup is pending and instrumentation
 * is enabled, a pass calls initialize. Otherwise a pass acts only when the file's modification
 * time changes: it reverts all instrumentation, then deinitializes and stops on a detach request,
 * reinitializes when instrumentation is still enabled, or leaves classes reverted.
 */
package com.valmeto.ia4j;

import java.lang.instrument.Instrumentation;

public class MasterThread extends Thread {
        /**
         * Cleared only after initialize returns. If initialize throws, the flag stays set and the
         * next pass tries again.
         */
        private boolean isFirstTimeInstrumentation = false;
        private AgentInstance agentInstance = null;
        public MasterThread(String agentArgument, Instrumentation instrumentation, String launchType) {
          this.isFirstTimeInstrumentation = true;
          agentInstance = AgentInstance.getInstance();
          if (agentInstance == null) {
        	  agentInstance = new AgentInstance(agentArgument, instrumentation, launchType);
        	  agentInstance.setInstance();
          }
          // As a daemon, this thread does not keep the JVM running after the application's own
          // threads end.
          setDaemon(true);
        }

        private void log(final String severity, final String message) {
            log(severity, message, null);
        }

        protected void log(final String severity, final String message, final Throwable e) {
            Ia4jRuntime.getInstance().log4ia4j(severity, message, e);
        }

        public void run() {
            // The decider reads the file in its constructor, so the first pass already sees its
            // settings without any change to the file.
            final InstrumentationDecider decider = new InstrumentationDecider(agentInstance.configFile);

            while(true) {
                try {
                  if (isFirstTimeInstrumentation && decider.isInstrumentationEnabled()) {
                	if (decider.isDetachAgentCalled()) {
                		log("I", "Detach Agent is set to true, so not doing anything. Restart the JVM and attach JVM again.");
                		agentInstance.deinit();
                		/* Cleaning up */
                        agentInstance = null;
                        System.gc();
                        return;
                	}
                    agentInstance.initialize();
                    isFirstTimeInstrumentation = false;
                    log("I", "Debugger instrumentation done");
                  } else if (decider.isPropsFileModified()) {
                	  log("I", "*****************************************************************************************************");
                	  log("I", "Debugger Config file has been modified. Decider is going to decide if instrumentation needs to be applied");
                	  log("I", "Master Thread Interval is " + decider.getMasterThreadInterval() + " seconds");

                	  // Reverting comes before the detach and enabled checks. Each change to the
                	  // file therefore starts from the original classes, and disabling needs no
                	  // further step.
                	  Instrumenter.revertInstrumentation();
                	  log("I", "Revert done.");

                	  if (decider.isDetachAgentCalled()) {
                		  log("I", "Detach Agent has been called");
                		  agentInstance.deinit();
                		  /* Cleaning up */
                          agentInstance = null;
                          System.gc();
                          return;
                	  }

                	  if (decider.isInstrumentationEnabled()) {
                		  
                		  log("I", "Adding changes done to props file at runtime");
                		  agentInstance.reinitialize();
                		  log("I", "Add code to enable runtime modifications");
                		  log("I", "*****************************************************************************************************");
                	  } else {
                             log("I", "Read the configuration and found isInstumentationEnabled is false so going to Revert Back All Instrumentation Applied.");
                             log("I", "*****************************************************************************************************");
                      }
                  }
                } catch (Exception e) {
                    // An exception ends only the current pass. The loop goes on after the usual
                    // sleep.
                    e.printStackTrace();
                    log("E", e.getMessage());
                }
                // The interval is in seconds and is read on every pass, so a reload also changes
                // the poll rate. A failed pass waits too, and an interrupt ends the thread.
                try {
                  Thread.sleep(decider.getMasterThreadInterval() * 1000);
                } catch (InterruptedException ie) {
                  return;
                }
            }
            
        }
}
