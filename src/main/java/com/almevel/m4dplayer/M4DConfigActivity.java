/*
 * Configuration screen that gets the device ready to play and then hands over to
 * M4DPlayerActivity, either automatically in onResume or when the start button is pressed. Once
 * permissions are granted it creates the working folders and extracts default assets. From the
 * preferences it works out the screen orientation and pixel size, and from those it writes
 * T_M4DScreens.xml. Broadcast receivers report communication state, and the synchro button is
 * swapped with an animation view in the same layout slot and back again. Several fields are static
 * (instance, stayOnConfigWindow, screen size, orientation code, buttons, touch timer) so that
 * static helpers and other classes can read them; applyOrientation must run before
 * writeScreensXml, because it fills in the size that the XML uses.
 */
package com.almevel.m4dplayer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.MCFileProvider;
import com.almevel.m4dplayer.util.SafeIntentUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import screen.control.ScreenConstants;

@SuppressLint({"NewApi", "RestrictedApi"})
public class M4DConfigActivity extends AppCompatActivity {

    // Points to the live activity: set in onCreate and cleared in onDestroy, so it is null
    // whenever no instance exists.
    @SuppressLint("StaticFieldLeak")
    public static M4DConfigActivity instance;
    // When true, onResume stays on this screen and does not try an automatic start. It is restored
    // from saved state, and cleared by back press and by a successful start.
    public static boolean stayOnConfigWindow = false;
    public static boolean pendingReload = false;
    public static boolean pendingStop = false;
    // Static so the static resetTouchTimer can restart it. It is null until initTouchTimer runs
    // and again after cancelTouchTimer.
    private static CountDownTimer touchTimer = null;
    // Filled in only by applyOrientation and zero before its first call; writeScreensXml uses
    // these values.
    private static int screenWidth;
    private static int screenHeight;
    // ActivityInfo screen-orientation constant chosen by applyOrientation and passed to the player
    // as the ORIENTATION extra.
    private static int orientationCode;
    // Held statically so the static getters return the buttons wired up in the latest onCreate.
    static Button startButton;
    static Button synchroButton;
    private M4DConfigPreferenceFragment configFragment;
    private final PermissionChecker permissionChecker = new PermissionChecker();
    // Runs only while T_M4DScreensTypes.xml is missing at resume time, and is cancelled in
    // onPause.
    private DatabaseWaitThread screenTypesInitThread = null;
    // Bundle key that carries stayOnConfigWindow across activity recreation.
    private final String displayConfigKey = "DisplayConfig";
    // Set from the DISABLE_PLANNING_CHECK extra so that an automatic start can go ahead without a
    // planning file; cleared after a successful start.
    private boolean skipPlanningCheck = false;
    // Result of the last matchEventType call, which writes it as a side effect.
    private boolean stateMatched = false;

    private final BroadcastReceiver finishReceiver = new FinishReceiver(this);

    private final BroadcastReceiver apiServiceEndReceiver = new ApiServiceEndReceiver(this);

    private final BroadcastReceiver communicationStateReceiver = new StateReceiver(this);

    private final BroadcastReceiver communicationStateChangeReceiver = new StateChangeReceiver(this);

    // Single worker thread, shut down in onDestroy.
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Registered for ACTION_TIME_CHANGED in onCreate.
    private final BroadcastReceiver timeSetReceiver = new PlanningCheckReceiver(this);

    // Parent of the buttons; the synchro button and its animation view swap places by child index
    // inside it.
    private LinearLayout linearLayout = null;


    // Starts a new CommStateServiceStarter thread on each call; onResume calls it on both of its
    // exit paths.
    private void startAutoThread() {
        new CommStateServiceStarter(this).start();
    }

    // Setting the field to null makes resetTouchTimer do nothing until initTouchTimer creates a
    // new timer.
    private void cancelTouchTimer() {
        if (touchTimer != null) {
            touchTimer.cancel();
            LogUtil.debug("M4DConfigActivity", "cancelTouchTimer", "[TOUCH] cancel timer");
            touchTimer = null;
        }
    }

