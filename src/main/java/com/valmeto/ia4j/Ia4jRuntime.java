package com.valmeto.ia4j;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The runtime that instrumented code calls through __ia4j__: it writes the agent log and the trace
 * file in the output directory and carries out the actions the props ask for.
 */
public class Ia4jRuntime {

	// Events and actions are compiled into the generated code as numbers, so they stay constant.
	public static final int EVENT_ENTRY = 0;
	public static final int EVENT_EXIT = 1;
	public static final int EVENT_EXCEPTION = 2;
	public static final int EVENT_ATLINE = 3;
	public static final int EVENT_INVOKE = 4;
	public static final int EVENT_TIMER = 5;
	static final String[] EVENTS = { "ENTRY", "EXIT", "EXCEPTION", "ATLINE", "INVOKE", "TIMER" };

	public static final int ACTION_VALUES = 0;
	public static final int ACTION_NOVALUES = 1;
	public static final int ACTION_JSON = 2;
	public static final int ACTION_STACK = 3;
	public static final int ACTION_HEAP = 4;
	public static final int ACTION_THREADS = 5;
	public static final int ACTION_COMMAND = 6;
	public static final int ACTION_CUSTOM = 7;
	public static final int ACTION_START_TIMER = 8;
	public static final int ACTION_STOP_TIMER = 9;
	public static final int ACTION_RUN_TIMER = 10;
	static final String[] ACTIONS = { "VALUES", "NOVALUES", "JSON", "STACK", "HEAP", "THREADS", "COMMAND",
			"CUSTOM", "START_TIMER", "STOP_TIMER", "RUN_TIMER" };

	public static final int MSG_EXCEPTION_CUSTOM_CODE = 0;
	public static final int MSG_EXCEPTION_VALUES = 1;
	public static final int MSG_TIMER_ID_NOT_FOUND = 2;
	public static final int MSG_TIMER_UNFINISHED_METHOD = 3;
	public static final int MSG_TIMER_FINISHED_METHOD = 4;
	public static final int MSG_EXCEPTION_COMMAND = 5;
	public static final int MSG_EXCEPTION_MACRO = 6;
	static final String[] MESSAGES = { "Exception in custom code", "Exception while printing values",
			"Timer not found", "Method has not finished", "Method has finished", "Exception running command",
			"Exception running macro" };

	static Ia4jRuntime instance;
	public static String outputDirectory;

	public Config config;
	public String tempDirectory;
	volatile boolean traceEnabled = false;
	PrintStream logStream;
	PrintStream traceStream;
	File traceFile;
	long traceBytes = 0;
	int traceRollovers = 0;
	int heapDumps = 0;
	int threadDumps = 0;
	List<String> locations = new ArrayList<String>();
	Map<String, Integer> locationIds = new HashMap<String, Integer>();
	Map<String, Method> loadedMacros = new HashMap<String, Method>();

	/**
	 * Classes log before the runtime is created; until then there is no config and lines go to
	 * stderr.
	 */
	public static synchronized Ia4jRuntime getInstance() {
		if (instance == null) {
			instance = new Ia4jRuntime();
		}
		return instance;
	}

	public static synchronized Ia4jRuntime createRuntime(Config config) {
		Ia4jRuntime runtime = getInstance();
		runtime.config = config;
		String tag = config.currTimeStampTag.equals("") ? getTimestampTag() : config.currTimeStampTag;
		File dir = new File(config.traceFilePrefix + "_" + tag).getAbsoluteFile();
		outputDirectory = dir.getPath();
		runtime.tempDirectory = outputDirectory + Utils.pathSeparator + "temp";
		new File(runtime.tempDirectory).mkdirs();
		try {
			runtime.logStream = new PrintStream(new FileOutputStream(new File(dir, "agent.log"), true), true);
			runtime.traceFile = new File(dir, "trace.log");
			runtime.traceStream = new PrintStream(new FileOutputStream(runtime.traceFile, true), true);
		} catch (IOException ioe) {
			println("Could not open the output files in " + outputDirectory + " : " + ioe);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(runtime::shutdown, "ia4j-shutdown"));
		return runtime;
	}

