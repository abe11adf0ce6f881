/*
 * Runs the watchdog's message loop on the given looper. The check message verifies the playing
 * files, runs the admin profile check and reschedules itself. The stop message confirms a stop
 * only after a short delay.
 */
package com.almevel.m4dplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.almevel.m4dplayer.util.LogUtil;

final class WatchdogHandler
        extends Handler
{
    final M4DWatchdogService service;
    public WatchdogHandler(M4DWatchdogService paramM4DWatchdogService, Looper paramLooper)
    {
        super(paramLooper);
        this.service = paramM4DWatchdogService;
    }

    public void handleMessage(Message paramMessage)
    {
        switch (paramMessage.what)
        {
            default:
                LogUtil.error("M4DWatchdogService", "handleMessage", "Unknow message");
                break;
            case M4DWatchdogService.WATCHDOG_MESSAGE_CHECK_CURRENT_FILES:
                // A failed file check while playing kills the whole process, not just the service.
                if ((M4DWatchdogService.mIsPlaying) && (!this.service.checkCurrentFiles()))
                {
                    LogUtil.error("M4DWatchdogService", "handleMessage", "Kill current process.");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                // Runs on every cycle, whether or not playback is active.
                this.service.CheckAdminProfile(true);
                // Reposting keeps the 10-second cycle running; removing the check message on a confirmed
                // stop is what ends it.
                M4DWatchdogService.mServiceHandler.sendEmptyMessageDelayed(M4DWatchdogService.WATCHDOG_MESSAGE_CHECK_CURRENT_FILES, this.service.CHECK_CURRENT_FILES_DELAY);
                break;
            case M4DWatchdogService.WATCHDOG_MESSAGE_STOP:
                // Stop is confirmed only after 800 ms on the main looper, and only if isStopping
                // still holds. A restart within that window keeps the service and its check cycle
                // alive.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (M4DWatchdogService.isStopping())
                    {
                        // Removing the pending check before stopping keeps one more cycle from
                        // running after the service is gone.
                        M4DWatchdogService.mServiceHandler.removeMessages(M4DWatchdogService.WATCHDOG_MESSAGE_CHECK_CURRENT_FILES);
                        M4DWatchdogService.updatePlayerStatus("Stopped");
                        service.stopM4DHTTPApi();
                        LogUtil.verbose("M4DWatchdogService", "handleMessage", "Watchdog stop confirmed (no restart detected)");
                        service.stopSelf();
                    }
                    else
                    {
                        LogUtil.verbose("M4DWatchdogService", "handleMessage", "Abort stop, service restarted during delay");
                    }
                }, 800L);
        }
    }
}
