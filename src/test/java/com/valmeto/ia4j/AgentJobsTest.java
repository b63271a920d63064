/*
 * Runs the built agent jar end to end. Each test writes app.props into a fresh temporary
 * directory, starts SampleApp in a child JVM there (with -javaagent or attached later), and checks
 * what appears on stdout and in agent.log and trace.log under the ia4j_ output directory. Tests
 * that change the props while the app runs depend on the master thread rereading the file. They
 * then poll the output through waitFor and outputFile until the agent has written the expected
 * lines.
 */
package com.valmeto.ia4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sampleapp.SampleApp;

/**
 * One test per job: each runs the built dist/ia4j.jar in a child JVM on SampleApp, the way a user
 * starts it, and reads what the agent writes.
 */
class AgentJobsTest {

	/**
	 * The path is made absolute because child processes run with the temporary directory as their
	 * working directory. A relative path would no longer point at the jar there.
	 */
	static final String JAR = new File(System.getProperty("ia4j.jar", "../dist/ia4j.jar")).getAbsolutePath();
	/**
	 * Child JVMs use the same Java installation as the test JVM.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/**
	 * JUnit gives each test its own directory. It is the child's working directory, so the
	 * relative configFile=app.props and the ia4j_ output directory both resolve inside it.
	 */
	@TempDir
	Path dir;

