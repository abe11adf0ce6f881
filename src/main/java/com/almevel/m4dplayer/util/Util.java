/*
 * Static helpers shared across the player app. A Context stored once by Init is used by most
 * methods for assets, services, display metrics and package info, so Init must run before them.
 * Folder paths all derive from getM4DRootFolder on external storage. Intents start the local API
 * service, an external service by explicit package, or any intent parsed from a command string.
 * The class also holds string, hex and date conversions, notification channel helpers and native
 * entry points that must be bound before they are called.
 */
package com.almevel.m4dplayer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.almevel.m4dplayer.M4DApiService;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.PlayerCommand;
import com.almevel.m4dplayer.R;
import com.almevel.util.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {
    private static final String TAG = "Util";

    private static Context mContext;

    /**
     * Computed once when the class loads, so it does not follow later changes to the storage root;
     * if the root lookup fails, it becomes "/Database/mcconfig.ini".
     */
    public static String MC_CONFIG_FILE = getM4DDatabaseFolder() + "/mcconfig.ini";

    public static final String STR_PROCESS_M4DSCREEN_REBOOT = "Media4Display - RebootPlayer";
    public static final String SERVER_M4D_HOMEPAGE = "Media4Display";
    private static final String M4DHTTPSYNCHRO_FLG = "M4DHttpSynchro.flg";

    /**
     * Returns true only when the flag file existed and was deleted; a SecurityException is
     * swallowed and gives false.
     */
    public static boolean DeleteFlagM4DSynchro() {
        File flagFile = new File(getM4DDatabaseFolder() + "/" + M4DHTTPSYNCHRO_FLG);
        try {
            if (flagFile.exists()) {
                return flagFile.delete();
            }
        } catch (SecurityException e) {
        }
        return false;
    }

    /**
     * Only the first non-null context is kept; later calls are ignored, and getContext returns
     * null until this has run.
     */
    public static void Init(Context context) {
        if (mContext == null)
            mContext = context;
    }

    /**
     * channelId is expected to name a channel registered through createNotificationChannel on API
     * 26 and above.
     */
    public static Notification buildNotification(Context context, String channelId, String contentText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_action_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        return builder.build();
    }

    /**
     * Each byte becomes two upper-case hex digits followed by a space, and trim drops the last
     * space, e.g. {0x0A, (byte)0xFF} gives "0A FF"; %X treats a negative byte as unsigned.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * The first pass sums the lengths so the result is allocated once, and the second copies each
     * array at the running offset; no arguments give an empty array.
     */
    public static float[] concatenate(float[]... arrays) {
        int len = 0;
        for (float[] array : arrays) {
            len += array.length;
        }
        float[] result = new float[len];
        int pos = 0;
        for (float[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    public static void createDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
            // Runs only for a newly requested folder, and the result of mkdirs is not checked.
            directory.setWritable(true);
        }
    }

    public static void createNotificationChannel(Context context, String id, CharSequence name, String description, int importance) {
        // Channels exist only from API 26, so on older versions this does nothing; the badge is
        // turned off for each channel it creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createNotificationChannel(Context context, String id, CharSequence name, String description) {
        createNotificationChannel(context, id, name, description, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void deleteNotificationChannel(Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(id);
            }
        }
    }

    /**
     * Execute a command
     * @param command The command to execute.
     * @param params The parameter's command
     */
    public static void executeCommand(PlayerCommand command, String params) {
        // Start keeps this empty line; Custom passes params through unchanged.
        String commandLine = "";
        switch (command) {
            case Start:
                break;

            case Stop:
                commandLine = "-stop";
                break;

            case Update:
                commandLine = "-update";
                break;

            case Consolidate:
                commandLine = "-consolidate";
                break;

            case InitInfos:
                commandLine = "-initInfos";
                break;

            case Purge:
                commandLine = "-purge";
                break;

            case Custom:
                commandLine = params;
                break;

            // Reached only by enum values not listed above; nothing is started.
            default:
                LogUtil.error(TAG, "executeCommand", "Unsupported command");
                return;
        }

        CommandThread thread = new CommandThread(command, commandLine);
        thread.start();
        // if InitInfos command wait for the complete end of initInfos
        if (PlayerCommand.InitInfos == command) {
            try{
                // Blocks the caller until the InitInfos thread ends; an interruption is swallowed,
                // and the method then returns without waiting further.
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the asset name as the file name inside destinationPath; returns 0 on success and 1 on
     * failure.
     */
    public static int extractAsset(String assetName, String destinationPath) {
        return extractAsset(assetName, destinationPath, assetName);
    }

    public static String getApplicationRootFolder() {
        return mContext.getApplicationInfo().dataDir;
    }

    public static Context getContext() {
        return mContext;
    }

    public static int getDataFromDataSource(String dataSource, long waitingTime, String sqlCondition) {
        return DataSourceQuery.getData(dataSource, waitingTime, sqlCondition);
    }

    public static String getDecimalSeparator(){
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        return String.valueOf(otherSymbols.getDecimalSeparator());
    }

    /**
     * Any failure, including a context that is not yet set, falls back to a density of 1.0.
     */
    public static float getDisplayDensity() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.density;
        }
        catch(Exception e) {
            float defaultDensity = 1.0F;
            LogUtil.error(TAG, "GetDisplayDensity", "Unable to get display density, return default value: " + defaultDensity);
            return defaultDensity;
        }
    }

    public static String getGroupingSeparator(){
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        return String.valueOf(otherSymbols.getGroupingSeparator());
    }

    /**
     * A missing file leaves both fields at 0.
     */
    public static Size getImageDimensions(String filePath) {
        Size size = new Size();
        File file = new File(filePath);
        if(file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            size.width = options.outWidth;
            size.height = options.outHeight;
        }
        return size;
    }

    /**
     * Reads the locale from the player view singleton, not from the stored context, so that view
     * must exist.
     */
    public static String getLocaleInfo() {
        return M4DPlayerView.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    public static String getM4DDatabaseFolder() {
        return getM4DRootFolder() + "/Database";
    }

    public static String getM4DFontFolder() {
        return getM4DRootFolder() + "/Font";
    }

    public static String getM4DLibraryFolder() {
        return getM4DRootFolder() + "/Data/Library";
    }

    /**
     * Returns "" on failure, so every derived folder getter then returns just its suffix, e.g.
     * "/Database".
     */
    public static String getM4DRootFolder() {
        try {
            return Storage.getExternalStorageDirectory() + "/Media4Display";
        }
        catch(Exception e) {
            LogUtil.error(TAG, "getM4DRootFolder", "Error = " + e.getMessage());
            return "";
        }
    }

    public static String getM4DSequencesFolder() {
        return getM4DRootFolder() + "/Data/Media Sequences";
    }

    public static String getM4DTmpFolder() {
        return getM4DRootFolder() + "/Tmp";
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getM4DVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getMimeType(String path) {
        // With no dot, lastIndexOf gives -1 and the whole path is used as the extension; "a/b.mp4"
        // gives "mp4", and an unknown extension falls back to octet-stream below.
        String extension = path.substring(path.lastIndexOf(".") + 1);
        String type = null;
        if (extension != null && !extension.isEmpty()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        if (type == null) {
            type = "application/octet-stream";
        }

        return type;
    }

    public static String getStackTrace(Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString(); // stack trace as a string
    }

    /**
     * Expects an even number of hex digits, as isHexadecimal guarantees; "0A1f" gives {0x0A,
     * 0x1F}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Removes whitespace and both kinds of quote first and returns the cleaned string, or null;
     * "'0a 1F'" gives "0a1F", while "abc" fails the even-length check.
     */
    public static String isHexadecimal(String instr) {
        if (instr == null || instr.isEmpty()) {
            return null;
        }

        String replaceChars = "[\\s\"']";
        instr = instr.replaceAll(replaceChars, "");

        if (!instr.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        else if (instr.length() % 2 != 0) {
            return null;
        }

        return instr;
    }

    /**
     * The command line is -P"name" -R -W with the process name in quotes; reboot passes the reboot
     * process name here.
     */
    public static void launchM4DProcess(String processName) {
        Intent intent = new Intent("com.almevel.mediacontactlib.McApiService")
                .setPackage("com.almevel.mediacontact")
                .putExtra("CommandLine", "-P\"" + processName + "\" -R -W");
        mContext.startService(intent);
    }

    public static void logPerfTiming(long elapsedMs, String className, String methodName, String message) {
        // Locale.US keeps the number in ASCII digits; 250 ms for method "load" with message "ok"
        // logs "[PERF_TIMING] end load in 250 ms (ok)".
        String strInfo = String.format(Locale.US, "[PERF_TIMING] end %s in %d ms (%s)", methodName, elapsedMs, message);
        LogUtil.info(className, "logPerfTiming", strInfo);
    }

    public static String rangeToString(int begin, int end) {
        return "[" + begin + ";" + end + "]";
    }

    public static void reboot() {
        Util.launchM4DProcess(Util.STR_PROCESS_M4DSCREEN_REBOOT);
    }

    public static void startM4DApiService(String parameter) {
        Intent intent = new Intent(mContext, M4DApiService.class);
        intent.putExtra("command", parameter);
        mContext.startService(intent);
    }

    public static void startMediacontactSynchronization() {
        Intent intent = new Intent("com.almevel.mediacontactlib.McApiService")
                .setPackage("com.almevel.mediacontact")
                .putExtra("CommandLine", "-C");
        mContext.startService(intent);
    }

    /**
     * The intent, its package and its extras all come from the command string; see
     * createIntentFromString.
     */
    public static void startService(String command){
        LogUtil.info(TAG, "startService", "command=" + command);
        Intent intent = createIntentFromString(command);
        mContext.startService(intent);
    }

    public static java.util.Date stringToDateTime(String strDateTime) throws ParseException {
        // Supported formats: "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        // "E, d MMM yyyy HH:mm:ss Z", "HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm:ss"
        int strLen = strDateTime.length();
        SimpleDateFormat formatter = null;
        // A 'T' at index 10 follows "yyyy-MM-dd". Exactly 19 characters means no zone. A '.' at
        // index 19 starts milliseconds before the zone; otherwise the zone follows the seconds.
        if (strLen >= 19 && strDateTime.charAt(10) == 'T') {
            if (strLen == 19) {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            }
            else if (strDateTime.charAt(19) != '.') {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            }
            else {
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }
            return formatter.parse(strDateTime);
        }
        else if(strLen >= 20 && strDateTime.charAt(3) == ',') {
            // HTTP date format
            formatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
            return formatter.parse(strDateTime);
        }

        // Inputs longer than 19 characters that missed both branches above are parsed as
        // "yyyy/MM/dd HH:mm:ss"; lengths other than 8, 10, 14 and 19 are rejected.
        switch (Math.min(strLen, 19)) {
            case 19 : formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); break;
            case 14 : formatter = new SimpleDateFormat("yyyyMMddHHmmss"); break;
            case 10 : formatter = new SimpleDateFormat("yyyy/MM/dd"); break;
            case 8 : formatter = new SimpleDateFormat("HH:mm:ss"); break;
            default:
                throw new ParseException("Invalid length", 0);
        }

        return formatter.parse(strDateTime);
    }

    public static String toLowerCase(String input){
        return input.toLowerCase();
    }

    /**
     * Capitalizes each character at the start or after a Unicode space character and lowercases
     * the rest, so "hELLO wORLD" gives "Hello World"; a tab is not a space character, so the
     * letter after it is lowercased.
     */
    public static String toTitleCase(String input){
        String result = "";
        for (int i=0; i <input.length(); i++) {
            if ((i == 0) || (Character.isSpaceChar(input.charAt(i-1)))) {
                result += toUpperCase(String.valueOf(input.charAt(i)));
            }
            else {
                result += toLowerCase(String.valueOf(input.charAt(i)));
            }
        }
        return result;
    }

    public static String toUpperCase(String input){
        return input.toUpperCase();
    }

    /**
     * These are implemented natively through JNI, so their library must be loaded before any of
     * them is called.
     */
    public static native void addObsoleteDataSource(String dsName);

    public static native void checkPlanning();

    public static native String computeVirtualFieldVariable(String moreSection, String tagName, String[] restrictions);

    public static native boolean dataSourceFlagFileExist(String dsName);

    public static native void generateDataSourceFlagFile(String dsName);

    public static native long getLastDataSourceUpdateDate(String dsName);

    public static native String[] parseVirtualFieldVariable(String variable);

    public static native void removeObsoleteDataSource(String dsName);

    public static native void reportEventPowerOff();

    public static native void reportEventPowerOn();

    public static native void reportSystemError(String errorSource, String errorMessage, int traceLevel, String formattedMsg, String extendedMsg);

    public static native int runPlayer(String commandLine);

    /**
     * Without a space, the whole trimmed string is the action and no package or extras are set.
     */
    public static Intent createIntentFromString(String command) {
        // Format: "<action> <extraName:extraValue> ...", the package is the action without its last part
        int pathIdx = command.trim().indexOf(" ");
        if (pathIdx == -1) {
            return new Intent(command.trim());
        }

        String strPath = command.trim().subSequence(0, pathIdx).toString();
        // The package is the action minus its last dot part, e.g. "a.b.Service k:v" gives package
        // "a.b"; the action must contain a dot.
        String strPackage = strPath.substring(0, strPath.lastIndexOf("."));
        String strParam = command.trim().subSequence(pathIdx, command.trim().length()).toString().trim();
        Intent intent = new Intent(strPath);
        intent.setPackage(strPackage);
        // special case for MediaContact: a single extra <extraName:extraValue>
        if (strPath.equals("com.almevel.mediacontact.McApiService")) {
            int seperatorIdx = strParam.indexOf(":");
            intent.putExtra(strParam.subSequence(0, seperatorIdx).toString(), strParam.subSequence(seperatorIdx + 1, strParam.length()).toString().trim());
        }
        else {  // extract string values with format: <extraName:extraValue>
            String delimiter = " ";
            String[] arrArgs = strParam.split(delimiter);
            for (int i = 0; i < arrArgs.length; i++) {
                // Only tokens that split into exactly two parts on ":" are used, so "b:2:3" and
                // "k:" are skipped; quotes are removed from the name and the value.
                if (arrArgs[i].split(":").length == 2) {
                    String extraName = arrArgs[i].split(":")[0].replace("\"", "").trim();
                    String extraValue = arrArgs[i].split(":")[1].replace("\"", "").trim();
                    intent.putExtra(extraName, extraValue);
                    LogUtil.verbose(TAG, "createIntentFromString", "extraName=" + extraName + " extraValue=" + extraValue);
                }
            }
        }
        return intent;
    }

    /**
     * The target file is created or overwritten before the asset is opened, and try-with-resources
     * closes both streams; any error is logged and returns 1.
     */
    public static int extractAsset(String assetName, String folder, String fileName) {
        try (OutputStream output = new FileOutputStream(new File(folder, fileName));
             InputStream input = mContext.getAssets().open(assetName)) {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "extractAsset", "Error=" + e.getMessage());
            return 1;
        }
        return 0;
    }

}
