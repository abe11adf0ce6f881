/*
 * Logs messages to logcat at the level named by the caller. When file tracing applies, it also
 * appends each message to a pair of rotating text files per tag under traceDir. The static fields
 * traceEnabled and traceDir are shared by all callers. Nothing in this class assigns traceDir, so
 * no file is written until it is set. Each file is kept to about 10000 lines by counting newlines
 * before and after every write.
 */
package com.almevel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TraceLog {
	/**
	 * These are static, so one setting applies to every tag. A message at the always level is
	 * written to file even when traceEnabled is false.
	 */
	protected static Boolean traceEnabled = false;
	protected static String traceDir = null;
	
	
	/**
	 * @param context : will try to retrieve app data directory. Ex: /data/data/com.my.package.activity
	 * @return null if problem encountered
	 */
	private static String getAppDataDir(Context context) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// Flags 0 requests no optional sections of the package info, which is enough because
			// only applicationInfo.dataDir is read.
			int flags = 0;
			try {
				return pm.getPackageInfo(packageName, flags).applicationInfo.dataDir;
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
			
		return null;
	}
	
	/**
	 * @param context
	 * @return : will try to retrieve app data directory and return it plus "tmp". Ex: /data/data/com.my.package.activity/tmp
	 */
	protected static String getTempDir(Context context) {
		// The tmp folder under the app data directory is created on first use so callers can write
		// into it.
		String path = getAppDataDir(context);
		if (path != null) {
			path += "/tmp";
		}
		
		File f = new File(path);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		return path;
	}	
	
	/**
	 * Counts '\n' bytes in 1024-byte chunks, so a last line without a newline is not counted. A
	 * missing file raises FileNotFoundException and yields 0, which is why a new tag starts
	 * writing into file 1.
	 */
	private static int countLines(String filename) {
		int count = 0;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(filename));
			byte[] c = new byte[1024];
	
			int readChars = 0;
			while ((readChars = is.read(c)) != -1) {
				for (int i = 0; i < readChars; ++i) {
					if (c[i] == '\n')
						++count;
				}
			}
			is.close();
		}
		catch (IOException e) {
			// keep the lines counted so far
		}
		return count;
	}
	
	protected static void logError(String tag, String from, String fct, String message) {
		trace(tag, from, fct, "ERROR", message);
	}
	
	protected static void logInfo(String tag, String from, String fct, String message) {
		trace(tag, from, fct, "INFO", message);
	}

	protected static void trace(String tag, String from, String fct, String level, String msg) {
		// Levels match case-insensitively, so AlWAYS matches "always" or "ALWAYS" and goes to
		// logcat as info. Any unrecognised level goes to logcat as debug.
		if (level.equalsIgnoreCase("ERROR")) {
			Log.e(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else if (level.equalsIgnoreCase("WARNING")) {
			Log.w(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else if (level.equalsIgnoreCase("INFO")) {
			Log.i(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else if (level.equalsIgnoreCase("DEBUG")) {
			Log.d(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else if (level.equalsIgnoreCase("VERBOSE")) {
			Log.v(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else if (level.equalsIgnoreCase("AlWAYS")) {
			Log.i(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		else {
			Log.d(tag, "Util::trace " + level + " from[" + from + "] fct[" + fct + "] msg=" + msg);
		}
		// File output needs either tracing enabled or the always level, plus a non-empty traceDir.
		if (traceEnabled || level.equalsIgnoreCase("AlWAYS")) {
			if (traceDir != null && !traceDir.isEmpty()) {
				String filename1 = traceDir + "/java_" + tag + "_1.txt";
				String filename2 = traceDir + "/java_" + tag + "_2.txt";
				
				String filename = filename1;
				// Writes go to file 1 until it holds 10000 lines, and then to file 2.
				if (countLines(filename1) >= 10000)
					filename = filename2;
				
				File file = new File(filename);
				
				try (OutputStream os = new FileOutputStream(file, true)) { // Say true to append and prevent file erase
					// The kk pattern gives the hour of day in the range 1 to 24, so midnight is
					// written as 24.
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.ENGLISH);
					Date dateData = new Date(); 
					String date = formater.format(dateData);
					
					// Each record ends with a newline, so countLines counts one line per message
					// unless msg itself contains newlines.
					byte[] message = (date + " " + level + " " + from + "::" + fct + " " + msg + "\n").getBytes();
					os.write(message);
					
					os.flush();
				}
				catch (IOException e) {
					Log.e(tag, "Util::trace cannot write " + filename + ": " + e.getMessage());
				}
				
				// Rotation example: once file 2 reaches 10000 lines, file 1 is replaced by a copy
				// of file 2 and file 2 is deleted. The next message finds file 1 at 10000 lines
				// and starts a new file 2, so about 20000 recent lines are kept per tag.
				if (countLines(filename2) >= 10000) {
					// Rotate: replace the 1st file with the 2nd one
					new File(filename1).delete();
					IoUtils.copyFileByPath(filename2, filename1);
					new File(filename2).delete();
					
				}
			}
		}
	}
}
