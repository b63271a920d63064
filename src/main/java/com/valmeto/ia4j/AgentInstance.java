/*
 * Builds and runs the agent's instance. The constructor only locates the agent jar and the config
 * file from the launch arguments. initialize() then creates the runtime from config, copies the
 * config file to the output directory, redefines already loaded classes that match the include
 * filters, registers this object as a retransform-capable ClassFileTransformer and may start a
 * loopback remote-control listener. After that, transform passes each newly loaded class through
 * Instrumenter.inject. Remote commands can toggle tracing, define and run macros, or add include
 * filters and redefine the matching classes. config is never assigned here, so it must be set
 * before initialize().
 */
package com.valmeto.ia4j;

import com.valmeto.ia4j.cli.RemoteCommunicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/* Agent SingleTon class    */
public class AgentInstance implements ClassFileTransformer {

	/**
	 * Created by init() or replaced by reinit(). log() dereferences it, so no log call may come
	 * before init() or after deinit(); the constructor uses println for that reason.
	 */
	private Ia4jRuntime runtime;
	/**
	 * Set by init() to an orig_classes directory under the runtime's temp directory; it stays null
	 * when copying the config file throws first.
	 */
	public static String orig_dir = null;
	String configFile; // location of config file on the host file system
	/**
	 * Only assigned here to null in deinit(); init() and transform() dereference it, so it has to
	 * be set before initialize().
	 */
	Config config;
	Instrumentation instrumentation;
	/**
	 * Becomes true only as the last step of initialize(). Between addTransformer and that point,
	 * while the remote listener is being set up, transform returns the bytes unchanged.
	 * reinitialize() does not touch it.
	 */
	private boolean initialized = false;

	static File agentJarFile = null; // location of Ia4j.jar on host file system
	/**
	 * Published only through setInstance(); the constructor does not set it.
	 */
	static AgentInstance instance = null;

