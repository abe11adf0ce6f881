/*
 * Tracks whether the media server can be reached. checkProtocol probes a URL over HTTP with a
 * freshly built agent header and falls back from https to http. recordSuccessfulConnection writes
 * the time to a file that getLastSuccessfulConnection reads back. start schedules a
 * ConnectivityCheckTask on a single-thread scheduler, and stop cancels it and shuts the scheduler
 * down. The connected flag is static and volatile, so all instances share one value that other
 * threads can read through isConnected.
 */
package com.almevel.m4dplayer.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConnectivityMonitor {
    private static final String TAG = "ConnectivityMonitor";
    static final long PERIOD_ONLINE = 20; // minutes
    /**
     * Delay before the first check after start.
     */
    static final long PERIOD_OFFLINE = 5; // minutes
    /**
     * Holds one line, the last successful connection time in dateFormat; each write replaces it.
     */
    private static final String LAST_CONNECTION_FILE_PATH = Util.getM4DDatabaseFolder() + "/lastValidConnection.txt";

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    private static volatile boolean isConnected = true;
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set to period times 60, so a period of 20 gives 1200. A value of 0 disables monitoring in
     * start and skips seeding the file in the constructor.
     */
    final long maxOfflineTime;
    ScheduledFuture connectivityMonitorScheduler;
    String serverUrl;
    private String almevelAgentHeader;

    public ConnectivityMonitor(String endpoint, long period) {
        this.serverUrl = endpoint + "/Media4Display/";
        this.maxOfflineTime = period * 60;

        File lastConnectionFile = new File(LAST_CONNECTION_FILE_PATH);

        // Seeds the file only when it is missing and monitoring is on. With period 20,
        // maxOfflineTime is 1200, so the record is dated 400 minutes before now.
        if (!lastConnectionFile.exists() && this.maxOfflineTime > 0) {
            // Record a last connection dated a third of the maximum offline time ago
            recordSuccessfulConnection((int) (this.maxOfflineTime / 3));
        }
    }

    private void actualizeAlmevelAgentHeader() {
        String m4dVersion = Util.getM4DVersion();
        String[] parts = m4dVersion.split("\\.");
        StringBuilder shortVersion = new StringBuilder();
        for (int index = 0; index < Math.min(parts.length, 3); index++) {
            if (index > 0) shortVersion.append(".");
            shortVersion.append(parts[index]);
        }

        this.almevelAgentHeader = "Media4Display Player/" + shortVersion.toString() + " (OS: Android " + Build.VERSION.RELEASE + "; CompanyIdentifier: " + PreferenceManager.getDefaultSharedPreferences(Util.getContext()).getString("pref_companyIdent_key", "") + "; UserIdentifier: " + PreferenceManager.getDefaultSharedPreferences(Util.getContext()).getString("pref_playerIdent_key", "") + "; Build: 6.3.0.8-b472acbf)";
    }

    private boolean checkServerConnectivity(String url) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            actualizeAlmevelAgentHeader();
            connection.setRequestProperty("Almevel-Agent", this.almevelAgentHeader);
            // Ten-second connect and read limits bound each probe, so a probe plus the https
            // fallback can take about forty seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            // Any 2xx or 3xx status counts as reachable, so 302 gives true and 404 gives false;
            // exceptions such as timeouts give false.
            return (connection.getResponseCode() >= 200 && connection.getResponseCode() < 400);
        } catch (Exception e) {
            LogUtil.info(TAG, "checkServerConnectivity", "Connection error, data cannot be updated: " + e.getMessage());
        } finally {
            if (null != connection) {
                // This runs on every path, including the successful return.
                connection.disconnect();
            }
        }

        return false;
    }

    /**
     * Only the first line is read. Returns null when the file is missing, empty, or holds a line
     * dateFormat cannot parse.
     */
    final Date getLastSuccessfulConnection() {
        File f = new File(LAST_CONNECTION_FILE_PATH);

        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String date = reader.readLine();
            return (null == date) ? null : dateFormat.parse(date);
        } catch (IOException | ParseException e) {
            LogUtil.info(TAG, "getLastSuccessfulConnection", "Last connection time cannot be read: " + e.getMessage());
        }

        return null;
    }

    public static boolean isConnected() {
        return isConnected;
    }

    final void recordSuccessfulConnection() {
        this.recordSuccessfulConnection(null);
    }

    /**
     * Package-private, so only code in this package can change the shared flag.
     */
    static void setIsConnected(boolean b) {
        isConnected = b;
    }

    public boolean checkProtocol(String url) {
        boolean serverConnectivity = this.checkServerConnectivity(url);

        // Only a failed https URL is retried as http. If that succeeds, serverUrl switches to the
        // http URL for later use. A failed http URL returns false with no retry.
        if ((false == serverConnectivity) && url.startsWith("https")) {
            // If it fails, try in unsecure mode
            String unsecureUrl = url.replaceFirst("^https", "http");

            if (this.checkServerConnectivity(unsecureUrl)) {
                this.serverUrl = unsecureUrl;
                serverConnectivity = true;
            }
        }

        return serverConnectivity;
    }

    public void start() {
        // A zero period turns monitoring off and reports the server as connected.
        if (0 == this.maxOfflineTime) {
            LogUtil.info(TAG, "start", "Connectivity monitor disabled because period is set to 0");
            setIsConnected(true);
        } else {
            LogUtil.info(TAG, "start", "Start connectivity monitor - Server URL: " + serverUrl + " - Period: " + maxOfflineTime + " minutes");
            // The future is kept so stop can cancel the pending check. Once stop has shut the
            // scheduler down, the scheduler rejects any later start.
            ConnectivityCheckTask task = new ConnectivityCheckTask(this, "start");

            // First check after PERIOD_OFFLINE minutes
            this.connectivityMonitorScheduler = this.scheduler.schedule(task, PERIOD_OFFLINE, TimeUnit.MINUTES);
        }
    }

    public void stop() {
        // cancel(true) interrupts the check if it is already running.
        if (null != this.connectivityMonitorScheduler && !this.connectivityMonitorScheduler.isDone()) {
            this.connectivityMonitorScheduler.cancel(true);
            LogUtil.info(TAG, "stop", "Connectivity monitor stopped");
        }

        if (null != this.scheduler && !this.scheduler.isShutdown()) {
            this.scheduler.shutdown();
            try {
                // Waits up to 60 seconds for a running task before forcing shutdown. An interrupt
                // during the wait also forces it and restores the thread's interrupt flag.
                if (!this.scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    this.scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                this.scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A null argument records the current time; a number records that many minutes earlier and
     * selects the method name used in the logs.
     */
    private void recordSuccessfulConnection(Integer minusMinutes) {
        String methodName = (null == minusMinutes) ? "recordSuccessfulConnection" : "recordSuccessfulConnectionMinusMinutes";
        Calendar calendar = Calendar.getInstance();

        if (null != minusMinutes) {
            calendar.add(Calendar.MINUTE, -minusMinutes);
        }

        String date = dateFormat.format(calendar.getTime());
        File f = new File(LAST_CONNECTION_FILE_PATH);

        try {
            if (!f.exists()) {
                boolean fileCreated = f.createNewFile();
                // If the file cannot be created, nothing is written and the failure is only
                // logged.
                if (!fileCreated) {
                    LogUtil.info(TAG, methodName, "Last connection time cannot be recorded: file cannot be created");
                    return;
                }
            }

            // FileWriter truncates the file, so it keeps only this latest time.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
                bw.write(date);
                LogUtil.info(TAG, methodName, "Connection time recorded: " + date);
            }
        } catch (IOException e) {
            LogUtil.info(TAG, methodName, "Last connection time cannot be recorded: " + e.getMessage());
        }
    }

}
