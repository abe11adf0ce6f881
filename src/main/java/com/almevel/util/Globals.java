/*
 * Holds one static, shared TraceConfig instance, created once with a null argument.
 */
package com.almevel.util;

public abstract class Globals {
	public final static TraceConfig INSTANCE = new TraceConfig(null);
	
}
