/*
 * Finds storage roots on an Android device and turns them into paths the rest of the program can
 * use. Removable volumes come from two sources: the app's external cache directories, each walked
 * up to its volume root, and a reflective query of the storage manager's volume list. Other
 * fallbacks read vold.fstab and /proc/mounts line by line through the two parse methods. Public
 * lookups prefer the platform's primary external storage or Download folder and fall back to the
 * first writable mount found. Most of them return an empty string rather than throwing when
 * nothing usable is found.
 */
package com.almevel.util;

import android.content.Context;
import android.content.UriPermission;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Storage {
	private final static String TAG = "Storage";

	/**
	 * Both methods are implemented in native code through JNI, so calling either before its native
	 * library is loaded throws UnsatisfiedLinkError.
	 */
	public native static String MyGetPrivateProfileString(String Section, String Entry, String Default, String Path);
	public native static int MyWritePrivateProfileString(String Section, String Entry, String Value, String Path);

	/**
	 * Retrieves SDCARD root path
	 *
	 * @param inContext
	 * @return
	 */
	static public String getExternalSdCardStorageDirectory(Context inContext) {
		// Returns the first SD card path found, or an empty string when both sources are empty.
		String path = "";

		Log.d(TAG, "Util.Storage.getExternalSdCardStorageDirectory ");

		// get pathes other than emulated
		List<String> externalStoragePthes = getExternalStoragePaths(inContext, false);
		List<String> availableSdCard = listAvaliableStorageForLollipop(inContext);
		// Appending keeps the cache-directory results ahead of the reflective ones, so a path from
		// getExternalStoragePaths wins. The loop below still visits every entry, but only to log
		// it.
		externalStoragePthes.addAll(availableSdCard);
		for (String pth : externalStoragePthes) {
			if (path.isEmpty()) {
				path = pth;
			}
			Log.d(TAG, "Util.Storage.getExternalSdCardStorageDirectory [SDCARD] path : " + pth);
		}

		return path;
	}

	/**
	 * Lists mounted external storage roots, one per volume, derived from the app's external cache
	 * directories. Returns an empty list when there is no cache directory, or when there is a
	 * single one that is unmounted or is emulated while emulated storage is excluded.
	 */
	private static List<String> getExternalStoragePaths(Context context, boolean includeEmulatedStorage) {
		File primarySdcard = Environment.getExternalStorageDirectory();
		List<String> paths = new ArrayList<String>();
		File[] dirs = ContextCompat.getExternalCacheDirs(context);
		if (dirs == null || dirs.length == 0) {
			return paths;
		} else if (dirs.length == 1) {
			final File dir = dirs[0];
			if (dir == null) {
				return paths;
			}
			final String state = EnvironmentCompat.getStorageState(dir);
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				return paths;
			}
			if (!includeEmulatedStorage && Environment.isExternalStorageEmulated()) {
				//If there's only one, and we're supposed to skip emulated storage,
				// return an empty list.
				return paths;
			}
		}

		// the first entry is the primary storage, the next ones are secondary storages
		for (int i = (includeEmulatedStorage || dirs.length == 1 ? 0 : 1); i < dirs.length; i++) {
			if (i == 0) {
				// For the primary entry, the platform's external storage directory is preferred
				// over walking up from the cache dir; secondary entries always use the walk.
				if (primarySdcard != null) {
					paths.add(primarySdcard.getAbsolutePath());
				} else {
					final String path = getRootOfInnerSdCardFolder(dirs[i]);
					paths.add(path);
				}
			} else {
				final File dir = dirs[i];
				// An entry can be null while its volume is unavailable, so it is skipped instead
				// of dereferenced.
				if (dir == null) {
					continue;
				}
				final String state = EnvironmentCompat.getStorageState(dir);
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					final String path = getRootOfInnerSdCardFolder(dirs[i]);
					paths.add(path);
				}
			}
		}
		return paths;
	}

	static public String getExternalStorageDirectory() {
		String path = "";

		// try first default storage
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		File f = new File(path);
		// Both checks matter: a primary directory that exists but is not writable falls through to
		// the mount-table scan.
		if (f.exists() && f.canWrite()) {
			Log.d(TAG, "Util.Storage.getExternalStorageDirectory found default in : " + path);
		} else {
			// else use any other find in storage
			path = getFirstStorage();
			if (path != null && !path.isEmpty()) {
				Log.d(TAG, "Util.Storage.getExternalStorageDirectory found other in : " + path);
			} else {
				path = "";
			}
		}
		return path;
	}

	static public String getExternalStoragePublicDirectoryDownload() {
		String path = "";

		// try first default storage
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		File f = new File(path);

		if (f.exists() && f.canWrite()) {
			Log.d(TAG, "Util.Storage.getExternalStoragePublicDirectoryDownload found download default in : " + path);
		} else {
			// else use any other find in storage
			String mounts = getFirstStorage();
			if (mounts != null && !mounts.isEmpty()) {
				// Example: a fallback mount root of /mnt/usb gives /mnt/usb/Download.
				path = mounts + "/Download";
				Log.d(TAG, "Util.Storage.getExternalStoragePublicDirectoryDownload found download other  in : " + path);
			} else {
				path = "";
			}
		}
		if (path != null && !path.isEmpty()) {
			// Creates the folder and any missing parents so callers can write into it directly; an
			// existing folder is left as is.
			new File(path).mkdirs();
		}
		return path;
	}

	/**
	 * Builds a comma-and-space separated list of SD card paths for the persisted tree-URI grants
	 * that are writable, mapping each grant's document path onto the SD card root.
	 */
	static public String getExternalStorageUriPermissons(Context context) {
		String subPaths = "";
		try {
			for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()) {
				Log.d(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD] uriPermission: " + uriPermission.getUri().getPath());
				try {
					DocumentFile doc = DocumentFile.fromTreeUri(context, uriPermission.getUri());
					Log.d(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD] doc can write: " + doc.canWrite());

					// The SD card root is recomputed for every grant. When no root is found, no
					// grant contributes a path.
					String rootPath = getExternalSdCardStorageDirectory(context);
					Log.d(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD] rootPath: " + rootPath);

					if (!rootPath.isEmpty() && doc.canWrite()) {
						String path = uriPermission.getUri().getPath();
						// remove part of uri before path
						String endPath = path.substring(path.indexOf(":") + 1);
						String subPath = rootPath + File.separator + endPath;
						// remove ending slash
						subPath = subPath.replaceAll("/$", "");

						Log.d(TAG, "Util.Storage.getExternalStorageUriPermissons path: " + subPath);
						if (subPaths.isEmpty()) {
							subPaths = subPath;
						} else {
							subPaths += ", " + subPath;
						}
					}
				} catch (SecurityException e) {
					// A grant that fails here is logged and skipped, so the remaining grants are
					// still checked. Any other exception ends the whole scan at the outer catch,
					// which returns what was collected so far.
					Log.e(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD] SecurityException");
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					Log.e(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD]  IndexOutOfBoundsException");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Util.Storage.getExternalStorageUriPermissons [SDCARD]  Exception");
			e.printStackTrace();
		}
		return subPaths;
	}

	public static String getM4DRootFolder() {
		// When no storage directory is found, getExternalStorageDirectory returns an empty string
		// and the result is the bare path /Media4Display.
		return Storage.getExternalStorageDirectory() + "/Media4Display";
	}

	/**
	 * Walks up from a directory while each parent reports the same total space, treating that as
	 * the same volume, and returns the topmost such directory. For example, starting from an app
	 * cache dir on a card, the walk stops at the first directory whose parent reports a different
	 * total size. Returns null for a null file.
	 */
	private static String getRootOfInnerSdCardFolder(File file) {
		if (file == null)
			return null;
		final long totalSpace = file.getTotalSpace();
		while (true) {
			final File parentFile = file.getParentFile();
			if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
				return file.getAbsolutePath();
			file = parentFile;
		}
	}

	/**
	 * HashSet iteration order is unspecified, so when several mounts are writable the one returned
	 * can vary. Returns an empty string when none is writable.
	 */
	private static String getFirstStorage() {
		HashSet<String> storages = getStorageSet();
		if (storages != null) {
			for (String s : storages) {
				if ((new File(s)).canWrite()) {
					Log.i(TAG, "Util.Storage.getFirstStorage = " + s + " write =" + (new File(s)).canWrite());
					return s;
				}
			}
		}
		return "";

	}

	/**
	 * Merges mount points from vold.fstab and /proc/mounts. Each per-file call also adds the
	 * primary external storage directory, so the merged set holds at least that path.
	 */
	private static HashSet<String> getStorageSet() {
		HashSet<String> mounts = getStorageSet(new File("/system/etc/vold.fstab"), true);
		mounts.addAll(getStorageSet(new File("/proc/mounts"), false));
		if (mounts.isEmpty()) {
			mounts = new HashSet<>();
			mounts.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return mounts;
	}

	/**
	 * Calls getVolumeList, getPath, isRemovable and getVolumeState by name through reflection.
	 * Keeps the paths of volumes that exist as directories, are mounted and are removable.
	 */
	private static ArrayList<String> listAvaliableStorageForLollipop(Context context)
	{
		ArrayList<String> listAvailableStorage = new ArrayList<>();
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);

		try {

			Class<?>[] paramClasses = {};
			Method getVolumeList = StorageManager.class.getMethod(
					"getVolumeList", paramClasses);
			getVolumeList.setAccessible(true);

			Object[] params = {};
			Object[] invokes = (Object[]) getVolumeList.invoke(storageManager, params);

			if (invokes != null) {

				for (Object obj : invokes) {

					// A failure in getPath, or in looking up isRemovable, reaches only the outer
					// catch, which stops the loop and returns the volumes kept so far. A failure
					// while reading the state skips just that volume.
					String path = (String) obj.getClass().getMethod("getPath").invoke(obj, new Object[]{});

					File f = new File(path);

					if (f.exists() && f.isDirectory())
					{
						Method isRemovable = obj.getClass().getMethod("isRemovable");
						try {
							Method getVolumeState = StorageManager.class.getMethod(
									"getVolumeState", String.class);
							String state = (String) getVolumeState.invoke(storageManager, path);
							// keep only mounted removable volumes
							if (state.equals(Environment.MEDIA_MOUNTED) && (Boolean) isRemovable.invoke(obj)) {
								listAvailableStorage.add(path);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		listAvailableStorage.trimToSize();
		return listAvailableStorage;
	}


	/**
	 * Reads a mount table line by line and collects the paths returned by the parser that
	 * actOnVold selects: parseVoldFile for the vold.fstab format, parseMountsFile for
	 * /proc/mounts. An unreadable file is logged, and the result then holds only the primary
	 * external storage path, which is added in every case.
	 */
	private static HashSet<String> getStorageSet(File file, boolean actOnVold) {
		BufferedReader reader = null;
		HashSet<String> mounts = new HashSet<String>();

		try
		{
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));

			String line;

			while ((line = reader.readLine()) != null)
			{
				HashSet<String> newMounts = actOnVold ? parseVoldFile(line) : parseMountsFile(line);
				// Parsers return null for empty and comment lines.
				if (newMounts == null) continue;
				mounts.addAll(newMounts);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		mounts.add(Environment.getExternalStorageDirectory().getAbsolutePath());

		return mounts;
	}


	/**
	 * Extracts at most one path from a line by trying three patterns from strict to loose and
	 * adding only the first tier that matches. Returns null for null, empty or comment lines, and
	 * an empty set when no tier matches.
	 */
	private static HashSet parseVoldFile(String line) {
		HashSet mounts = new HashSet<String>();

		if (line == null) return null;
		try {
			if (line.length() == 0)
				return null;
			if (line.startsWith("#"))
				return null;

			// Tier one matches a /mnt/ path followed by spaces and then either the word auto, or
			// digits and spaces. Example: in "dev_mount sdcard /mnt/sdcard auto /devices/x" the
			// match is /mnt/sdcard.
			Pattern p = Pattern.compile("(/mnt/[^ ]+?)((?=[ ]+auto[ ]+)|(?=[ ]+(\\d*[ ]+)))");
			// Tier two takes any /mnt/ path up to the spaces after it, and is used only when tier
			// one fails.
			Pattern p2 = Pattern.compile("(/mnt/.+?)[ ]+");

			Matcher m = p.matcher(line);
			boolean found1 = m.find();

			if (found1)
				mounts.add(m.group(1));

			Matcher m2 = p2.matcher(line);
			boolean found2 = m2.find();

			if (!found1 && found2)
				mounts.add(m2.group(1));

			// fallback: any absolute path followed by a space
			Pattern p3 = Pattern.compile("/.+?(?= )");
			// Tier three ignores the /mnt/ prefix. For example, it picks /dev/x out of "a /dev/x
			// b" when neither earlier tier matched.
			Matcher m3 = p3.matcher(line);
			boolean found3 = m3.find();

			if (!found1 && !found2 && found3)
				mounts.add(m3.group());
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mounts;
	}

	/**
	 * Adds a path only for lines that mount a vold block device with a vfat file system. The path
	 * taken is the first /mnt/ path after the device name; any other line gives an empty set.
	 */
	private static HashSet parseMountsFile(String line) {

		if (line == null) return null;
		if (line.length() == 0)
			return null;
		if (line.startsWith("#"))
			return null;

		HashSet mounts = new HashSet<String>();

		// Example full match
		// line = "/dev/block/vold/179:33 /mnt/media_rw/E0E7-3408 vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1023,gid=1023,fmask=0007,dmask=0007,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0";
		// Group1 /mnt/media_rw/E0E7-3408

		Pattern p = Pattern.compile("/dev/block/vold.*?(/mnt/.+?) vfat .*");
		Matcher m = p.matcher(line);
		boolean found = m.find();

		if (found)
			mounts.add(m.group(1));

		return mounts;
	}


}