	/**
	 * This is the code source location of SampleApp, used as the child's class path.
	 * j2FiltersExcludeAndClassFileIsSwappedIn also uses it to find the class file on disk.
	 */
	String classes() throws Exception {
		return new File(SampleApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	void props(String... lines) throws Exception {
		// These two keys come first in every props file written here, and the master thread
		// interval is kept short. Each call rewrites the whole file, so keys from an earlier call
		// are gone.
		List<String> all = new ArrayList<String>(Arrays.asList("enableInstrumentation=true", "ia4j.masterThreadInterval=1"));
		all.addAll(Arrays.asList(lines));
		Files.write(dir.resolve("app.props"), all);
	}

	Process start(String agentArgs, int rounds, int millis, String... more) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", classes()));
		if (agentArgs != null) {
			// Inserted at index 1, right after the java executable, because JVM options must come
			// before the main class. A null agentArgs starts the app without an agent. An empty
			// string gives a bare -javaagent with no ia4j arguments.
			cmd.add(1, "-javaagent:" + JAR + agentArgs);
		}
		// SampleApp takes the round count and the milliseconds per round as its first two
		// arguments. Extra arguments such as "loader" follow them.
		cmd.addAll(Arrays.asList(SampleApp.class.getName(), "" + rounds, "" + millis));
		cmd.addAll(Arrays.asList(more));
		// Stderr is merged into stdout, so agent messages written to System.err show up in what
		// finish returns.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	static String finish(Process process) throws Exception {
		// All output is read before waitFor. The read returns only once the child closes its
		// output, and the child never blocks on a full pipe. The 60 second wait then asserts that
		// the process has exited.
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	/** Runs the app under the agent with the given props and returns its output directory. */
	Path run(int rounds, String... lines) throws Exception {
		props(lines);
		// Appended to the jar path, this becomes -javaagent:JAR=configFile=app.props, with 300 ms
		// per round.
		String out = finish(start("=configFile=app.props", rounds, 300));
		// A run counts as complete only when the app printed "done". The whole output is the
		// failure message.
		assertTrue(out.contains("done"), out);
		return outputDir();
	}

	Path outputDir() throws Exception {
		try (var files = Files.list(dir)) {
			// orElseThrow fails when no agent output directory exists yet. outputFile relies on
			// catching that failure.
			return files.filter(p -> p.getFileName().toString().startsWith("ia4j_")).findFirst().orElseThrow();
		}
	}

	static String read(Path file) throws Exception {
		// A missing file reads as "", so polling can begin before the agent has created it.
		return Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
	}

	static boolean has(Path out, String prefix) throws Exception {
		try (var files = Files.list(out)) {
			return files.anyMatch(p -> p.getFileName().toString().startsWith(prefix));
		}
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 150 checks, 100 ms apart, or about 15 seconds. The final assert evaluates the
		// condition once more.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	String traceOf() {
		return outputFile("trace.log");
	}

	String logOf() {
		return outputFile("agent.log");
	}

	/** The file as the agent has written it so far, or "" before its output directory exists. */
	String outputFile(String name) {
		// Every failure is swallowed, including a missing output directory, so waitFor lambdas can
		// poll without throwing.
		try {
			return read(outputDir().resolve(name));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void j1TracesArgumentsAndReturnValuesFromStartUp() throws Exception {
		// A class is followed by the methods to instrument, each joined by "::".
		props("ia4j.include=sampleapp.SampleApp::greet::scale");
		String app = finish(start("=configFile=app.props", 4, 300, "loader"));
		Path out = outputDir();
		String trace = read(out.resolve("trace.log"));
		assertTrue(trace.contains("SampleApp.greet(SampleApp.java:18) | ENTRY | VALUES | java.lang.Class@"), trace);
		assertTrue(trace.contains("| (who=world, times=3)"), trace);
		// Parameters are named by their slots, not by their places in the LocalVariableTable.
		assertTrue(trace.contains("| (factor=1.5, times=2)"), trace);
		assertTrue(trace.contains("| EXIT | VALUES |") && trace.contains("(returns: hello world x3)"), trace);
		assertTrue(Files.exists(out.resolve("config.props")) && Files.exists(out.resolve("agent.log")));
		// Original class bytes are stored under the runtime's temp directory.
		assertTrue(Files.exists(out.resolve("temp/orig_classes/sampleapp/SampleApp.class")));
		// A class loader that the app lets go of, as at a redeploy, is not held by the agent.
		assertTrue(trace.contains("| (who=again, times=1)") && app.contains("loader collected true"), app);
	}

	@Test
	void j2ActionsLeaveTheirResults() throws Exception {
		// Each method takes actions as ~~EVENT=>ACTION. A second include key adds the conditional
		// heap dump on greet. The dump cap is set to 3.
		Path out = run(4, "ia4j.include=sampleapp.SampleApp::greet~~ENTRY=>STACK~~EXIT=>NOVALUES~~CMD{echo from-cmd}"
				+ "::fail~~EXCEPTION=>THREADS~~EXCEPTION=>VALUES::pause~~HEAP",
				"ia4j.include2=sampleapp.SampleApp::greet~~CONDITIONALHEAP{$2 == 2}",
				"ia4j.maxHeapDumps=3");
		String trace = read(out.resolve("trace.log"));
		assertTrue(trace.contains("| ENTRY | STACK | java.lang.Class@") && trace.contains("\tat sampleapp.SampleApp.greet("), trace);
		assertTrue(trace.contains("| EXIT | NOVALUES | java.lang.Class@"), trace);
		assertTrue(trace.contains("| COMMAND |") && trace.contains("\nfrom-cmd\nexit code 0"), trace);
		assertTrue(trace.contains("| EXCEPTION | VALUES |") && trace.contains("threw java.lang.IllegalStateException: round 3"), trace);
		assertTrue(trace.contains("| EXCEPTION | THREADS |") && has(out, "threads_"), trace);
		assertTrue(trace.contains("Condition met at"), trace);
		// pause dumps on entry and exit, the condition on greet's entry and exit: the cap keeps three.
		try (var files = Files.list(out)) {
			// dump() counts every request, including refused ones, and refuses once the count
			// reaches the cap. So exactly three .hprof files must exist.
			assertEquals(3, files.filter(p -> p.toString().endsWith(".hprof")).count());
		}
		// This is the warning dump() logs for each refused heap dump.
		assertTrue(read(out.resolve("agent.log")).contains("maxHeapDumps=3 reached"));
	}

	@Test
	void j2CustomCodeMacrosJsonTimersAndLines() throws Exception {
		// CUSTOM code calls TRACE and the HELLO macro. UNSAFECUSTOM runs BROKEN, which throws.
		// TOSTRING_APP sets how SampleApp objects print.
		Path out = run(3, "ia4j.include=sampleapp.SampleApp::greet~~ENTRY=>CUSTOM{TRACE((\"custom \" + $1)); HELLO(($1));}"
				+ "::add~~ENTRY=>JSON~~ATLINE(23)=>STACK~~EXIT=>VALUES::pause~~TIMED(1)=>STACK"
				+ "::fail~~EXCEPTION=>UNSAFECUSTOM{BROKEN((null));}",
				"ia4j.macro_HELLO=sampleapp.SampleApp::SAFE return \"macro got \" + $1[0];",
				"ia4j.macro_BROKEN=sampleapp.SampleApp::SAFE throw new RuntimeException(\"macro broke\");",
				"ia4j.macro_TOSTRING_APP=sampleapp.SampleApp::return \"app#\" + $1[0].getClass().getSimpleName();");
		String trace = read(out.resolve("trace.log"));
		assertTrue(trace.contains("| ENTRY | CUSTOM | java.lang.Class@") && trace.contains("| custom world"), trace);
		assertTrue(trace.contains("Macro HELLO returned macro got world"), trace);
		// The object column reads app#SampleApp because getPrintable routes SampleApp through the
		// TOSTRING_APP macro.
		assertTrue(trace.contains("| ENTRY | JSON | app#SampleApp |") && trace.contains("--name -> b"), trace);
		// The nested Item's null note does not cut its dump short.
		assertTrue(trace.contains("----discount -> 0.25"), trace);
		assertTrue(trace.contains("add(SampleApp.java:23) | ATLINE | STACK | app#SampleApp"), trace);
		assertTrue(trace.contains("| EXIT | VALUES | app#SampleApp | (returns: 4)"), trace);
		assertTrue(trace.contains("| TIMER | START_TIMER |") && trace.contains("| TIMER | STOP_TIMER |"), trace);
		// executeMacro catches the throw and logError writes an ERROR trace line with the macro
		// message. The cause, "macro broke", goes to agent.log.
		assertTrue(trace.contains("| EXCEPTION | CUSTOM | ERROR | Exception running macro : BROKEN"), trace);
		assertTrue(read(out.resolve("agent.log")).contains("macro broke"));
	}

	@Test
	void j2JsonWritesTheFieldsOfJdkObjects() throws Exception {
		// No macro runs here, as compiling one opens java.lang on the way.
		String trace = read(run(3, "ia4j.include=sampleapp.SampleApp::greet~~JSON").resolve("trace.log"));
		// JSON here dumps the fields of JDK objects: an Integer argument and the String return
		// value.
		assertTrue(trace.contains("| ENTRY | JSON | 2 |") && trace.contains("--value -> 2"), trace);
		assertTrue(trace.contains("| EXIT | JSON | hello world x2 |") && trace.contains("--coder -> 0"), trace);
	}

	@Test
	void j2TimedActionFiresOnSlowMethod() throws Exception {
		props("ia4j.include=sampleapp.SampleApp::pause~~TIMED(1)=>STACK");
		// Each round pauses 1300 ms, longer than the TIMED(1) limit, so the timer fires while
		// pause is still running.
		finish(start("=configFile=app.props", 3, 1300));
		String trace = traceOf();
		// This is the MSG_TIMER_UNFINISHED_METHOD text that the timer traces.
		assertTrue(trace.contains("| TIMER | RUN_TIMER |") && trace.contains("Method has not finished"), trace);
		assertTrue(trace.contains("| TIMER | STACK |") && trace.contains("sampleapp.SampleApp.pause("), trace);
	}

	@Test
	void j2FiltersExcludeAndClassFileIsSwappedIn() throws Exception {
		String classFile = classes() + "/sampleapp/SampleApp.class";
		// CLSFILE loads SampleApp's bytes from the given file. The exclude key drops add, and
		// excludeMethods drops fail from every class.
		Path out = run(3, "ia4j.include=sampleapp.SampleApp::greet~~CLSFILE=>FILE{" + classFile + "}::fail::add",
				"ia4j.include2=sampleapp.Sample.*::pause",
				"ia4j.exclude=sampleapp.SampleApp::add",
				"ia4j.excludeMethods=fail");
		String trace = read(out.resolve("trace.log"));
		String log = read(out.resolve("agent.log"));
		assertTrue(log.contains("has been successfully read from the file " + classFile), log);
		assertTrue(log.contains("Ignoring method sampleapp.SampleApp.fail(java.lang.String) : method matches global excluded"), log);
		assertTrue(log.contains("Ignoring method sampleapp.SampleApp.add(sampleapp.SampleApp) : Exclusion"), log);
		assertFalse(trace.contains("SampleApp.fail(") || trace.contains("SampleApp.add("), trace);
	}

	@Test
	void j3AttachesToRunningJvm() throws Exception {
		props("ia4j.include=sampleapp.SampleApp::greet", "ia4j.include2=sampleapp.SampleApp$Item::.*");
		// Started without an agent: 100 rounds of 100 ms leave time to attach.
		Process app = start(null, 100, 100);
		// The first round has run, so the nested class is loaded before the agent comes.
		new BufferedReader(new InputStreamReader(app.getInputStream())).readLine();
		// The attacher is given the jar path and the props file. It reads the target PID from
		// stdin, and closing the writer sends the PID and ends that input.
		Process attach = new ProcessBuilder(JAVA, "-jar", JAR, JAR, "app.props").directory(dir.toFile())
				.redirectErrorStream(true).start();
		try (PrintWriter in = new PrintWriter(attach.getOutputStream(), true)) {
			in.println(app.pid());
		}
		assertTrue(finish(attach).contains("Ia4j Attached to PID " + app.pid()));
		waitFor(() -> traceOf().contains("| ENTRY | VALUES |"));
		waitFor(() -> traceOf().contains("SampleApp$Item.priceOf(SampleApp.java:53) | ENTRY | VALUES |"));
		app.destroy();
		// A jar path that does not exist must be reported by the attacher.
		Process wrong = new ProcessBuilder(JAVA, "-jar", JAR, "missing.jar", "app.props").directory(dir.toFile())
				.redirectErrorStream(true).start();
		assertTrue(finish(wrong).contains("Agent jar does not exist on the specified location"));
	}

	@Test
	void j4PropsChangesRevertReinstrumentAndDetach() throws Exception {
		props("ia4j.include=sampleapp.SampleApp::greet");
		Process app = start("=configFile=app.props", 200, 100);
		waitFor(() -> traceOf().contains("greet(SampleApp.java:18) | ENTRY"));
		// Waiting past a second before each rewrite lets a master thread pass see the new file.
		Thread.sleep(1100);
		props("ia4j.include=sampleapp.SampleApp::fail", "ia4j.threadsOnDemand=true");
		waitFor(() -> traceOf().contains("fail(SampleApp.java:28) | EXCEPTION"));
		Path out = outputDir();
		assertTrue(has(out, "config_") && has(out, "threads_"));
		assertTrue(logOf().contains("Reloaded the class with name : sampleapp.SampleApp"));
		Thread.sleep(1100);
		props("enableInstrumentation=false");
		waitFor(() -> logOf().contains("isInstumentationEnabled is false"));
		// The trace length is captured once instrumentation is off. A second later it must be
		// unchanged, so no new trace lines were written.
		int lines = traceOf().length();
		Thread.sleep(1000);
		assertEquals(lines, traceOf().length());
		// Written directly rather than through props(), so the file holds only detachAgent=true.
		Files.write(dir.resolve("app.props"), Arrays.asList("detachAgent=true"));
		waitFor(() -> logOf().contains("Detach Agent has been called"));
		app.destroy();
	}

	/**
	 * One command line is sent and one answer line is read. RemoteCommunicator.getMessage stops
	 * reading once no more input is ready, so no empty line is needed.
	 */
	static String send(int port, String command) throws Exception {
		try (Socket sock = new Socket("localhost", port)) {
			sock.getOutputStream().write((command + "\n").getBytes());
			return new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
		}
	}

	@Test
	void j5RemoteCommandsAreAnswered() throws Exception {
		int port;
		// Binding port 0 and closing again yields a port that was free just then. The agent may
		// choose that port or the next one.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		props("ia4j.include=sampleapp.SampleApp::greet", "ia4j.remoteControlMode=true",
				"ia4j.minControlPort=" + port, "ia4j.maxControlPort=" + (port + 1));
		Process app = start("=configFile=app.props", 200, 100);
		waitFor(() -> logOf().contains("listening on port = " + port));
		// Bound to loopback alone, the port takes no connection made to another address.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
		// A second DEACTIVATE is refused because tracing is already off.
		assertEquals("OK: Disabled tracing!", send(port, "DEACTIVATE"));
		assertEquals("NOT-OK: Tracing already disabled!", send(port, "DEACTIVATE"));
		assertEquals("OK: Enabled tracing!", send(port, "ACTIVATE"));
		assertEquals("OK: Added more filters", send(port, "INCLUDE===sampleapp.SampleApp::fail~~EXCEPTION=>STACK"));
		waitFor(() -> traceOf().contains("| EXCEPTION | STACK |"));
		// The class keeps its earlier filter beside the new one.
		int included = traceOf().length();
		waitFor(() -> traceOf().substring(included).contains("greet(SampleApp.java:18) | ENTRY"));
		// A macro is defined over the socket as DEFINE===name===class===code, then executed with
		// "ab" as its argument.
		assertTrue(send(port, "MACRO===DEFINE===TWICE===sampleapp.SampleApp===return $1[0] + \"\" + $1[0];").startsWith("OK: Set macro : TWICE"));
		assertEquals("OK: Executed TWICE. Response: abab", send(port, "MACRO===EXECUTE===TWICE===ab"));
		// A DEFINE without class and code is answered NOT-OK.
		assertTrue(send(port, "MACRO===DEFINE===SHORT").startsWith("NOT-OK: "));
		assertEquals("NOT-OK: Invalid command : BOGUS", send(port, "BOGUS"));
		app.destroy();
	}

	@Test
	void j6ConfigPrintsTheSampleProps() throws Exception {
		// Bundled defaults under the package's path, which the sample props override key by key.
		Path defaults = Files.createDirectories(dir.resolve("com/valmeto/ia4j")).resolve("default-ia4j.props");
		Files.write(defaults, Arrays.asList("ia4j.minControlPort=5000", "ia4j.traceFilePrefix=fromDefaults"));
		// The class path puts the jar and the temporary directory together, so the written
		// default-ia4j.props is found under the package path. The run starts in the directory
		// above the jar's folder.
		Process config = new ProcessBuilder(JAVA, "-cp", JAR + File.pathSeparator + dir, Config.class.getName())
				.directory(new File(JAR).getParentFile().getParentFile()).redirectErrorStream(true).start();
		String out = finish(config);
		assertTrue(out.contains("include = [sampleapp.SampleApp::greet~~ENTRY=>VALUES"), out);
		assertTrue(out.contains("macro = [MACRO[HELLO(...)SAFE") && out.endsWith("[]\n"), out);
		// The default minControlPort stays because the sample props do not set it. traceFilePrefix
		// comes from the sample props.
		assertTrue(out.contains("minControlPort = 5000") && out.contains("traceFilePrefix = ia4j\n"), out);
	}

	@Test
	void j7VersionFromTheManifestIsShown() throws Exception {
		props("ia4j.include=sampleapp.SampleApp::greet");
		String out = finish(start("=configFile=app.props", 3, 300));
		// The banner must show a name, a version starting with a digit, and a bracketed date and
		// time.
		assertTrue(out.matches("(?s).*Initializing \\S+ \\d[^ ]* \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\].*"), out);
		assertTrue(logOf().matches("(?s).*\\| I \\| Version=\\d[^ ]* \\[\\d{4}-.*"));
	}

	@Test
	void j8GcLineAfterTheInterval() throws Exception {
		Path out = run(8, "ia4j.include=sampleapp.SampleApp::greet", "ia4j.verboseGCInterval=1");
		// This is the GC line built from PrintGCStat.getGcInformation, traced under the location
		// IA4J.
		assertTrue(read(out.resolve("trace.log")).matches("(?s).*\\| IA4J \\| TIMER \\| VALUES \\| GC \\| .*count=\\d+.*heap used=.*"));
	}

	@Test
	void j9ErrorPathsExitOrAreLogged() throws Exception {
		// An empty agent argument means no ia4j arguments. The JVM must exit with status 1, as it
		// does for an empty or missing configFile.
		Process none = start("", 1, 0);
		assertTrue(finish(none).contains("Not adding Instrumentation engine since no ia4j arguments found"));
		assertEquals(1, none.exitValue());
		Process empty = start("=configFile=", 1, 0);
		assertTrue(finish(empty).contains("Invalid ia4j argument : \"configFile=\""));
		assertEquals(1, empty.exitValue());
		Process missing = start("=configFile=missing.props", 1, 0);
		assertTrue(finish(missing).contains("The ia4j props file is not present"));
		assertEquals(1, missing.exitValue());
		// A filter that the config cannot take fails the master thread's pass once each interval.
		props("ia4j.include=sampleapp.SampleApp::greet...int...String");
		String failing = finish(start("=configFile=app.props", 3, 300));
		// Fewer than five pieces means at most four stack traces through MasterThread.run during
		// the three-round run.
		assertTrue(failing.split("at com.valmeto.ia4j.MasterThread.run").length < 5, failing);
		// Filters are separated by ",,". The bad action on greet is logged, and the fail filter
		// still traces its exception.
		Path out = run(3, "ia4j.include=sampleapp.SampleApp::greet~~BOGUS,,sampleapp.SampleApp::fail~~EXCEPTION=>VALUES",
				"ia4j.macro_BAD=nocolons");
		String log = read(out.resolve("agent.log"));
		assertTrue(log.contains("| E | Incorrect action \"BOGUS\" specified for \"greet\""), log);
		assertTrue(log.contains("| E | java.lang.RuntimeException: Invalid macro config : BAD=nocolons"), log);
		assertTrue(read(out.resolve("trace.log")).contains("| EXCEPTION | VALUES |"));
	}
}
