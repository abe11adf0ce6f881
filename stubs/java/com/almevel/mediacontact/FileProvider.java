package com.almevel.mediacontact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for MediaContact's file provider (another program), authority
 * com.almevel.mediacontact.fileprovider, as com.almevel.m4dplayer.util.MCFileProvider uses it:
 * the uri's path names a file under the folder files/mediacontact of the provider's context,
 * opened in the given mode ("r", "w" to overwrite or "wa" to append). Folders are made for a write.
 */
public class FileProvider extends ContentProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File file = new File(new File(getContext().getFilesDir(), "mediacontact"), uri.getPath());
		if (!mode.startsWith("r"))
			file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.equals("w") ? "wt" : mode));
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
