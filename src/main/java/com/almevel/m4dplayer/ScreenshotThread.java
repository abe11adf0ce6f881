package com.almevel.m4dplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.util.List;

import addon.manager.AddonManager;

/**
 * Background capture that tries the add-on first and falls back to the renderer only while the
 * screen is on and the player is active.
 */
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
        // Called first so the add-on manager is woken before availability is checked.
        ScreenshotHelper.wakUpAddonManager(this.context);
        int i = ScreenshotHelper.checkPowerStatus(this.context);
        boolean bool;
        String str;
        List localArrayList;
        if (AddonManager.getInstance(this.context).isAvailable())
        {
            str = Util.getM4DDatabaseFolder() + "/M4DScreenshot.png";
            // The add-on writes the full-size image to the same path that saveScreenshot then
            // overwrites with the scaled copy.
            localArrayList = AddonManager.getInstance(this.context).queryList("screencap " + str, "", 0L);
            // Capture counts as done only when the first reply entry is "1", ignoring case, and
            // the file then exists and decodes.
            if ((localArrayList != null) && (((String)localArrayList.get(0)).equalsIgnoreCase("1")))
            {
                if (new File(str).exists())
                {
                    Bitmap localBitmap = BitmapFactory.decodeFile(str);
                    if (localBitmap != null)
                    {
                        ScreenshotHelper.saveScreenshot(localBitmap);
                        bool = true;
                        LogUtil.info("M4DScreenshot", "run", "Screenshot taken");
                    }
                    else
                    {
                        bool = false;
                        LogUtil.info("M4DScreenshot", "run", "Failed to decode the screenshot file " + str + " into a bitmap");
                    }
                }
                else
                {
                    bool = false;
                    LogUtil.info("M4DScreenshot", "run", "File " + str + " doesn't exist");
                }
            }
            else
            {
                bool = false;
                LogUtil.error("M4DScreenshot", "run", "The add-on failed to capture the screen");
            }
        }
        else
        {
            bool = false;
            LogUtil.info("M4DScreenshot", "run", "The add-on is not installed");
        }
        // Otherwise checkPowerStatus has already written the status, so nothing more is recorded
        // here.
        if ((i == 1) && (M4DClientApplication.playerActive))
        {
            if (bool)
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
