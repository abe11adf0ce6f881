/*
 * Exercises the app's services under Robolectric: the player service commands, the API service's
 * decoding and forwarding, and the watchdog's handling of a stale player and its status reports.
 * It also covers admin-profile screen control and the dream service. Started services and
 * activities are read from the application's shadow. clearStarted drains both queues, so started
 * and startedActivity see only what a test starts afterwards. Several tests poll a static flag, a
 * log or the broadcast list, because the engine answers on its own thread.
 */
package com.almevel.m4dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;

import com.almevel.mediacontact.FileProvider;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import screen.control.ScreenPeer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File database = new File(Util.getM4DDatabaseFolder());

	@Before
	public void setUp() {
		database.mkdirs();
		new File(Util.getM4DTmpFolder()).mkdirs();
		clearStarted();
	}

	private static SharedPreferences prefs() {
		// The app reads its settings through the context it kept at its first start.
		return PreferenceManager.getDefaultSharedPreferences(Util.getContext());
	}

	private void clearStarted() {
		// Each call removes one intent, so the loop ends only when both queues are empty.
		while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	// The last service of that class started since setUp or the last clearStarted.
	private Intent started(String className) {
		// getAllStartedServices does not remove anything, so the last match wins; two status
		// updates, Stopped then Ok, give Ok.
		Intent last = null;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(className))
				last = intent;
		}
		return last;
	}

	private String startedActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static boolean logged(String text) {
		// Searches every log line recorded so far, not only those from the last step.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void playerServiceRunsItsCommands() throws Exception {
		// MediaContact, another app, sends these commands
		assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, M4DPlayerService.class), 0).exported);
		// Registers the file provider under its authority so that handing over a file through it
		// can succeed.
		Robolectric.setupContentProvider(FileProvider.class, "com.almevel.mediacontact.fileprovider");
		ServiceController<M4DPlayerService> controller = Robolectric.buildService(M4DPlayerService.class,
				new Intent().putExtra("command", "initInfos")).create().startCommand(0, 1);
		// The engine writes usersinfos.txt, handed to MediaContact.
		assertTrue(new File(app.getFilesDir(), "mediacontact/mediacontact/mcc/mediacontact/system/out/normal/usersinfos.txt").exists());

		M4DClientApplication.playerActive = false;
		// An intent with no command opens the configuration screen only while playerActive is
		// false.
		controller.withIntent(new Intent()).startCommand(0, 2);
		assertEquals(M4DConfigActivity.class.getName(), startedActivity());
		M4DClientApplication.playerActive = true;
		controller.startCommand(0, 3);
		assertNull(startedActivity());
		M4DClientApplication.playerActive = false;

		// The kill command kills the app's own process, which ShadowProcess records; the record is
		// cleared so later tests start clean.
		controller.withIntent(new Intent().putExtra("command", "kill")).startCommand(0, 4);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void apiServiceHandsItsCommandToTheEngineAndBack() throws Exception {
		M4DConfigActivity.instance = null;
		// Both statics are reset so the polls below see only this test's changes.
		M4DConfigActivity.pendingReload = false;
		// '' decodes and unquotes to the empty command: the configuration screen opens.
		ServiceController<M4DApiService> controller = Robolectric.buildService(M4DApiService.class,
				new Intent().putExtra("command", "%27%27")).create().startCommand(0, 1);
		// Waits up to 100 × 50 ms for pendingReload before reading the started activity.
		for (int i = 0; i < 100 && !M4DConfigActivity.pendingReload; i++) {
			Thread.sleep(50);
		}
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(M4DConfigActivity.class.getName(), opened.getComponent().getClassName());
		ShadowEnvironment.addExternalDir("storage");
		// The screen is built from the very intent the API started, so it counts as the one the
		// API opened.
		ActivityController<M4DConfigActivity> config = Robolectric.buildActivity(M4DConfigActivity.class, opened).setup();

		// The next update closes the player and the configuration screen that the API opened.
		controller.withIntent(new Intent().putExtra("command", "update")).startCommand(0, 2);
		List<String> finished = Arrays.asList(M4DPlayerService.ACTION_FINISH_PLAYER, "com.almevel.m4dplayer.FINISH_M4DCONFIG");
		List<String> actions = new ArrayList<>();
		// Each round rebuilds the list from every broadcast sent so far, until both finish actions
		// are present or about 5 s pass.
		for (int i = 0; i < 100 && !actions.containsAll(finished); i++) {
			Thread.sleep(50);
			actions.clear();
			shadowOf(app).getBroadcastIntents().forEach(intent -> actions.add(intent.getAction()));
		}
		assertTrue(actions.toString(), actions.containsAll(finished));
		// Lets the configuration screen's receiver handle its finish broadcast before isFinishing
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(config.get().isFinishing());
		config.pause().stop().destroy();

		// Once it is closed, the next '' opens it again.
		clearStarted();
		controller.withIntent(new Intent().putExtra("command", "%27%27")).startCommand(0, 3);
		for (int i = 0; i < 100 && !M4DConfigActivity.pendingReload; i++) {
			Thread.sleep(50);
		}
		assertEquals(M4DConfigActivity.class.getName(), startedActivity());
	}

	@Test
	public void apiServiceQuotesCriteriaValuesAndDropsACommandItCannotDecode() {
		ServiceController<M4DApiService> controller = Robolectric.buildService(M4DApiService.class).create();
		// Single quotes around each value become double quotes in the logged command, including
		// every value of a comma-separated list.
		controller.withIntent(new Intent().putExtra("command", "-path='x' -criteria='a','b' -name='y'")).startCommand(0, 1);
		assertTrue(logged("M4DApi called with command -path=\"x\" -criteria=\"a\",\"b\" -name=\"y\""));
		// 50% is a percent escape with no hex digits after it, so URL decoding fails and the
		// command is only logged.
		controller.withIntent(new Intent().putExtra("command", "50%")).startCommand(0, 2);
		assertTrue(logged("Can't decode the URL 50%"));
	}

	@Test
	public void playerStatusDateIsInUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A default zone of GMT+05:00 while the statuses are written; the finally block restores
		// the old zone for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			M4DWatchdogService.updatePlayerStatus("Stopped");
			M4DWatchdogService.updatePlayerStatus("Ok");
		} finally {
			TimeZone.setDefault(zone);
		}
		// The date is parsed as UTC; a date written in local time would land 5 hours off and fail
		// the one-hour bound.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = utc.parse(started("com.almevel.mediacontactlib.M4DUpdatePlayerStatusService").getStringExtra("statusDate"));
		assertTrue(date.toString(), Math.abs(date.getTime() - System.currentTimeMillis()) < 3600000);
	}

	@Test
	public void watchdogKillsAStalePlayerAndStops() throws Exception {
		// Watchdog timeout of 30; the current file below is dated 60000 ms before now.
		prefs().edit().putString("pref_watchdog_timeout_key", "30").commit();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The file's text ends with the clip name, which the error file must then mention.
		Files.write(new File(database, "12.3.current").toPath(),
				(format.format(new Date(System.currentTimeMillis() - 60000)) + " clip.mp4").getBytes());
		// A sleep left pending by a screen power-off is consumed by one stop.
		M4DWatchdogService.stop(app);
		M4DWatchdogService.setPlaying(true);
		// Starting the service starts the HTTP API, which the log shows.
		ServiceController<M4DWatchdogService> controller = Robolectric.buildService(M4DWatchdogService.class).create().startCommand(0, 1);
		assertTrue(logged("startM4DHTTPApi"));
		// Ten seconds of main-looper time pass, then the service's own handler looper is drained,
		// so its check runs and kills the process over the stale file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		shadowOf(M4DWatchdogService.mServiceHandler.getLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		String err = new String(Files.readAllBytes(new File(database, "M4DPlayer.err").toPath()));
		assertTrue(err, err.contains("clip.mp4"));

		// A second stop, with both loopers drained, makes the service stop itself, stops the HTTP
		// API and reports the Stopped status.
		M4DWatchdogService.stop(app);
		shadowOf(M4DWatchdogService.mServiceHandler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(logged("stopM4DHTTPApi"));
		assertEquals("Stopped", started("com.almevel.mediacontactlib.M4DUpdatePlayerStatusService").getStringExtra("status"));
		controller.destroy();
	}

	@Test
	public void adminProfileThatFailsToParseTurnsTheScreenOn() throws Exception {
		prefs().edit().putString("pref_watchdog_timeout_key", "0").commit();
		M4DWatchdogService watchdog = Robolectric.buildService(M4DWatchdogService.class).create().get();
		// With no screen to ask, the screen state is the device's.
		PowerManager power = (PowerManager) Util.getContext().getSystemService(Context.POWER_SERVICE);
		// The device reports a non-interactive screen, so the power state read is off.
		shadowOf(power).setIsInteractive(false);
		File profile = new File(database, "AdminProfile.run.xml");
		// An unclosed root element makes the profile fail to parse.
		Files.write(profile.toPath(), "<AdminProfile>".getBytes());
		new AdminProfileCheckTask(watchdog, true).run();
		// The failed parse reports PowerOff and sends the player service a screencontrol command
		// turning the screen on.
		assertEquals("PowerOff", started("com.almevel.mediacontactlib.M4DUpdatePlayerStatusService").getStringExtra("status"));
		Intent screen = started(M4DPlayerService.class.getName());
		assertEquals("screencontrol", screen.getStringExtra("command"));
		assertEquals("on", screen.getStringExtra("powerV2"));

		// A well-formed, empty profile this time.
		Files.write(profile.toPath(), "<AdminProfile/>".getBytes());
		clearStarted();
		// Resets the last check minute so the second run, in the same minute, checks again.
		watchdog.mLastAdminCheckMinute = -1;
		new AdminProfileCheckTask(watchdog, true).run();
		shadowOf(power).setIsInteractive(true);
		// With a profile that parses, no screen command is sent.
		assertNull(started(M4DPlayerService.class.getName()));
	}

	@Test
	public void adminProfileAskingScreenOffSwitchesADisplayThatIsOnOff() throws Exception {
		prefs().edit().putString("pref_watchdog_timeout_key", "0").commit();
		// An NEC display that is on
		byte[] on = new byte[27];
		Arrays.fill(on, (byte) '0');
		on[23] = '1';
		// The peer answers every frame it gets with the 27-byte reply built above.
		try (ScreenPeer peer = new ScreenPeer(frame -> on)) {
			// Writes a screens file whose one control entry points at the peer's port on the local
			// address.
			M4DConfigActivity.writeScreensXml("", M4DConfigActivity.buildControlTag("NEC", "1", "127.0.0.1", Integer.toString(peer.port()), false));
			Files.write(new File(database, "AdminProfile.run.xml").toPath(), "<?xml version=\"1.0\"?><AdminProfile screen=\"off\"/>".getBytes());
			M4DWatchdogService watchdog = Robolectric.buildService(M4DWatchdogService.class).create().get();
			new AdminProfileCheckTask(watchdog, true).run();

			Intent screen = started(M4DPlayerService.class.getName());
			assertEquals("off", screen.getStringExtra("powerV2"));
			// Running the player service on the watchdog's intent makes it talk to the peer.
			Robolectric.buildService(M4DPlayerService.class, screen).create().startCommand(0, 1);
			// Waits for two frames and checks that the second carries the expected command bytes.
			assertTrue(peer.await(2, 20));
			assertTrue(new String(peer.frames.get(1), StandardCharsets.US_ASCII).contains("C203D60004"));
		}
	}

	@Test
	public void dreamStartsTheWatchdogAndStopsIt() {
		// An empty screen type, and the watchdog marked as not running, so the dream has to start
		// it.
		prefs().edit().putString("pref_screenType_key", "").commit();
		M4DConfigPreferenceFragment.setDaydreamMode(false);
		M4DWatchdogService.setRunning(false);
		M4DDreamService dream = Robolectric.buildService(M4DDreamService.class).create().get();
		dream.onDreamingStarted();
		// Starting the dream turns daydream mode on and starts the watchdog; stopping it stops the
		// dream service itself.
		assertTrue(M4DConfigPreferenceFragment.isDaydreamModeEnabled());
		assertNotNull(started(M4DWatchdogService.class.getName()));
		dream.onDreamingStopped();
		assertTrue(shadowOf(dream).isStoppedBySelf());
	}
}
