package com.valmeto.ia4j;

import com.valmeto.javassist.CannotCompileException;
import com.valmeto.javassist.ClassPool;
import com.valmeto.javassist.CtBehavior;
import com.valmeto.javassist.CtClass;
import com.valmeto.javassist.CtConstructor;
import com.valmeto.javassist.CtMethod;
import com.valmeto.javassist.LoaderClassPath;
import com.valmeto.javassist.Modifier;
import com.valmeto.javassist.NotFoundException;
import com.valmeto.javassist.bytecode.CodeAttribute;
import com.valmeto.javassist.bytecode.ConstPool;
import com.valmeto.javassist.bytecode.LocalVariableAttribute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class adds the bytecode injection and also the interface to the
 * Javassist package
 */

public class Instrumenter {

	static AgentInstance agent;
	Config.InstrumentationConfig config;
	String className;
	byte[] originalBytes;
	ClassLoader loader;
	Class clazz;
	boolean isRedefine;

	CtBehavior jsonCtB = null;
	CtClass jsonCtC = null;

	static WeakHashMap<ClassLoader, ClassPool> loaderToClassPool = new WeakHashMap<ClassLoader, ClassPool>();
	static ClassPool defaultPool;
	static ClassPool pool;
	static Map<ClassLoader, Integer> loaderRefCount = new HashMap<ClassLoader, Integer>();
	static Map<ClassLoader, LoaderClassPath> loaderRef = new HashMap<ClassLoader, LoaderClassPath>();

	Map<String, Boolean> origClassInstrumented = new HashMap<String, Boolean>();

	/**
	 * The constant pool keeps class names in internal form with slashes, so the dotted name is
	 * converted to match what getClassNames returns.
	 */
	static final String TRACER_CLASS_NAME = com.valmeto.ia4j.Ia4jRuntime.class.getName()
			.replaceAll("\\.", "/");

	List<Config.ClassFilterConfig> matchingIncludeClassFilter;
	List<Config.ClassFilterConfig> matchingExcludeClassFilter;
	List<String> matchingIncludeMethodFilter;
	List<String> matchingExcludeMethodFilter;

	String inclusionReason;

	String exclusionReason;

	String delay = "";

	static Ia4jRuntime runtime;

	private static final String TASK_MACRO = "CREATE_MACRO";
	private static final String TASK_CLASS = "INJECT_CLASS";
	String task;
	Object result;

	static List<String> classUnderInjection = new ArrayList<String>();

	public static final String TIMER_TASK_VAR = "__ia4j_timer__";

	/************************************************************************************************************/
	// PATTERNS AND MACROS
	// MACROS - pre-defined macros
	// TRACE((values)) - trace the given values
	// STACK - dump call stack
	// THREADS - dump all threads
	// HEAP - force heap dump
	// CMD((command)) - execute the given command at run-time
	// NAME((args)) - execute the custom macro NAME with the given arguments
	private static final Pattern MACRO_TRACE = Pattern
			.compile("TRACE\\(\\((.*?)\\)\\)");
	private static final Pattern MACRO_STACK = Pattern.compile("STACK");
	private static final Pattern MACRO_HEAP = Pattern.compile("HEAP");
	private static final Pattern MACRO_THREADS = Pattern.compile("THREADS");
	private static final Pattern MACRO_CMD = Pattern.compile("CMD\\(\\((.*?)\\)\\)");
	private static final Pattern MACRO_CUSTOM_MACRO = Pattern
			.compile("([A-Z0-9_]+)\\(\\((.*?)\\)\\)");
	private static final Pattern[] MACROS = { MACRO_TRACE, MACRO_STACK,
			MACRO_HEAP, MACRO_THREADS, MACRO_CMD, MACRO_CUSTOM_MACRO };

	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	private static String[] primitiveTypes;

	static {

		defaultPool = ClassPool.getDefault();
		// Importing the runtime packages lets generated code name Ia4jRuntime without its package,
		// as the macro body does.
		defaultPool.importPackage(com.valmeto.ia4j.Ia4jRuntime.class
				.getPackage().getName());
		defaultPool.importPackage(com.valmeto.ia4j.Reflect.class
				.getPackage().getName());
		// Add classpath for local (JavaAgent classes), we need this to access
		// Ia4jRuntime Class
		defaultPool.appendClassPath(new LoaderClassPath(Ia4jRuntime.class
				.getClassLoader()));
		// Make the default the current pool
		pool = defaultPool;

		agent = AgentInstance.getInstance();

		// "byte" is not in this list, so byte arrays are printed through getPrintable.
		primitiveTypes = new String[] { "int", "short", "long",
				"char", "boolean", "float", "double" };
	}

	public Instrumenter(Config.InstrumentationConfig config, ClassLoader loader,
			String javaClassName, Class clazz, byte[] bytes) {
		runtime = Ia4jRuntime.getInstance();
		synchronized (Instrumenter.class) {
			this.config = config;
			this.loader = loader;
			this.clazz = clazz;
			this.originalBytes = bytes;
			this.className = javaClassName;
			// If class is not available ...
			if (this.clazz == null) {
				this.isRedefine = false;
			} else {
				this.isRedefine = true;
			}
		}
	}

	public byte[] getByteCode(AgentInstance agent, ClassLoader loader,
			Class clazz) {
		byte[] byteCode = null;
		if (clazz != null) {
			// Make an instrumenter
			CtClass ctClazz;
			try {
				addLoaderToClassPool(loader);
				ctClazz = pool.getCtClass(clazz.getName());

				byteCode = ctClazz.toBytecode();
				// Detaching removes the CtClass from the shared pool, so the pool does not keep
				// every class it has looked up.
				ctClazz.detach();
			} catch (Exception e) {
				agent.log("E",
						"Circular reference trying to inject " + clazz.getName()
								+ " when already under injection", null);
			} finally {
				removeLoaderFromClassPool(loader);
			}
		}

		// Return the generated byte code
		return byteCode;

	}

	/*
	 * Note : This creates the instrumenter with a null classname
	 */
	public static Method createMacro(AgentInstance agent, Config.MacroConfig macroConfig,
			ClassLoader loader) {
		Instrumenter instrumenter = new Instrumenter(
				agent.config.instrumentationConfig, loader, null, null, null);

		return instrumenter._createMacro(macroConfig);
	}