	// Here only the paths and all the other configurations will be set.
	AgentInstance(String agentArgument, Instrumentation instrumentation, String launchType) {
		println("Initializing InformaticaAgent4Java " + Version.version);

		this.instrumentation = instrumentation;

		File configFileInstance = null;

		// javaagent arguments are comma-separated items. Only items containing "configFile" are
		// read, and the text between the first and second '=' becomes the path; for example
		// "configFile=/opt/a.props,x=1" sets configFile to /opt/a.props and ignores x=1.
		if (launchType.equals("javaagent")) {

			println("Args: " + agentArgument);

			try {
				// The class resource URL has the form jar:file:/opt/ia4j.jar!/.../Agent.class, so
				// the text from "file:" up to '!' is the jar's own file URL. If the class is not
				// loaded from a jar, indexOf('!') is -1, substring throws, and agentJarFile stays
				// null.
				String urlString = ClassLoader.getSystemClassLoader()
						.getResource(Agent.class.getName().replace('.', '/') + ".class").toString();
				URL url = new URL(urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!')));
				agentJarFile = new File(url.toURI());

			} catch (Exception e) {
				println("Exception while identifying jar location : " + e);
				e.printStackTrace();
			}

			if (agentArgument != null) {
				String[] args = agentArgument.split(",");

				for (String arg : args) {
					// contains() matches the key anywhere in the item. A missing value or a path
					// that does not exist ends the JVM with status 1.
					if (arg.contains("configFile")) {
						String[] values = arg.split("=");
						if (values.length < 2) {
							System.err.println("Invalid ia4j argument : \"" + arg + "\"");
							System.exit(1);
						} else {
							this.configFile = values[1];

							configFileInstance = new File(values[1]);
							if (!configFileInstance.exists()) {
								println(
										"The ia4j props file is not present at the specified location in the JVM arguments"
												+ configFileInstance.getAbsolutePath());
								System.exit(1);
							}
						}
					}

				}

			} else {
				System.err.println("ia4j : Not adding Instrumentation engine since no ia4j arguments found");
				System.exit(1);
			}
		}

		else if (launchType.equals("attachVM")) {

			// The attach argument has the form "configPath;jarPath", which is the form AttachVM
			// builds. On this path the config file's existence is not checked here.
			String[] arr = agentArgument.split(";");

			this.configFile = arr[0];
			agentJarFile = new File(arr[1]);
			configFileInstance = new File(this.configFile);

		}

		// When no item named configFile, configFileInstance is still null here; the
		// NullPointerException lands in this Throwable handler and the JVM exits with status 1.
		try {
			println("Agent jar: " + agentJarFile);
			println("Config file : " + configFileInstance.getAbsolutePath());
		} catch (Throwable te) {
			println("Exception while opening config file \"" + this.configFile + "\" : " + te);
			te.printStackTrace();
			System.exit(1);
		}
	}

	public void setInstance() {
		AgentInstance.instance = this;
	}

	public static AgentInstance getInstance() {
		return instance;
	}

	// More configuration related things and init for runtime is done here.
	private void init() {

		// This has to come first, because every log() call below goes through runtime.
		runtime = Ia4jRuntime.createRuntime(config);

		log("I", "Version=" + Version.version);
		log("I", "configFile=" + this.configFile);
		log("I", "Java version=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		log("I", "JVM Args=" + Ia4jRuntime.Utils.getVMArguments());
		log("I", "INFA_NODE_NAME=" + System.getenv("INFA_NODE_NAME"));
		// Each ", " separator of the properties map becomes ",\n", so {a=1, b=2} is logged as
		// "{a=1," and " b=2}" on two lines.
		log("I", "System Properties=" + System.getProperties().toString().replaceAll(",", ",\n"));
		log("I", "traceFilePrefix=" + config.traceFilePrefix);
		log("I", "debugMode=" + config.debugMode);
		log("I", "superDebugMode=" + config.superDebugMode);
		log("I", "traceOnStartup=" + config.traceOnStartup);
		log("I", "enableTraceSummary=" + config.enableTraceSummary);
		log("I", "maxDumps=" + config.maxDumps);
		log("I", "jsonStackCount=" + config.jsonStackCount);
		log("I", "maxHeapDumps=" + config.maxHeapDumps);
		log("I", "clsldrTrace=" + config.clsldrTrace);

		for (String err : config.errors)
			log("E", err);

		// Tracing is switched on before any class has been instrumented or redefined.
		if (config.traceOnStartup) {
			runtime.enableTrace();
		}

		// The config file is copied line by line as config.props. createNewFile does no harm when
		// the file already exists, because FileWriter truncates it anyway.
		File origConfigFile = new File(this.configFile);
		File copy = new File(Ia4jRuntime.outputDirectory, "config.props");
		try {
			copy.createNewFile();
			try (BufferedReader rd = new BufferedReader(new FileReader(origConfigFile));
					PrintWriter wrt = new PrintWriter(new FileWriter(copy))) {
				String str;
				while ((str = rd.readLine()) != null) {
					wrt.println(str);
				}
			}
			// This runs only after a successful copy, so an IOException from the copy also skips
			// creating orig_classes and leaves orig_dir null.
			orig_dir = Ia4jRuntime.getInstance().tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes";
			File f = new File(orig_dir);
			if (!f.exists()) {
				log("I", "Creating the original files directory at : " + orig_dir);
				f.mkdirs();
			} else {
				log("I", "This is weird but orig_classes directory is already present at : " + orig_dir);
			}
		} catch (IOException ioe) {
			log("E", "Could not copy config file to " + copy.getAbsolutePath());

		}

		log("I", "include=" + config.instrumentationConfig.includedFilters);
		log("I", "exclude=" + config.instrumentationConfig.excludedFilters);
		log("I", "excludeMethods=" + config.instrumentationConfig.excludeMethods);
		log("I", "printTypes=" + config.instrumentationConfig.printTypesFilters);
		log("I", "extremeFilterMode=" + config.instrumentationConfig.extremeFilterMode);

	}

	private void reinit() {

		// Unlike init(), this updates the existing runtime from the new config, and it logs a
		// smaller set of values.
		runtime = Ia4jRuntime.updateRuntime(config);
		for (String err : config.errors)
			log("E", err);

		// The heap dump takes precedence: when both flags are set, only the heap is dumped.
		if (config.heapOnDemand) {
			log("I", "Dumping Heap dump on demand");
			Ia4jRuntime.Utils.dumpHeap(Ia4jRuntime.getOutputDir());
		} else if (config.threadsOnDemand) {
			log("I", "Dumping Thread dump on demand");
			Ia4jRuntime.Utils.dumpThreads(Ia4jRuntime.getOutputDir());
		}

		File origConfigFile = new File(this.configFile);
		// The timestamp tag in the name keeps each reload's copy next to config.props instead of
		// overwriting it.
		File copy = new File(Ia4jRuntime.outputDirectory, "config_" + config.currTimeStampTag + ".props");
		try {
			copy.createNewFile();
			try (BufferedReader rd = new BufferedReader(new FileReader(origConfigFile));
					PrintWriter wrt = new PrintWriter(new FileWriter(copy))) {
				String str;
				while ((str = rd.readLine()) != null) {
					wrt.println(str);
				}
			}
		} catch (IOException ioe) {
			log("E", "Could not copy config file to " + copy.getAbsolutePath());

		}

		log("I", "debugMode=" + config.debugMode);
		log("I", "superDebugMode=" + config.superDebugMode);
		log("I", "traceOnStartup=" + config.traceOnStartup);
		log("I", "enableTraceSummary=" + config.enableTraceSummary);
		log("I", "maxDumps=" + config.maxDumps);
		log("I", "maxHeapDumps=" + config.maxHeapDumps);
		log("I", "clsldrTrace=" + config.clsldrTrace);
		log("I", "jsonStackCount=" + config.jsonStackCount);
		log("I", "include=" + config.instrumentationConfig.includedFilters);
		log("I", "exclude=" + config.instrumentationConfig.excludedFilters);
		log("I", "excludeMethods=" + config.instrumentationConfig.excludeMethods);

	}

	public void deinit() {
		// Remove the transformer since the agent instance is never going to
		// instrument anymore.
		instrumentation.removeTransformer(this);
		runtime = null;
		config = null;
		agentJarFile = null;
	}

	private void initRemoteControl() {
		// We may or may not set up remote control
		log("I", "remoteControlMode=" + config.remoteControlMode);
		if (config.remoteControlMode) {
			log("I", "Port range = [" + config.minControlPort + "," + config.maxControlPort + "]");
		}
		// The listener binds its port in its constructor, so port selection and its log lines
		// happen on this thread before start().
		if (config.remoteControlMode) {
			RemoteListener listener = new RemoteListener(config.minControlPort, config.maxControlPort);
			listener.start();
		}

	}

	private void initTimer() {
		log("I", "Initializing " + Timer.class.getSimpleName());
		Timer.init();
	}

	public void initialize() {
		// The order matters. init() creates the runtime that every later log needs. Loaded classes
		// are redefined before the transformer is added, and initialized is set last.
		init();
		initTimer();
		retransformLoadedClasses(config.instrumentationConfig);
		log("I", "Transforming classes...");
		instrumentation.addTransformer(this, true);
		log("I", "Added ia4j Transformer");
		initRemoteControl();
		initialized = true;
	}

	public void reinitialize() {
		// Only the runtime, the timer and the instrumentation are refreshed here. Remote control
		// is not restarted, and initialized is left as it was.
		reinit();
		initTimer();

		retransformLoadedClasses(config.instrumentationConfig);
		log("I", "Transforming classes...");
		instrumentation.addTransformer(this, true);
		log("I", "Added ia4j Transformer");

	}

	// Returns false for the agent's own classes, lambdas and proxies
	private static boolean mayInstrumentClass(final String className) {
		// Matching uses dotted names: three name prefixes and the two exact proxy suffixes listed.
		if (className.startsWith("com.valmeto.ia4j") || className.startsWith("com.valmeto.javassist")
				|| className.startsWith("java.lang.invoke.Lambda") || className.endsWith("$Proxy0")
				|| className.endsWith("$Proxy1"))
			return false;
		return true;
	}

	public void retransformLoadedClasses(Config.InstrumentationConfig instruConfig) {

		// Each include filter's toString is cut at the first "::", and the left part is used as a
		// regex over whole class names. For example, a filter printed as "com.x.Foo::bar" yields
		// the pattern "com.x.Foo".
		List<String> classesToBeInstrumented = new ArrayList<String>();

		for (Config.ClassFilterConfig className : instruConfig.includedFilters) {
			String[] actualName = className.toString().split("::");
			classesToBeInstrumented.add(actualName[0]);
		}

		Class[] classes = instrumentation.getAllLoadedClasses();

		// The context class loader is switched to each class's own loader around the inject call
		// and restored once, after the loop. A class that matches several patterns is processed
		// once per pattern.
		ClassLoader oldContextCL = Thread.currentThread().getContextClassLoader();
		for (final Class loadedClass : classes) {
			for (final String includedName : classesToBeInstrumented) {
				// The pattern's text is already escaped by Config.getRegexPattern.
				if (Pattern.matches(includedName, loadedClass.getName())) {
					try {
						log("I", "Going ahead with the instrumentation of : " + loadedClass.getName());

						Thread.currentThread().setContextClassLoader(loadedClass.getClassLoader());
						if (config.superDebugMode)
							log("D", "Attempting redefinition for " + loadedClass.getName());

						// The agent's own classes are skipped only after a pattern matches, and
						// continue moves on to the next pattern, not the next class.
						if (!mayInstrumentClass(loadedClass.getName())) {
							if (config.superDebugMode)
								log("D", loadedClass.getName() + " shall be ignored");
							continue;
						}

						// Unlike transform(), no class-file buffer is passed here; the live Class
						// object is passed instead.
						final byte[] newBytes = Instrumenter.inject(instruConfig, loadedClass.getClassLoader(),
								loadedClass.getName(), loadedClass, null);

						if (newBytes != null) { // If null, class was excluded
							ClassDefinition cd = new ClassDefinition(loadedClass, newBytes);

							try {
								// A failure for one class is logged and the loop carries on with
								// the remaining classes and patterns.
								instrumentation.redefineClasses(cd);
								log("I", "Redefined " + loadedClass.getName());
							} catch (final Exception e) {
								log("W", "Could not redefine " + loadedClass.getName(), e);
							}
						}
					} catch (final Throwable t) {
						log("W", "Exception while retransforming class " + loadedClass, t);
					}
				}
			}
		}
		Thread.currentThread().setContextClassLoader(oldContextCL);

		log("I", "Retransformation post initialization complete");
	}

	protected boolean isPrintType(String type) {
		return getMatchingPrintConfig(type) != null;
	}

	protected Pattern getMatchingPrintConfig(String type) {
		// Only the first pattern that matches the whole name is returned (matches(), not find()).
		// java.lang.Object is excluded outright, so it yields null even when ".*" is configured.
		if (type.equals("java.lang.Object"))
			return null;
		for (Pattern defaultFilter : config.instrumentationConfig.printTypesFilters) {
			if (defaultFilter.matcher(type).matches())
				return defaultFilter;
		}
		return null;
	}

	static public String printClassloadersHierarchy(ClassLoader cl) {
		StringBuilder buf = new StringBuilder();

		// Walks up through getParent() until it returns null, which stands for the bootstrap
		// loader. An app loader whose parent is the platform loader gives "app->platform->(null)".
		while (cl != null) {
			buf.append(cl.toString());
			buf.append("->");

			cl = cl.getParent();
		}

		buf.append("(null)");

		return buf.toString();
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class clazz,
			final ProtectionDomain domain, byte[] bytes) {

		// This trace runs before the initialized check, so class loads are logged even while bytes
		// pass through unchanged.
		if (config.clsldrTrace) {
			// Boot classes and generated classes come without a protection domain or code source.
			CodeSource cs = domain == null ? null : domain.getCodeSource();
			URL url = cs == null ? null : cs.getLocation();
			log("I",
					"Class " + className + " loaded by " + printClassloadersHierarchy(loader) + " in " + (url == null ? null : url.getFile()));
		}

		if (!initialized)
			return bytes;
		// The JVM passes internal names such as a/b/C; filtering and injection use the dotted form
		// a.b.C.
		final String javaClassName = className.replace("/", ".");
		if (!mayInstrumentClass(javaClassName))
			return bytes;

		try {
			if (config.superDebugMode)
				log("D", "XX Attempting transform for " + javaClassName);

			// A null return is valid here, because the JVM treats a transformer's null as "no
			// transformation".
			return Instrumenter.inject(this.config.instrumentationConfig, loader, javaClassName, clazz, bytes);
		} catch (final Throwable t) {
			// Any Throwable from injection is logged and the original bytes are returned, so the
			// class still loads unmodified.
			log("E", "Exception while transforming class : " + className + " : " + t, t);
			return bytes;
		}
	}

	public Method loadMacro(String macroName) {
		Config.MacroConfig macroConfig = config.macros.get(macroName);
		if (macroConfig == null) {
			return null;
		}

		// For these classes we are guaranteed that the class has already been
		// transformed so we can load the macro
		Class[] classes = instrumentation.getAllLoadedClasses();

		for (Class clazz : classes) {
			if (clazz.getName().equals(macroConfig.className)) {
				return Instrumenter.createMacro(this, macroConfig, clazz.getClassLoader());
			}
		}

		log("E", "Could not find loaded class " + macroConfig.className + " for loading macro: " + macroName);
		return null;
	}

	private static void println(final String str) {
		Ia4jRuntime.println(str);
	}

	private void log(final String severity, final String message) {
		log(severity, message, null);
	}

	protected void log(final String severity, final String message, final Throwable e) {
		// This depends on runtime being non-null, which holds only between init() and deinit().
		runtime.log4ia4j(severity, message, e);
	}

	class RemoteListener extends Thread {
		ServerSocket serverSock = null;
		int listeningPort = -1;

		public RemoteListener(int minPort, int maxPort) {
			super("ia4j-remote-control");
			// As a daemon thread, the listener does not keep the JVM alive.
			this.setDaemon(true);
			// Ports are tried in ascending order and the first that binds is kept, with a backlog
			// of 50. For example, with the range [9000,9002] and 9000 taken, port 9001 is used.
			for (int i = minPort; i <= maxPort; i++) {
				try {
					// Only clients on this machine may drive the agent, so the port is bound to loopback.
					serverSock = new ServerSocket(i, 50, InetAddress.getLoopbackAddress());
					listeningPort = i;
					break;
				} catch (final IOException ioe) {
					// This is ok
					log("D", "Port " + i + " seems to be occupied : " + ioe);
				}
			}
			// When no port binds, serverSock stays null, so accept() in run() throws; the
			// exception is logged and the thread ends.
			if (serverSock == null) {
				log("E", "No free port b/w " + minPort + " and " + maxPort);
			} else {
				log("I", "Remote control enabled and listening on port = " + listeningPort);
				println("Remote control enabled and listening on port = " + listeningPort);
			}
		}

		@Override
		public void run() {
			Socket sock = null;
			try {
				// Each accepted socket is handed to runtime.runJob as its own handler. The loop
				// ends only when accept or runJob throws.
				while (true) {
					sock = serverSock.accept();
					runtime.runJob(new ConnectionHandler(sock));
				}
			} catch (final Exception e) {
				log("E", "Remote listener thread going down due to " + e, e);
			}
		}
	}

	class ConnectionHandler implements Runnable {
		Socket sock;

		public ConnectionHandler(Socket sock) {
			this.sock = sock;
		}

		@Override
		public void run() {
			// Only the first line of the client's message is read as the command. The reply is a
			// single line with an "OK: " or "NOT-OK: " prefix, and then the socket is closed.
			String socketAddr = sock.toString();
			log("I", "Connection received from " + socketAddr);
			RemoteCommunicator communicator = null;
			try {
				communicator = new RemoteCommunicator(sock);
				List<String> message = communicator.getMessage();
				String command = message.get(0);
				String response = null;
				boolean responseOk = false;
				// Fields are separated by "===". Only the first field is upper-cased and trimmed,
				// so "activate" works, while macro names and arguments keep their case.
				String[] split = command.split("===");
				split[0] = split[0].toUpperCase().trim();

				log("I", "Received command : " + Arrays.asList(split));

				// ACTIVATE and DEACTIVATE answer NOT-OK, and change nothing, when tracing is
				// already in the requested state.
				if ("ACTIVATE".equals(split[0])) {
					if (runtime.isTraceEnabled()) {
						response = "Tracing already enabled!";
						responseOk = false;
					} else {
						response = "Enabled tracing!";
						responseOk = true;
						runtime.enableTrace();
					}
				} else if ("DEACTIVATE".equals(split[0])) {
					if (runtime.isTraceEnabled()) {
						response = "Disabled tracing!";
						responseOk = true;
						runtime.disableTrace();
					} else {
						response = "Tracing already disabled!";
						responseOk = false;
					}
				} else if (split[0].startsWith("MACRO")) {
					String subcmd = split[1].toUpperCase().trim();
					if (subcmd.equals("DEFINE")) {
						String macroName = split[2];
						String macroContextClassName = split[3];
						String macroCode = split[4];
						// The context class and the code are joined with "::" and parsed by
						// config.getMacroConfig; a parse failure becomes a NOT-OK reply instead of
						// an exception.
						String macroConfig = macroContextClassName + "::" + macroCode;
						try {
							config.macros.put(macroName, config.getMacroConfig(macroName, macroConfig));
							response = "Set macro : " + macroName + "=" + macroConfig;
							responseOk = true;
						} catch (Exception e) {
							response = "Error :" + e;
							responseOk = false;
						}
					} else if (subcmd.equals("EXECUTE")) {
						String macroName = split[2];
						// Every field after the macro name becomes an argument. For example,
						// "MACRO===EXECUTE===dump===a===b" runs dump with [a, b], and exactly
						// three fields give an empty array.
						String[] args = new String[split.length - 3];
						for (int i = 0; i < args.length; i++) {
							args[i] = split[i + 3];
						}
						// The macro runs with location "REMOTE" and the client's socket address. A
						// non-null result has its newlines replaced by tabs, so the reply stays on
						// one line.
						Object responseObj = runtime.executeMacro(runtime.getLocationId("REMOTE"),
								runtime.EVENT_INVOKE, socketAddr, macroName, args);
						response = "Executed " + macroName;
						if (responseObj != null)
							response += ". Response: " + responseObj.toString().replace("\n", "\t");
						responseOk = true;
					} else {
						responseOk = false;
						response = "Unknown macro command : " + subcmd;
					}
				} else if (split[0].startsWith("INCLUDE")) {
					// The remaining fields are joined with spaces, trailing space included. For
					// example, "INCLUDE===com.x.*===Foo" gives "com.x.* Foo ", which is parsed as
					// a single filter line.
					String str = "";
					for (int i = 1; i < split.length; i++) {
						str += split[i] + " ";
					}
					try {
						List<String> configStr = new ArrayList<String>();
						configStr.add(str);
						List<Config.ClassFilterConfig> newInclude = config.getMatchingClassFilters(configStr);
						// newConfig is filled only when new filters were found; the retransform
						// call below runs in either case.
						Config.InstrumentationConfig newConfig = new Config.InstrumentationConfig();
						if (newInclude.size() > 0) {
							config.instrumentationConfig.includedFilters.addAll(newInclude);

							// Classes are rebuilt from their original bytes, so they get all the filters.
							newConfig.includedFilters.addAll(config.instrumentationConfig.includedFilters);
							newConfig.excludeMethods.addAll(config.instrumentationConfig.excludeMethods);
							newConfig.excludedFilters.addAll(config.instrumentationConfig.excludedFilters);
							newConfig.extremeFilterMode = config.instrumentationConfig.extremeFilterMode;
						}
						retransformLoadedClasses(newConfig);
						responseOk = true;
						response = "Added more filters";
					} catch (Exception e) {
						responseOk = false;
						response = "Error handling include string \"" + str + "\" : " + e;
					}
				} else {
					response = "Invalid command : " + command;
					responseOk = false;
				}

				String responseMsg = null;
				if (responseOk) {
					log("I", response);
					responseMsg = "OK: " + response;
				} else {
					log("W", response);
					responseMsg = "NOT-OK: " + response;
				}
				communicator.sendMessage(responseMsg);

			} catch (final Exception e) {
				log("E", "Error occurred during communication with client (" + socketAddr + ") : " + e, e);
				// A malformed command, e.g. MACRO===DEFINE with parts missing, still gets its answer.
				if (communicator != null) {
					communicator.sendMessage("NOT-OK: " + e);
				}
			}

			// The socket is closed after every command, successful or not, and errors from close
			// are ignored.
			try {
				sock.close();
			} catch (final Exception e) {
			} finally {
				log("I", "Closed Connection : " + socketAddr);
			}

		}

	}
}
