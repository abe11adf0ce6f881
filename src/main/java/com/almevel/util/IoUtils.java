/*
 * Copies a file byte for byte, given either File objects or path strings, and reports any failure
 * only to the Android log.
 */
package com.almevel.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils {

	/**
	 * A source and destination with the same canonical path are only logged. Otherwise an existing
	 * destination is deleted first and missing parent folders are created. I/O errors, including a
	 * missing source, are logged rather than thrown, so callers cannot tell whether the copy
	 * happened.
	 */
	public static void copyFile(File src, File dst) {
		try {
			if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
				Log.w("IOUtils", "copyFile: same source and destination");
			}
			else {
				if (dst.exists()) {
					dst.delete();
				}
				dst.getParentFile().mkdirs();
				
				try (InputStream in = new FileInputStream(src);
						OutputStream out = new FileOutputStream(dst)) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			Log.e("IOUtils", "[APPS] Util::copyFile " + e.getMessage());
		}
		catch (IOException e) {
			Log.e("IOUtils", "[APPS] Util::copyFile " + e.getMessage());
		}
	}

	public static void copyFileByPath(String sourcePath, String destinationPath) {
		copyFile(new File(sourcePath), new File(destinationPath));
	}

	
}
