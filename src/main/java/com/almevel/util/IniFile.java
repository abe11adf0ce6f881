package com.almevel.util;

/**
 * An INI file, read through Storage: section and key names ignore case; a missing file or key
 * gives the default.
 */
public class IniFile {
	private final String path;

	public IniFile(String path) {
		this.path = path;
	}

	public String getValue(String section, String key, String defaultValue) {
		return Storage.MyGetPrivateProfileString(section, key, defaultValue, path);
	}
}
