/*
 * Loads the whole INI file once, in the constructor, into one flat map whose key is the
 * lower-cased section name, a newline, then the lower-cased key name. getValue builds the same
 * composite key, so lookups ignore case as long as section and key are non-null.
 */
package com.almevel.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI file: "[Section]" lines, "key=value" lines, ";" or "#" comments. Section and key
 * names ignore case; a missing file reads as empty.
 */
public class IniFile {
	private final Map<String, String> values = new HashMap<>();

	public IniFile(String path) {
		// Keys before any section header are filed under the empty section name.
		String section = "";
		// A file that cannot be opened leaves the map empty, and a read error partway leaves the
		// entries read so far.
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim().toLowerCase();
				} else if (!line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
					// The text splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
					// A later duplicate key in the same section overwrites the earlier value.
					int eq = line.indexOf('=');
					values.put(section + "\n" + line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException ignored) {
		}
	}

	public String getValue(String section, String key, String defaultValue) {
		String value = values.get(section.toLowerCase() + "\n" + key.toLowerCase());
		return value != null ? value : defaultValue;
	}
}
