/*
 * Checks the app's broadcast receivers and crash handler under Robolectric: boot,
 * package-replaced, shutdown and time-changed broadcasts, and the uncaught-exception logger.
 * broadcast sends one intent, advances the main looper by a given time and returns the class of
 * the next started activity, so each assertion reads one activity start. Before a broadcast, steps
 * set process-wide statics such as playerActive, daydream mode, the player instance and log
 * tracing.
 */
package com.almevel.m4dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// Tracing is process-wide: switched off again after the shutdown.
	private static class Tracing extends LogUtil {
		static void off() {
			logEnabled = false;
			traceEnabled = false;
			traceDir = null;
		}
	}

	private String broadcast(String action, Duration wait) {
		app.sendBroadcast(new Intent(action));
		// idleFor advances the looper clock so delayed posts that fall due are run; Duration.ZERO
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(wait);
		// Returns null when no activity was started since the last read.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void bootAndUpgradeOpenTheConfigurationAndShutdownStopsThePlayer() throws Exception {
		M4DClientApplication.playerActive = false;
		PreferenceManager.getDefaultSharedPreferences(Util.getContext()).edit().putBoolean("pref_startOnBoot_key", true).commit();
		// Nine seconds after boot nothing has opened; one more second of looper time, driven by a
		// dummy action, brings the configuration screen, which puts the delayed start between 9
		// and 10 s.
		assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED, Duration.ofSeconds(9)));
		assertEquals(M4DConfigActivity.class.getName(), broadcast("none", Duration.ofSeconds(1)));
		// From Android 10 a receiver or service opens a screen only for an app that may draw over others
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains("android.permission.SYSTEM_ALERT_WINDOW"));
		// With daydream mode off, an upgrade opens the configuration screen; with it on, nothing
		// opens.
		M4DConfigPreferenceFragment.setDaydreamMode(false);
		assertEquals(M4DConfigActivity.class.getName(), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, Duration.ZERO));
		M4DConfigPreferenceFragment.setDaydreamMode(true);
		assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, Duration.ZERO));

		Tracing.off();
		M4DPlayerActivity.instance = Robolectric.buildActivity(M4DPlayerActivity.class).get();
		// The shutdown receiver finishes the player instance registered just before; its trace
		// file under the data folder's tmp then holds the shutdown entry.
		broadcast(Intent.ACTION_SHUTDOWN, Duration.ZERO);
		Tracing.off();
		assertTrue(M4DPlayerActivity.instance.isFinishing());
		// Reset so the static instance does not carry into other tests.
		M4DPlayerActivity.instance = null;
		String dataDir = Util.getContext().getPackageManager().getPackageInfo(app.getPackageName(), 0).applicationInfo.dataDir;
		File trace = new File(dataDir, "tmp/java_m4dplayer_1.txt");
		assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("Device SHUTDOWN asked"));
	}

	@Test
	public void timeSetAsksTheEngineForAPlanningCheck() throws Exception {
		// Environment.isExternalStorageManager checks the first external volume.
		ShadowEnvironment.addExternalDir("storage");
		Robolectric.buildActivity(M4DConfigActivity.class).setup();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		boolean checked = false;
		// Polls up to 100 times at 50 ms, about 5 s, for a log line carrying the checkPlanning
		// function tag.
		for (int i = 0; i < 100 && !checked; i++) {
			Thread.sleep(50);
			checked = ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("fct[checkPlanning]"));
		}
		assertTrue(checked);
	}

	@Test
	public void crashLoggerWritesTheDumpPrunesOldOnesAndPassesTheCrashOn() throws Exception {
		File tmp = new File(Util.getM4DTmpFolder());
		tmp.mkdirs();
		File old = new File(tmp, "Dump_old.stacktrace");
		File recent = new File(tmp, "Dump_recent.stacktrace");
		old.createNewFile();
		recent.createNewFile();
		// Backdated 8 days so the pruning removes it, while the dump created just now stays.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		List<Throwable> passedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// This first handler records crashes; CrashLogger, installed after it, must pass each
		// crash on to the handler that was in place before.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		// Installed as the application does at its start.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(app));
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash test");
		});
		thread.start();
		// join returns after the uncaught exception has gone through the handlers, so the
		// assertions see their effects.
		thread.join();
		// Puts the test runner's own handler back before anything can fail.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		assertEquals("crash test", passedOn.get(0).getMessage());
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// Exactly one file matches the pattern for a dump named with its date and time to the
		// second; the two seeded names do not match it.
		File[] dumps = tmp.listFiles((dir, name) -> name.matches("Dump_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.stacktrace"));
		assertEquals(1, dumps.length);
		assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("crash test"));
	}
}
