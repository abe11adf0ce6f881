package com.almevel.util;

/**
 * Text setting read through parse: the value as given, or the default when there is none.
 */
public class TraceConfig {
	private final String defaultValue;

	public TraceConfig(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String parse(String value) {
		return value != null ? value : defaultValue;
	}
}
