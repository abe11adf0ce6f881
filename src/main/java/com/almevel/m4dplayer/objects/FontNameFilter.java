/*
 * Accepts a file only when its whole name is the given font name plus a .ttf or .otf extension, in
 * any letter case.
 */
package com.almevel.m4dplayer.objects;

import java.io.File;
import java.io.FileFilter;

/**
 * FontNameFilter.java
 * Class to filter font name.
 *
 */
class FontNameFilter implements FileFilter {
	final String name;

	FontNameFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File file) {
		// Example: name "Arial" accepts "arial.ttf" and "ARIAL.OTF" but not "Arial-Bold.ttf".
		return (file.getName().toUpperCase().equals(name.toUpperCase() + ".TTF")
				|| (file.getName().toUpperCase().equals(name.toUpperCase() + ".OTF"))
		);
	}
}
