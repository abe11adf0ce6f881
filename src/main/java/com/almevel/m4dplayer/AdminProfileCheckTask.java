/*
 * Runs one watchdog pass at most once per minute. It rereads the planning when the day of year
 * changes, asks the screen control for the current power state and reports a player status from
 * it, then applies the admin profile file if it exists. The profile can trigger a reboot, but only
 * when this task was built with allowReboot, and it can switch the screen on or off. State is
 * shared with M4DWatchdogService through its minute and reload-time fields, mBootTime and the
 * static mIsPlaying flag.
 */
package com.almevel.m4dplayer;

import com.almevel.m4dplayer.JAdminPlayer.EScreenState;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.util.Calendar;

class AdminProfileCheckTask
        implements Runnable
{
    /**
     * Service that owns the shared check state and carries out planning reads, screen queries and
     * power changes.
     */
    final M4DWatchdogService service;
    final boolean allowReboot;
    AdminProfileCheckTask(M4DWatchdogService service, boolean allowReboot)
    {
        this.service = service;
        this.allowReboot = allowReboot;
    }

    public void run()
    {
        Calendar now = Calendar.getInstance();
        // The body runs at most once per minute value, however
        // often run is called.
        if (this.service.mLastAdminCheckMinute != now.get(Calendar.MINUTE))
        {
            this.service.mLastAdminCheckMinute = now.get(Calendar.MINUTE);
            // The first run only records the time. The planning is reread on a later run when the
            // day of year differs.
            if (M4DWatchdogService.mLastAdminReload == null) {
                M4DWatchdogService.mLastAdminReload = now;
            }
            else if (M4DWatchdogService.mLastAdminReload.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
            {
                LogUtil.info("M4DWatchdogService", "CheckAdminProfile", "Daily read of planning");
                this.service.readPlanning();
                M4DWatchdogService.mLastAdminReload = now;
            }
            // This one query supplies the state used both for the reported status and for the
            // comparison with the requested state.
            EScreenState currentState = this.service.LaunchM4DScreenControl();
            LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Screen current state=" + currentState);
            // ScreenOff reports PowerOff, and ScreenOn reports Ok while playing and Stopped
            // otherwise; any other state leaves the status unchanged.
            if (currentState == EScreenState.ScreenOff) {
                M4DWatchdogService.updatePlayerStatus("PowerOff");
            }
            if (currentState == EScreenState.ScreenOn) {
                M4DWatchdogService.updatePlayerStatus(M4DWatchdogService.mIsPlaying ? "Ok" : "Stopped");
            }
            // Without this file, no reboot or screen change happens on this pass.
            String profilePath = Util.getM4DDatabaseFolder() + "/AdminProfile.run.xml";
            if (new File(profilePath).exists())
            {
                JAdminPlayer adminPlayer = new JAdminPlayer();
                if (adminPlayer.ParseXml(profilePath))
                {
                    if ((this.allowReboot) && (adminPlayer.CheckReboot()))
                    {
                        LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Reboot");
                        Util.reboot();
                    }
                    EScreenState requestedState = adminPlayer.CheckScreenState();
                    LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Screen requested state=" + requestedState);
                    // While screen control is locked relative to mBootTime, the requested state is
                    // logged but not applied.
                    if (adminPlayer.isAdminScreenControlAllowed(this.service.mBootTime))
                    {
                        // None means no request, and an equal state is skipped so the screen is
                        // not commanded again every minute. For example, current ScreenOn with
                        // requested ScreenOff calls SetScreenControlPower(false).
                        if ((requestedState != EScreenState.None) && (currentState != requestedState))
                        {
                            LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Setting state " + requestedState);
                            if (requestedState == EScreenState.ScreenOff) {
                                this.service.SetScreenControlPower(false);
                            } else {
                                this.service.SetScreenControlPower(true);
                            }
                        }
                    }
                    else {
                        LogUtil.info("M4DWatchdogService", "CheckAdminProfile", "ScreenControl locked temporarily : manual reboot may have occured recently");
                    }
                }
                else if (currentState != EScreenState.ScreenOn) {
                    this.service.SetScreenControlPower(true);
                }
                // Released whether parsing succeeded or not.
                adminPlayer.destroy();
            }
        }
    }
}
