/*
 * Accepts a file when its name ends in .ttf or .otf, in any letter case.
 */
package com.almevel.m4dplayer.objects;

import java.io.File;
import java.io.FileFilter;

/**
 * FontFileFilter.java
 * Class to filter font.
 *
 */
class FontFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return (file.getName().toUpperCase().endsWith(".TTF")
				|| (file.getName().toUpperCase().endsWith(".OTF"))
		);
	}
}
