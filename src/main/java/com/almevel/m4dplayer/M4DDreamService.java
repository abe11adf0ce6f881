/*
 * Runs the player as a dream window. On attach it applies the stored orientation preference. Once
 * per service instance it checks for OpenGL ES 2.0 and inflates the player layout. When dreaming
 * starts it sends the Start command (only when a screen type preference is set), marks daydream
 * mode on and makes sure the watchdog runs. When dreaming stops it sends Stop under the same
 * condition, stops the watchdog and the player service, and finishes the dream.
 */
package com.almevel.m4dplayer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.widget.Toast;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

/**
 * Runs the player as a dream (screensaver).
 */

@SuppressLint("NewApi")
public class M4DDreamService extends DreamService
{
    /**
     * Assigned only after the ES 2.0 check passes and the layout is inflated.
     */
    private M4DPlayerView playerView;
    /**
     * Turns true once the layout has been inflated, so a later attach to the window reapplies
     * orientation but does not inflate the layout again.
     */
    private boolean renderSet = false;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        LogUtil.info("M4DDreamService", "onAttachedToWindow", "renderSet=" + this.renderSet);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent preference gives an empty string, and that empty string is passed to
        // applyOrientation as is; the id it returns is stored application-wide.
        String orientation = prefs.getString("pref_orientation_key", "");
        String orientationId = M4DConfigActivity.applyOrientation(getWindowManager(), orientation);
        M4DClientApplication.setOrientation(orientationId);

        // The renderer is set here !
        if (!this.renderSet)
        {
            this.setFullscreen(true);
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            ConfigurationInfo info = am.getDeviceConfigurationInfo();
            // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0.
            // Emulator product names count as supported whatever they report.
            boolean supportsEs2 = info.reqGlEsVersion >= 0x20000 || Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("sdk_x86");
            if (!supportsEs2)
            {
                LogUtil.error("M4DDreamService", "onAttachedToWindow", "This device does not support OpenGL ES 2.0");
                Toast.makeText(this, "This device does not support OpenGL ES 2.0", Toast.LENGTH_LONG).show();
                // Returning here leaves renderSet false and playerView null, because the dream is
                // closing.
                this.finish();
                return;
            }
            this.setContentView(R.layout.m4dmain);
            this.playerView = findViewById(R.id.main_view);
            this.playerView.setLayout(findViewById(R.id.main_layout));
            this.renderSet = true;
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        LogUtil.info("M4DDreamService", "onDetachedFromWindow", "");
    }

    @Override
    public void onDreamingStarted()
    {
        super.onDreamingStarted();
        LogUtil.info("M4DDreamService", "onDreamingStarted", "executeCommand Start");
        String screenType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_screenType_key", "");
        // With no screen type configured, no Start command is sent, but daydream mode and the
        // watchdog are still set.
        if (!screenType.isEmpty())
        {
            Util.executeCommand(PlayerCommand.Start, "");
        }
        // M4DOnUpgradeReceiver reads this flag to decide whether to reopen the config activity.
        M4DConfigPreferenceFragment.setDaydreamMode(true);

        if (!M4DWatchdogService.isRunning())
        {
            M4DWatchdogService.start();
        }
    }

    @Override
    public void onDreamingStopped()
    {
        super.onDreamingStopped();
        LogUtil.info("M4DDreamService", "onDreamingStopped", "executeCommand Stop");
        String screenType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_screenType_key", "");
        if (!screenType.isEmpty())
        {
            Util.executeCommand(PlayerCommand.Stop, "");
        }
        // The watchdog and player service are stopped whether or not Stop was sent.
        M4DWatchdogService.stop(this);
        M4DPlayerService.stop(this);
        this.finish();
    }
}
