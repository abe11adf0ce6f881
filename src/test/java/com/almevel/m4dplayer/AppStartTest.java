/*
 * Checks what starting the application sets up under Robolectric. Three services must be started,
 * and each must go to the foreground with its own notification. The manifest must request two
 * permissions, and a crash handler must write a stack-trace dump. The test takes started intents
 * from the shadow queue, builds each named service with its intent, and compares its notification
 * text with the expected string resource.
 */
package com.almevel.m4dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appStartsItsServicesInForegroundAndLogsCrashes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof M4DClientApplication);

		// Maps each expected service class to its notification string; remove lets each service
		// match only once, so a service started twice fails on its second intent.
		Map<String, Integer> titles = new HashMap<>();
		titles.put(M4DPlayerService.class.getName(), R.string.service_notification_title);
		titles.put(M4DApiService.class.getName(), R.string.m4dapi_notification_title);
		titles.put(M4DWatchdogService.class.getName(), R.string.watchdog_notification_title);
		// Exactly three started intents are examined; any beyond the third are not checked.
		for (int i = 0; i < 3; i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			String name = intent.getComponent().getClassName();
			Integer title = titles.remove(name);
			assertTrue(name, title != null);
			// create() runs onCreate, where the service must go to the foreground; the shadow
			// keeps the last foreground notification.
			Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			Notification notification = shadowOf(service).getLastForegroundNotification();
			assertEquals(app.getString(title), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		// From Android 14 a dataSync foreground service starts only if the app requests its permission;
		// the launcher takes the start's shortcut request only from an app that requests INSTALL_SHORTCUT
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).containsAll(Arrays.asList("android.permission.FOREGROUND_SERVICE_DATA_SYNC",
				"com.android.launcher.permission.INSTALL_SHORTCUT")));

		// Application start must have installed CrashLogger as the JVM-wide default handler.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashLogger);
		File tmp = new File(Util.getM4DTmpFolder());
		// Created in case the dump folder does not exist yet.
		tmp.mkdirs();
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("start test crash"));
		} catch (NullPointerException noPreviousHandler) {
			// Android always has a default handler to pass the crash on to; a bare JVM has none
		}
		// Dumps are recognised by their "Dump_" prefix and ".stacktrace" suffix; the expected
		// count of 1 assumes no earlier dump remains in this folder.
		File[] dumps = tmp.listFiles((dir, n) -> n.startsWith("Dump_") && n.endsWith(".stacktrace"));
		assertEquals(1, dumps.length);
		assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("start test crash"));
	}
}
