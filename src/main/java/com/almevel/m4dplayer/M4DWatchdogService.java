/*
 * Foreground Android service that watches playback. On creation it reads a timeout preference,
 * starts a background handler thread when that timeout is positive, and starts a native HTTP API;
 * each start command then posts a delayed check message to that thread. Each ".current" flag file
 * in the database folder holds a date and optional media text; checkCurrentFiles treats the player
 * as stalled when a file's date is older than the timeout and appends a line to M4DPlayer.err.
 * Static flags (running, stopping, playing, sleep pending) and the static handler are shared with
 * callers of start, stop and the setters, so they work without an instance reference.
 */
package com.almevel.m4dplayer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import screen.control.ScreenControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class M4DWatchdogService extends Service {
    private final static String TAG = "M4DWatchdogService";
    /**
     * Delay in ms (10 s) before the check message posted by each start command is handled.
     */
    final int CHECK_CURRENT_FILES_DELAY = 10000;
    private final String CURRENT_FILE_EXTENSION = ".current";
    private static final String NOTIFICATION_CHANNEL = "M4DPlayer";
    /**
     * Notification id passed to startForeground; Android requires it to be non-zero for a
     * foreground service.
     */
    public static final int SERVICE_ID = 731370605;
    /**
     * Set through setPlaying, which stop() also calls to mark playback off when the device is
     * taken as asleep.
     */
    static boolean mIsPlaying;
    /**
     * Stopping and running are read and written only through class-synchronized accessors; start()
     * uses them to skip a second launch while a live instance is not being stopped.
     */
    private static boolean mIsStopping;
    private static boolean mIsRunning;
    /**
     * Set when a sleep is pending; the next stop() then treats the device as asleep.
     */
    private static boolean mIsSleepPending;
    /**
     * Static so the static stop() can reach the live instance's handler; null before onCreate,
     * when the timeout is 0, and after onDestroy.
     */
    static WatchdogHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Last status forwarded by updatePlayerStatus; it starts empty, so the first non-empty status
     * is always sent.
     */
    private static String mPlayerStatus = "";
    int mLastAdminCheckMinute = -1;
    /**
     * ms to spend from last media play start to report an error
     */
    private int mMediaOutdatedTimeout;
    static Calendar mLastAdminReload;
    /**
     * Boot time in epoch format
     */
    long mBootTime = 0;

    /**
     * What codes for messages sent to mServiceHandler.
     */
    static final int WATCHDOG_MESSAGE_STOP = 1;
    static final int WATCHDOG_MESSAGE_CHECK_CURRENT_FILES = 2;

    /**
     * These native methods must come from a loaded native library; calling one without it throws
     * UnsatisfiedLinkError.
     */
    private native void startM4DHTTPApi();

    final native void stopM4DHTTPApi();

    public native void readPlanning();

    /**
     * Check administration profile.
     */
    final void CheckAdminProfile(boolean allowReboot) {
        // A new thread per call keeps the caller, such as onCreate on the main thread, from
        // waiting on the check; allowReboot is passed through unchanged.
        Thread threadAdminProfile = new Thread(new AdminProfileCheckTask(this, allowReboot));
        threadAdminProfile.start();
    }

    /**
     * Launch M4DScreenControl.
     */
    final JAdminPlayer.EScreenState LaunchM4DScreenControl() {
        // None is returned for any return code other than 1 or 0.
        JAdminPlayer.EScreenState screenStatus = JAdminPlayer.EScreenState.None;
        ScreenControl myScreenControl = new ScreenControl("power:status");
        int nRet = myScreenControl.execute(Util.getContext(), 30000L);

        if (nRet == 1) { // Screen on
            screenStatus = JAdminPlayer.EScreenState.ScreenOn;
        } else if (nRet == 0) { // Screen off
            screenStatus = JAdminPlayer.EScreenState.ScreenOff;
        }
        return screenStatus;
    }

    /**
     * Ask M4DScreenControl to set screen power status.
     * @param bIsOn true to turn the screen on, false to turn it off.
     */
    final void SetScreenControlPower(boolean bIsOn) {
        // The request goes as a start command to the player service rather than being carried out
        // here; powerV2 carries "on" or "off".
        Intent intentPlayer = new Intent();
        intentPlayer.setClassName("com.almevel.m4dplayer",
                "com.almevel.m4dplayer.M4DPlayerService")
                .putExtra("command", "screencontrol")
                .putExtra("powerV2", bIsOn ? "on" : "off");

        startService(intentPlayer);
    }

    /**
     * Check that no current file is outdated.
     * @return true if nothing is outdated, false otherwise.
     */
    final boolean checkCurrentFiles() {
        String currentFolderPath = Util.getM4DDatabaseFolder();
        File currentFolder = new File(currentFolderPath);
        File[] currentFolderContent = currentFolder.listFiles();

        // listFiles returns null when the path is missing or not a directory, so that case and an
        // empty folder both count as healthy.
        if (currentFolderContent == null || currentFolderContent.length == 0) {
            // Database folder empty or does not exists => nothing to check
            return true;
        }

        Date now = new Date();

        // Files are visited in listFiles order, which is unspecified, and the first outdated file
        // ends the scan, so each call logs at most one error line.
        for (File fileToCheck : currentFolderContent) {
            // Check only *.current files
            if (hasExtension(fileToCheck, CURRENT_FILE_EXTENSION)) {
                LogUtil.verbose(TAG, "checkCurrentFiles", "Check current file: " + fileToCheck.getName());
                DatedStatus status = getFlagFileInfo(new File(currentFolder, fileToCheck.getName()).getPath());

                // A null status means the file could not be opened or parsed; the scan then stops
                // and reports healthy without checking later files on this pass.
                if (status == null) {
                    LogUtil.verbose(TAG, "checkCurrentFiles", "current file deleted => break");
                    return true;
                } else if (isOutdated(status, now, mMediaOutdatedTimeout)) {
                    logFlagFileError(fileToCheck.getName(), status);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check that the file ends with the given extension.
     * @param file File
     * @param extension Expected extension, must start with a '.'
     * @return true if the file ends with the given extension, false otherwise.
     */
    private static boolean hasExtension(File file, String extension) {
        String fileName = file.getName();
        // The part from the last dot is compared case-insensitively, so "a.b.CURRENT" matches
        // ".current" while "current" and "a." do not.
        int dotIndex = fileName.lastIndexOf('.');

        if (dotIndex < 0 || dotIndex == (fileName.length() - 1)) {
            return false; // No dot in filename or ends with dot
        }

        return fileName.substring(dotIndex).equalsIgnoreCase(extension);
    }

    /**
     * Check that the status date is earlier than the reference date minus the given offset.
     * @param date Status to check
     * @param referenceDate Reference date
     * @param timeout Offset in ms
     * @return true if the status date is earlier than the reference date minus offset, false otherwise
     */
    private static boolean isOutdated(DatedStatus date, Date referenceDate, long timeout) {
        // A flag dated in the future gives a negative difference and is therefore never outdated.
        long dateMs = date.date.getTime();
        long referenceDateMs = referenceDate.getTime();
        return (referenceDateMs - dateMs) > timeout;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through start commands.
        return null;
    }

    public synchronized static boolean isRunning() {
        return mIsRunning;
    }

    public synchronized static boolean isStopping() {
        return mIsStopping;
    }

    /**
     * Log an error in a file.
     *
     * @param errorFilename path of the error file, opened in append mode
     * @param errorMessage text to append
     */
    private void logError(String errorFilename, String errorMessage) {
        // Append mode keeps earlier lines; write and close failures are only printed, so callers
        // never see an exception.
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(new File(errorFilename), true);
            fileWriter.write(errorMessage);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (null != fileWriter) {
                try {
                    fileWriter.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Log an error when a flag file is outdated.
     *
     * @param flagFileName Name of the outdated flag file
     * @param status Content of the flag file
     */
    @SuppressLint("SimpleDateFormat")
    private void logFlagFileError(String flagFileName, DatedStatus status) {
        // Errors go to M4DPlayer.err in the database folder, the same file logMissingPlayerError
        // appends to.
        final String errorFile = Util.getM4DDatabaseFolder() + "/M4DPlayer.err";
        // Resource ID
        final int idIndexofDot = flagFileName.indexOf('.');
        final int idLastIndexofDot = flagFileName.lastIndexOf('.');
        String idResource = "";
        if (idIndexofDot != -1) {
            idResource += flagFileName.substring(0, idIndexofDot);
        }
        String idInner = "";
        if ((idLastIndexofDot != idIndexofDot) && (idIndexofDot != -1) && (idLastIndexofDot != -1)) {
            idInner = flagFileName.substring(idIndexofDot + 1, idLastIndexofDot);
        }

        // kk is the 1-24 hour field, so midnight prints as 24; the date is joined to the trace
        // with no separator before its leading semicolon.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
        Date now = new Date();
        String strDate = sdf.format(now);
        String strTrace = "";

        // parsage erreurs d'exécution dans M4DPlayer.err
        final String strSrc = getResources().getString(R.string.watchdog_alarm_source);
        String strReason;

        // An empty media text selects the planning-inactivity message with inner and resource ids;
        // otherwise the media message also gets the media text.
        if (status.message.isEmpty()) {
            strReason = String.format(getResources().getString(R.string
                    .watchdog_alarm_inactivity_planning), idInner, idResource);
        } else {
            strReason = String.format(getResources().getString(R.string
                    .watchdog_alarm_inactivity_media), idInner, idResource, status.message);
        }

        // One line of quoted, semicolon-separated fields: source, reason, then four empty fields,
        // ending with a newline.
        strTrace = strTrace.concat(String.format(";\"%s\";\"%s\";\"\";\"\";\"\";\"\"\n", strSrc, strReason));
        LogUtil.error(TAG, "logFlagFileError", strSrc + " - " + strReason);

        logError(errorFile, strDate + strTrace);
    }

    /**
     * Log an error in M4DPlayer.err when no known player is running.
     */
    @SuppressLint("SimpleDateFormat")
    private void logMissingPlayerError() {
        // Same line format and file as logFlagFileError, with the player-not-found text as the
        // reason.
        final String errorFile = Util.getM4DDatabaseFolder() + "/M4DPlayer.err";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
        Date now = new Date();
        String strDate = sdf.format(now);
        String strTrace = "";

        final String strSrc = getResources().getString(R.string.watchdog_alarm_source);
        final String strReason = getResources().getString(R.string.watchdog_alarm_player_not_found);

        strTrace = strTrace.concat(String.format(";\"%s\";\"%s\";\"\";\"\";\"\";\"\"\n", strSrc,
                strReason));
        LogUtil.error(TAG, "LogMissingPlayerError", strSrc + " - " + strReason);

        logError(errorFile, strDate + strTrace);
    }

    public static void setPlaying(boolean bIsPlaying) {
        LogUtil.info(TAG, "setPlaying", "mIsPlaying = " + bIsPlaying);
        mIsPlaying = bIsPlaying;
    }

    public synchronized static void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    /**
     * Set the watchdog "sleep pending" flag to true.
     */
    public static void setSleepPending() {
        LogUtil.info(TAG, "setSleepPending", "Sleep pending");
        // Stays set until the next stop() call, which clears it whichever branch it takes.
        mIsSleepPending = true;
    }

    public synchronized static void setStopping(boolean isStopping) {
        mIsStopping = isStopping;
    }

    public static void start() {
        start(Util.getContext());
    }

    public static void start(Context context) {
        // A start is skipped only when an instance is running and not stopping; a stop in progress
        // lets a new start through and clears the stopping flag first.
        if (isRunning() && !isStopping()) {
            LogUtil.info(TAG, "start", "Watchdog already running, skip start");
            return;
        }
        setStopping(false);
        Intent startIntent = new Intent(context, M4DWatchdogService.class);
        startIntent.putExtra("command", "startService");
        // From API 26 a background start must use startForegroundService, after which the service
        // has to call startForeground promptly, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.info(TAG, "start", "Start foreground service");
            context.startForegroundService(startIntent);
        } else {
            LogUtil.info(TAG, "start", "Start service");
            context.startService(startIntent);
        }
    }

    /**
     * Envoie un message d'arrêt au watchdog.
     */
    public static void stop(Context context) {
        LogUtil.info(TAG, "stop", "Stop service");

        try {
            // Any exception in this block is caught and printed, so stop() never throws to its
            // caller.
            PowerManager pmanager = (PowerManager) context.getSystemService(POWER_SERVICE);
            boolean bIsInterctive = pmanager.isInteractive();
            LogUtil.info(TAG, "stop", "bIsInterctive = " + bIsInterctive + ", " +
                    "mIsSleepPending = " + mIsSleepPending);
            // Only an interactive screen with no pending sleep sends the stop message; otherwise
            // the device is treated as asleep, the service keeps running and only the playing flag
            // is cleared.
            if (bIsInterctive && !mIsSleepPending) {
                // Envoi d'un message d'arrêt à la boucle watchdog.
                if (null != mServiceHandler) {
                    setStopping(true);
                    Message msg = new Message();
                    msg.what = WATCHDOG_MESSAGE_STOP;
                    mServiceHandler.sendMessage(msg);
                }
            } else {
                // On considère que la tBox est en veille
                setPlaying(false);
            }
            mIsSleepPending = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void updatePlayerStatus(String status) {
        // Only a change is forwarded; repeating the same status sends nothing, and a null status
        // throws here.
        if (!status.equals(mPlayerStatus)) {
            mPlayerStatus = status;
            // The pattern has no zone marker, so the zone is forced to UTC and a literal Z
            // appended, giving an ISO-8601 UTC timestamp with milliseconds.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String statusDate = df.format(new Date()) + "Z";
            LogUtil.info(TAG, "updatePlayerStatus", "status[" + status + "]" + "statusDate[" + statusDate + "]");

            // The target service is named by explicit package and class; a failure to start it is
            // logged and ignored, and since mPlayerStatus was already updated the same status is
            // not resent.
            Intent intent = new Intent();
            intent.setClassName("com.almevel.mediacontact",
                    "com.almevel.mediacontactlib.M4DUpdatePlayerStatusService");
            intent.putExtra("status", status);
            intent.putExtra("statusDate", statusDate);
            try {
                Util.getContext().startService(intent);
            } catch (Exception ex) {
                LogUtil.error(TAG, "updatePlayerStatus", "Fail to start M4DUpdatePlayerStatusService service");
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    DatedStatus getFlagFileInfo(String flagFileName) {
        FileReader flagFileReader = null;
        Scanner scanner = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/ddHH:mm:ss");
        DatedStatus result = null;

        try {
            flagFileReader = new FileReader(flagFileName);
            scanner = new Scanner(flagFileReader);
            scanner.useDelimiter(" ");

            try {
                String date = scanner.next();
                date += scanner.next();
                Date flagDate = dateFormat.parse(date);
                // The rest of that line after the time token is the media text, trimmed; with
                // nothing left it is empty.
                String media = scanner.hasNext() ? scanner.nextLine().trim() : "";

                LogUtil.verbose(TAG, "getFlagFileInfo", "Media: "+media+", date: "+flagDate);
                result = new DatedStatus(this, flagDate, media);
            } catch (Exception ex) {
                LogUtil.error(TAG, "getFlagFileInfo", "Error while scanning file " +
                        flagFileName);
            } finally {
                // These closes also run when parsing fails; the scanner is closed before its
                // reader.
                scanner.close();
                flagFileReader.close();
            }
        } catch (FileNotFoundException ex) {
            LogUtil.error(TAG, "getFlagFileInfo", "File not found: "+flagFileName);
        } catch (IOException ex) {
            LogUtil.error(TAG, "getFlagFileInfo", "Error while closing: "+flagFileName);
        } catch (Exception ex) {
            LogUtil.error(TAG, "getFlagFileInfo", "Unknow exception: "+ex.getMessage());
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.verbose(TAG, "onCreate", "Service created");
        // Wall-clock ms minus uptime ms gives the boot moment, stored in seconds:
        // 1,700,000,100,000 ms now with 100,000 ms uptime gives 1,700,000,000.
        mBootTime = (Calendar.getInstance().getTimeInMillis() -
                SystemClock.elapsedRealtime()) / 1000;
        LogUtil.info(TAG, "onCreate", "Player boot time (epoch) : " + mBootTime);

        // The preference holds seconds as text: "45" gives 45000 ms, the default "0" disables the
        // watchdog, negatives are clamped to 0, and non-numeric text falls back to 30 s.
        String timeoutStr = PreferenceManager.getDefaultSharedPreferences(Util.getContext())
                .getString("pref_watchdog_timeout_key", "0");
        int timeout;
        try {
            timeout = Integer.parseInt(timeoutStr);
            if (timeout < 0) {
                timeout = 0;
            }
        } catch (NumberFormatException e) {
            timeout = 30;
            LogUtil.warning(TAG, "onCreate", "Invalid PREF_WATCHDOG_TIMEOUT_KEY='" + timeoutStr + "', fallback to " + timeout * 1000 + " ms");
        }
        mMediaOutdatedTimeout = timeout * 1000;
        LogUtil.info(TAG, "onCreate", "Watchdog timeout (ms) = " + mMediaOutdatedTimeout +
                " (PREF_WATCHDOG_TIMEOUT_KEY='" + timeoutStr + "')");

        // Without a positive timeout no handler thread, handler or admin check is created, but the
        // foreground notification and HTTP API still start.
        if (mMediaOutdatedTimeout > 0) {
            // Watchdog messages are handled on this background thread rather than the main thread.
            HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            mServiceLooper = thread.getLooper();
            mServiceHandler = new WatchdogHandler(this, mServiceLooper);

            mLastAdminCheckMinute = -1;
            CheckAdminProfile(false);
        } else {
            LogUtil.warning(TAG, "onCreate", "Watchdog disabled (timeout = 0)");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.info(TAG, "onCreate", "Start foreground");
            Util.createNotificationChannel(this, NOTIFICATION_CHANNEL, "Media4Display notification", "Media4Display notification");
            startForeground(SERVICE_ID, Util.buildNotification(this, NOTIFICATION_CHANNEL, getResources().getString(R.string.watchdog_notification_title)));
        }
        // The native HTTP API starts on every creation, whether or not the watchdog is enabled.
        startM4DHTTPApi();
    }

    @Override
    public void onDestroy() {
        LogUtil.verbose(TAG, "onDestroy", "Watchdog service destroyed");
        setRunning(false);
        setStopping(false);
        // No looper is created when the watchdog is disabled
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
        // Cleared so a later static stop() does not post to the handler of a destroyed instance.
        mServiceHandler = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Passing true also removes the foreground notification.
            stopForeground(true);
            Util.deleteNotificationChannel(this, NOTIFICATION_CHANNEL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.verbose(TAG, "onStartCommand", "Service started");
        setRunning(true);
        setStopping(false);

        // A null intent means the system recreated the sticky service after its process was
        // killed, so this is logged as a missing player; the config screen is reopened only if no
        // player is active and daydream mode is off.
        if (intent == null) {
            logMissingPlayerError();
            final Context ctx = Util.getContext();

            if (!M4DClientApplication.playerActive &&
                    !M4DConfigPreferenceFragment.isDaydreamModeEnabled()) {
                // restart config activity
                LogUtil.verbose(TAG, "onStartCommand", "Starting M4DConfigActivity");
                Intent actIntent = new Intent(ctx, M4DConfigActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // this service.
                actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(actIntent);
            }
        }

        // Each start command queues another delayed check message, so repeated starts can leave
        // several pending at once.
        if ((mMediaOutdatedTimeout > 0) && (null != mServiceHandler)) {
            mServiceHandler.sendEmptyMessageDelayed(WATCHDOG_MESSAGE_CHECK_CURRENT_FILES,
                    CHECK_CURRENT_FILES_DELAY);
        } else {
            LogUtil.warning(TAG, "onStartCommand", "Watchdog disabled: no check scheduled");
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }
}
