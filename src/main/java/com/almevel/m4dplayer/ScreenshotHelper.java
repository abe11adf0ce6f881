/*
 * Static helpers for the screenshot pipeline. They save a bitmap as a scaled PNG, write the status
 * XML and the upload list, wake the add-on manager and read the screen power state.
 * ScreenshotThread and ScreenshotTask call them. Every file goes under the M4D database folder
 * with a fixed name and is overwritten on each call.
 */
package com.almevel.m4dplayer;

import android.content.Context;
import android.graphics.Bitmap;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import addon.manager.AddonManager;
import screen.control.ScreenControl;

public abstract class ScreenshotHelper
{
    /**
     * Failures are logged, never thrown, so callers go on to write status files afterwards.
     */
    public static void saveScreenshot(Bitmap paramBitmap)
    {
        BufferedOutputStream localBufferedOutputStream = null;
        try
        {
            // Zero dimensions are rejected first, which also keeps the height scaling below from
            // dividing by zero.
            if ((paramBitmap.getWidth() != 0) && (paramBitmap.getHeight() != 0))
            {
                int width = paramBitmap.getWidth();
                int height = paramBitmap.getHeight();
                localBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(Util.getM4DDatabaseFolder() + "/M4DScreenshot.png"));
                // Width is fixed at 360 and height keeps the aspect ratio with integer division. A
                // 1920x1080 bitmap gives 360x202, since 1080*360/1920 is 202.5.
                Bitmap localBitmap = Bitmap.createScaledBitmap(paramBitmap, 360, height * 360 / width, true);
                // PNG is lossless, so the quality value of 90 has no effect.
                localBitmap.compress(Bitmap.CompressFormat.PNG, 90, localBufferedOutputStream);
                LogUtil.verbose("M4DScreenshot", "compress", "screenshot compressed and saved in file " + Util.getM4DDatabaseFolder() + "/M4DScreenshot.png");
            }
            else
            {
                LogUtil.error("M4DScreenshot", "compress", "Failed to compress because the bitmap width or height is zero");
            }
        }
        catch (Exception localException)
        {
            LogUtil.error("M4DScreenshot", "compress", "Failed to compress the bitmap : " + localException.getMessage());
        }
        // Closing runs after both success and failure. The stream is null when the dimensions were
        // zero or opening failed.
        try
        {
            if (localBufferedOutputStream != null) {
                localBufferedOutputStream.close();
            }
            return;
        }
        catch (IOException localIOException)
        {
            LogUtil.error("M4DScreenshot", "compress", "Failed to close the scheenshot file : " + localIOException.getMessage());
        }
    }

    /**
     * Runs the power:status command with a 30-second timeout and returns its raw code: 1 for on, 0
     * for off, anything else written as an error. With the screen on and the player active nothing
     * is written here, which leaves the status to the capture path.
     */
    static int checkPowerStatus(Context paramContext)
    {
        int powerStatus = new ScreenControl("power:status").execute(paramContext, 30000L);
        if (powerStatus == 1)
        {
            if (!M4DClientApplication.playerActive)
            {
                // In daydream mode an inactive player still reports Ok.
                if (!M4DConfigPreferenceFragment.isDaydreamModeEnabled()) {
                    writeScreenshotInfo("Stopped");
                } else {
                    writeScreenshotInfo("Ok");
                }
            }
        }
        else if (powerStatus == 0) {
            writeScreenshotInfo("PowerOff");
        } else {
            writeScreenshotInfo("ScreenshotError");
        }
        return powerStatus;
    }

    public static void captureAsync(Context paramContext)
    {
        new ScreenshotThread(paramContext).start();
    }

    /**
     * Calling getName only makes the manager instance exist. Errors are logged and ignored.
     */
    static void wakeUpAddonManager(Context paramContext)
    {
        try
        {
            AddonManager.getInstance(paramContext).getName();
            return;
        }
        catch (Exception localException)
        {
            LogUtil.error("M4DScreenshot", "wakUpAddonManager", localException.getMessage());
        }
    }

    /**
     * Each line pairs a destination under the players folder with a local source file, and the
     * list is rewritten from scratch on each call.
     */
    public static void writeScreenshotList()
    {
        try
        {
            BufferedWriter localBufferedWriter = new BufferedWriter(new FileWriter(Util.getM4DDatabaseFolder() + "/M4DScreenshot.lst"));
            localBufferedWriter.write("\"%M4DPlayersFolder%\\%USER%.PNG\",\"%M4DDatabaseFolder%/M4DScreenshot.png\"\n");
            localBufferedWriter.write("\"%M4DPlayersFolder%\\%USER%.PNG.INFO.XML\",\"%M4DDatabaseFolder%/M4DScreenshot.png.info.xml\"\n");
            localBufferedWriter.write("\"%M4DPlayersFolder%\\%USER%.SCREENS.XML\",\"%M4DDatabaseFolder%/T_M4DScreens.xml\"\n");
            localBufferedWriter.close();
            return;
        }
        catch (IOException localIOException)
        {
            LogUtil.error("M4DScreenshot", "writeFilesList", "IOException : " + localIOException.getMessage());
        }
    }

    /**
     * lastwritetime and lastscreenshot share one timestamp in yyyyMMddHHmmss form. The status text
     * is inserted without escaping.
     */
    public static void writeScreenshotInfo(String status)
    {
        try
        {
            BufferedWriter localBufferedWriter = new BufferedWriter(new FileWriter(Util.getM4DDatabaseFolder() + "/M4DScreenshot.png.info.xml"));
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.FRANCE);
            String timestamp = localSimpleDateFormat.format(new Date());
            String localString = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<params>\n   <Properties lastwritetime=\"" + timestamp + "\" type=\"player\" status=\"" + status + "\" lastscreenshot=\"" + timestamp + "\" />\n</params>";
            localBufferedWriter.write(localString);
            localBufferedWriter.close();
            return;
        }
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
        }
    }
}
