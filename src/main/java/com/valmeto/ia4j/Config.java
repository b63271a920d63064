/*
 * Turns a properties source whose keys carry the "ia4j." prefix into a Config object whose fields
 * and regex filter lists drive tracing and instrumentation. Either createConfig method builds the
 * object, stores it in the shared instance field and returns it. Both constructors end in init,
 * which reads scalar settings with fallbacks, then builds class, method and print-type filters,
 * then macros. Class filter strings follow a small grammar: a class regex, then "::"-separated
 * method specs, each with "~~"-separated actions. getMatchingClassFilters parses these into
 * ClassFilterConfig objects that hold per-method InstrumentationActions. Most bad values are
 * printed to standard error or collected in errors instead of stopping the load.
 */
package com.valmeto.ia4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Config {

	/**
	 * Prefix the get*Value readers put before every short key name, so PROPS_DEBUG_MODE is looked
	 * up as "ia4j.debugMode".
	 */
	public static final String PROPS_PREFIX = "ia4j.";
	public static final String PROPS_INCLUDE_CLASSES = "include";
	public static final String PROPS_EXCLUDE_CLASSES = "exclude";
	public static final String PROPS_EXCLUDE_METHODS = "excludeMethods";
	public static final String PROPS_MACRO = "macro";
	public static final String PROPS_PRINT_MACRO = "print";
	public static final String PROPS_PRINT_TYPES = "printTypes";
	public static final String PROPS_EXTREME_FILTER_MODE = "extremeFilterMode";
	public static final String PROPS_TRACE_FILE_PREFIX = "traceFilePrefix";
	public static final String PROPS_TRACE_FILE_MAX_SIZE = "traceFileMaxSize";
	public static final String PROPS_REMOTE_CONTROL_MODE = "remoteControlMode";
	public static final String PROPS_TRACE_ON_STARTUP = "traceOnStartup";
	public static final String PROPS_ASYNC_TRACE = "asyncTrace";

	public static final String PROPS_CLSLDR_TRACE = "clsldrTrace";
	public static final String PROPS_TIMER_DEBUG_MODE = "timerDebugMode";
	public static final String PROPS_DEBUG_MODE = "debugMode";
	public static final String PROPS_SUPER_DEBUG_MODE = "superDebugMode";
	public static final String PROPS_INTERNAL_DEBUG_MODE = "internalDebugMode";
	public static final String PROPS_MIN_CONTROL_PORT = "minControlPort";
	public static final String PROPS_MAX_CONTROL_PORT = "maxControlPort";
	public static final String PROPS_ENABLE_AUTH = "enableAuth";
	public static final String PROPS_MAX_DUMPS = "maxDumps";
	public static final String PROPS_DUMP_CLASSES = "dumpClasses";
	public static final String PROPS_MAX_HEAP_DUMPS = "maxHeapDumps";
	public static final String PROPS_ENABLE_INSTRUMENTATION = "enableInstrumentation";
	public static final String PROPS_DETACH_AGENT = "detachAgent";
	public static final String PROPS_STACK_COUNT_JSON = "jsonStackCount";
	public static final String PROPS_MASTER_THREAD_INTERVAL = "masterThreadInterval";
	public static final String PROPS_HEAP_ONDEMAND = "heapOnDemand";
	public static final String PROPS_THREADS_ONDEMAND = "threadsOnDemand";
	public static final String PROPS_GC_VERBOSE_INTERVAL = "verboseGCInterval";
	public static final String PROPS_GC_ALERT_INTERVAL = "alertGCInterval";
	public static final String PROPS_GC_ALERT_PAUSE_THRESHOLD = "alertGCPauseThreshold";
	public static final String PROPS_ENABLE_TRACE_SUMMARY = "enableTraceSummary";
	public static final String PROPS_TRACE_FILE_COMPRESS = "traceFileCompress";
	public static final String PROPS_DUMP_THREADS_ON_SHUTDOWN = "dumpThreadsOnShutdown";
	public static final String PROPS_DUMP_HEAP_ON_SHUTDOWN = "dumpHeapOnShutdown";

	static final String defaultExcludeClasses = "";
	/**
	 * The default names are joined by "||" rather than ",,", so after getFilterConfig splits on
	 * ",," they stay one regex entry whose names are alternation branches.
	 */
	static final String defaultExcludeMethods =
					"toString||" + "hashCode||" + "access$.*||" + "$SWITCH_TABLE";
	static final String defaultPrintTypes =
					"java.lang.String.*||" + "java.lang.reflect.*||" + "java.util.Date";
	/**
	 * Always placed at the front of the class exclusions in init, whatever the props say.
	 */
	static final String excludedPackages = "com.valmeto.ia4j.*||.*EnhancerByCGLIB.*";

	/**
	 * Each braced form captures its body in group 1; getAction matches these patterns on their own
	 * to pull the body out.
	 */
	private final Pattern PATTERN_CUSTOM_ACTION = Pattern.compile("CUSTOM\\{(.*)\\}");
	private final Pattern PATTERN_CONDITIONAL_HEAP_ACTION = Pattern.compile("CONDITIONALHEAP\\{(.*)\\}");
	private final Pattern PATTERN_UNSAFECUSTOM_ACTION = Pattern.compile("UNSAFECUSTOM\\{(.*)\\}");
	private final Pattern PATTERN_CMD_ACTION = Pattern.compile("CMD\\{(.*)\\}");
	private final Pattern PATTERN_FILE_ACTION = Pattern.compile("(FILE\\{(.*)\\})");
	/**
	 * Built by string concatenation of the other patterns' text, so it carries their capture
	 * groups too, with the whole alternation as group 1. With matches(), bare CONDITIONALHEAP
	 * fails on braced text and backtracking reaches the braced alternative.
	 */
	private final Pattern PATTERN_ACTION = Pattern.compile(
					"(JSON|" + "STACK|" + "VALUES|" + "NOVALUES|" + "HEAP|" + "THREADS|" + "CONDITIONALHEAP|" +
									PATTERN_CMD_ACTION.pattern() + "|" + PATTERN_CUSTOM_ACTION + "|" + PATTERN_UNSAFECUSTOM_ACTION +
									"|" + PATTERN_FILE_ACTION +
									"|" + PATTERN_CONDITIONAL_HEAP_ACTION + ")");
	/**
	 * Group 1 is the delay, which must start with a nonzero digit. Group 2 is either ",m)" or ")",
	 * and group 3 wraps the action, so "TIMED(500,10)=>STACK" gives 500, ",10)" and "STACK".
	 */
	private final Pattern PATTERN_TIMED = Pattern.compile(
					"TIMED\\(([1-9][0-9]*)(,[0-9]*\\)|\\))=>(" +
									PATTERN_ACTION.pattern() + ")");
	/**
	 * Group 1 is the line number and group 2 the action, for example "ATLINE(42)=>VALUES".
	 */
	private final Pattern PATTERN_ATLINE = Pattern.compile(
					"ATLINE\\(([1-9][0-9]*)\\)=>(" +
									PATTERN_ACTION.pattern() + ")");
	/**
	 * ENTRY, EXIT, EXCEPTION and CLSFILE each capture their action in group 1.
	 */
	private final Pattern PATTERN_ENTRY = Pattern.compile("ENTRY=>(" + PATTERN_ACTION.pattern() + ")");
	private final Pattern PATTERN_EXIT = Pattern.compile("EXIT=>(" + PATTERN_ACTION.pattern() + ")");
	private final Pattern PATTERN_EXCEPTION = Pattern
					.compile("EXCEPTION=>(" + PATTERN_ACTION.pattern() + ")");
	private final Pattern PATTERN_CLSFILE = Pattern
					.compile("CLSFILE=>(" + PATTERN_ACTION.pattern() + ")");
	/**
	 * Raw properties that every reader consults; the keys keep their ia4j. prefix.
	 */
	Properties configProps;

	//Class filters for excluded and included classes
	public List<String> exclude = null;
	/**
	 * Raw filter strings after the split on ",,". init compiles them into ClassFilterConfig lists
	 * held in instrumentationConfig.
	 */
	public List<String> include = null;

	//Methods matching these filters would not be instrumented
	private List<String> excludeMethods = null;
	private List<String> printTypes = null;

	/**
	 * Macro and action parse problems are added here instead of being thrown, and both print
	 * methods output the list.
	 */
	public List<String> errors = new LinkedList<String>();
	public String traceFilePrefix;
	/**
	 * init replaces this with the configured size in bytes.
	 */
	long traceFileMaxSize = 10 * 1024;
	boolean traceOnStartup = true;
	boolean asyncTrace = false;

	boolean debugMode = false;
	boolean internalDebugMode = false;
	boolean superDebugMode = false;
	boolean enableTraceSummary = false;
	boolean timerDebugMode = true;
	boolean dumpThreadsOnShutdown = false;
	boolean dumpHeapOnShutdown = false;

	//Remote Control Mode
	boolean remoteControlMode = false;
	/**
	 * Stays -1 only until init applies the 4242 and 4300 defaults.
	 */
	int minControlPort = -1;
	int maxControlPort = -1;
	boolean enableAuth = false;
	int maxDumps = 0;
	int maxHeapDumps = 0;
	boolean clsldrTrace = false;
	boolean heapOnDemand = false;
	boolean threadsOnDemand = false;
	int masterThreadInterval = 10;

	//Agent Master settings
	boolean enableInstrumentation = false;
	boolean detachAgent = false;
	int jsonStackCount = 2;
	boolean ibmSystemDump = true;
	public boolean traceFileCompress = false;

	public int verboseGCInterval = 60;
	int alertGCInterval = 60;
	int alertGCPauseThreshold = 60;
	boolean dumpClasses = true;
	String currTimeStampTag = "";

	InstrumentationConfig instrumentationConfig = new InstrumentationConfig();

	Map<String, MacroConfig> macros = new HashMap<String, MacroConfig>();
	/**
	 * Maps a print-type pattern's text to the TOSTRING_ macro name that added it in
	 * addPrintMacros.
	 */
	Map<String, String> toStringMacros = new HashMap<String, String>();

	/**
	 * Absolute path of the loaded file; stays null when the Config is built from a Properties
	 * object.
	 */
	String configPropsFilePath;

	/**
	 * The last Config built by either createConfig call; each call replaces it.
	 */
	static public Config instance;

	public static Config createConfig(String propsFile) {
		instance = new Config(propsFile);
		return instance;
	}

	public static Config createConfig(Properties props) {
		instance = new Config(props);
		return instance;
	}

	/**
	 * Any failure inside the try, including a missing file, prints the error and ends the JVM with
	 * status 2, so init never runs on a half-loaded file.
	 */
	private Config(String propsFile) {
		try {
			configProps = new Properties();
			// The bundled defaults are read first, so the props file overrides them key by key.
			try (InputStream defaultStream = Config.class.getClassLoader()
							.getResourceAsStream(Config.class.getPackage().getName().replace('.', '/') + "/default-ia4j.props")) {
				// The bundled resource is optional; when it is absent, only the file's keys are
				// present.
				if (defaultStream != null)
					configProps.load(defaultStream);
			}
			File configPropsFile = new File(propsFile);
			try (InputStream in = new FileInputStream(configPropsFile)) {
				configProps.load(in);
			}
			configPropsFilePath = configPropsFile.getAbsolutePath();

		} catch (Throwable te) {
			System.err.println("Exception while opening config file \"" + propsFile + "\" : "
							+ te);
			te.printStackTrace();
			System.exit(2);
		}
		init();
	}

	/**
	 * Uses the given Properties as they are, with no bundled defaults layered beneath them.
	 */
	private Config(Properties props) {
		configProps = props;
		init();
	}

	/**
	 * Order matters here. Scalar settings come first, then the string filters, then the compiled
	 * filters, then addMacros, then addPrintMacros, which appends to the printTypesFilters list
	 * built just before it.
	 */
	private void init() {
		traceFilePrefix = getStringValue(PROPS_TRACE_FILE_PREFIX, "ia4j");
		// The setting is in megabytes, so 10 becomes 10 * 1024 * 1024 = 10485760 bytes, and the
		// default 0 gives 0.
		traceFileMaxSize = getIntValue(PROPS_TRACE_FILE_MAX_SIZE, 0) * 1024 * 1024L;
		traceOnStartup = getBooleanValue(PROPS_TRACE_ON_STARTUP, true);
		asyncTrace = getBooleanValue(PROPS_ASYNC_TRACE, false);
		debugMode = getBooleanValue(PROPS_DEBUG_MODE, false);
		superDebugMode = getBooleanValue(PROPS_SUPER_DEBUG_MODE, false);
		// superDebugMode implies debugMode, so code that checks only debugMode still sees it on.
		if (superDebugMode)
			debugMode = true;
		internalDebugMode = getBooleanValue(PROPS_INTERNAL_DEBUG_MODE, false);
		traceFileCompress = getBooleanValue(PROPS_TRACE_FILE_COMPRESS, false);
		timerDebugMode = getBooleanValue(PROPS_TIMER_DEBUG_MODE, true);

		remoteControlMode = getBooleanValue(PROPS_REMOTE_CONTROL_MODE, false);
		minControlPort = getIntValue(PROPS_MIN_CONTROL_PORT, 4242);
		maxControlPort = getIntValue(PROPS_MAX_CONTROL_PORT, 4300);
		enableAuth = getBooleanValue(PROPS_ENABLE_AUTH, false);
		maxDumps = getIntValue(PROPS_MAX_DUMPS, 0);
		dumpClasses = getBooleanValue(PROPS_DUMP_CLASSES, true);
		maxHeapDumps = getIntValue(PROPS_MAX_HEAP_DUMPS, 5);
		clsldrTrace = getBooleanValue(PROPS_CLSLDR_TRACE, false);

		enableInstrumentation = getBooleanValue(PROPS_ENABLE_INSTRUMENTATION, false);
		detachAgent = getBooleanValue(PROPS_DETACH_AGENT, false);
		jsonStackCount = getIntValue(PROPS_STACK_COUNT_JSON, 2);
		// Values below 2 are raised to 2; getIntValue has already turned negatives into the
		// default.
		if (jsonStackCount < 2)
			jsonStackCount = 2;
		masterThreadInterval = getIntValue(PROPS_MASTER_THREAD_INTERVAL, 10);
		dumpThreadsOnShutdown = getBooleanValue(Config.PROPS_DUMP_THREADS_ON_SHUTDOWN, false);
		dumpHeapOnShutdown = getBooleanValue(Config.PROPS_DUMP_HEAP_ON_SHUTDOWN, false);
		heapOnDemand = getBooleanValue(PROPS_HEAP_ONDEMAND, false);
		threadsOnDemand = getBooleanValue(PROPS_THREADS_ONDEMAND, false);

		verboseGCInterval = getIntValue(PROPS_GC_VERBOSE_INTERVAL, 0);
		if (verboseGCInterval < 0)
			verboseGCInterval = 0;
		alertGCInterval = getIntValue(PROPS_GC_ALERT_INTERVAL, 60);
		if (alertGCInterval < 0)
			alertGCInterval = 0;
		alertGCPauseThreshold = getIntValue(PROPS_GC_ALERT_PAUSE_THRESHOLD, 15);
		// The threshold must lie in 1..100, so both 0 and 150 fall back to 15.
		if (alertGCPauseThreshold <= 0 || alertGCPauseThreshold > 100)
			alertGCPauseThreshold = 15;

		// User method exclusions are added to the defaults rather than replacing them; with no
		// key, the part after "||" is empty.
		String _excludedMethods = defaultExcludeMethods + "||" +
						getStringValue(PROPS_EXCLUDE_METHODS, "");
		excludeMethods = getFilterConfig(_excludedMethods);

		// Every key that begins with "ia4j.exclude" contributes its value after a ",," joiner.
		// With only ia4j.exclude=a.B,,c.D set, the result splits into the built-in packages entry,
		// a.B and c.D. Keys come in Properties hash order, so entry order need not follow the
		// file.
		String _excluded = defaultExcludeClasses + excludedPackages + "||";
		for (Object key : this.configProps.keySet()) {
			if (key.toString().startsWith(PROPS_PREFIX + PROPS_EXCLUDE_CLASSES)) {
				// The prefix is stripped because getStringValue adds it back.
				_excluded += ",," + getStringValue(key.toString().replaceAll(PROPS_PREFIX, ""), "");
			}
		}
		exclude = getFilterConfig(_excluded);

		// Each include value gets a trailing ",,", which String.split drops, so "a.B,," gives
		// ["a.B"]. With no include keys, the empty string splits into one empty entry, and
		// getFilterConfig replaces it with its placeholder name.
		String _included = "";
		for (Object key : this.configProps.keySet()) {
			if (key.toString().startsWith(PROPS_PREFIX + PROPS_INCLUDE_CLASSES)) {
				_included += getStringValue(key.toString().replaceAll(PROPS_PREFIX, ""), "") + ",,";
			}
		}


		include = getFilterConfig(_included);
		// Unlike the method exclusions, a configured printTypes value replaces the default list
		// entirely.
		String _printTypes = getStringValue(PROPS_PRINT_TYPES, defaultPrintTypes);
		printTypes = getFilterConfig(_printTypes);

		instrumentationConfig.excludeMethods = getMatchingFilters(excludeMethods);
		instrumentationConfig.includedFilters = getMatchingClassFilters(include);
		instrumentationConfig.excludedFilters = getMatchingClassFilters(exclude);
		instrumentationConfig.printTypesFilters = getMatchingFilters(printTypes);
		// Defaults to true here, although a bare InstrumentationConfig starts with false.
		instrumentationConfig.extremeFilterMode = getBooleanValue(PROPS_EXTREME_FILTER_MODE, true);
		addMacros();
		addPrintMacros();
	}

	/**
	 * Each "ia4j.macro_NAME" key becomes a MacroConfig stored under NAME in upper case, so
	 * ia4j.macro_toString_Foo=a.Foo::bar registers TOSTRING_FOO. Two keys that differ only in case
	 * collide, and the one iterated later wins. A malformed value is recorded in errors while the
	 * other macros still load.
	 */
	private void addMacros() {
		for (Object key : this.configProps.keySet()) {
			if (key.toString().startsWith(PROPS_PREFIX + "macro_")) {
				try {
					String macroString = ((String) key).replaceAll(PROPS_PREFIX + "macro_", "").toUpperCase().trim();
					String value = this.configProps.getProperty(key.toString());
					MacroConfig config = getMacroConfig(macroString, value);

					macros.put(config.name, config);
				} catch (Exception e) {
					addError(e.toString());
				}
			}
		}
	}

	/**
	 * Macros named TOSTRING_* add their class regex as a print type and record which macro owns
	 * that pattern. A blank or invalid class yields no pattern and is skipped.
	 */
	private void addPrintMacros() {
		for (String key : macros.keySet()) {
			if (key.startsWith("TOSTRING_")) {
				String className = macros.get(key).className;
				Pattern pattern = getMatchingFilter(className);
				if (pattern != null) {
					this.instrumentationConfig.printTypesFilters.add(pattern);
					this.toStringMacros.put(pattern.pattern(), key);
				}
			}
		}
	}

	/**
	 * The value must contain exactly one "::", as "className::method", or this throws, and
	 * addMacros catches the exception. A leading SAFE on the method is removed and sets safe, so
	 * "a.B::SAFEfoo()" gives class a.B, method foo() and safe true.
	 */
	public MacroConfig getMacroConfig(String macroString, String value) {
		String[] split = value.split("::");
		if (split.length != 2)
			throw new RuntimeException("Invalid macro config : " + macroString + "=" + value);

		MacroConfig config = new MacroConfig();
		config.name = macroString;
		config.className = split[0].trim();
		config.method = split[1].trim();
		if (config.method.startsWith("SAFE")) {
			config.method = config.method.replaceFirst("SAFE", "");
			config.safe = true;
		}
		return config;
	}

	/**
	 * Accepts true or false in any letter case. A missing key gives defValue, but any other text
	 * prints a warning and gives false, not defValue.
	 */
	private boolean getBooleanValue(String key, boolean defValue) {
		Object obj = this.configProps.get(PROPS_PREFIX + key);
		if (obj == null)
			return defValue;

		String value = obj.toString();
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;

		System.err.println("IA4J: Invalid boolean argument specified for " + key + " : " + value);
		return false;
	}

	/**
	 * Missing, negative or non-numeric values give defValue. The text is parsed untrimmed, so "5 "
	 * counts as invalid.
	 */
	private int getIntValue(String key, int defValue) {
		Object obj = this.configProps.get(PROPS_PREFIX + key);
		if (obj == null)
			return defValue;

		try {
			int ret = Integer.valueOf(obj.toString());
			if (ret < 0)
				return defValue;
			return ret;
		} catch (NumberFormatException nfe) {
			System.err.println("IA4J: Invalid integer argument specified for " + key + " : " + obj + " : " + nfe);
		}

		return defValue;
	}

	/**
	 * Trims the value; blank text prints a warning and gives defValue.
	 */
	private String getStringValue(String key, String defValue) {
		Object obj = this.configProps.get(PROPS_PREFIX + key);
		if (obj == null)
			return defValue;
		String value = obj.toString().trim();
		if (value.equals("")) {
			System.err.println("IA4J: Empty string specified for " + key + " : " + obj);
			return defValue;
		}

		return value;
	}

	/**
	 * Splits on ",," and swaps each empty piece for a placeholder name, so "a,,,,b" gives [a,
	 * badbadbadpackage, b]; split itself drops trailing empty pieces. The returned ArrayList can
	 * be changed by callers.
	 */
	private static List<String> getFilterConfig(String str) {
		String[] list = str.split(",,");
		if (list == null)
			return null;
		for (int i = 0; i < list.length; i++) {
			if (list[i] == null)
				list[i] = "badbadbadpackage";
			if ("".equals(list[i]))
				list[i] = "badbadbadpackage";
		}

		return new ArrayList<String>(Arrays.asList(list));
	}

	/**
	 * Used by main; printConfig is the public variant.
	 */
	private void print(PrintStream out) {
		out.println(PROPS_TRACE_FILE_PREFIX + " = " + traceFilePrefix);
		out.println(PROPS_TRACE_ON_STARTUP + " = " + traceOnStartup);
		out.println(PROPS_DEBUG_MODE + " = " + debugMode);
		out.println(PROPS_REMOTE_CONTROL_MODE + " = " + remoteControlMode);
		out.println(PROPS_MIN_CONTROL_PORT + " = " + minControlPort);
		out.println(PROPS_MAX_CONTROL_PORT + " = " + maxControlPort);
		out.println(PROPS_ENABLE_AUTH + " = " + enableAuth);
		out.println(PROPS_INCLUDE_CLASSES + " = " + instrumentationConfig.includedFilters);
		out.println(PROPS_EXCLUDE_CLASSES + " = " + instrumentationConfig.excludedFilters);
		out.println(PROPS_EXCLUDE_METHODS + " = " + excludeMethods);
		out.println(PROPS_MACRO + " = " + macros.values());
		out.println(errors);
	}

	/**
	 * Trims the string and escapes every "$" so it matches a literal dollar, as in "access$" or
	 * nested class names. An invalid regex is printed and null is returned, and each caller skips
	 * nulls.
	 */
	private Pattern getRegexPattern(String str) {
		try {
			str = str.trim().replace("$", "\\$");
			return Pattern.compile(str);
		} catch (PatternSyntaxException pse) {
			System.err.println("IA4J: Failed to compile pattern : " + str + ", Exception = ");
			pse.printStackTrace();
		}
		return null;
	}

	/**
	 * Blank strings give null rather than a pattern that matches only the empty string.
	 */
	private Pattern getMatchingFilter(String str) {
		if (!str.trim().equals("")) {
			return getRegexPattern(str);
		}
		return null;
	}

	/**
	 * Drops blank or invalid entries, so the result can be shorter than filters.
	 */
	private List<Pattern> getMatchingFilters(List<String> filters) {
		List<Pattern> patterns = new ArrayList<Pattern>(filters.size());
		for (String str : filters) {
			Pattern pattern = getMatchingFilter(str);
			if (pattern != null) {
				patterns.add(pattern);
			}
		}
		return patterns;
	}

	/**
	 * Parses entries of the form "classRegex::methodSpec::methodSpec", where a method spec is
	 * "name~~action~~action" and the name may be "name...args". An entry whose class regex fails
	 * is skipped whole. An entry with no "::" still yields a filter, with no method patterns.
	 */
	List<ClassFilterConfig> getMatchingClassFilters(List<String> config) {
		List<ClassFilterConfig> filters = new ArrayList<ClassFilterConfig>(config.size());
		for (String classWord : config) {
			String[] methods = classWord.split("::");

			String className = methods[0].trim();
			Pattern classPattern = getRegexPattern(className);
			if (classPattern == null)
				continue;
			ClassFilterConfig clsConfig = new ClassFilterConfig(classPattern);

			if (methods.length > 1) {
				for (int i = 1; i < methods.length; i++) {
					if (methods[i] == null)
						continue;
					// The first item is the method name and the rest are actions.
					String[] items = methods[i].split("~~");
					if (items == null || items.length == 0)
						continue;

					List<InstrumentationAction> entryActions = new LinkedList<InstrumentationAction>();
					List<InstrumentationAction> exitActions = new LinkedList<InstrumentationAction>();
					List<InstrumentationAction> exceptionActions = new LinkedList<InstrumentationAction>();
					List<InstrumentationAction> timedActions = new LinkedList<InstrumentationAction>();
					List<InstrumentationAction> atLineActions = new LinkedList<InstrumentationAction>();
					List<InstrumentationAction> filesActions = new LinkedList<InstrumentationAction>();

					String methodName = items[0].trim();
					String args = null;
					// "run...int" becomes name run and args int. Anything that does not split into
					// exactly two parts, such as "run..." with no args, throws outside the
					// per-action catch, so the exception propagates out of init and the
					// constructor.
					if (methodName.contains("...")) {
						String[] split = methodName.split("\\.\\.\\.");
						if (split.length != 2)
							throw new RuntimeException("MethodFilter " + methodName + " is invalid");
						methodName = split[0];
						args = split[1];
					}

					for (int j = 1; j < items.length; j++) {
						String action = items[j].trim();
						try {
							{
								Matcher matcher = null;
								// The wrapped forms clone their action because getAction returns
								// shared constants, and setting lineNumber or timeForAction on a
								// constant would change it for every method that uses it.
								if ((matcher = PATTERN_ATLINE.matcher(action)).matches()) {
									InstrumentationAction act = getAction(matcher.group(2)).clone();
									act.lineNumber = Integer.valueOf(matcher.group(1));
									atLineActions.add(act);
								} else if ((matcher = PATTERN_CLSFILE.matcher(action)).matches()) {
									InstrumentationAction act = getAction(matcher.group(1)).clone();
									filesActions.add(act);
									// The last CLSFILE action in an entry becomes the class-level
									// file action.
									clsConfig.fileActionOnMe = act;
								} else if ((matcher = PATTERN_TIMED.matcher(action)).matches()) {
									InstrumentationAction act = getAction(matcher.group(3)).clone();
									act.timeForAction = Integer.valueOf(matcher.group(1));

									// Group 2 is ",10)" or ")". Stripping gives "10" or "", and an
									// empty schedule leaves the cloned value of 0.
									String schedule = matcher.group(2).replace(",", "").replace(")", "");
									if (!schedule.equals(""))
										act.scheduleForAction = Integer.valueOf(schedule);
									timedActions.add(act);
								} else if ((matcher = PATTERN_ENTRY.matcher(action)).matches()) {
									entryActions.add(getAction(matcher.group(1)));
								} else if ((matcher = PATTERN_EXIT.matcher(action)).matches()) {
									exitActions.add(getAction(matcher.group(1)));
								} else if ((matcher = PATTERN_EXCEPTION.matcher(action)).matches()) {
									exceptionActions.add(getAction(matcher.group(1)));
								} else if ((matcher = PATTERN_ACTION.matcher(action)).matches()) {
									entryActions.add(getAction(matcher.group(0)));
									exitActions.add(getAction(matcher.group(0)));
								} else {
									throw new RuntimeException(action + " does not match any supported commands");
								}
							}
						} catch (RuntimeException e) {
							addError("Incorrect action \"" + action + "\" specified for \"" + methodName +
											"\" [" + e + "]");
						}
					}


					String methodFilterRegex = methodName;

					// With args the regex must match the full call shape, so run with args int
					// becomes .*\.run\(int\). Without args the name is used as the regex
					// unchanged.
					if (args != null)
						methodFilterRegex = ".*\\." + methodFilterRegex + "\\(" + args + "\\)";

					Pattern methodPattern = getRegexPattern(methodFilterRegex);
					if (methodPattern != null) {
						// Specs with the same method regex in one entry merge into one
						// InstrumentationActions keyed by the pattern's text, and the regex is
						// added to methodPatterns once.
						InstrumentationActions methodActions = clsConfig.actions.get(methodPattern.pattern());
						if (methodActions == null) {
							methodActions = new InstrumentationActions();
							clsConfig.methodPatterns.add(methodPattern);
						}
						methodActions.entryActions.addAll(entryActions);
						methodActions.exitActions.addAll(exitActions);
						methodActions.exceptionActions.addAll(exceptionActions);
						methodActions.timedActions.addAll(timedActions);
						methodActions.atLineActions.addAll(atLineActions);
						methodActions.fileActions.addAll(filesActions);
						clsConfig.actions.put(methodPattern.pattern(), methodActions);

						// A method that ends with no usable actions logs values on entry, exit and
						// exception. This covers "a.B::run" and specs whose actions all failed.
						// The check runs after merging, so a repeat of an earlier spec that had
						// actions gets no defaults.
						if (methodActions.timedActions.size() == 0 && methodActions.entryActions.size() == 0
										&& methodActions.exitActions.size() == 0 &&
										methodActions.exceptionActions.size() == 0 &&
										methodActions.atLineActions.size() == 0 &&
										methodActions.fileActions.size() == 0)
						{
							methodActions.entryActions.add(InstrumentationAction.LOG_VALUES);
							methodActions.exitActions.add(InstrumentationAction.LOG_VALUES);
							methodActions.exceptionActions.add(InstrumentationAction.LOG_VALUES);
						}
					}
				}
			}

			// Added even when it has no method patterns.
			filters.add(clsConfig);
		}

		return filters;
	}

	/**
	 * Exact keywords map to shared constants; NOVALUES is spelled without the underscore the enum
	 * name uses. Braced forms build new actions whose text is the body, so "CMD{ls}" gives a CMD
	 * action with text ls. Later checks override earlier ones, and unmatched text throws.
	 */
	private InstrumentationAction getAction(String action) {
		InstrumentationAction act = null;

		if ("NOVALUES".equals(action))
			act = InstrumentationAction.LOG_NO_VALUES;
		if (InstrumentationType.STACK.toString().equals(action))
			act = InstrumentationAction.LOG_STACK;
		if (InstrumentationType.VALUES.toString().equals(action))
			act = InstrumentationAction.LOG_VALUES;
		if (InstrumentationType.HEAP.toString().equals(action))
			act = InstrumentationAction.DUMP_HEAP;
		if (InstrumentationType.THREADS.toString().equals(action))
			act = InstrumentationAction.DUMP_THREADS;
		if (InstrumentationType.JSON.toString().equals(action))
			act = InstrumentationAction.DUMP_JSON;
		if (InstrumentationType.CONDITIONALHEAP.toString().equals(action))
			act = InstrumentationAction.CONDITIONALHEAP;

		if (action.startsWith("CMD")) {
			Matcher matcher = PATTERN_CMD_ACTION.matcher(action);
			if (matcher.matches()) {
				String command = matcher.group(1);
				act = new InstrumentationAction(command, InstrumentationType.CMD);
			}
		}

		// UNSAFECUSTOM does not start with CUSTOM, so only this branch handles it, and only it
		// clears safe.
		if (action.startsWith("UNSAFECUSTOM")) {
			Matcher matcher = PATTERN_UNSAFECUSTOM_ACTION.matcher(action);
			if (matcher.matches()) {
				String command = matcher.group(1);
				act = new InstrumentationAction(command, InstrumentationType.CUSTOM);
				act.safe = false;
			}
		}

		if (action.startsWith("CUSTOM")) {
			Matcher matcher = PATTERN_CUSTOM_ACTION.matcher(action);
			if (matcher.matches()) {
				String command = matcher.group(1);
				act = new InstrumentationAction(command, InstrumentationType.CUSTOM);
			}
		}

		// Bare CONDITIONALHEAP has already set the constant above. This matcher succeeds only with
		// braces, and then replaces the constant with a new action holding the body.
		if (action.startsWith("CONDITIONALHEAP")) {
			Matcher matcher = PATTERN_CONDITIONAL_HEAP_ACTION.matcher(action);
			if (matcher.matches()) {
				String command = matcher.group(1);
				act = new InstrumentationAction(command, InstrumentationType.CONDITIONALHEAP);
			}
		}

		// Here group 1 still includes the FILE{ } wrapper, so it is stripped by hand. Every "}" is
		// removed and the rest trimmed, so "FILE{ out.txt }" gives out.txt.
		if (action.startsWith("FILE")) {
			Matcher matcher = PATTERN_FILE_ACTION.matcher(action);
			if (matcher.matches()) {
				String command = matcher.group(1);
				command = command.replace("FILE{", "");
				command = command.replace("}", "");
				command = command.trim();
				act = new InstrumentationAction(command, InstrumentationType.FILE);
			}
		}

		if (act == null)
			throw new RuntimeException(action + " does not match any support commands");
		return act;
	}

	/**
	 * Per-method action lists, one for each trigger kind that getMatchingClassFilters parses.
	 */
	static class InstrumentationActions {
		List<InstrumentationAction> entryActions = new LinkedList<InstrumentationAction>();
		List<InstrumentationAction> exitActions = new LinkedList<InstrumentationAction>();
		List<InstrumentationAction> exceptionActions = new LinkedList<InstrumentationAction>();
		List<InstrumentationAction> timedActions = new LinkedList<InstrumentationAction>();
		List<InstrumentationAction> atLineActions = new LinkedList<InstrumentationAction>();
		List<InstrumentationAction> fileActions = new LinkedList<InstrumentationAction>();

		public InstrumentationActions() {
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("Entry={" + this.entryActions + "};");
			result.append("Exit={" + this.exitActions + "};");
			result.append("timed={" + this.timedActions + "};");
			result.append("exception={" + this.exceptionActions + "};");
			result.append("atLine={" + this.atLineActions + "};");
			result.append("file={" + this.fileActions + "};");
			return result.toString();
		}
	}

	/**
	 * One class regex plus its method regexes in insertion order. actions is keyed by each method
	 * pattern's text, and getMatchingClassFilters fills both together so they stay in step.
	 */
	static class ClassFilterConfig {
		Pattern classPattern;
		List<Pattern> methodPatterns;
		List<Boolean> matchSimpleMethodNameOnly;
		Map<String, InstrumentationActions> actions;

		/**
		 * A class whose entry has no CLSFILE action keeps this default, a VALUES action with empty
		 * text.
		 */
		InstrumentationAction fileActionOnMe = new InstrumentationAction();

		public ClassFilterConfig(Pattern classCfg) {
			this.classPattern = classCfg;
			methodPatterns = new LinkedList<Pattern>();
			actions = new HashMap<String, InstrumentationActions>();
		}

		/**
		 * Rebuilds a string in the config grammar; timed actions always show their schedule, even
		 * when it is 0.
		 */
		public String toString() {
			String str = this.classPattern.pattern();
			for (Pattern pat : methodPatterns) {
				str += "::" + pat.pattern();
				InstrumentationActions action = actions.get(pat.pattern());
				for (InstrumentationAction act : action.entryActions) {
					str += "~~ENTRY=>" + act;
				}
				for (InstrumentationAction act : action.exitActions) {
					str += "~~EXIT=>" + act;
				}
				for (InstrumentationAction act : action.timedActions) {
					str += "~~TIMED(" + act.timeForAction + "," + act.scheduleForAction + ")=>" + act;
				}
				for (InstrumentationAction act : action.atLineActions) {
					str += "~~ATLINE(" + act.lineNumber + ")=>" + act;
				}
				for (InstrumentationAction act : action.exceptionActions) {
					str += "~~EXCEPTION=>" + act;
				}
				for (InstrumentationAction act : action.fileActions) {
					str += "~~CLSFILE=>" + act;
				}

			}
			return str;
		}
	}

	/**
	 * A macro built by getMacroConfig; name is the upper-cased key suffix.
	 */
	static class MacroConfig {
		String name;
		String className;
		String method;
		boolean safe = false;
		boolean isDirty = true;
		List<String> importedPackages = new LinkedList<String>();

		public String toString() {
			// For example "MACRO[TOSTRING_FOO(...)SAFEfoo()]".
			return "MACRO[" + this.name + "(...)" + (this.safe ? "SAFE" : "UNSAFE") + this.method + "]";
		}
	}

	/**
	 * Collects errors for later printing rather than writing to standard error at once.
	 */
	private void addError(String str) {
		errors.add(str);
	}

	/**
	 * Same output as print without the remote control lines, plus superDebugMode.
	 */
	public void printConfig(PrintStream p) {
		p.println(PROPS_TRACE_FILE_PREFIX + " = " + traceFilePrefix);
		p.println(PROPS_TRACE_ON_STARTUP + " = " + traceOnStartup);
		p.println(PROPS_DEBUG_MODE + " = " + debugMode);
		p.println(PROPS_SUPER_DEBUG_MODE + " = " + superDebugMode);
		p.println(PROPS_INCLUDE_CLASSES + " = " + instrumentationConfig.includedFilters);
		p.println(PROPS_EXCLUDE_CLASSES + " = " + instrumentationConfig.excludedFilters);
		p.println(PROPS_EXCLUDE_METHODS + " = " + excludeMethods);
		p.println(PROPS_MACRO + " = " + macros.values());
		p.println(errors);
	}

	/**
	 * Loads a sample file by a relative path, so the result depends on the working directory; a
	 * missing file ends the JVM with status 2.
	 */
	public static void main(String[] args) {
		Config config = new Config("dist/sample-ia4j.props");
		config.print(System.out);
	}


	/**
	 * The compiled output of init: class filters, method exclusions and print types as Pattern
	 * lists.
	 */
	static class InstrumentationConfig {
		List<ClassFilterConfig> excludedFilters = new LinkedList<ClassFilterConfig>();
		List<ClassFilterConfig> includedFilters = new LinkedList<ClassFilterConfig>();
		List<Pattern> excludeMethods = new LinkedList<Pattern>();
		List<Pattern> printTypesFilters = new LinkedList<Pattern>();
		boolean extremeFilterMode = false;
	}

	public static enum InstrumentationType {
		NOTHING,
		VALUES,
		NO_VALUES,
		JSON,
		STACK,
		THREADS,
		HEAP,
		CMD,
		CUSTOM,
		FILE,
		CONDITIONALHEAP
	}

	/**
	 * The static constants are shared across all methods, so code that sets per-use fields must
	 * clone first.
	 */
	public static class InstrumentationAction implements Cloneable {
		static final InstrumentationAction DO_NOTHING = new InstrumentationAction(InstrumentationType.NOTHING);
		static final InstrumentationAction LOG_VALUES = new InstrumentationAction(InstrumentationType.VALUES);
		static final InstrumentationAction LOG_NO_VALUES = new InstrumentationAction(InstrumentationType.NO_VALUES);
		static final InstrumentationAction LOG_STACK = new InstrumentationAction(InstrumentationType.STACK);
		static final InstrumentationAction DUMP_THREADS = new InstrumentationAction(InstrumentationType.THREADS);
		static final InstrumentationAction DUMP_HEAP = new InstrumentationAction(InstrumentationType.HEAP);
		static final InstrumentationAction DUMP_JSON = new InstrumentationAction(InstrumentationType.JSON);
		static final InstrumentationAction CONDITIONALHEAP = new InstrumentationAction(InstrumentationType.CONDITIONALHEAP);

		long timeForAction;
		long scheduleForAction;
		InstrumentationType type;
		String text;
		int lineNumber;
		boolean safe = true;

		/**
		 * The default action logs values with empty text; scheduleForAction and lineNumber stay 0
		 * and safe stays true.
		 */
		public InstrumentationAction() {
			timeForAction = 0;
			text = "";
			type = InstrumentationType.VALUES;
		}

		/**
		 * safe keeps its field default of true and lineNumber stays 0.
		 */
		public InstrumentationAction(InstrumentationType type, String cmd, long timeForAction, long schedule) {
			this.type = type;
			this.timeForAction = timeForAction;
			this.text = cmd;
			this.scheduleForAction = schedule;
		}

		public InstrumentationAction(InstrumentationType type) {
			this();
			this.type = type;
		}

		public InstrumentationAction(String command, InstrumentationType type) {
			this();
			this.type = type;
			this.text = command;
		}

		/**
		 * Copies every field into a new instance, so the copy can be changed without touching a
		 * shared constant.
		 */
		protected InstrumentationAction clone() {
			InstrumentationAction action = new InstrumentationAction();
			action.timeForAction = this.timeForAction;
			action.scheduleForAction = this.scheduleForAction;
			action.text = this.text;
			action.type = this.type;
			action.lineNumber = this.lineNumber;
			action.safe = this.safe;
			return action;
		}

		/**
		 * A positive delay becomes a prefix, CMD shows its body in braces, FILE shows only its
		 * text, and other types show only the enum name. A TIMED(500) STACK action prints
		 * "500;STACK".
		 */
		public String toString() {
			return (timeForAction > 0 ? (timeForAction + ";") : "")
							+ (type == InstrumentationType.CMD ? type.toString() + "{" + text + "}" :
							(type == InstrumentationType.FILE) ? text : type);
		}
	}

}
