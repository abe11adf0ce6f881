/*
 * Renders the configuration screen in a Robolectric test and saves it as a PNG under target/. The
 * test builds M4DConfigActivity from the launch intent the package manager reports for this
 * package. It drains the main looper, then draws the window's decor view into a bitmap and writes
 * that bitmap to a file whose absolute path it prints.
 */
package com.almevel.m4dplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Start command (README): Robolectric creates the application from the manifest, the launcher
 * intent opens M4DConfigActivity, and a picture of its screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registers an external storage directory before the activity is set up, so setup code
		// that looks for an external volume finds one.
		ShadowEnvironment.addExternalDir("storage");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		M4DConfigActivity activity = Robolectric.buildActivity(M4DConfigActivity.class, launch).setup().get();
		// Runs work posted to the main looper during setup, so it has taken effect before the
		// screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/config-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Configuration screen: " + file);
	}
}
