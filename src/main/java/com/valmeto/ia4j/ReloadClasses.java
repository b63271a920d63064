/*
 * Restores classes to the original bytecode saved under the runtime's temp directory, in an
 * orig_classes folder. reloadClasses swaps the AgentInstance transformer out for this one and
 * lists every file in that folder. It turns each file path into a class name and retransforms each
 * class with that name that is currently loaded. During that retransformation, transform parses
 * the saved file with Javassist and returns its bytes in place of the current ones. This
 * transformer is removed at the end, and the AgentInstance transformer is not added back here.
 * getOrigBytes reads the same file for one class on request.
 */
package com.valmeto.ia4j;

import com.valmeto.javassist.ClassPool;
import com.valmeto.javassist.CtClass;
import com.valmeto.javassist.LoaderClassPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReloadClasses implements ClassFileTransformer {
	

    public void reloadClasses(Instrumentation inst) {
        // The agent's transformer is removed first so that retransformation does not reapply
        // instrumentation on top of the originals. Passing true marks this transformer as able to
        // retransform, which retransformClasses needs.
        inst.removeTransformer(AgentInstance.getInstance());
        inst.addTransformer(this, true);
        
        Class[] classes = inst.getAllLoadedClasses();
        // Keyed by binary name. When two loaders define the same name, the later array entry
        // replaces the earlier one, so only one of them is retransformed.
        Hashtable<String, Class> classesByName = new Hashtable<String, Class>();
        int i = 0;
        for (i=0; i<classes.length; i++) {  
        	classesByName.put(classes[i].getName(), classes[i]);         
        }
        
        log("I", "Reverting Back All the Instrumentation...");
        List<String> classesOnDisk = returnAllClassesAvailable();
        
        if (classesOnDisk != null) {
        for (String s : classesOnDisk) {
        	
            // A path such as "/com/x/Foo.class" becomes "com.x.Foo".
            String className = withoutSlashes(s);
            Class c = classesByName.get(className);
            if (c != null) {
           		log("I", "Reloading the class : " + className);
            		try {
            			
             		// Makes the JVM call transform below with classBeingRedefined set to c. A
             		// failure for one class is logged and the loop moves on.
             		inst.retransformClasses(c);
            		log("I", "Reloaded the class with name : " + className + " With Location = " + Ia4jRuntime.getInstance().tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes" + Ia4jRuntime.Utils.pathSeparator + withSlashes(className));
            		} catch (Exception e) {
            			log("E", e.getMessage(), e);
            			log("E", "Exception wile reloading the original class.");
            			e.printStackTrace();
            		}
        	}
        }
        }
        inst.removeTransformer(this);
    }
    
    public byte[] getOrigBytes(Class<?> classBeingRedefined, String className) {
    	try {
    		log("I", "getOrigBytes has been called for class" + className);
    		CtClass ctClass = null;
    		// A fresh ClassPool on each call keeps classes parsed in earlier calls from being
    		// reused.
    		ClassPool pool = new ClassPool();
    		String path = Ia4jRuntime.getInstance().tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes" + Ia4jRuntime.Utils.pathSeparator + withSlashes(className);
            File f = new File(path);
            // Returns null when no saved copy exists, as it does when any step fails.
            if (!f.exists()) return null;              
            log("I", "Class " + path + " is exist = " + f.exists());
            ClassLoader oldContextCL = Thread.currentThread().getContextClassLoader();
            // The thread's context loader is set to the class's own loader only while the file is
            // parsed, and the finally block restores it.
            Thread.currentThread().setContextClassLoader(classBeingRedefined.getClassLoader());
                    try (FileInputStream in = new FileInputStream(path)) {
                      ctClass = pool.makeClass(in);
                    } finally {
                      Thread.currentThread().setContextClassLoader(oldContextCL);
                    }
                    // toBytecode freezes a CtClass. Calling defrost before and after keeps it
                    // modifiable.
                    ctClass.defrost();
                    byte[] b = ctClass.toBytecode(); 
                    ctClass.defrost();
                    log("I", "returning bytes from orig file on disk");
                    return b;
    	} catch (Exception e) {
    		log("E", e.getMessage(), e);
    		return null;
    	}
      
    }
    
    
    public byte[] transform(ClassLoader loader, String className,
            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
    	
    	// A null classBeingRedefined means a first-time load rather than a retransform, so the
    	// bytes pass through unchanged.
    	if (classBeingRedefined == null || className == null) return classfileBuffer;
        
    	try {
          log("I", "Retransform has been called for " + className);
          ClassPool pool = new ClassPool();
          pool.appendClassPath(new LoaderClassPath(classBeingRedefined.getClassLoader()));
          CtClass ctClass = null;
          File orig_class = new File(Ia4jRuntime.getInstance().tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes" + File.separator + withSlashes(className));
          if (orig_class.exists()) {
        	 
          ClassLoader oldContextCL = Thread.currentThread().getContextClassLoader();
          Thread.currentThread().setContextClassLoader(classBeingRedefined.getClassLoader());
          try (FileInputStream in = new FileInputStream(orig_class)) {
          ctClass = pool.makeClass(in);
          } catch (Exception e) {
        	  log("I", "The exception is " +e.getMessage());
          } finally {
        	  Thread.currentThread().setContextClassLoader(oldContextCL);
          }
          // If parsing failed, ctClass is still null. The resulting exception reaches the outer
          // catch, which returns the current bytes unchanged.
          ctClass.defrost();
          byte[] b = ctClass.toBytecode(); 
          ctClass.defrost();
          
          return b;
          } else {
        	  log("I", "The file " + orig_class + " does not exists!!");
        	  return classfileBuffer;
          }
    	} catch (Exception e) {
    		log("E", e.getMessage(), e);
    		return classfileBuffer;
    	}
     }
    
    
    private static void log(final String severity, final String message) {
        log(severity, message, null);
    }

    protected static void log(final String severity, final String message, final Throwable e) {
        Ia4jRuntime.getInstance().log4ia4j(severity, message, e);
    }

    
    
    /**
     * The first branch handles '/' paths. The second handles backslash paths, for example
     * "\com\x\Foo.class" becomes "com.x.Foo". The leading separator is dropped, the rest become
     * dots, and a trailing ".class" is removed.
     */
    public static String withoutSlashes(String className) {
  	   String s = "";
  	   String f = "";
  	   if (className.startsWith("/")) {
         s = className.replaceFirst("/", "");
  	     s = s.replaceAll("/", ".");
  	     f = s.replaceAll("\\.class$", "");
  	   } else {
  		s = className.replaceFirst("\\\\", "");
  		s = s.replaceAll("\\\\", ".");
  		f = s.replaceAll("\\.class$", "");
  	   }
         return f; 
  	} 
      
  public static String withSlashes(String className) {
      // The separator is doubled because a backslash in a replacement string escapes the next
      // character. With '\' this gives "com\x\Foo.class". With '/' it gives "com//x//Foo.class",
      // which file paths treat like single slashes.
      String s = className.replaceAll("\\.", File.separator + File.separator);
      s = s + ".class";
     return s;
  }
  
  public static List<String> returnAllClassesAvailable() {
		String orig_classes = Ia4jRuntime.getInstance().tempDirectory + Ia4jRuntime.Utils.pathSeparator + "orig_classes";
		File f = new File(orig_classes);
		if (!f.exists()) {
			log("E", "No orig_classes directory found. No orig classes reloaded");
			return null;
		}
		List<String> fileNames = new ArrayList<String>();
		collectFilePaths(f, fileNames);
		List<String> finalName = new ArrayList<String>();
		for (String s : fileNames) {
			// Keeps the text after the first "orig_classes", so
			// "/tmp/t/orig_classes/com/x/Foo.class" becomes "/com/x/Foo.class".
			String[] splitted = s.split("orig_classes");
			finalName.add(splitted[1]);
		}
		return finalName;
	}

	public static void collectFilePaths(File dir, List<String> s) {
		try {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					collectFilePaths(file, s);
				} else {
					// Only files are added, each by its canonical path. The method recurses into
					// each subdirectory.
					s.add(file.getCanonicalPath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
