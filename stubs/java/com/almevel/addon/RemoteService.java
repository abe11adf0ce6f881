package com.almevel.addon;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.remote.RemoteServiceStub;

/**
 * Stand-in for the default vendor add-on's service (another program, bound by addon.manager.DefaultAddon).
 * It answers its name and the "screencap <path>" query, writing a plain PNG the size of the display
 * at that path and answering "1" ("0" when it could not).
 */
public class RemoteService extends Service
{
	static final String TAG = "addon";
	public static final String NAME = "Default add-on stand-in";

	boolean enabled;

	private final RemoteServiceStub binder = new RemoteServiceStub()
	{
		@Override
		public String getName()
		{
			return NAME;
		}

		@Override
		public List<String> queryNames(String namePrefix, String listNumType, long restrictionMask)
		{
			if (enabled)
				Log.d(TAG, "queryNames " + namePrefix);
			boolean done = namePrefix != null && namePrefix.startsWith("screencap ") && screencap(namePrefix.substring(10).trim());
			return Collections.singletonList(done ? "1" : "0");
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			RemoteService.this.enabled = enabled;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	boolean screencap(String path)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		try (FileOutputStream out = new FileOutputStream(path))
		{
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Log.e(TAG, "screencap " + path + " => " + e);
			return false;
		}
	}
}
