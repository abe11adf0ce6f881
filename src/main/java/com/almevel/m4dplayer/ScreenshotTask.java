package com.almevel.m4dplayer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.almevel.m4dplayer.util.LogUtil;

import java.nio.IntBuffer;

/**
 * Saves the current frame as a bitmap, using PixelCopy from API 24 and the supplied pixel array
 * below that.
 */
class ScreenshotTask
        implements Runnable
{
    final M4DPlayerRender renderer;
    final int width;
    final int height;
    final int[] pixels;
    ScreenshotTask(M4DPlayerRender paramM4DPlayerRender, int paramInt1, int paramInt2, int[] paramArrayOfInt)
    {
        this.renderer = paramM4DPlayerRender;
        this.width = paramInt1;
        this.height = paramInt2;
        this.pixels = paramArrayOfInt;
    }

    /**
     * Maps a PixelCopy result code to its name. Codes outside 0 to 5 give an empty string, and 5
     * falls through to the last return.
     */
    private String pixelCopyErrorName(int paramInt)
    {
        switch (paramInt)
        {
            default:
                return "";
            case 0:
                return "SUCCESS";
            case 1:
                return "ERROR_UNKNOWN";
            case 2:
                return "ERROR_TIMEOUT";
            case 3:
                return "ERROR_SOURCE_NO_DATA";
            case 4:
                return "ERROR_SOURCE_INVALID";
            case 5:
        }
        return "ERROR_DESTINATION_INVALID";
    }

    public void run()
    {
        ScreenshotTask localScreenshotTask = this;
        try
        {
            try
            {
                Bitmap.Config localConfig = Bitmap.Config.ARGB_8888;
                Bitmap localBitmap = Bitmap.createBitmap(localScreenshotTask.width, localScreenshotTask.height, localConfig);
                if (Build.VERSION.SDK_INT >= 24)
                {
                    // The listener runs later on the main looper; it writes the screenshot list
                    // once its status is written.
                    PixelCopy.request(M4DPlayerRender.mMainSurfaceView, localBitmap, (PixelCopy.OnPixelCopyFinishedListener)o -> {
                        if (o == 0)
                        {
                            ScreenshotHelper.saveScreenshot(localBitmap);
                            ScreenshotHelper.writeScreenshotInfo("Ok");
                            LogUtil.verbose("M4DPlayerRender", "screenshot", "PixelCopy succeeded");
                        }
                        else
                        {
                            ScreenshotHelper.writeScreenshotInfo("ScreenshotError");
                            LogUtil.error("M4DPlayerRender", "screenshot", "PixelCopy failed: " + pixelCopyErrorName(o));
                        }
                        ScreenshotHelper.writeScreenshotList();
                    }, new Handler(Looper.getMainLooper()));
                    return;
                }
                else
                {
                    // pixels must hold at least width * height values, stored bottom row first.
                    int[] arrayOfInt = new int[this.width * this.height];
                    // Copy the rows in reverse order to flip the image vertically
                    for (int i = 0; i < this.height; ++i)
                    {
                        for (int j = 0; j < this.width; ++j) {
                            // With height 3, source row 0 lands in row 2 and row 2 lands in row 0.
                            arrayOfInt[((this.height - i - 1) * this.width + j)] = this.pixels[(i * this.width + j)];
                        }
                    }
                    localBitmap.copyPixelsFromBuffer(IntBuffer.wrap(arrayOfInt));
                    ScreenshotHelper.saveScreenshot(localBitmap);
                    ScreenshotHelper.writeScreenshotInfo("Ok");
                }
            }
            catch (OutOfMemoryError localOutOfMemoryError)
            {
                // Allocating the bitmap or the array can throw here; the screenshot list is still
                // written afterwards.
                LogUtil.error("M4DPlayerRender", "screenshot", "Not enough memory space to take screenshot.");
                ScreenshotHelper.writeScreenshotInfo("ScreenshotError");
            }
            ScreenshotHelper.writeScreenshotList();
            LogUtil.verbose("M4DPlayerRender", "screenshot", "Screenshot taken");
        }
        catch (Exception localException)
        {
            LogUtil.error("M4DPlayerRender", "screenshot", localException.getMessage());
        }
    }
}
