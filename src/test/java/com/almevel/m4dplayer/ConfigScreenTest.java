/*
 * Robolectric tests of the configuration activity and its preference fragment. They cover opening
 * the screen, validated fields, answers from the external configuration service, the init, synchro
 * and start buttons, the automatic player start, and the screen-control file. setUp points Util's
 * static context at this test's application, resets a static flag and adds an external volume.
 * open launches the activity through the launcher intent and drains the main looper. configIntent
 * finds the service intents the screen has sent. Tests talk to the configuration service only
 * through its recorded started-service intents and the ResultReceiver those intents carry.
 */
package com.almevel.m4dplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MotionEvent;

import com.almevel.m4dplayer.util.Util;
import com.almevel.util.Storage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import screen.control.ScreenControl;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
	/**
	 * All three are set again in setUp, so each test starts from its own application and
	 * preferences.
	 */
	private Application app;
	private SharedPreferences prefs;
	private File db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Util keeps the first application of the JVM; each test has its own.
		Field context = Util.class.getDeclaredField("mContext");
		context.setAccessible(true);
		// The field is static, so null is passed as the target object.
		context.set(null, app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = new File(Util.getM4DDatabaseFolder());
		// A static flag outlives each test, so it is reset to keep earlier tests from changing the
		// screen's behaviour.
		M4DConfigActivity.stayOnConfigWindow = false;
		// Environment.isExternalStorageManager checks the first external volume.
		ShadowEnvironment.addExternalDir("storage");
	}

	private M4DConfigActivity open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the activity through create, start, resume and becoming visible.
		M4DConfigActivity activity = Robolectric.buildActivity(M4DConfigActivity.class, launch).setup().get();
		// Work the screen posts while opening runs before the test continues.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private M4DConfigPreferenceFragment fragment(M4DConfigActivity activity) {
		// The fragment sits in the configFragment container of the framework FragmentManager, not
		// a support one.
		return (M4DConfigPreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.configFragment);
	}

	/**
	 * Tests that expect the player to start write this one-entry types file first.
	 */
	private void writeScreenTypes() throws Exception {
		db.mkdirs();
		Files.write(new File(db, "T_M4DScreensTypes.xml").toPath(),
				"<Types><Type Id=\"7\" strName=\"Full HD\"/></Types>".getBytes());
	}

	// Started services of MediaContact's configuration service, last one matching action and key.
	private Intent configIntent(String action, String key) {
		Intent found = null;
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			// Keeps scanning and overwrites the match, so the latest intent wins when a key was
			// sent more than once; returns null when none matches.
			if (action.equals(i.getAction()) && key.equals(i.getStringExtra("KEY"))) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void screenOpensWithTitlePreferencesAndButtons() throws Exception {
		M4DConfigActivity activity = open();
		M4DConfigPreferenceFragment fragment = fragment(activity);

		// The title must start with the app name and its version string.
		assertTrue(activity.getTitle().toString().startsWith("M4D Player 1.0"));
		assertNotNull(activity.findViewById(R.id.action_init));
		assertNotNull(activity.findViewById(R.id.action_synchro));
		assertNotNull(activity.findViewById(R.id.action_start));
		assertEquals("Version: 1.0", fragment.findPreference("pref_version_key").getTitle().toString());
		// The port and connection-mode preferences show their default values as summaries.
		assertEquals("1300", fragment.findPreference("pref_port_key").getSummary().toString());
		assertEquals("TCP", fragment.findPreference("pref_connectionmode_key").getSummary().toString());
		// Files the player needs are extracted from the assets.
		assertAsset("M4DNoPlanning/M4DNoPlanning.en.asx", new File(Util.getM4DSequencesFolder(), "M4DNoPlanning.asx"));
		assertAsset("M4DNoPlanning/M4DNoPlanning.png", new File(Util.getM4DLibraryFolder(), "M4DNoPlanning.png"));
		// This file has no asset to compare with, so only its non-empty size is checked.
		assertTrue(new File(Util.getM4DLibraryFolder(), "offline.png").length() > 0);
		// Android 10 has no all-files access: its storage permission reaches the Media4Display folder only in legacy mode
		assertTrue(app.getApplicationInfo().hasRequestedLegacyExternalStorage());
	}

	private void assertAsset(String asset, File extracted) throws Exception {
		// Try-with-resources closes the asset stream even if an assertion fails.
		try (InputStream in = app.getAssets().open(asset)) {
			byte[] bytes = in.readAllBytes();
			assertTrue(bytes.length > 0);
			// The extracted file must match the asset byte for byte, not just exist.
			assertArrayEquals(bytes, Files.readAllBytes(extracted.toPath()));
		}
	}

	@Test
	public void validatedFieldRefusesBadInputAndWritesGoodInputToMediaContact() {
		M4DConfigPreferenceFragment fragment = fragment(open());
		ValidatedTouchEditTextPreference port = (ValidatedTouchEditTextPreference) fragment.findPreference("pref_apiHttpPort_key");

		// null opens the dialog without saved state.
		port.showDialog(null);
		AlertDialog dialog = (AlertDialog) port.getDialog();
		port.getEditText().setText("80a");
		// "80a" is refused: an error is set on the field, the dialog stays open and the stored
		// value keeps its default of 8080.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Invalid format", port.getEditText().getError().toString());
		assertTrue(dialog.isShowing());
		assertEquals("8080", prefs.getString("pref_apiHttpPort_key", null));

		port.getEditText().setText("9090");
		// A valid value closes the dialog, is stored, and is sent in a WRITE intent under the
		// field's registry key.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("9090", prefs.getString("pref_apiHttpPort_key", null));
		Intent write = configIntent("WRITE", "REGISTRY_M4D_HttpPort");
		assertEquals("9090", write.getStringExtra("VALUE"));
		assertEquals("com.almevel.mediacontactlib.McClientConfigurationService", write.getComponent().getClassName());
	}

	@Test
	public void identifierRefusesBannedCharactersAndSpaces() {
		ValidatedTouchEditTextPreference ident = (ValidatedTouchEditTextPreference) fragment(open()).findPreference("pref_playerIdent_key");
		// validate returns the error message for refused input and null for accepted input.
		assertEquals("Invalid characters", ident.validate("a/b"));
		assertEquals("No spaces at the start or end", ident.validate(" ab"));
		assertEquals("Too short", ident.validate(""));
		// Only leading or trailing spaces are refused; "player 1", with an inner space, passes.
		assertNull(ident.validate("player 1"));
		// Made in code, a field has no checks
		assertNull(new ValidatedTouchEditTextPreference(app).validate(" a "));
	}

	@Test
	public void mediaContactAnswersLandInThePreferences() throws Exception {
		File download = new File(Storage.getExternalStoragePublicDirectoryDownload());
		// Written before open() so the file is in place when the screen asks for values.
		Files.write(new File(download, "mcconfig.ini").toPath(), "[Connection]\nPortNumber = 1400\n".getBytes());
		M4DConfigPreferenceFragment fragment = fragment(open());

		// A pushed value (code 1) is stored in its preference.
		Intent read = configIntent("READ", "IPAddress");
		// Each READ intent carries a ResultReceiver; sending on it acts as the service's reply.
		ResultReceiver receiver = read.getParcelableExtra("RESULT_RECEIVER");
		Bundle answer = new Bundle();
		answer.putString("KEY", "IPAddress");
		answer.putString("VALUE", "localhost");
		// The pushed IPAddress value ends up in pref_hostname_key.
		receiver.send(1, answer);
		// A request (code 0) for the port is answered from mcconfig.ini.
		Bundle request = new Bundle();
		request.putString("KEY", "PortNumber");
		// PortNumber 1400 read from the ini file is stored in pref_port_key and written back in a
		// WRITE intent.
		configIntent("READ", "PortNumber").<ResultReceiver>getParcelableExtra("RESULT_RECEIVER").send(0, request);
		// Lets the posted handling of both answers run before the checks.
		idle();

		assertEquals("localhost", prefs.getString("pref_hostname_key", null));
		assertEquals("1400", prefs.getString("pref_port_key", null));
		assertEquals("1400", configIntent("WRITE", "PortNumber").getStringExtra("VALUE"));
		assertEquals("localhost", fragment.findPreference("pref_hostname_key").getSummary().toString());
	}

	@Test
	public void initNeedsConnectionValuesThenStartsMediaContactInitAndClearsPlanning() throws Exception {
		M4DConfigActivity activity = open();
		activity.findViewById(R.id.action_init).performClick();
		// Without identifiers and a host, init shows this toast and starts nothing.
		assertEquals("Fill in the connection settings first.", ShadowToast.getTextOfLatestToast());

		// commit writes synchronously, so the next click already sees these values.
		prefs.edit().putString("pref_playerIdent_key", "p1").putString("pref_companyIdent_key", "c1")
				.putString("pref_hostname_key", "localhost").commit();
		File planning = new File(db, "T_M4DPlanning.txt");
		// An empty planning file that a successful init must delete (checked below).
		Files.write(planning.toPath(), new byte[0]);
		activity.findViewById(R.id.action_init).performClick();

		Intent init = shadowOf(activity).getNextStartedActivity();
		// The init screen is started by action string, with the user identifier, the default port
		// and the connection type as extras.
		assertEquals("com.almevel.mediacontactlib.McClientInitActivity", init.getAction());
		assertEquals("p1", init.getStringExtra("UserIdentifier"));
		assertEquals("1300", init.getStringExtra("PortNumber"));
		assertEquals("TCP", init.getStringExtra("ConnectionType"));
		assertFalse(planning.exists());
	}

	@Test
	public void synchroStartsMediaContactAndStateBroadcastsSwitchTheAnimation() {
		M4DConfigActivity activity = open();
		activity.findViewById(R.id.action_synchro).performClick();

		Intent api = shadowOf(app).getNextStartedService();
		// Skips other started services until the one whose class name ends with McApiService.
		while (api.getComponent() == null || !api.getComponent().getClassName().endsWith("McApiService")) {
			api = shadowOf(app).getNextStartedService();
		}
		assertTrue(api.getStringExtra("CommandLine").contains("-I"));
		// While synchronising, the button is replaced by the animation layout.
		assertNull(activity.findViewById(R.id.action_synchro));
		assertNotNull(activity.findViewById(R.id.LinearLayoutAnimation));

		// State 0 brings the button back and removes the animation.
		activity.sendBroadcast(new Intent("McCommunicationState").putExtra("state", 0));
		idle();
		assertNotNull(activity.findViewById(R.id.action_synchro));
		assertNull(activity.findViewById(R.id.LinearLayoutAnimation));

		// A stateChange of 3 shows the animation again.
		activity.sendBroadcast(new Intent("McCommunicationStateChange").putExtra("stateChange", 3));
		idle();
		assertNotNull(activity.findViewById(R.id.LinearLayoutAnimation));
	}

	@Test
	public void startButtonOpensThePlayerWithItsOrientation() throws Exception {
		writeScreenTypes();
		// The "portrait" preference must reach the player as SCREEN_ORIENTATION_PORTRAIT in the
		// ORIENTATION extra.
		prefs.edit().putString("pref_orientation_key", "portrait").commit();
		M4DConfigActivity activity = open();
		// Without a planning the screen stays.
		assertNotPlayer(shadowOf(activity).getNextStartedActivity());

		// The start button opens the player even without a planning file.
		activity.findViewById(R.id.action_start).performClick();
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(M4DPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getIntExtra("ORIENTATION", -1));
	}

	@Test
	public void touchTimerAndPlanningStartThePlayerByThemselves() throws Exception {
		writeScreenTypes();
		M4DConfigActivity activity = open();
		// The planning file is written after opening, so any start must come from the timer, not
		// from opening.
		Files.write(new File(db, "T_M4DPlanning.txt").toPath(), new byte[0]);
		// A tap, then typing in a preference dialog, restart the 30 s countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		TouchEditTextPreference command = (TouchEditTextPreference) fragment(activity).findPreference("pref_scancommand_key");
		command.showDialog(null);
		command.getEditText().setText("scan");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNotPlayer(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(M4DPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The ORIENTATION extra is present even though no orientation preference was set.
		assertTrue(player.hasExtra("ORIENTATION"));
		// Without a named orientation the screen size stays 0x0 and the player turns the slide
		assertFalse(M4DClientApplication.orientation.isEmpty());

		// With a planning, opening the screen starts the player at once.
		M4DConfigActivity second = open();
		// With the planning file already present, opening the screen starts the player at once.
		assertEquals(M4DPlayerActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertNotPlayer(Intent intent) {
		// Passes for no intent, an intent without a component, or an intent for another activity.
		assertTrue(intent == null || intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(M4DPlayerActivity.class.getName()));
	}

	@Test
	public void screenControlFileUpdatesTheScreenPreferences() throws Exception {
		M4DConfigActivity activity = open();
		M4DConfigPreferenceFragment fragment = fragment(activity);
		// A control entry whose brand is in uppercase, with an IP, a port and the adapter flag.
		Files.write(new File(db, "T_M4DScreens.xml").toPath(),
				("<Screens><Control brand=\"NEC\" id=\"1\" ip=\"127.0.0.1\" ipport=\"7142\" adapter=\"true\"/></Screens>").getBytes());

		// Constructing ScreenControl with an empty intent is enough to load the file; idle then
		// lets the posted updates reach the preferences.
		new ScreenControl(new Intent());
		idle();

		// The brand is stored in lowercase, both in the preferences and in the list preference
		// shown.
		assertEquals("nec", prefs.getString("pref_screenmodel_key", null));
		assertEquals("nec", ((ListPreference) fragment.findPreference("pref_screenmodel_key")).getValue());
		assertEquals("7142", prefs.getString("pref_screenport_key", null));
		assertEquals("127.0.0.1", prefs.getString("pref_screenpip_key", null));
		assertTrue(((SwitchPreference) fragment.findPreference("pref_screenadapter_key")).isChecked());
		String screens = new String(Files.readAllBytes(new File(db, "T_M4DScreens.xml").toPath()));
		// The file itself is rewritten with the lowercase brand.
		assertTrue(screens, screens.contains("brand=\"nec\""));
	}
}
