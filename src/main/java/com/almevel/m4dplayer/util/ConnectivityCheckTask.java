/*
 * A connectivity probe that reschedules itself. Each run checks the monitor's server URL. On
 * success it sets the shared connected flag, records the time and waits PERIOD_ONLINE minutes. On
 * failure it waits PERIOD_OFFLINE minutes. The new future is stored in
 * monitor.connectivityMonitorScheduler, so the loop continues until that future is cancelled or
 * the scheduler stops.
 */
package com.almevel.m4dplayer.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class ConnectivityCheckTask implements Runnable {
    final ConnectivityMonitor monitor;
    final String tag;

    ConnectivityCheckTask(ConnectivityMonitor monitor, String tag) {
        this.monitor = monitor;
        this.tag = tag;
    }

    @Override
    public void run() {
        long recheckDelay;
        boolean result = monitor.checkProtocol(monitor.serverUrl);
        if (result) {
            ConnectivityMonitor.setIsConnected(true);
            monitor.recordSuccessfulConnection();
            recheckDelay = ConnectivityMonitor.PERIOD_ONLINE;
        } else {
            Date lastSuccessfulConnection = monitor.getLastSuccessfulConnection();
            if (lastSuccessfulConnection != null) {
                long timeSinceLastSuccessfulConnection = new Date().getTime() - lastSuccessfulConnection.getTime();
                LogUtil.verbose("ConnectivityMonitor", tag, "Time since last successful connection: " + timeSinceLastSuccessfulConnection + " ms" + " - Max offline time: " + (monitor.maxOfflineTime * 60000L) + " ms");
                // maxOfflineTime is in minutes, e.g. 30 gives 1,800,000 ms. A failed check clears the
                // flag only after this limit has passed. If no success was ever recorded, the flag
                // stays as it is.
                if (timeSinceLastSuccessfulConnection > (monitor.maxOfflineTime * 60000L)) {
                    LogUtil.verbose("ConnectivityMonitor", tag, "Max offline time reached, return isConnected = false");
                    ConnectivityMonitor.setIsConnected(false);
                }
            }
            recheckDelay = ConnectivityMonitor.PERIOD_OFFLINE;
        }
        // The next check time is now plus 60000 ms times the delay, because the delay is counted
        // in minutes.
        LogUtil.verbose("ConnectivityMonitor", tag, "check :" + (result ? "success" : "fail") + ", next check in :" + recheckDelay + " min, at :" + new Date((new Date()).getTime() + 60000L * recheckDelay));
        // Schedules this same instance again rather than a new task, so the monitor and tag carry
        // over to every run.
        monitor.connectivityMonitorScheduler = monitor.scheduler.schedule(this, recheckDelay, TimeUnit.MINUTES);
    }
}
