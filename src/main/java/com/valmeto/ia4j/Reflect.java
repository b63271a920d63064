package com.valmeto.ia4j;

/**
 * Instrumenter imports this class's package into the class pool, so code it generates can name the
 * agent's classes without their package.
 */
public class Reflect {
}