	public Method _createMacro(Config.MacroConfig macroConfig) {

		// Imports go into the shared static pool, so they stay in effect for all later
		// compilations.
		for (String pkg : macroConfig.importedPackages) {
			pool.importPackage(pkg);
		}

		CtClass templateClass = null;
		String str = "";
		try {
			String macroClassName = null;

			int attempts = 1;
			// getAndRename is retried under a new version suffix, e.g. macro FOO tries
			// Ia4jMacro_FOO_v1, then _v2, up to _v10. If all ten fail, templateClass stays null
			// and the Throwable handler below returns null.
			while (templateClass == null && attempts <= 10) {
				try {
					macroClassName = "com.valmeto.ia4j.Ia4jMacro_"
							+ macroConfig.name + "_v" + attempts;
					templateClass = pool.getAndRename(
							com.valmeto.ia4j.Template.class.getName(),
							macroClassName);

				} catch (Exception e) {
					attempts++;
					runtime.log4ia4j("D", "Exception faced, hence retrying attempt#"
							+ attempts + " : " + e, e);
				}
			}

			// get the run method
			CtMethod method = templateClass.getMethod("runMacro",
					"([Ljava/lang/Object;)Ljava/lang/Object;");

			// set macro method
			String code =
					" { "
							+ "Ia4jRuntime __ia4j__ = Ia4jRuntime.getInstance(); "
							+ "String __str__ = null; "
							+ macroConfig.method + " } ";

			str = processMacros(code, runtime.getLocationId(macroClassName),
					"\"" + macroClassName + "\"", runtime.EVENT_INVOKE, "",
					"null");
			runtime.log4ia4j("D", "Creating macro : " + macroClassName + " : "
					+ str);

			// If the macro body has no return statement, retry with an added
			// "return null".
			try {
				method.setBody(str);
			} catch (CannotCompileException cce) {
				// Only the missing-return compile error is retried, by wrapping the body and
				// appending "return null;". Any other error is rethrown.
				if (!cce.toString().contains("no return statement")) {
					throw cce;
				}
				str = "{" + str + " return null;}";
				runtime.log4ia4j("I",
						"No return statement found, adding empty return statement : "
								+ macroClassName + " : " + str);
				method.setBody(str);
			}

			// dump the compile class here for future reference
			dumpClassToFile(macroClassName, templateClass.toBytecode(),
					runtime.tempDirectory + Ia4jRuntime.Utils.pathSeparator +
							"gen_classes");

			// toClass defines the class through ClassLoader.defineClass, so java.lang is opened to
			// the module javassist is loaded in.
			openPackage(Object.class, ClassPool.class.getModule());
			// compile bytecode to class. The macro class is defined in the given loader, so its code
			// can see that loader's classes.
			Class clazz = templateClass.toClass(loader, null);

			String safety = macroConfig.safe ? "Safe" : "Unsafe";
			// now load class
			Method me = clazz.getMethod("run" + safety, Object[].class);
			runtime.log4ia4j("D", "Created macro : " + macroClassName);
			return me;
		} catch (NotFoundException e) {
			agent.log("E", "Macro Template class could not be loaded : " + str, e);
		} catch (CannotCompileException e) {
			agent.log("E", "Error compiling macro : " + macroConfig.name + " : " + str,
					e);
		} catch (Throwable e) {
			agent.log("E", "Error compiling macro : " + macroConfig.name + " : " + str,
					e);
		}
		return null;
	}

	/**
	 * Top level method to instrument a class invoked for every instance of
	 * redefinition or injection of a class This method is invoked for only those
	 * classes that match constraints defined either in the default configuration
	 * (user defined, or engine defined), as well as the ones specified on the
	 * command line
	 */
	public static byte[] inject(Config.InstrumentationConfig config, ClassLoader loader,
			String javaClassName, Class clazz, byte[] bytes) {
		Instrumenter instrumenter = new Instrumenter(config, loader,
				javaClassName, clazz, bytes);
		// On any failure the original bytes are returned, so the class still loads unmodified.
		byte[] modified = bytes;
		try {
			modified = instrumenter.instrumentClass();
		} catch (Exception e) {
			agent.log("W", "Exception during injection :" + e, e);
		}
		// Return the generated byte code
		return modified;
	}

	/**
	 * On any update to the classpool. synchronize the whole operation
	 * 
	 * @param loader
	 */
	private void addLoaderToClassPool(ClassLoader loader) {
		if (loader == null) {
			return;
		}

		// The pool is static, so every instance locks the same object. The count and the class
		// path list change together under this lock.
		synchronized (pool) {
			// Only keep track of non null loaders
			if (loader != null) {
				Integer refCount = loaderRefCount.get(loader);
				if (refCount == null) {
					refCount = 0;
				}

				refCount++;
				loaderRefCount.put(loader, refCount);

				// If the earlier count was zero, this is the first reference,
				// so insert the classpath
				if (refCount == 1) {
					// Inserts to the head of the pool
					LoaderClassPath classPath = new LoaderClassPath(loader);
					loaderRef.put(loader, classPath);
					pool.insertClassPath(classPath);
				}
			}
		}
	}

	/**
	 * On any update to the classpool. synchronize the whole operation
	 * 
	 * @param loader
	 */
	private void removeLoaderFromClassPool(ClassLoader loader) {
		if (loader == null) {
			return;
		}
		synchronized (pool) {
			// Only keep track of non null loaders
			if (loader != null) {
				Integer refCount = loaderRefCount.get(loader);
				// An unmatched remove returns here, so the count never goes below zero.
				if (refCount == null || refCount == 0) {
					return;
				}

				refCount--;
				loaderRefCount.put(loader, refCount);

				// If this was the last reference, remove the classpath, and forget the loader so
				// that it can be collected once its application is gone.
				if (refCount == 0) {
					loaderRefCount.remove(loader);
					LoaderClassPath classPath = loaderRef.remove(loader);
					pool.removeClassPath(classPath);
				}
			}
		}
	}

	private byte[] instrumentClass() {
		if( agent.config.superDebugMode ) {
			log("D","XX Instrumenting class: " + this.className);
		}
		long startTime = System.currentTimeMillis();
		long t1 = System.currentTimeMillis();
		delay += (startTime - t1) + ",";

		// Add the current loader to the classpool for getting CtClass / CtMethod info
		addLoaderToClassPool(loader);

		if( runtime.config.superDebugMode ) {
			log("D","XX Adding loader to classpool : " + this.loader);
		}
		long t2 = System.currentTimeMillis();
		delay += (t2 - t1) + ",";

		byte[] ret = doClass();

		// Remove classpath after instrumentation is done.
		removeLoaderFromClassPool(loader);

		if( runtime.config.superDebugMode ) {
			log("D","XX Removing loader from classpool : " + this.loader);
		}

		long endTime = System.currentTimeMillis();
		// ret is the same array as originalBytes only when doClass did not regenerate bytecode, so
		// the identity check decides whether to log.
		if( ret != originalBytes ) {
			log("I","Instrumented class " + className + ", Time taken = "
					+ (endTime - startTime) + "ms [" + delay + "]");
		}
		if( agent.config.superDebugMode ) {
			log("D","XX Instrumented class: " + this.className);
		}
		return ret;
	}