    // Called from onCreate and onActivityResult, so the filesystem is prepared only once the
    // permissions are in place; otherwise the request is made and the check runs again on return.
    private void checkPermissions() {
        if (permissionChecker.hasPermissions(this)) {
            prepareFilesystem();
        } else {
            permissionChecker.requestPermissions(this);
        }
    }

    // Failures are only logged by deleteFile, so a missing file does not stop the caller.
    private void deleteFileInFolder(final String path, final String fileName) {
        File file = new File(path, fileName);
        deleteFile(file);
    }

    // listFiles returns null when the path is not a listable directory, and requireNonNull then
    // throws NullPointerException. Example: prefix "OPE_" removes "OPE_1.txt" but keeps
    // "XOPE_1.txt".
    private void deleteFilesWithPrefix(final String path, final String prefix) {
        File dir = new File(path);
        for (File file : Objects.requireNonNull(dir.listFiles())) {
            if (file.getName().startsWith(prefix)) {
                deleteFile(file);
            }
        }
    }

    // Matches the end of the name; for example ".lst" removes "a.lst" but not "a.lst.bak".
    private void deleteFilesWithSuffix(final String path, final String suffix) {
        File dir = new File(path);
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(suffix)) {
                deleteFile(file);
            }
        }
    }

    // Logs a failure instead of throwing, so the deletions in resetDatabase carry on after an
    // error.
    private void deleteFile(File file) {
        boolean deleted = file.delete();
        if (!deleted) {
            LogUtil.info("M4DConfigActivity", "deleteFolder", "Error in delete folder " + file.getName());
        }
    }

    // Resolves the orientation name and stores the matching pixel size and orientation code in the
    // static fields. The raw size is read by reflection first, and getRealMetrics then overwrites
    // it where it is available; any step that throws is skipped, and if every step fails the
    // metrics stay at zero. Example: metrics 1080x1920 with "landscape" give screenWidth 1920,
    // screenHeight 1080 and SCREEN_ORIENTATION_LANDSCAPE. A name starting with neither "landscape"
    // nor "portrait", such as an empty string, leaves all three fields unchanged. Returns the
    // resolved name.
    public static String applyOrientation(WindowManager windowManager, String orientation) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();

        try {
            metrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            metrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (Exception ignored) {
        }

        // Real metrics include the system bar area, so this full-screen size replaces the
        // reflective values whenever the call succeeds.
        try {
            Display.class.getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, metrics);
        } catch (Exception ignored) {
        }

        // "automatic" is replaced by the name that matches the current rotation, so callers get
        // back a concrete orientation.
        if (orientation.equals("automatic")) {
            orientation = getOrientationName(windowManager);
        }

        if (orientation.startsWith("landscape")) {
            screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
            // Only the exact name "landscape" maps to the normal constant; any other
            // landscape-prefixed name, such as "landscape-reverse", maps to the reverse constant.
            // The portrait branch below follows the same rule.
            if (orientation.equals("landscape")) {
                orientationCode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                orientationCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (orientation.startsWith("portrait")) {
            screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
            if (orientation.equals("portrait")) {
                orientationCode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                orientationCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }

        return orientation;
    }

    // Works out whether the device's natural orientation is landscape (standardOrientation true)
    // from the rotation and the current width and height, then maps the rotation to a name.
    // Example: ROTATION_0 with width 1920 and height 1080 fails the first test, so
    // standardOrientation is true and the result is "landscape". ROTATION_90 with width 1920 and
    // height 1080 passes it, so standardOrientation is false and the result is "landscape" again.
    private static String getOrientationName(WindowManager windowManager) {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        boolean standardOrientation = false;
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            standardOrientation = false;
        } else {
            standardOrientation = true;
        }

        String orientation = "";
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = standardOrientation ? "landscape" : "portrait";
                break;
            case Surface.ROTATION_90:
                orientation = standardOrientation ? "portrait" : "landscape";
                break;
            case Surface.ROTATION_180:
                orientation = standardOrientation ? "landscape-reverse" : "portrait-reverse";
                break;
            case Surface.ROTATION_270:
                orientation = standardOrientation ? "portrait-reverse" : "landscape-reverse";
                break;
            default:
                // An unexpected rotation value is treated like ROTATION_0.
                orientation = standardOrientation ? "landscape" : "portrait";
        }

        return orientation;
    }

    // Reverses replaceButtonWithAnimation: finds the view with id LinearLayoutAnimation and puts
    // the button back at its index. If no animation view is present, the layout is left as it is.
    private void restoreButtonInPlace(Button button) {
        int indexButton = linearLayout.indexOfChild(findViewById(R.id.LinearLayoutAnimation));
        if (indexButton != -1) {
            linearLayout.removeViewAt(indexButton);
            linearLayout.addView(button, indexButton);
        }
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    static Button getStartButton() {
        return startButton;
    }

    static Button getSynchroButton() {
        return synchroButton;
    }

    // Sends InitInfos only once the screen types file exists in the database folder.
    public static void runInitCommandIfPresent() {
        File file = new File(Util.getM4DDatabaseFolder() + "/T_M4DScreensTypes.xml");
        if (file.exists()) {
            Util.executeCommand(PlayerCommand.InitInfos, "");
        }
    }

    // Restarted on each ACTION_DOWN through resetTouchTimer and cancelled in onPause.
    private void initTouchTimer() {
        // Construct a touch timer with a countdown of 30 sec.
        touchTimer = new TouchTimer(this, 30000, 30000);
        LogUtil.debug("M4DConfigActivity", "initTouchTimer", "[TOUCH] start timer");
        touchTimer.start();
    }

    // Sets the config file path, creates the working folders and extracts assets. offline.png is
    // extracted only when absent, so an existing copy is kept. The message files and the
    // no-planning assets are extracted on every call.
    private void prepareFilesystem() {
        Util.MC_CONFIG_FILE = Util
                .getM4DDatabaseFolder()
                + "/mcconfig.ini";
        Util.createDirectory(Util.getM4DTmpFolder());
        Util.createDirectory(Util.getM4DFontFolder());
        Util.createDirectory(Util.getM4DLibraryFolder());
        Util.createDirectory(Util.getM4DSequencesFolder());
        Util.createDirectory(Util.getM4DDatabaseFolder());

        String destFolder = Util.getApplicationRootFolder();
        Util.extractAsset("M4DMessages.en.txt", destFolder);
        Util.extractAsset("M4DMessages.txt", destFolder);

        // copy default offline.png
        if (!new File(Util.getM4DLibraryFolder() + "/offline.png").exists()) {
            Util.extractAsset("offline.png", Util.getM4DLibraryFolder());
        }

        // M4DNoPlanning
        Util.extractAsset(
                "M4DNoPlanning/"
                        + getResources().getString(R.string.localized_asset_m4dnoplanning_asx),
                Util.getM4DSequencesFolder(), "M4DNoPlanning.asx");
        Util.extractAsset("M4DNoPlanning/M4DBlack.png", Util.getM4DLibraryFolder(),
                "M4DBlack.png");
        Util.extractAsset("M4DNoPlanning/M4DNoPlanning.png", Util.getM4DLibraryFolder(),
                "M4DNoPlanning.png");
    }

    // Decides whether a communication event should show the busy animation, with accepted codes
    // depending on the event type. Examples: "state" with 2 gives true, "stateChange" with 5 gives
    // true, "result" with 2 gives false. A null or unknown type gives false.
    private boolean matchEventType(String eventType, int resultNumber) {
        stateMatched = false;
        if (eventType != null) {
            switch (eventType) {
                case "result":
                    stateMatched = resultNumber == 1;
                    break;

                case "state":
                    stateMatched = resultNumber == 1 || resultNumber == 2;
                    break;

                case "stateChange":
                    stateMatched = resultNumber == 3 || resultNumber == 5;
                    break;

                default:
                    stateMatched = false;
                    break;
            }
        }

        return stateMatched;
    }

    // The permission check comes first. A manual start needs only a selectable screen type, and
    // shows a toast when there is none. An automatic start also needs T_M4DPlanning.txt or
    // skipPlanningCheck. Both kinds also need the screen to be interactive. Example: automatic
    // start, screen type set, no planning file, skip flag false: returns false.
    private boolean isReadyToPlay(boolean manualStart) {
        boolean isScreenTypeSelectable = isScreenTypeSelectable();

        if (!permissionChecker.hasPermissions(this)) {
            return false;
        }

        boolean startPlaying;
        if (manualStart) {
            LogUtil.verbose("M4DConfigActivity", "startPlayer", "manual mode");
            startPlaying = isScreenTypeSelectable;
            if (!isScreenTypeSelectable) {
                Toast.makeText(Util.getContext(),
                        getResources().getString(R.string.toast_no_screen_type_selected),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            LogUtil.verbose("M4DConfigActivity", "startPlayer", "auto mode");
            startPlaying = isScreenTypeSelectable
                    && (new File(Util.getM4DDatabaseFolder() + "/" + "T_M4DPlanning.txt")
                    .exists() || skipPlanningCheck);
        }

        boolean bIsInterctive = isScreenInteractive();

        LogUtil.info(
                "M4DConfigActivity",
                "startPlayer",
                "startPlaying= " + startPlaying + ", bIsInterctive="
                        + bIsInterctive);

        return startPlaying && bIsInterctive;
    }

    // Returns false for null, empty, or "none"/"Aucun" in any case; any other string counts as a
    // screen type.
    public static boolean isValidScreenType(final String screenType) {
        boolean result = true;
        if (screenType == null ||
                screenType.isEmpty() ||
                screenType.equalsIgnoreCase("none") ||
                screenType.equalsIgnoreCase("Aucun")) {
            result = false;
        }
        return result;
    }

    // Returns true when the PowerManager call throws, so an unreadable power state does not block
    // a start; a null manager gives false.
    private boolean isScreenInteractive() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            return powerManager != null && powerManager.isInteractive();
        } catch (Exception ignored) {
            LogUtil.error("M4DConfigActivity", "startPlayer : isConfigurationReadyToPlay : isScreenInteractive", "Unable to get power status.");
            return true;
        }
    }

    // Blocks the calling thread, polling every 100 ms, until the fragment has created the
    // screen-type preference. The type counts as selectable only when the preference is enabled
    // and has a selected entry.
    private boolean isScreenTypeSelectable() {
        ListPreference listPreference = (ListPreference) configFragment
                .findPreference("pref_screenType_key");
        while (listPreference == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            listPreference = (ListPreference) configFragment
                    .findPreference("pref_screenType_key");
        }

        return listPreference.isEnabled() && listPreference.getEntry() != null;
    }

    // Orientation is applied first because it sets the width and height that writeScreensXml
    // writes. The adapter flag is kept only when the screen model is a valid screen type.
    public static void applyScreenPreferences(WindowManager windowManager, SharedPreferences sharedPreferences) {

        String screenType = sharedPreferences.getString("pref_screenType_key", "");
        String orientation = sharedPreferences.getString("pref_orientation_key", "");
        String orientationApplied = applyOrientation(windowManager, orientation);

        // Differs only when "automatic" or another unmatched name was resolved to a concrete
        // orientation.
        if (orientation.compareTo(orientationApplied) != 0) {
            LogUtil.info("M4DConfigActivity", "onScreenDataChange",
                    "onScreenDataChange set orientation to :" + orientationApplied);
        }

        String screenModel = sharedPreferences.getString("pref_screenmodel_key", "");
        String screenPid = sharedPreferences.getString("pref_screenpid_key", "");
        String screenPip = sharedPreferences.getString("pref_screenpip_key", "");
        String screenPort = sharedPreferences.getString("pref_screenport_key", "");
        boolean screenAdapter = sharedPreferences.getBoolean("pref_screenadapter_key", false);

        String control = buildControlTag(screenModel, screenPid, screenPip, screenPort,
                isValidScreenType(screenModel) && screenAdapter);
        writeScreensXml(screenType, control);
    }

    public static String buildControlTag(final String screenModel, final String screenPid, final String screenPip, final String screenPort, boolean screenAdapter) {
        final String adapter = "adapter";
        String modelTxt = "";
        String adapterTxt = "";
        if (isValidScreenType(screenModel)) {
            modelTxt = ScreenConstants.brandKey + "=\"" + screenModel + "\"";
            adapterTxt = adapter + "=\"" + (screenAdapter ? "true" : "false") + "\"";
        }

        String screenPidFormat = "";
        final String IDRegex = "^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?";
        // The pid is written as given whenever it is not empty; no format check is applied to it.
        if (!screenPid.isEmpty()) {
            screenPidFormat = ScreenConstants.idKey + "=\"" + screenPid + "\"";
        }

        String screenPipFormat = "";
        if (!screenPip.isEmpty() && screenPip.matches(IDRegex)) {
            screenPipFormat = ScreenConstants.hostKey + "=\"" + screenPip + "\"";
        }

        String portFormat = "";
        // An empty or non-numeric port throws NumberFormatException and is left out. Values below
        // 1 or of 65536 or more are also left out.
        try {
            int port = Integer.parseInt(screenPort);
            if (!screenPort.isEmpty() && (port > 0) && (port < 65536)) {
                portFormat = ScreenConstants.ipPortKey + "=\"" + port + "\"";
            }
        } catch (NumberFormatException ignored) {
        }

        String control = modelTxt + "  " + screenPidFormat + " " + screenPipFormat + " " + portFormat
                + " " + adapterTxt;
        LogUtil.info("M4DConfigActivity", "onSharedPreferenceChanged", "[SCREEN_CONTROL] <Control " + control + " />");
        return control;
    }

    // The int extra is read under the event type as its key, so a "state" event must carry an int
    // extra named "state". A missing extra returns the sentinel 666, which is logged instead of
    // changing the button.
    final void processSynchroInfo(Intent intent, String eventType) {
        if (intent != null && intent.getExtras() != null) {
            int resultNumber = SafeIntentUtil.getIntExtraSafe(intent, eventType, 666);
            if (resultNumber != 666) {
                updateSynchroButton(eventType, resultNumber);
            } else {
                LogUtil.error("M4DConfigActivity", "processSynchroReceiverInformation",
                        "Erreur lors du traitement des informations provenant du receiver.");
            }
        }
    }

    // Static so it can be called without an instance. It restarts the countdown from its full
    // length and does nothing when no timer exists.
    public static void resetTouchTimer() {
        if (touchTimer != null) {
            // reset the touch timer ready to lauch it again if user doesn't make a screen touch during 30 sec
            touchTimer.cancel();
            LogUtil.debug("M4DConfigActivity", "resetTouchTimer", "[TOUCH] reset timer");
            touchTimer.start();
        }
    }

    // Inflating with attachToRoot false and then adding at the button's index puts the animation
    // in the button's slot. If the button is not a child of the layout, for example because it was
    // already replaced, nothing happens, so repeated calls do not stack animations.
    private void replaceButtonWithAnimation(Button oldButton) {
        int index = linearLayout.indexOfChild(oldButton);
        if (index != -1) {
            linearLayout.removeView(oldButton);
            View animationView = LayoutInflater.from(this).inflate(R.layout.icon_animation_view, linearLayout, false);
            linearLayout.addView(animationView, index);
        }
    }

    static void setStartButton(Button button) {
        startButton = button;
    }

    static void setSynchroButton(Button button) {
        synchroButton = button;
    }

    // Does nothing until onCreate has set the synchro button.
    private void updateSynchroButton(String eventType, int resultNumber) {
        if (getSynchroButton() != null) {
            if (matchEventType(eventType, resultNumber)) {
                replaceButtonWithAnimation(getSynchroButton());
            } else {
                restoreButtonInPlace(getSynchroButton());
            }
        }
    }

    // Overwrites T_M4DScreens.xml with one Screen and one Monitor element sized from the static
    // width and height, plus the given Control attributes, then copies it to the outgoing folder.
    // An IOException is printed and not rethrown; in that case the copy does not happen.
    public static void writeScreensXml(final String screenType, String control) {
        File configFile = new File(Util.getM4DDatabaseFolder()
                + "/T_M4DScreens.xml");

        try (BufferedWriter out = new BufferedWriter(
                    new FileWriter(configFile))) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            out.write("<Screens>\n");
            out.write(String
                    .format("  <Screen typeId=\"%s\" left=\"%d\" top=\"%d\" right=\"%d\" bottom=\"%d\"/>\n",
                            screenType, 0, 0, M4DConfigActivity.getScreenWidth(),
                            M4DConfigActivity.getScreenHeight()));
            out.write(String
                    .format("  <Monitor width=\"%d\" height=\"%d\" left=\"0\" top=\"0\" outputTechnology=\"INTERNAL\"/>\n",
                            M4DConfigActivity.getScreenWidth(),
                            M4DConfigActivity.getScreenHeight()));

            out.write("<Control " + control + " />\n");
            out.write("</Screens>\n");
            // Closing here flushes the buffered content to disk before the file is copied below.
            out.close();

            MCFileProvider.copyFile(
                    configFile.getAbsolutePath(),
                    "/mediacontact/mcc/mediacontact/system/out/urgent/t_m4dscreens.xml");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    // Runs only when the connection configuration is complete. It starts the init, then removes
    // the planning, screen types, profile, log, operation and list files. With
    // T_M4DScreensTypes.xml gone, the next onResume starts the database wait thread again.
    public void resetDatabase() {
        if (configFragment.isConfigComplete()) {
            configFragment.launchMediaContactInit();

            deleteFilesWithPrefix(Util.getM4DDatabaseFolder(), "T_M4DPlanning.");

            deleteFileInFolder(Util.getM4DDatabaseFolder(),
                    "T_M4DScreensTypes.xml");
            deleteFileInFolder(Util.getM4DDatabaseFolder(),
                    "AdminProfile.xml");
            deleteFileInFolder(Util.getM4DDatabaseFolder(),
                    "M4DLog.txt");
            deleteFileInFolder(Util.getM4DDatabaseFolder(),
                    "M4DPlayer.err");

            deleteFilesWithPrefix(Util.getM4DDatabaseFolder(), "OPE_");
            deleteFilesWithSuffix(Util.getM4DDatabaseFolder(), ".current");
            deleteFilesWithSuffix(Util.getM4DDatabaseFolder(), ".lst");

        } else {
            Toast.makeText(Util.getContext(),
                    getResources().getString(R.string.toast_no_connection_param),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            resetTouchTimer();
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkPermissions();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtil.info("M4DConfigActivity", "onBackPressed", "Quit config activity");

        M4DConfigActivity.stayOnConfigWindow = false;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register broadcast receivers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter("com.almevel.m4dplayer.FINISH_M4DCONFIG"), RECEIVER_NOT_EXPORTED);
            registerReceiver(apiServiceEndReceiver, new IntentFilter("McApiServiceEnd"), RECEIVER_EXPORTED);
            registerReceiver(communicationStateReceiver, new IntentFilter("McCommunicationState"), RECEIVER_EXPORTED);
            registerReceiver(communicationStateChangeReceiver, new IntentFilter("McCommunicationStateChange"), RECEIVER_EXPORTED);
            registerReceiver(timeSetReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        }
        else {
            registerReceiver(finishReceiver, new IntentFilter("com.almevel.m4dplayer.FINISH_M4DCONFIG"));
            registerReceiver(apiServiceEndReceiver, new IntentFilter("McApiServiceEnd"));
            registerReceiver(communicationStateReceiver, new IntentFilter("McCommunicationState"));
            registerReceiver(communicationStateChangeReceiver, new IntentFilter("McCommunicationStateChange"));
            registerReceiver(timeSetReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        }

        setContentView(R.layout.m4dconfig);
        instance = this;

        try {
            Intent intent = new Intent("com.almevel.m4dplayer.ACTION_LAUNCHED");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkPermissions();

        // Set title with version and manufacturer:
        final String app_name = getResources().getString(R.string.app_name);
        String title;
        String version;
        String manufacturer = "";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            version = " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("M4DConfigActivity", "onCreate", "Unable to get version name.");
            version = "";
        }

        // The manufacturer is appended to the title only when this package is signed with the same
        // key as the platform package "android".
        if (pm.checkSignatures("android", "com.almevel.m4dplayer") == PackageManager.SIGNATURE_MATCH) {
            manufacturer = " (" + android.os.Build.MANUFACTURER + ")";
        }

        title = app_name + version + manufacturer;
        setTitle(title);

        TextView tv = findViewById(R.id.toolbarTitle);
        tv.setText(app_name + version + manufacturer);

        // Created here and again in onResume, so the preferences are reloaded each time the screen
        // comes back.
        configFragment = new M4DConfigPreferenceFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.configFragment, configFragment).commit();

        // After recreation, a flag saved by onSaveInstanceState keeps the user on this screen
        // instead of auto-starting.
        if (savedInstanceState != null && savedInstanceState.getBoolean(displayConfigKey)) {
            stayOnConfigWindow = true;
            LogUtil.info("M4DConfigActivity", "onCreate", "Reload M4DConfigActivity activity.");
        }

        Button initButton = findViewById(R.id.action_init);
        Button synchroButton = findViewById(R.id.action_synchro);
        Button startButton = findViewById(R.id.action_start);
        linearLayout = findViewById(R.id.linearLayout);

        // Stored statically so the static getters used by the listeners below, and elsewhere,
        // return these instances.
        setStartButton(startButton);
        setSynchroButton(synchroButton);

        initButton.setOnClickListener(v -> resetDatabase());
        getSynchroButton().setOnClickListener(v -> startMediaContact());
        getStartButton().setOnClickListener(v -> startPlayerIfReady(true));

        if (stateMatched) {
            replaceButtonWithAnimation(getSynchroButton());
        }
    }

    @Override
    protected void onDestroy() {
        // All five receivers registered in onCreate are unregistered here; the executor is shut
        // down and the static instance is cleared.
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        unregisterReceiver(apiServiceEndReceiver);
        unregisterReceiver(communicationStateReceiver);
        unregisterReceiver(communicationStateChangeReceiver);
        unregisterReceiver(timeSetReceiver);
        executor.shutdown();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the DISABLE_PLANNING_CHECK lookup in onResume read the newest intent.
        super.onNewIntent(intent);
        setIntent(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        M4DClientApplication.stopPlaying();
        if (screenTypesInitThread != null) {
            screenTypesInitThread.cancel();
            screenTypesInitThread = null;
        }

        cancelTouchTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onResume() {
        LogUtil.info("M4DConfigActivity", "onResume", "Begin");

        super.onResume();

        M4DClientApplication.startPlaying();

        // Checks if the database is not yet initialized, starts a process that
        // waits for its initialization
        if (!new File(Util.getM4DDatabaseFolder() + "/T_M4DScreensTypes.xml").exists()) {
            // Waits for T_M4DScreensTypes file initialization
            screenTypesInitThread = new DatabaseWaitThread(this);
            screenTypesInitThread.start();
        }

        if (SafeIntentUtil.getBooleanExtraSafe(getIntent(), "DISABLE_PLANNING_CHECK", false)) {
            // Removing the extra makes the skip apply to a single resume only.
            getIntent().removeExtra("DISABLE_PLANNING_CHECK");
            skipPlanningCheck = true;
        }

        if (!stayOnConfigWindow) {
            LogUtil.info("M4DConfigActivity", "onResume", "mStayOnConfigWindow: false");

            if (M4DClientApplication.playerActive) {
                M4DClientApplication.startedByApi = true;
                LogUtil.info("M4DConfigActivity", "onResume", "Player is still running");
            } else {
                // On success, the communication starter still runs before the early return.
                if (startPlayerIfReady(false)) {
                    startAutoThread();
                    LogUtil.info("M4DConfigActivity", "onResume", "End");
                    return;
                } else {
                    LogUtil.info("M4DConfigActivity", "onResume", "Player has not started in auto mode");
                }
            }
        } else {
            LogUtil.info("M4DConfigActivity", "onResume", "Come back to M4DConfigActivity activity");
        }

        LogUtil.info("M4DConfigActivity", "onResume", "Reload pref");
        configFragment = new M4DConfigPreferenceFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.configFragment, configFragment).commit();

        initTouchTimer();

        startAutoThread();

        LogUtil.info("M4DConfigActivity", "onResume", "End");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (stayOnConfigWindow) {
            outState.putBoolean(displayConfigKey, true);
        }
    }

    // Starts M4DPlayerActivity when isReadyToPlay allows it and returns whether it did. It clears
    // both flags, resolves the orientation from the preferences, stores the resolved name in the
    // application and passes the matching constant as the ORIENTATION extra.
    public boolean startPlayerIfReady(boolean manualStart) {
        boolean bMustBeRestarted = isReadyToPlay(manualStart);

        if (bMustBeRestarted) {
            stayOnConfigWindow = false;
            skipPlanningCheck = false;

            SharedPreferences prefs = configFragment.getPreferenceScreen()
                    .getSharedPreferences();
            String orientation = prefs.getString("pref_orientation_key", "");
            String orientationSet = applyOrientation(this.getWindowManager(), orientation);

            // Start the M4DPlayerActivity
            M4DClientApplication.setOrientation(orientationSet);
            Intent askIntent = new Intent(this,
                    M4DPlayerActivity.class);
            askIntent.putExtra("ORIENTATION", orientationCode);
            startActivity(askIntent);
            return true;
        }

        return false;
    }

    // Starts the external service by explicit component with a fixed command line. startService
    // returns null when the component cannot be found, which shows a toast; otherwise the synchro
    // button is replaced by the animation.
    public void startMediaContact() {
        SharedPreferences prefs = configFragment.getPreferenceScreen()
                .getSharedPreferences();

        String mode = "-W ";

        ComponentName comp = new ComponentName("com.almevel.mediacontact",
                "com.almevel.mediacontactlib.McApiService");
        Intent intent = new Intent().setComponent(comp).putExtra("CommandLine",
                "-P\"Media4Display - Config\" -R " + mode + "-I ");
        if (startService(intent) == null) {
            Toast.makeText(Util.getContext(),
                    getResources().getString(R.string.toast_no_mediacontact_package),
                    Toast.LENGTH_LONG).show();
        } else {
            // Replace button with animation view
            replaceButtonWithAnimation(getSynchroButton());
        }
    }


}
