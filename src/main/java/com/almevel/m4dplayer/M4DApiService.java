/*
 * Android service that takes a URL-encoded command from an intent extra, normalizes its quoting
 * and hands it to an ApiStartThread. onStartCommand rejects a missing intent, a missing command
 * and the startService marker that start() sends, then decodes the command, unwraps outer quotes
 * and rewrites single-quoted values to double quotes. launchPlayer opens M4DConfigActivity, starts
 * the player through that activity's static instance, or runs executeCommand. The pendingReload
 * and pendingStop flags set when starting make a later update command broadcast finish intents
 * instead of updating. On Android O and later the service runs in the foreground with its own
 * notification channel.
 */
package com.almevel.m4dplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.SafeIntentUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class M4DApiService extends Service {
    private static final String TAG = "M4DApiService";
    private static final String NOTIFICATION_CHANNEL = "M4DApi";
    public static final int SERVICE_ID = 731370615;
    /**
     * Created anew on each onStartCommand, on the thread that runs it; ShowMessageBox posts to it,
     * so onStartCommand must have run first.
     */
    private Handler mHandler;

    public static String GetMimeType(String path) {
        // Takes the text after the last dot as the extension, e.g. movie.mp4 gives mp4; with no
        // dot lastIndexOf is -1 and the whole path is looked up. An unknown extension yields an
        // empty string rather than null.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mimeType == null ? "" : mimeType;
    }

    private void executeCommand(String command) {
        // The stop path runs only for update while pendingReload is set; an empty command fails
        // the first test, so it becomes update and runs the update even during a pending reload.
        if (!command.equalsIgnoreCase("update") || !M4DConfigActivity.pendingReload) {
            if (command.isEmpty()) {
                command = "update";
            }

            LogUtil.info("M4DApiService", "executeCommand", "Executing command: " + command);
            if (!command.equalsIgnoreCase("update")) {
                LogUtil.warning("M4DApiService", "executeCommand", "Unsupported command: " + command);
            } else {
                Util.executeCommand(PlayerCommand.Update, "");
            }
        } else {
            LogUtil.info("M4DApiService", "executeCommand", "Stopping player started by API");
            // Clearing both flags first means the next update command runs a normal update instead
            // of stopping again.
            M4DConfigActivity.pendingReload = false;
            M4DClientApplication.startedByApi = false;
            Intent broadcastIntent = new Intent("com.almevel.m4dplayer.FINISH_PLAYER");
            broadcastIntent.setPackage(this.getPackageName());
            this.sendBroadcast(broadcastIntent);
            // In this file pendingStop is set by startM4DConfig, and by startPlayer when nothing
            // is playing, so only those launches also close the config screen.
            if (M4DConfigActivity.pendingStop) {
                LogUtil.info("M4DApiService", "executeCommand", "Stopping M4DConfig started by API");
                M4DConfigActivity.pendingStop = false;
                Intent finishConfigIntent = new Intent("com.almevel.m4dplayer.FINISH_M4DCONFIG");
                finishConfigIntent.setPackage(this.getPackageName());
                this.sendBroadcast(finishConfigIntent);
            }
        }

    }

    // Replaces the source quote character by the target one around the values of "=" separated parameters
    private String replaceDelimiters(String command, char source, char target) {
        String separator = Character.toString(source);
        // Pieces are trimmed, so spaces around = are lost on rejoining; e.g. -name='a b' -x='c'
        // splits into -name, 'a b' -x and 'c', and comes back as -name="a b" -x="c".
        String[] commandSplitted = command.split("=");
        List<String> correctCommandArray = new ArrayList<>();
        boolean followedByCriteria = false;

        for (String param : commandSplitted) {
            String correctedParam = param.trim();

            if (correctedParam.startsWith(separator)) {
                if (followedByCriteria) {
                    correctedParam = this.replaceDelimiters(correctedParam, source, target, ",");
                    followedByCriteria = false;
                } else {
                    // A quote counts as closing when it ends the piece, or when a comma, or a
                    // space followed by an option starting with -, comes right after it;
                    // charAt(lastIndex + 1) is read only when the quote is not last, so it stays
                    // in range.
                    int lastIndex = correctedParam.lastIndexOf(source);
                    boolean closedQuote = lastIndex == correctedParam.length() - 1;

                    boolean allowedMultipleParameter = false;
                    if (!closedQuote) {
                        allowedMultipleParameter = correctedParam.charAt(lastIndex + 1) == ',' || correctedParam.charAt(lastIndex + 1) == ' ' && correctedParam.substring(lastIndex + 1).trim().startsWith("-");
                    }

                    if (lastIndex > 0 && (closedQuote || allowedMultipleParameter)) {
                        StringBuilder correctedParamBuilder = new StringBuilder(correctedParam);
                        correctedParamBuilder.setCharAt(0, target);
                        correctedParamBuilder.setCharAt(lastIndex, target);
                        correctedParam = correctedParamBuilder.toString();
                    }
                }
            }

            // Once a piece ending with the -criteria option is seen, e.g. -criteria or 'x' -criteria,
            // the next piece that starts with a quote is treated as a comma-separated list of
            // quoted values.
            if (!followedByCriteria && (" " + correctedParam.toLowerCase()).endsWith(" -criteria")) {
                followedByCriteria = true;
            }

            correctCommandArray.add(correctedParam);
        }

        String correctedCommand = "";

        for(int i = 0; i < correctCommandArray.size(); ++i) {
            correctedCommand = correctedCommand + (i == 0 ? correctCommandArray.get(i) : "=" + correctCommandArray.get(i));
        }

        return correctedCommand;
    }

    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, M4DApiService.class);
        // The startService marker lets onStartCommand recognise this launch and skip command
        // handling.
        serviceIntent.putExtra("command", "startService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.info("M4DApiService", "start", "Start foreground service");
            // startForegroundService obliges the service to call startForeground shortly
            // afterwards, which onCreate does.
            context.startForegroundService(serviceIntent);
        } else {
            LogUtil.info("M4DApiService", "start", "Start service");
            context.startService(serviceIntent);
        }

    }

    private void startM4DConfig() {
        LogUtil.info("M4DApiService", "startM4DConfig", "Starting M4DConfig");
        Intent intent = new Intent(this.getApplicationContext(), M4DConfigActivity.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DISABLE_PLANNING_CHECK", true);
        this.getApplicationContext().startActivity(intent);
        // Setting both flags makes the next update command finish the player and this M4DConfig
        // instead of updating.
        M4DConfigActivity.pendingReload = true;
        M4DConfigActivity.pendingStop = true;
    }

    private void startPlayer() {
        LogUtil.info("M4DApiService", "startPlayer", "Starting player");
        M4DConfigActivity.pendingReload = true;
        // pendingStop is true only when nothing was playing, so the config screen is finished
        // later only if the API brought playback up from idle.
        M4DConfigActivity.pendingStop = !M4DClientApplication.isPlaying();
        // launchPlayer calls this only after checking that M4DConfigActivity.instance is non-null.
        M4DConfigActivity.instance.startPlayerIfReady(false);
    }

    public void ShowMessageBox(String messageText) {
        this.mHandler.post(new ToastRunnable(this, messageText));
    }

    public void launchPlayer(String command) {
        LogUtil.info("M4DApiService", "launchPlayer", "command: " + command);
        // An empty command is chosen by state: with no M4DConfigActivity instance it opens one,
        // with an instance but no active player it starts the player, and with an active player it
        // goes to executeCommand, which treats it as update.
        if (command.isEmpty()) {
            if (M4DConfigActivity.instance == null) {
                this.startM4DConfig();
            } else if (!M4DClientApplication.playerActive) {
                this.startPlayer();
            } else {
                this.executeCommand(command);
            }
        } else {
            this.executeCommand(command);
        }

    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.info("M4DApiService", "onCreate", "Service created");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.info("M4DApiService", "onCreate", "Start foreground");
            Util.createNotificationChannel(this, "M4DApi", "M4DApiService notification", "M4DApiService notification");
            this.startForeground(SERVICE_ID, Util.buildNotification(this, "M4DApi", this.getResources().getString(R.string.m4dapi_notification_title)));
        }

        LogUtil.info("M4DApiService", "onCreate", "Initialize native component");
        this.initNative();
    }

    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.stopForeground(true);
            Util.deleteNotificationChannel(this, "M4DApi");
        }

        LogUtil.info("M4DApiService", "onDestroy", "Service done");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnCode = START_REDELIVER_INTENT;
        LogUtil.verbose("M4DApiService", "onStartCommand", "Service started");
        this.mHandler = new Handler();
        boolean abort = false;
        String command;
        // Each failure sets abort instead of returning, so the version-dependent return code and
        // stopSelf below still run.
        if (intent == null) {
            LogUtil.error("M4DApiService", "onStartCommand", "No intent argument given. Aborting.");
            abort = true;
        }

        if (!abort) {
            command = SafeIntentUtil.getStringExtraSafe(intent, "command");
            if (command == null) {
                LogUtil.error("M4DApiService", "onStartCommand", "No command argument given. Aborting.");
                abort = true;
            } else if (command.equals("startService")) {
                LogUtil.error("M4DApiService", "onStartCommand", "Service called to execute the command startService");
                abort = true;
            }

            if (!abort) {
                try {
                    // Commands arrive URL-encoded, e.g. %27a%27 decodes to 'a'; a '+' also decodes
                    // to a space. A '%' without two hex digits after it aborts the command.
                    command = URLDecoder.decode(command, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    LogUtil.error("M4DApiService", "onStartCommand", "Can't decode the URL " + command + " : " + e.getMessage());
                    abort = true;
                }
            }

            if (!abort) {
                LogUtil.info("M4DApiService", "onStartCommand", "Service called with command " + command);
                // A command wrapped in quotes, e.g. 'update' or "update", loses its first and last
                // characters; a one-character command is left as it is.
                if (command.length() > 1 && (command.charAt(0) == '"' || command.charAt(0) == '\'')) {
                    command = command.substring(1, command.length() - 1);
                }

                // Values in single quotes after an = get double quotes, e.g. -name='a' becomes
                // -name="a".
                command = this.replaceDelimiters(command, '\'', '"');
                LogUtil.info("M4DApiService", "onStartCommand", "M4DApi called with command " + command);
                (new ApiStartThread(this, command)).start();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // START_STICKY asks the system to recreate the service if it is killed, and the
            // service keeps running after each command.
            returnCode = START_STICKY;
        } else {
            // Below O each start stops the service by its own id, so it ends once the most recent
            // start request has been handled.
            this.stopSelf(startId);
        }

        return returnCode;
    }

    // Replaces the source quote character by the target one around each separated value
    private String replaceDelimiters(String command, char source, char target, String separator) {
        String[] commandSplitted = command.split(separator);
        List<String> correctCommandArray = new ArrayList<>();

        for (String param : commandSplitted) {
            // A piece quoted at both ends gets the target quotes, e.g. 'a','b' becomes "a","b"; the
            // last piece may be followed by the next option, e.g. 'b' -name.
            int end = param.lastIndexOf(source) + 1;
            // Pieces are not trimmed, so in 'a', 'b' the second piece starts with a space and
            // keeps its single quotes; end > 1 requires a closing quote distinct from the opening
            // one.
            if (end > 1 && param.charAt(0) == source && (end == param.length() || param.charAt(end) == ' ' && param.substring(end).trim().startsWith("-"))) {
                param = "" + target + param.substring(1, end - 1) + target + param.substring(end);
            }

            correctCommandArray.add(param);
        }

        String correctedCommand = "";

        for(int i = 0; i < correctCommandArray.size(); ++i) {
            correctedCommand = correctedCommand + correctCommandArray.get(i);
            if (i < correctCommandArray.size() - 1) {
                correctedCommand = correctedCommand + separator;
            }
        }

        return correctedCommand;
    }

    public native void initNative();

    public native int startApi(String command);
}