	/**
	 * Do injection for the class, guarding against concurrent injection of the
	 * same class
	 * @return byte code from Javassist (modified or original)
	 */
	private byte[] doClass() {
		byte[] transformedBytes = originalBytes;
		if(agent.config.superDebugMode) {
			log("D", "XX do class for " + this.className);

		}
		CtClass cl = null;
		// Set only by the call that put the class under injection, so only that call takes it off.
		boolean underInjectionByMe = false;
		try {

			long t1 = System.currentTimeMillis();
			// Bytes handed to the transformer take precedence over a pool lookup by class name.
			if (originalBytes != null) {
				if(agent.config.superDebugMode) {
					log("D", "XX making class for " + this.className );
				}
				cl = pool.makeClass(new ByteArrayInputStream(originalBytes));
				if(agent.config.superDebugMode) {
					log("D", "XX Created CtClass for " + this.className);
				}			} else if (clazz != null) {
					if(agent.config.superDebugMode) {
						log("D", "XX getting class for " + clazz.getName());
					}
					cl = pool.getCtClass(clazz.getName());
				}
				

			boolean shouldInstrument = true;
			// Loading classes while instrumenting can re-enter the transformer for the same class.
			// A name already in this list makes the second call return the original bytes. The
			// check and the add are one step, so two threads cannot both pass.
			synchronized(classUnderInjection) {
				if( classUnderInjection.contains(cl.getName())) {
					log("W", "Class " + cl.getName() + " is already under instrumentation :" + classUnderInjection);			
					shouldInstrument = false;
				} else {
					classUnderInjection.add(cl.getName());
					underInjectionByMe = true;
				}
			}
			
			if (shouldInstrument) {
				shouldInstrument = shouldInstrumentClass(this.className);
			}
		
			// if the tracer class name is among the list of constant pool
			// class names, then this class is already instrumented
			if (shouldInstrument) {
				ConstPool constPool = cl.getClassFile().getConstPool();
				// A class whose constant pool already names the runtime class is treated as
				// already instrumented, because every injected block references it. This stops a
				// second injection on retransform, and it also skips any class that uses the
				// runtime directly.
				if (constPool.getClassNames().contains(TRACER_CLASS_NAME)) {
					log("W","Class " + cl.getName() + " is already instrumented");
					shouldInstrument = false;
				} 
			}
			
			if( !shouldInstrument) {
				return originalBytes;				
			}
			
			
			// Store the original bytes for future reference
	    	synchronized(origClassInstrumented) {
	    	    if( origClassInstrumented.get(this.className) == null ) {
	    	    	origClassInstrumented.put(this.className, true);
	    	    	log("I", "Dumping the original byte code for class" + this.className + " into the orig_classes directory." );
	    	    	// writeFile freezes the CtClass, so defrost is required before its methods can
	    	    	// be modified below.
	    	    	cl.writeFile(runtime.tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes");
	    	    	cl.defrost();
	    	    }
	    	   
	    	}
			
			long t2 = System.currentTimeMillis();
			delay += (t2 - t1) + ",(";

			// Interfaces are never modified and return the original bytes.
			if (!cl.isInterface()) {

				if (this.isRedefine == false) {
					// Look up the runtime field, if present
					try {
						cl.getField("__ia4j__");
					} catch (NotFoundException nfe) {
					}

				}

				CtBehavior[] methods = cl.getDeclaredBehaviors();
				for (CtBehavior method : methods) {
					t1 = System.currentTimeMillis();
					// Each method fails on its own, because instrumentMethod catches Throwable.
					instrumentMethod(cl, method);
					t2 = System.currentTimeMillis();
					delay += (t2 - t1) + ",";
				}

				// now let's convert the javassist class to bytes
				transformedBytes = cl.toBytecode();
				
				// The first include filter with a FILE action for this class replaces the
				// generated bytecode with the file contents. A null read keeps the generated
				// bytes.
				for (Config.ClassFilterConfig filter : this.config.includedFilters) {
					//  Did we find a class match?
					if (filter.classPattern.matcher(this.className).matches()
							&& filter.fileActionOnMe.type == Config.InstrumentationType.FILE) {
						String classFilePath = filter.fileActionOnMe.text;
						byte[] ibc = makeBytesFromFile(this.className, classFilePath);
							if(ibc != null) {
								transformedBytes = ibc;
								log("I", "The class " + this.className + "has been successfully read from the file " + classFilePath);
							} else {
								log("I", "The attempt to use CLSFILE with class " + this.className + " returned null. Now going ahead with the rest of the instrumentations.");
							}
						break;
					}
				}

				// dump the modified class if desired.
				if( agent.config.debugMode ) {
					// The timestamp tag gives each run its own directory, since dumpClassToFile
					// never overwrites an existing file.
					dumpClassToFile( this.className, transformedBytes,
							runtime.tempDirectory + Ia4jRuntime.Utils.pathSeparator + "mod_classes" + agent.config.currTimeStampTag);
				}

				// Dump the original bytes if they have not been dumped yet.
				if (originalBytes != null && !this.origClassInstrumented.get(this.className)) {
					log("I", "dumping class file into disk");
					dumpClassToFile(className, originalBytes, 
							runtime.tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes");
					origClassInstrumented.put(this.className, true);
				}

				delay += System.currentTimeMillis() - t2;
			}
		} catch (NotFoundException nfe) {
			// Synthetic lambda, proxy and reflection classes have no class file the pool can find,
			// so they only produce a warning.
			if (this.className.contains("$$Lambda$")
					|| this.className.startsWith("com.sun.proxy.$Proxy")
					|| this.className.startsWith("java.lang.invoke.")
					|| this.className.startsWith("sun.reflect.")) {
				log("W",
						"Could not find class: " + this.className
								+ ", you can ignore this (probably a synthetic class)");
			} else {
				log("E", "Could not instrument class: " + this.className
						+ ",  exception : " + nfe, nfe);
			}
		} catch (Throwable e) {
			log("E", "Could not instrument class: " + this.className
					+ ",  exception : " + e, e);
			if (originalBytes != null) {
				dumpClassToFile(className, originalBytes, runtime.tempDirectory +
						Ia4jRuntime.Utils.pathSeparator + "orig_classes");
			}
		} finally {
			delay += "),";
			// This runs on every exit path, including the early return of original bytes, and it
			// detaches the CtClass so the next transform of this class builds fresh from its
			// bytes. A nested call leaves the outer call's entry in place.
			if (cl != null) {
				if (underInjectionByMe) {
					synchronized(classUnderInjection) {
						classUnderInjection.remove(cl.getName());
					}
				}
				cl.detach();
			}
		}
		return transformedBytes;
	}
	
	/**
	 * Reads the byte code of a class from a file, used when an include filter
	 * has a FILE action for the class.
	 * 
	 * @param the class name and the file path containing the instrumented class.
	 * @return byte[] containing the instrumented byte code.
	 */
	private byte[] makeBytesFromFile(String className, String CLSFile) {
		/*
		 * Selectively check if the class name and the file indeed exists If the 
		 * file does not exist, or is unreadable it returns null.
		 */
		if (className != null && CLSFile != null) {
			try {
				return Files.readAllBytes(new File(CLSFile).toPath());
			} catch (IOException e) {
				log("E","Received Exception while trying to create byte code from the file at path " +
			             CLSFile + e.getMessage());
				return null;
			}
		} else {
			log("E", "The IBC filter was found with invalid entries: className=" + className +" file=" + CLSFile );
			return null;
		}
	}
	
	
	/**
	 * Do a single method
	 * @param CtClass cl, CtBehavior method
	 * @return void
	 */
	protected void instrumentMethod(CtClass clazz, CtBehavior method) {
		String completeMethodName = method.getLongName();
		// A null reason after the check means no class filter matched, and nothing is logged.
		this.exclusionReason = null;

		try {
			// This also prepares the matched filters for logging if needed
			Config.InstrumentationActions actions = shouldInstrumentMethod(method);
			if (actions == null) {
				if (this.exclusionReason != null) {
					// If exclusion reason is null means the reason is because
					// there are no matching class filter

					log("W", "Ignoring method " + completeMethodName + " : "
							+ this.exclusionReason);
				}
			} else {
				log("I", "Instrumenting method " + completeMethodName + " : "
						+ this.inclusionReason);
				doMethod(pool, clazz, method, actions);
			}
		} catch (Throwable t) {
			log("E", "Could not instrument  " + completeMethodName
					+ ",  exception : " + t, t);
		}

	}

	/**
	 * Pattern match for the methods specified in the config file
	 * 
	 * @param CtBehavior
	 *            method
	 * @return true or false base on pattern match
	 */
	private boolean methodMatches(Pattern methodPattern, CtBehavior method) {
		// Make the regex authors life a little easier : Match
		// classname:methodname (instead of classname:methodname())
		String toMatch = method.getName();
		// A pattern ending in "\)" is matched against the long name with its class and parameter
		// types, e.g. "a.B.foo(int)". Any other pattern is matched against the bare name "foo".
		if (methodPattern.pattern().endsWith("\\)")) {
			// Take complete method name, which allows specifying arguments
			toMatch = method.getLongName();
		}
		return methodPattern.matcher(toMatch).matches();
	}
	
	
	/**
	 * Method filter  logic in here 
	 * @param CtBehavior
	 *            method
	 * @return InstrumentationActions
	 */
	protected Config.InstrumentationActions shouldInstrumentMethod(CtBehavior method) {
		this.inclusionReason = null;
		this.exclusionReason = null;
		this.matchingIncludeMethodFilter = new LinkedList<String>();
		this.matchingExcludeMethodFilter = new LinkedList<String>();

		// Abstract methods have no body to inject into.
		if (Modifier.isAbstract(method.getModifiers())) {
			return null;
		}
		
		/*
		 * Native methods cannot be injected, so ignore them
		 */
		if (Modifier.isNative(method.getModifiers())) {
			return null;
		}

		// Global method excludes are checked before any include, so they always win.
		for (Pattern excludedMethodFilter : this.config.excludeMethods) {
			if (methodMatches(excludedMethodFilter, method)) {
				this.exclusionReason = "method matches global excluded filter \""
						+ excludedMethodFilter + "\"";
				return null;
			}
		}

		// Else compute actions
		Config.InstrumentationActions actions = new Config.InstrumentationActions();

		// Includes: in matching order
		boolean modified = false;
		for (Config.ClassFilterConfig matchedInclude : this.matchingIncludeClassFilter) {
			List<Pattern> includedFilters = matchedInclude.methodPatterns;
			// A class filter without method patterns logs values on entry, exit and exception for
			// every method of the class.
			if (includedFilters.size() == 0) {
				actions.entryActions.add(Config.InstrumentationAction.LOG_VALUES);
				actions.exitActions.add(Config.InstrumentationAction.LOG_VALUES);
				actions.exceptionActions.add(Config.InstrumentationAction.LOG_VALUES);
				modified = true;

				// Just print the complete class name, no indication of what
				// actions are taken for this class
				this.matchingIncludeMethodFilter.add(matchedInclude.classPattern
						.toString());
				// Without extreme filter mode, only the first match contributes. With it, actions
				// from all matching filters are accumulated.
				if (!extremeFilterMode()) {
					break;
				}
			} else {

				for (Pattern filter : includedFilters) {
					// This is a method filter
					if (methodMatches(filter, method)) {
						this.matchingIncludeMethodFilter.add(matchedInclude.classPattern
								+ ":" + filter.pattern());
						Config.InstrumentationActions acts = matchedInclude.actions
								.get(filter.pattern());
						// A matched pattern with no configured actions falls back to logging
						// values.
						if (acts != null) {
							actions.entryActions.addAll(acts.entryActions);
							actions.exitActions.addAll(acts.exitActions);
							actions.exceptionActions
									.addAll(acts.exceptionActions);
							actions.timedActions.addAll(acts.timedActions);
							actions.atLineActions.addAll(acts.atLineActions);
							actions.fileActions.addAll(acts.fileActions);
						} else {
							actions.entryActions
									.add(Config.InstrumentationAction.LOG_VALUES);
							actions.exitActions
									.add(Config.InstrumentationAction.LOG_VALUES);
							actions.exceptionActions
									.add(Config.InstrumentationAction.LOG_VALUES);
						}
						modified = true;
						if (!extremeFilterMode()) {
							break;
						}
					}
				}
			}
		}

		if (modified) {
			// A method pattern from a matching exclude class filter throws away every action
			// gathered so far. Exclude filters without method patterns have already rejected the
			// whole class in shouldInstrumentClass.
			if(this.matchingExcludeClassFilter != null) {
				for (Config.ClassFilterConfig matchedExclude : this.matchingExcludeClassFilter)  {
					for(Pattern filter : matchedExclude.methodPatterns) {
						if(methodMatches(filter, method)) {
							actions = new Config.InstrumentationActions();
							this.matchingExcludeMethodFilter.add(matchedExclude + ":" + filter.pattern());
							if(!extremeFilterMode()) {
								break;
							}
						}
					} 
				} 
			}
		}

		// An empty action set is returned as null, which the caller reads as "do not instrument".
		if (actions.entryActions.size() == 0 && actions.exitActions.size() == 0
				&& actions.exceptionActions.size() == 0
				&& actions.timedActions.size() == 0
				&& actions.atLineActions.size() == 0
				&& actions.fileActions.size() == 0) {
			actions = null;
		}

		if (actions != null) {
			this.inclusionReason = "methodname matches " + this.matchingIncludeClassFilter;
		}
		// The exclusion reason is set only when some include matched, so a method no filter
		// touched is skipped without a log line.
		if ((actions == null) && matchingIncludeMethodFilter.size() > 0) {
			this.exclusionReason = "Exclusion " + this.matchingExcludeMethodFilter
					+ " overrides " + this.matchingIncludeMethodFilter;
		}
		return actions;

	}

	/*
	 * The class filter logic in here
	 */
	protected boolean shouldInstrumentClass(String className) {

		boolean shouldInstrument = false;
		this.inclusionReason = null;
		this.exclusionReason = null;
		this.matchingIncludeClassFilter = new LinkedList<Config.ClassFilterConfig>();
		this.matchingExcludeClassFilter = new LinkedList<Config.ClassFilterConfig>();


		for (Config.ClassFilterConfig filter : this.config.includedFilters) {
			if (filter.classPattern.matcher(className).matches()) {
				shouldInstrument = true;
				this.matchingIncludeClassFilter.add(filter);
				if (!extremeFilterMode()) {
					break;
				}
			}
		}

		if (shouldInstrument) {
			for (Config.ClassFilterConfig filter : this.config.excludedFilters) {
				if (filter.classPattern.matcher(className).matches()) {
					this.matchingExcludeClassFilter.add(filter);
					// An exclude filter with no method patterns vetoes the whole class. One with
					// patterns is kept for per-method exclusion.
					if (filter.methodPatterns.size() == 0) {
						shouldInstrument = false;
						break;
					}
				}
			}
		}

		if (shouldInstrument) {
			inclusionReason = "classname matches "
					+ this.matchingIncludeClassFilter;
		}

		
		if ((!shouldInstrument) && this.matchingIncludeClassFilter.size() > 0) {
			this.exclusionReason = this.matchingExcludeClassFilter + " overrides "
					+ this.matchingIncludeClassFilter;
		}

		return shouldInstrument;
	}

	private boolean extremeFilterMode() {
		return this.config.extremeFilterMode;
	}

	// Print the message to the agent log file , can overload this for printing
	// throwable.
	private void log(String severity, String message) {
		log(severity, message, null);
	}

	private void log(String severity, String message, Throwable e) {
		agent.log(severity, message, e);
	}

	/**
	 * Method to create location information for logging
	 * 
	 * @param CtClass
	 *            clazz, CtBehavior method, int line;
	 * @return patternly generated location
	 */
	private int getLocation(CtClass clazz, CtBehavior method, int line) {
		String locationSource = "(unknown)";
		// A positive line gives the source form, e.g. "foo(A.java:12)". Otherwise the name is
		// built from the method descriptor.
		if (line > 0) {
			locationSource = method.getName() + "("
					+ clazz.getClassFile().getSourceFile() + ":" + line + ")";
		} else {

			// Example: "foo (Ljava/lang/String;)V" becomes "foo(Ljava/lang/String;)", then
			// "foo(Ljava.lang.String;)", and after the L/Z stripping "foo(java.lang.String;)".
			String methodName = method.getMethodInfo().toString();
			methodName = methodName.replaceAll("\\).*", ")").replaceAll(" ", "");

			// Turn the descriptor into a readable method name
			methodName = methodName.replaceAll("/", ".");
			methodName = methodName.replaceAll(";(Z|L)", ";");
			methodName = methodName.replaceAll("\\((Z|L)", "(");
			locationSource = methodName;
		}
		String location = this.className + "." + locationSource;
		// add to runtime entry map
		return this.runtime.getLocationId(location);
	}

	/**
	 * Injects the entry, exit, exception and at-line code into a single method
	 * 
	 * @param pool, CtClass clazz, CtBehavior method, actions
	 */
	private void doMethod(ClassPool pool, CtClass clazz, CtBehavior method,
			Config.InstrumentationActions actions) {
		// function variables that are global
		jsonCtB = method;
		jsonCtC = clazz;

		String className = method.getDeclaringClass().getName();
		int entryLine = method.getMethodInfo().getLineNumber(0);
		int location = getLocation(clazz, method, entryLine);

		// Retrieve the object ID, - this, and default values
		// Created Id for the object
		String objectRef = null;
		// Static methods have no this, and constructors also use the class literal as the object
		// id.
		if (Modifier.isStatic(method.getModifiers())
				|| method instanceof CtConstructor) {
			objectRef = className + ".class";
		} else {
			objectRef = "this";
		}

		// this will be used during logging
		String objectId = "__ia4j__.getPrintable(" + objectRef + ")";

		String ia4jLoggerMember = "";
		// Each inserted block is compiled on its own and cannot see locals from another, so the
		// entry, exit, catch and at-line blocks each declare __ia4j__ and __str__ again.
		ia4jLoggerMember += Ia4jRuntime.class.getCanonicalName() +
				" __ia4j__ = " + Ia4jRuntime.class.getCanonicalName()
				+ ".getInstance();";
		ia4jLoggerMember += "String __str__ = \"\"; ";

		// Modify the start of the methods
		StringBuffer before = new StringBuffer();
		before.append("{");
		before.append(ia4jLoggerMember);
		if (actions.entryActions.size() > 0) {
			String signature = "\"<none>\"";
			try {
				signature = JavassistHelper.getSignature(method);
			} catch (NotFoundException nfe) {
				log("E",
						"Exception while fetching Signature information:" + nfe,
						nfe);
			}
			before.append(getActionCode(actions.entryActions, location,
					objectId, runtime.EVENT_ENTRY, signature, "null"));
		}

		// Add code to start the timer
		String doneAction = "";
		if (actions.timedActions.size() > 0) {
			for (Config.InstrumentationAction action : actions.timedActions) {
				// Only actions with a positive time start a timer. Seconds become milliseconds in
				// a long literal, e.g. 5 turns into "5000l".
				if (action.timeForAction > 0) {
					before.append("if (__ia4j__.isTraceEnabled())  {");
					before.append(com.valmeto.ia4j.Timer.class
							.getCanonicalName()
							+ ".start("
							+ location
							+ ","
							+ objectId
							+ ","
							+ action.timeForAction
							* 1000L
							+ "l,"
							+ action.scheduleForAction
							* 1000L
							+ "l,new "
							+ Config.InstrumentationAction.class.getCanonicalName()
							+ "("
							+ Config.InstrumentationType.class.getCanonicalName()
							+ "."
							+ action.type.toString()
							+ ",\""
							+ action.text
							+ "\","
							+ action.timeForAction
							+ "l,"
							+ action.scheduleForAction + "l));");
					before.append("}");
				}
			}

			// done action is activated in the actual function body
			doneAction = com.valmeto.ia4j.Timer.class.getCanonicalName()
					+ ".done();";
		}

		before.append("}");
		String toInject = simplifyString(before.toString());
		log("D", "BEFORE : " + toInject);

		try {
			method.insertBefore(toInject);
		} catch (CannotCompileException cce) {
			log("E", "Exception in insertBefore of " + location + ",code="
					+ toInject + " : " + cce, cce);
			// We don't rethrow the exception, since this will cause us to fail
			// all methods of the class.
		}

		// Modify the ends of the methods
		StringBuffer after = new StringBuffer();
		after.append("{");
		after.append(ia4jLoggerMember);

		// Ok, we are done with timer. This is problematic if there is a return
		// statement
		after.append(doneAction);

		if (actions.exitActions.size() > 0) {
			String returnValue = "";
			if (!(method instanceof CtConstructor)) {
				try {
					returnValue = JavassistHelper.returnValue(method);
				} catch (NotFoundException nfe) {
					log("E", "Exception when fetching returnvalue information : "
							+ nfe, nfe);
					returnValue = "\"(n.a.)\"";
				}
			} else {
				returnValue = "\"()\"";
			}
			if (returnValue != null && returnValue.trim().equals("")) {
				returnValue = "\"(n.a.)\"";
			}
			after.append(getActionCode(actions.exitActions, location, objectId,
					runtime.EVENT_EXIT, returnValue, "null"));

		}

		after.append("}");
		toInject = simplifyString(after.toString());
		log("D", "AFTER : " + toInject);

		try {
			// The after block runs on normal return, where $_ holds the return value.
			method.insertAfter(toInject);
		} catch (CannotCompileException cce) {
			log("E", "Exception in insertAfter of " + location + ", code "
					+ toInject + " : " + cce, cce);
		}

		// For all exceptions, handle them with the exception action
		CtClass etype;
		try {
			etype = pool.get("java.lang.Throwable");
			String logException = "{" + ia4jLoggerMember;

			// The catch is added even with no exception actions when timers exist, so the timer
			// can be cancelled. It always rethrows $e, so the method's exceptions are unchanged.
			if (actions.exceptionActions.size() > 0
					|| actions.timedActions.size() > 0) {
				// We added doneAction to the start of the catch loop to
				// make sure if timer is started in the body of the function,
				// we cancel it.
				logException += doneAction
						+ "{"
						+ getActionCode(actions.exceptionActions, location,
								objectId, runtime.EVENT_EXCEPTION,
								"\"threw \" + $e",
								"$e")
						+ "throw $e;}";

				logException += "}";

				toInject = simplifyString(logException);
				log("D", "EXCEPTION : " + toInject);
				try {
					method.addCatch(toInject, etype);
				} catch (CannotCompileException cce) {
					log("E", "Exception in addCatch of " + location + ", code "
							+ toInject + " : " + cce, cce);
				}
			}

		} catch (NotFoundException nfe) {
			log("E", "Exception when getting ref to class java.lang.Eexception : "
					+ nfe, nfe);
		}

		// Non pattern based line breakpoints
		for (Config.InstrumentationAction action : actions.atLineActions) {
			// Line actions without a positive line number are ignored. The location is recomputed
			// for the target line.
			if (action.lineNumber > 0) {

				int lineNumber = action.lineNumber;
				// compute line number wise location code
				location = getLocation(clazz, method, lineNumber);

				StringBuffer lineBuffer = new StringBuffer("{"
						+ ia4jLoggerMember);
				lineBuffer.append("if (__ia4j__.isTraceEnabled())  {");
				updateActionCode(lineBuffer, action, location, objectId,
						runtime.EVENT_ATLINE, "", "null");
				lineBuffer.append("}");
				lineBuffer.append("}");

				toInject = simplifyString(lineBuffer.toString());
				log("D", "ATLINE(" + lineNumber + "): " + toInject);
				try {
					method.insertAt(lineNumber, toInject);

				} catch (CannotCompileException cce) {
					log("E", "Exception in insertAt of " + location + ", code "
							+ toInject + " : " + cce, cce);
					log("D", "CannotCompileException for code " + toInject
							+ " : " + cce, cce);
				}

			}

		}

	}

	/**
	 * Generate the guarded code for a list of actions
	 * 
	 * @param actions, location, object id, event, values, exception
	 * @return the generated code
	 */
	private String getActionCode(List<Config.InstrumentationAction> actions,
			int location, String id, int event, String values, String exception) {
		StringBuffer buffer = new StringBuffer();
		// Every generated action sits behind isTraceEnabled, so turning tracing off at run time
		// skips it without reinstrumenting.
		buffer.append("if (__ia4j__.isTraceEnabled())  {");
		for (Config.InstrumentationAction action : actions) {
			updateActionCode(buffer, action, location, id, event, values,
					exception);
		}
		buffer.append("}");
		return simplifyString(buffer.toString());
	}

	private void updateActionCode(StringBuffer buffer,
			Config.InstrumentationAction action, int location, String objectId,
			int event, String values, String exception) {
		switch (action.type) {
		case VALUES:
			buffer.append(getTraceLoggerCode(location, event,
					runtime.ACTION_VALUES, objectId, values, exception));
			break;

		case NO_VALUES:
			// NO_VALUES replaces the values with an empty literal.
			values = "\"\"";
			buffer.append(getTraceLoggerCode(location, event,
					runtime.ACTION_NOVALUES, objectId, values, exception));
			break;

		case JSON:
			buffer.append(getJsonCode(location, event, runtime.ACTION_JSON,
					objectId, values, exception, jsonCtB, jsonCtC));
			break;

		case STACK:
			buffer.append(getStackLoggerCode(location, event,
					runtime.ACTION_STACK, objectId, exception));
			break;

		case HEAP:
			buffer.append(getHeapDumperCode(location, event,
					runtime.ACTION_HEAP, objectId, exception));
			break;

		case THREADS:
			buffer.append(getThreadsDumperCode(location, event,
					runtime.ACTION_THREADS, objectId, exception));
			break;

		case CMD:
			buffer.append(getCommandExecuterCode(location, event,
					runtime.ACTION_COMMAND, objectId, action.text));
			break;

		case CUSTOM:
			String customCode = processMacros(action.text, location, objectId,
					event, values, exception);

			// Safe custom code is wrapped so a throw is reported through logError instead of
			// leaving the method.
			if (action.safe) {
				buffer.append("try { ");
			}
			buffer.append(customCode + ";");

			if (action.safe) {
				buffer.append("} catch (Throwable __ia4jcustom) { "
						+ "__ia4j__.logError("
						+ location
						+ ","
						+ event
						+ ","
						+ runtime.ACTION_CUSTOM
						+ ", "
						+ runtime.MSG_EXCEPTION_CUSTOM_CODE
						+ ",__ia4jcustom.toString(), __ia4jcustom );} ");
			}
			break;
		case CONDITIONALHEAP:
			log("I", "The action text for conditional heap dump is: " + action.text);
			buffer.append(getCondHeapDumperCode(location, event,
					runtime.ACTION_HEAP, objectId, exception, action.text));
			break;
		default:
			break;
		}
	}

	// Expands the macros used in custom code
	private static String processMacros(String code, int location, String id,
			int event, String values, String exception) {

		String modifiedCode = code;
		int action = runtime.ACTION_CUSTOM;
		// Patterns apply in array order, so TRACE((..)) and CMD((..)) are rewritten before the
		// generic NAME((args)) pattern runs. String.replace swaps every occurrence of the matched
		// text.
		for (Pattern macroPattern : MACROS) {
			Matcher m = macroPattern.matcher(code);
			while (m.find()) {

				// Rule
				String oldstr = m.group();
				String newstr = oldstr;

				if (macroPattern == MACRO_TRACE) {
					newstr = getTraceLoggerCode(location, event, action, id,
							m.group(1), exception);
				}
				if (macroPattern == MACRO_STACK) {
					newstr = getStackLoggerCode(location, event, action, id,
							exception);
				}

				if (macroPattern == MACRO_THREADS) {
					newstr = getThreadsDumperCode(location, event, action, id,
							exception);
				}

				if (macroPattern == MACRO_HEAP) {
					newstr = getHeapDumperCode(location, event, action, id,
							exception);
				}

				if (macroPattern == MACRO_CMD) {
					newstr = getCommandExecuterCode(location, event, action,
							id, m.group(1));
				}

				if (macroPattern == MACRO_CUSTOM_MACRO) {
					newstr = getMacroExecutorCode(location, event, action, id,
							m.group(1), m.group(2));
				}
				modifiedCode = modifiedCode.replace(oldstr, newstr);
			}
			code = modifiedCode;
		}
		return modifiedCode;
	}

	// Macro functions
	private static String getHeapDumperCode(int location, int event,
			int action, String id, String exception) {
		return "__ia4j__.dumpHeap(" + location + ", " + event + "," + action
				+ "," + id + " );";
	}

	private static String getCondHeapDumperCode(int location, int event,
			int action, String id, String exception, String call) {
		String s = "\nString lines[] =__ia4j__.getCurrentThreadStack().split(System.lineSeparator());\n";
		// The heap is dumped only when logTracing, given the current thread's stack lines and the
		// action text as an expression, returns true.
		return s + "if(__ia4j__.logTracing(lines," + call + "))\n" +
				"__ia4j__.dumpHeap(" + location + ", " + event + "," + action
				+ "," + id + ");";
	}

	private static String getThreadsDumperCode(int location, int event,
			int action, String id, String exception) {
		return "__ia4j__.dumpThreads(" + location + ", " + event + "," + action
				+ "," + id + " );";
	}

	private static String getStackLoggerCode(int location, int event,
			int action, String id, String exception) {
		return "__ia4j__.logStack(" + location + "," + event + ", " + action
				+ "," + id + "," + exception + " );";
	}

	private static String getCommandExecuterCode(int location, int event,
			int action, String id, String command) {
		return "__ia4j__.executeCommand(" + location + "," + event + "," + id
				+ ",\"" + command + "\");";
	}

	private static String getMacroExecutorCode(int location, int event,
			int action, String id, String macroName, String args) {
		// No trailing semicolon: the call is an expression, so a macro can be used inside a larger
		// statement such as a return. The CUSTOM case adds the semicolon itself.
		return "__ia4j__.executeMacro(" + location + "," + event + "," + id
				+ ",\"" + macroName + "\",new Object[] {" + args + "})";
	}

	private static String getTraceLoggerCode(int location, int event,
			int action, String object, String values, String exception) {

		String loggerString = "Throwable __ex__ = " + exception + ";";

		// The literal "()" is what returnValue produces for void methods and constructors, and it
		// means there is nothing to print, as do the empty values of an at-line action.
		if (values == null || values.trim().equals("") || values.trim().equals("\"()\"")) {
			loggerString += " __str__  = \"\"; ";
		} else {
			// Values containing calls or string literals are evaluated
			// guarded, so a failure is logged instead of thrown
			if (values.contains("(") || values.contains("\"")) {
				loggerString += " __str__  = \"\"; "
						+ "try { __str__ +=  \"\" + __ia4j__.getPrintable("
						+ values + ");"
						+ "} catch (Throwable __ex2__) {__ia4j__.logError("
						+ location + "," + event + "," + action + ","
						+ runtime.MSG_EXCEPTION_VALUES
						+ ", __ex2__.toString(),__ex2__); };";
			} else {
				loggerString += " String __str__  = \"\" + " + values + ";" +
						"if ((" + values + ") != null && (" + values + ") " +
						"instanceof Throwable){ __ex__ = " + values + ";}";
			}

		}

		loggerString += "__ia4j__.logTracing("
				+ location + " , "
				+ event + " , "
				+ action + " , "
				+ object + ", __str__ , __ex__);";
		return loggerString;
	}

	public String getJsonCode(int location, int event, int action,
			String object,
			String values, String exception,
			CtBehavior method, CtClass cl) {
		String value = "s=\"\"+\"" + cl.getName() + "\"+\".\"+" + "\"" +
				method.getName() + "()\";";
		String jsonCode = "";
		if (event == runtime.EVENT_EXIT) {
			// On exit the return value $_ is dumped. On entry, at-line and exception, each
			// argument is dumped. Any other event yields empty code.
			jsonCode = "{ \n" + "String s = \"\";\n" + value + "\n" + "Object o=($w)$_; \n" +
					"com.valmeto.ia4j.Instrumenter.dumpObject(" + location + ","
					+ event + "," + action + "," + object + ",o); \n" + "}";
		} else if (event == runtime.EVENT_ENTRY
				|| event == runtime.EVENT_ATLINE
				|| event == runtime.EVENT_EXCEPTION) {
			jsonCode = "{ \n" + "String s = \"\";\n" + value + "\n" +
					"if($args.length!=0){ \n" +
					"\tfor(int i=0;i<$args.length;i++){\n" +
					"\t\tObject o=$args[i]; \n" +
					"\t\tcom.valmeto.ia4j.Instrumenter.dumpObject(" + location + ","
					+ event + "," + action + "," + object + ",o); \n" + "\t}" + " \n  }\n"
					+ "" +
					"\n" + "}";
		}

		return jsonCode;

	}

	// java.base opens its packages to reflection only on request since JDK 9, so the package of
	// the given class is opened to the given module unless it already is.
	static void openPackage(Class<?> cl, Module to) {
		if (!cl.getModule().isOpen(cl.getPackageName(), to))
			agent.instrumentation.redefineModule(cl.getModule(), java.util.Set.of(), Map.of(),
					Map.of(cl.getPackageName(), java.util.Set.of(to)), java.util.Set.of(), Map.of());
	}

	public static void dumpObject(int location, int event, int action,
			String objectid, Object jsonObj) {

		try {

			// A null object fails at getClass after this first log line, and the catch below
			// prints the trace.
			runtime.logTracing(location, event, action, jsonObj, objectid);

			// Make object of the class that is passed
			Class<?> objClass = jsonObj.getClass();
			// The object's package is opened to this class's module before setAccessible on its
			// fields.
			openPackage(objClass, Instrumenter.class.getModule());

			// Get fields present in the class
			Field[] fields = objClass.getDeclaredFields();

			// Log the name and value of each field

			for (Field field : fields) {

				// Make field accessible to use get method.
				field.setAccessible(true);
				String name = field.getName();
				Object value = field.get(jsonObj);

				if (value != null) {

					// getObjectToString(value) recursively converts the object
					// of the field to string
					String stringValue = getObjectToString(value, name, 0,
							"--");
					runtime.logTracing(stringValue);
				}
			}

			runtime.logTracing("}");

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public static String getObjectToString(Object obj, String flname,
			int stackCount,
			String tablength) {
		String text = "";
		String tablen = tablength;
		String classname = obj.getClass().getName();
		// Classes whose names start with "java" are printed with toString and not descended into.
		// Other classes are expanded field by field until jsonStackCount levels. The indent
		// doubles at each level: "--", "----", "--------".
		if (classname.startsWith("java")) {
			text += tablen + flname + " -> " + obj.toString()
					+ System.lineSeparator();

		} else {
			if (stackCount < agent.config.jsonStackCount) {

				text += tablen + flname + " -> " + obj.toString() +
						" from class " + classname + System.lineSeparator();
				tablen += tablen;
				try {
					for (java.lang.reflect.Field field : obj.getClass()
							.getDeclaredFields()) {
						field.setAccessible(true);
						String name = field.getName();
						Object value = field.get(obj);
						// A null field is left out, as dumpObject does, and the next one follows.
						if (value != null)
							text += tablen +
									getObjectToString(value, name,
											(stackCount + 1), tablen);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				text += tablen + flname + " -> " + obj.toString() +
						" of class " + classname + System.lineSeparator();

			}

		}
		return text;
	}

	public String simplifyString(String str) {
		// Joins between adjacent string literals are dropped, e.g. "(" + "a" becomes "(a".
		return str.replaceAll(
				"\"[\\s]*\\+[\\s]*\"", "");
	}

	private static void dumpClassToFile(String className, byte[] classBytes,
			String directory) {
		File origClassDir = new File(directory);
		if (!origClassDir.exists()) {
			origClassDir.mkdir();
		}

		String[] packages = className.split("\\.");
		// Each package part becomes one directory level, e.g. "a.b.C" is written to
		// dir/a/b/C.class. mkdir creates one level only, so the parent of the base directory must
		// already exist.
		for (int i = 0; i < packages.length - 1; i++) {
			origClassDir = new File(origClassDir, packages[i]);
			origClassDir.mkdir();
		}
		String simpleClassName = packages[packages.length - 1];

		FileOutputStream fos = null;
		File clsFile = new File(origClassDir, simpleClassName + ".class");

		try {
			// An existing class file is never overwritten, so the first dump of a class is kept.
			if (!clsFile.exists()) {
				fos = new FileOutputStream(clsFile);
				fos.write(classBytes);
			}
		} catch (Exception ex) {
			agent.log("E",
					"Exception while dumping class bytes for " + className + " : " + ex, ex);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Ignore as we are closing anyway.
				}
			}
		}
	}

	public static void revertInstrumentation() {
		// Get the ReloadClass
		ReloadClasses reloadClass = new ReloadClasses();
		reloadClass.reloadClasses(agent.instrumentation);
	}

	static class JavassistHelper {

		private static String getSignature(CtBehavior method)
				throws NotFoundException {
			CtClass[] parameterTypes = method.getParameterTypes();
			CodeAttribute codeAttribute = method.getMethodInfo()
					.getCodeAttribute();
			LocalVariableAttribute locals = (LocalVariableAttribute) codeAttribute
					.getAttribute("LocalVariableTable");
			// For foo(int x, String s) this builds a concatenation that prints "(x=<x>,
			// s=<getPrintable of s>)". simplifyString later merges the adjacent literals.
			StringBuffer sb = new StringBuffer("\"(\" ");

			for (int i = 0; i < parameterTypes.length; i++) {
				if (i>0) {
					sb.append( " + \", \" ");
				}
				CtClass parameterType = parameterTypes[i];

				sb.append(" + \"");
				sb.append(parameterNameFor(method, locals, i));
				sb.append("\" + \"=");
				sb.append(getValueByType(parameterType, "$" + (i + 1)));
			}
			sb.append("+\")\""); // End of Argument list
			return sb.toString();
		}

		private static String returnValue(CtBehavior method)
				throws NotFoundException {

			// Prepare return string
			String returnValue = "";
			if (methodReturnsValue(method)) {
				CtClass returnType = ((CtMethod) method).getReturnType();
				StringBuffer sb = new StringBuffer("\"(returns: ");

				sb.append(getValueByType(returnType, "$_"));
				sb.append(" + \")\"");
				returnValue = sb.toString();
			} else {
				returnValue = "\"()\"";
			}
			return returnValue;
		}

		/*
		 * Function return values string to be logged
		 * This tells the runtime to do a toPrintable() on the object
		 */

		private static String getValueByType(CtClass varType, String var)
				throws NotFoundException {

			StringBuffer sb = new StringBuffer();
			if (varType != null) {
				// Primitive arrays print through Arrays.toString with a null guard. Object arrays
				// go through getPrintable.
				if (varType.isArray() && !varType.isEnum()) {

					CtClass arrayOf = varType.getComponentType();

					String arrayType = arrayOf.getName();

					if (isPrimitive(arrayType)) {
						sb.append("\"+ ((" + var + "!= null)?(java.util.Arrays.toString(" + var
								+ ")):(\"null\"))");
					} else {
						sb.append("\"+ __ia4j__.getPrintable(" + var + ")");

					}
				} else if (varType.isPrimitive()) {
					// ie. is a primitive type (except String)
					sb.append("\"+ " + var + "");
				} else {
					sb.append("\" + __ia4j__.getPrintable(" + var + ")");
				}
			}

			return sb.toString();
		}

		private static String parameterNameFor(CtBehavior method,
				LocalVariableAttribute locals, int i) {
			try {
				if (locals == null) {
					// Without a LocalVariableTable, the parameter is named by its 1-based
					// position.
					return Integer.toString(i + 1);
				}
				// The table is not ordered by slot, so the name is looked up by the parameter's
				// slot: after this (instance methods), long and double take two slots each.
				int slot = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
				CtClass[] parameterTypes = method.getParameterTypes();
				for (int j = 0; j < i; j++) {
					slot += parameterTypes[j] == CtClass.longType || parameterTypes[j] == CtClass.doubleType ? 2 : 1;
				}
				return locals.variableNameByIndex(slot);
			} catch (Exception e) {
				return "_unk_";
			}
		}

		private static boolean methodReturnsValue(CtBehavior method)
				throws NotFoundException {
			CtClass returnType = ((CtMethod) method).getReturnType();
			String returnTypeName = returnType.getName();
			boolean isVoidMethod = method instanceof CtMethod
					&& "void".equals(returnTypeName);
			boolean isConstructor = method instanceof CtConstructor;
			return !(isVoidMethod || isConstructor);
		}

		private static boolean isPrimitive(String arrayType) {
			for (String str : Instrumenter.primitiveTypes) {

				if (str.equals(arrayType))
					return true;

			}

			return false;
		}
	}

}
