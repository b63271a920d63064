/*
 * Provides a Macro base whose runMacro returns its arguments unchanged. runSafe wraps any
 * Throwable in a RuntimeException naming the class, while runUnsafe lets it propagate.
 */
package com.valmeto.ia4j;

public class Template extends Ia4jRuntime.Macro {
	
	public Object runSafe(Object[] args) {
		try {
			return runMacro(args);
		} catch (Throwable t) {
		 throw new RuntimeException("Exception while running macro '" + getClass() + "' : " + t,t);
		}
	}
	
	public Object runUnsafe(Object[] args) {
		return runMacro(args);
	}

	public Object runMacro(Object[] args) {
		return args;
	}
	
	public static void main(String[] args) {
		
	}

}
