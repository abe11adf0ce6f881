package com.almevel.m4dplayer;

import com.almevel.m4dplayer.JAdminPlayer.EScreenState;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.util.Calendar;

/**
 * Applies the admin profile's reboot and screen power requests and reports the current screen
 * state as the player status.
 */
class AdminProfileCheckTask
        implements Runnable
{
    final M4DWatchdogService service;
    final boolean allowReboot;
    AdminProfileCheckTask(M4DWatchdogService paramM4DWatchdogService, boolean paramBoolean)
    {
        this.service = paramM4DWatchdogService;
        this.allowReboot = paramBoolean;
    }

    public void run()
    {
        Calendar localCalendar = Calendar.getInstance();
        // Field 12 is Calendar.MINUTE, so the body runs at most once per minute value, however
        // often run is called.
        if (this.service.mLastAdminPlayer != localCalendar.get(12))
        {
            this.service.mLastAdminPlayer = localCalendar.get(12);
            // The first run only records the time. The planning is reread on a later run when the
            // day of year (field 6) differs.
            if (M4DWatchdogService.mLastAdminReload == null) {
                M4DWatchdogService.mLastAdminReload = localCalendar;
            }
            else if (M4DWatchdogService.mLastAdminReload.get(6) != localCalendar.get(6))
            {
                LogUtil.info("M4DWatchdogService", "CheckAdminProfile", "Daily read of planning");
                this.service.readPlanning();
                M4DWatchdogService.mLastAdminReload = localCalendar;
            }
            EScreenState localEScreenState1 = this.service.LaunchM4DScreenControl();
            LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Screen current state=" + localEScreenState1);
            if (localEScreenState1 == EScreenState.ScreenOff) {
                M4DWatchdogService.updatePlayerStatus("PowerOff");
            }
            if (localEScreenState1 == EScreenState.ScreenOn) {
                M4DWatchdogService.updatePlayerStatus(M4DWatchdogService.mIsPlaying ? "Ok" : "Stopped");
            }
            String str = Util.getM4DDatabaseFolder() + "/AdminProfile.run.xml";
            if (new File(str).exists())
            {
                JAdminPlayer localJAdminPlayer = new JAdminPlayer();
                if (localJAdminPlayer.ParseXml(str))
                {
                    // A reboot happens only when the caller permits it and the profile asks for
                    // it.
                    if ((this.allowReboot) && (localJAdminPlayer.CheckReboot()))
                    {
                        LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Reboot");
                        Util.reboot();
                    }
                    EScreenState localEScreenState2 = localJAdminPlayer.CheckScreenState();
                    LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Screen requested state=" + localEScreenState2);
                    // Screen changes are skipped while isAdminScreenControlAllowed refuses them
                    // for this boot time.
                    if (localJAdminPlayer.isAdminScreenControlAllowed(this.service.mBootTime))
                    {
                        // Power is switched only when a state is requested and it differs from the
                        // current one.
                        if ((localEScreenState2 != EScreenState.None) && (localEScreenState1 != localEScreenState2))
                        {
                            LogUtil.verbose("M4DWatchdogService", "CheckAdminProfile:run", "Admin Profile : Setting state " + localEScreenState2);
                            if (localEScreenState2 == EScreenState.ScreenOff) {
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
                else if (localEScreenState1 != EScreenState.ScreenOn) {
                    // A profile that fails to parse forces the screen on unless it is already on.
                    this.service.SetScreenControlPower(true);
                }
                // Released after every parse attempt, whether it succeeded or not.
                localJAdminPlayer.destroy();
            }
        }
    }
}
