/*
 * Runs a background screenshot pass. It wakes the add-on manager, reads the screen power state,
 * then asks the add-on to capture the screen with screencap. If the capture fails while the screen
 * is on and the player active, it falls back to the renderer's own screenshot.
 */
package com.almevel.m4dplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.util.List;

import addon.manager.AddonManager;

class ScreenshotThread
        extends Thread
{
    final Context context;

    ScreenshotThread(Context paramContext)
    {
        this.context = paramContext;
    }

    public void run()
    {
        ScreenshotHelper.wakeUpAddonManager(this.context);
        // Also writes the status file for the off, error and inactive-player cases.
        int powerStatus = ScreenshotHelper.checkPowerStatus(this.context);
        boolean captured;
        String screenshotPath;
        List reply;
        if (AddonManager.getInstance(this.context).isAvailable())
        {
            screenshotPath = Util.getM4DDatabaseFolder() + "/M4DScreenshot.png";
            // The add-on writes the full capture to the same path that saveScreenshot later
            // overwrites with the 360-wide copy.
            reply = AddonManager.getInstance(this.context).queryList("screencap " + screenshotPath, "", 0L);
            // The add-on reports success as "1" in the first reply entry, and a null reply counts
            // as failure.
            if ((reply != null) && (((String)reply.get(0)).equalsIgnoreCase("1")))
            {
                if (new File(screenshotPath).exists())
                {
                    Bitmap localBitmap = BitmapFactory.decodeFile(screenshotPath);
                    if (localBitmap != null)
                    {
                        ScreenshotHelper.saveScreenshot(localBitmap);
                        captured = true;
                        LogUtil.info("M4DScreenshot", "run", "Screenshot taken");
                    }
                    else
                    {
                        captured = false;
                        LogUtil.info("M4DScreenshot", "run", "Failed to decode the screenshot file " + screenshotPath + " into a bitmap");
                    }
                }
                else
                {
                    captured = false;
                    LogUtil.info("M4DScreenshot", "run", "File " + screenshotPath + " doesn't exist");
                }
            }
            else
            {
                captured = false;
                LogUtil.error("M4DScreenshot", "run", "The add-on failed to capture the screen");
            }
        }
        else
        {
            captured = false;
            LogUtil.info("M4DScreenshot", "run", "The add-on is not installed");
        }
        // Status and list are written here only when the screen is on and the player active. In
        // the other cases checkPowerStatus has already written the status, and no list is written.
        if ((powerStatus == 1) && (M4DClientApplication.playerActive))
        {
            if (captured)
            {
                ScreenshotHelper.writeScreenshotInfo("Ok");
                ScreenshotHelper.writeScreenshotList();
            }
            else {
                M4DPlayerRender.asyncScreenshot();
            }
        }
    }
}