	/**
	 * A props change keeps the output directory, so all traces of one JVM stay together.
	 */
	public static synchronized Ia4jRuntime updateRuntime(Config config) {
		getInstance().config = config;
		return instance;
	}

	void shutdown() {
		if (config.dumpThreadsOnShutdown) {
			log4ia4j("I", "Thread dump on shutdown : " + Utils.dumpThreads(outputDirectory), null);
		}
		if (config.dumpHeapOnShutdown) {
			log4ia4j("I", "Heap dump on shutdown : " + Utils.dumpHeap(outputDirectory), null);
		}
	}

	public static String getOutputDir() {
		return outputDirectory;
	}

	public static String getTimestampTag() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	public static void println(String str) {
		Premain.println(str);
	}

	private static String linePrefix() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " | "
				+ Thread.currentThread().getName() + " | ";
	}

	public void log4ia4j(String severity, String message, Throwable e) {
		// Debug lines are kept out of the log unless debugMode (or superDebugMode) is set.
		if (severity.equals("D") && (config == null || !config.debugMode)) {
			return;
		}
		String line = linePrefix() + severity + " | " + message;
		synchronized (this) {
			PrintStream out = logStream != null ? logStream : System.err;
			out.println(line);
			if (e != null) {
				e.printStackTrace(out);
			}
		}
	}

	public void log4ia4j(String severity, String message) {
		log4ia4j(severity, message, null);
	}

	public void log4ia4j(String severity, int message, String detail, Throwable e) {
		log4ia4j(severity, MESSAGES[message] + " : " + detail, e);
	}

	public void enableTrace() {
		traceEnabled = true;
		log4ia4j("I", "Tracing enabled", null);
	}

	public void disableTrace() {
		traceEnabled = false;
		log4ia4j("I", "Tracing disabled", null);
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	/**
	 * Generated code carries a number for its location; the trace prints the name behind it.
	 */
	public synchronized int getLocationId(String location) {
		Integer id = locationIds.get(location);
		if (id == null) {
			id = locations.size();
			locations.add(location);
			locationIds.put(location, id);
		}
		return id;
	}

	synchronized String getLocation(int id) {
		return id >= 0 && id < locations.size() ? locations.get(id) : "location#" + id;
	}

	public void logTracing(int location, int event, int action, Object object, String values, Throwable ex) {
		String line = linePrefix() + getLocation(location) + " | " + EVENTS[event] + " | " + ACTIONS[action]
				+ " | " + (object instanceof String ? object : getPrintable(object)) + " | " + values;
		if (ex != null) {
			line += getPrintableStackTrace(Arrays.asList(ex.getStackTrace()));
		}
		logTracing(line);
	}

	public void logTracing(int location, int event, int action, Object object, String values) {
		logTracing(location, event, action, object, values, null);
	}

	public void logTracing(int location, int event, int action, Object object, int message, String detail) {
		logTracing(location, event, action, object, MESSAGES[message] + " : " + detail, null);
	}

	/**
	 * The trace file is renamed to trace.log.N once it passes traceFileMaxSize, and a new one is
	 * started; a size of 0 never rolls over.
	 */
	public synchronized void logTracing(String line) {
		if (traceStream == null) {
			System.err.println(line);
			return;
		}
		traceStream.println(line);
		traceBytes += line.length() + 1;
		if (config.traceFileMaxSize > 0 && traceBytes >= config.traceFileMaxSize) {
			traceStream.close();
			traceFile.renameTo(new File(outputDirectory, traceFile.getName() + "." + (++traceRollovers)));
			try {
				traceStream = new PrintStream(new FileOutputStream(traceFile), true);
			} catch (IOException ioe) {
				traceStream = null;
				log4ia4j("E", "Could not open a new trace file : " + ioe, ioe);
			}
			traceBytes = 0;
		}
	}

	/**
	 * The conditional heap action: the condition, given with the current stack, decides the dump;
	 * the stack is traced when it does.
	 */
	public boolean logTracing(String[] stack, boolean condition) {
		if (condition) {
			logTracing(linePrefix() + "Condition met at" + String.join(System.lineSeparator(), stack));
		}
		return condition;
	}

	public void logError(int location, int event, int action, int message, String detail, Throwable e) {
		logTracing(location, event, action, "ERROR", message, detail);
		log4ia4j("E", message, getLocation(location) + " : " + detail, e);
	}

	/**
	 * On an exception the stack of the exception is the one of interest, else the caller's.
	 */
	public void logStack(int location, int event, int action, Object id, Throwable exception) {
		String stack = exception == null ? getCurrentThreadStack()
				: getPrintableStackTrace(Arrays.asList(exception.getStackTrace()));
		logTracing(location, event, action, id, Thread.currentThread().getName() + stack);
	}

	/**
	 * The frames of Thread.getStackTrace and of the runtime itself are left out, so the stack starts
	 * at the instrumented method.
	 */
	public String getCurrentThreadStack() {
		List<StackTraceElement> stack = new ArrayList<StackTraceElement>(
				Arrays.asList(Thread.currentThread().getStackTrace()));
		while (!stack.isEmpty() && (stack.get(0).getClassName().equals(Thread.class.getName())
				|| stack.get(0).getClassName().equals(Ia4jRuntime.class.getName()))) {
			stack.remove(0);
		}
		return getPrintableStackTrace(stack);
	}

	public static String getPrintableStackTrace(List<StackTraceElement> stack) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : stack) {
			sb.append(System.lineSeparator()).append("\tat ").append(element);
		}
		return sb.toString();
	}

	/**
	 * Boxed primitives print by value and the printTypes by toString, or by the TOSTRING_ macro that
	 * names their class; any other object only by class and identity, since its toString may be
	 * costly or have side effects.
	 */
	public String getPrintable(Object object) {
		if (object == null) {
			return "null";
		}
		if (object instanceof Number || object instanceof Boolean || object instanceof Character) {
			return object.toString();
		}
		String type = object.getClass().getName();
		AgentInstance agent = AgentInstance.getInstance();
		Pattern printType = agent == null || agent.config == null ? null : agent.getMatchingPrintConfig(type);
		if (printType != null) {
			String macro = agent.config.toStringMacros.get(printType.pattern());
			if (macro != null) {
				return String.valueOf(executeMacro(getLocationId("TOSTRING"), EVENT_INVOKE, type, macro,
						new Object[] { object }));
			}
			return object.toString();
		}
		return type + "@" + Integer.toHexString(System.identityHashCode(object));
	}

	public void dumpHeap(int location, int event, int action, Object id) {
		dump(location, event, action, id, true);
	}

	public void dumpHeap(int location, int event, Object id) {
		dump(location, event, ACTION_HEAP, id, true);
	}

	public void dumpThreads(int location, int event, int action, Object id) {
		dump(location, event, action, id, false);
	}

	public void dumpThreads(int location, int event, Object id) {
		dump(location, event, ACTION_THREADS, id, false);
	}

	/**
	 * Heap dumps stop at maxHeapDumps and thread dumps at maxDumps; 0 sets no limit.
	 */
	private void dump(int location, int event, int action, Object id, boolean heap) {
		int max = heap ? config.maxHeapDumps : config.maxDumps;
		synchronized (this) {
			int done = heap ? heapDumps++ : threadDumps++;
			if (max > 0 && done >= max) {
				log4ia4j("W", (heap ? "maxHeapDumps" : "maxDumps") + "=" + max + " reached, no dump taken", null);
				return;
			}
		}
		String file = heap ? Utils.dumpHeap(outputDirectory) : Utils.dumpThreads(outputDirectory);
		logTracing(location, event, action, id, (heap ? "Heap" : "Threads") + " dumped to " + file);
	}

	/**
	 * The command runs in a shell and the caller waits for it, so its output is traced at the point
	 * it was asked for.
	 */
	public void executeCommand(int location, int event, Object id, String command) {
		try {
			String[] shell = File.separatorChar == '\\' ? new String[] { "cmd", "/c", command }
					: new String[] { "sh", "-c", command };
			Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
			StringBuilder output = new StringBuilder("Executed \"" + command + "\"");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				output.append(System.lineSeparator()).append(line);
			}
			output.append(System.lineSeparator()).append("exit code ").append(process.waitFor());
			logTracing(location, event, ACTION_COMMAND, id, output.toString());
		} catch (Exception e) {
			logError(location, event, ACTION_COMMAND, MSG_EXCEPTION_COMMAND, command + " : " + e, e);
		}
	}

	/**
	 * A macro is compiled on first use, and again when its MacroConfig is dirty, i.e. defined anew.
	 * Its failures are logged and give null, so the calling method goes on.
	 */
	public Object executeMacro(int location, int event, Object id, String macroName, Object[] args) {
		try {
			AgentInstance agent = AgentInstance.getInstance();
			Config.MacroConfig macro = agent.config.macros.get(macroName);
			Method method;
			synchronized (loadedMacros) {
				method = macro == null ? null : loadedMacros.get(macroName);
				if (macro != null && (method == null || macro.isDirty)) {
					method = agent.loadMacro(macroName);
					macro.isDirty = method == null;
					loadedMacros.put(macroName, method);
				}
			}
			if (method == null) {
				throw new IllegalStateException("Macro " + macroName + " is not defined or could not be compiled");
			}
			Object result = method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(),
					new Object[] { args });
			logTracing(location, event, ACTION_CUSTOM, id, "Macro " + macroName + " returned " + getPrintable(result));
			return result;
		} catch (Throwable t) {
			Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
			logError(location, event, ACTION_CUSTOM, MSG_EXCEPTION_MACRO, macroName + " : " + cause, cause);
			return null;
		}
	}

	public void runJob(Runnable job) {
		Thread thread = new Thread(job, "ia4j-job");
		thread.setDaemon(true);
		thread.start();
	}

	public static class Utils {

		public static final String pathSeparator = File.separator;
		// Two dumps within one millisecond still get their own files.
		static AtomicInteger dumpCount = new AtomicInteger();

		public static String getVMArguments() {
			return ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
		}

		public static String dumpHeap(String dir) {
			File file = new File(dir, "heap_" + getTimestampTag() + "_" + dumpCount.incrementAndGet() + ".hprof");
			try {
				ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
			} catch (Exception e) {
				getInstance().log4ia4j("E", "Could not dump the heap to " + file + " : " + e, e);
			}
			return file.getPath();
		}

		public static String dumpThreads(String dir) {
			File file = new File(dir, "threads_" + getTimestampTag() + "_" + dumpCount.incrementAndGet() + ".txt");
			try (PrintStream out = new PrintStream(file)) {
				for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
					Thread thread = entry.getKey();
					out.println("\"" + thread.getName() + "\" id=" + thread.getId() + " " + thread.getState()
							+ getPrintableStackTrace(Arrays.asList(entry.getValue())));
					out.println();
				}
			} catch (IOException e) {
				getInstance().log4ia4j("E", "Could not dump the threads to " + file + " : " + e, e);
			}
			return file.getPath();
		}
	}

	public static class PrintGCStat {

		public static String getGcInformation() {
			StringBuilder sb = new StringBuilder();
			for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
				sb.append(gc.getName()).append(": count=").append(gc.getCollectionCount()).append(", time=")
						.append(gc.getCollectionTime()).append("ms; ");
			}
			MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			sb.append("heap used=").append(heap.getUsed() / 1024).append("K, committed=")
					.append(heap.getCommitted() / 1024).append("K, max=").append(heap.getMax() / 1024).append("K");
			return sb.toString();
		}
	}

	/**
	 * Template extends this; each macro is a renamed copy of Template whose runMacro body is the
	 * macro code.
	 */
	public abstract static class Macro {

		public abstract Object runSafe(Object[] args);

		public abstract Object runUnsafe(Object[] args);

		public abstract Object runMacro(Object[] args);
	}
}
