/*
 * Turns the renderer's current frame into the screenshot files. On Android N and later it copies
 * the main surface view with PixelCopy and finishes asynchronously on the main looper. On older
 * versions it flips the supplied pixel array vertically and saves it directly. Either way it
 * writes the status XML and the upload list through ScreenshotHelper.
 */
package com.almevel.m4dplayer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.almevel.m4dplayer.util.LogUtil;

import java.nio.IntBuffer;

class ScreenshotTask
        implements Runnable
{
    final M4DPlayerRender renderer;
    final int width;
    final int height;
    /**
     * Row-major, width*height values, read only on the pre-N path.
     */
    final int[] pixels;
    ScreenshotTask(M4DPlayerRender renderer, int width, int height, int[] pixels)
    {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Unknown codes map to an empty string. ERROR_DESTINATION_INVALID falls through to the return
     * after the switch.
     */
    private String pixelCopyErrorName(int copyResult)
    {
        switch (copyResult)
        {
            default:
                return "";
            case PixelCopy.SUCCESS:
                return "SUCCESS";
            case PixelCopy.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case PixelCopy.ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "ERROR_SOURCE_NO_DATA";
            case PixelCopy.ERROR_SOURCE_INVALID:
                return "ERROR_SOURCE_INVALID";
            case PixelCopy.ERROR_DESTINATION_INVALID:
        }
        return "ERROR_DESTINATION_INVALID";
    }

    public void run()
    {
        try
        {
            try
            {
                // Allocation can throw OutOfMemoryError for large surfaces, and the inner catch
                // turns that into a ScreenshotError status.
                Bitmap localBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // The listener runs later on the main looper; it writes the screenshot list
                    // once its status is written.
                    PixelCopy.request(M4DPlayerRender.mMainSurfaceView, localBitmap, copyResult -> {
                        if (copyResult == PixelCopy.SUCCESS)
                        {
                            ScreenshotHelper.saveScreenshot(localBitmap);
                            ScreenshotHelper.writeScreenshotInfo("Ok");
                            LogUtil.verbose("M4DPlayerRender", "screenshot", "PixelCopy succeeded");
                        }
                        else
                        {
                            ScreenshotHelper.writeScreenshotInfo("ScreenshotError");
                            LogUtil.error("M4DPlayerRender", "screenshot", "PixelCopy failed: " + pixelCopyErrorName(copyResult));
                        }
                        ScreenshotHelper.writeScreenshotList();
                    }, new Handler(Looper.getMainLooper()));
                    // Returning here skips the shared writeScreenshotList call below, because the
                    // listener writes the list itself.
                    return;
                }
                else
                {
                    int[] flipped = new int[this.width * this.height];
                    // Copy the rows in reverse order to flip the image vertically
                    for (int i = 0; i < this.height; ++i)
                    {
                        for (int j = 0; j < this.width; ++j) {
                            // Row i lands at row height-i-1. With width 4 and height 3, source
                            // index 1 (row 0) goes to index 9 (row 2).
                            flipped[((this.height - i - 1) * this.width + j)] = this.pixels[(i * this.width + j)];
                        }
                    }
                    localBitmap.copyPixelsFromBuffer(IntBuffer.wrap(flipped));
                    ScreenshotHelper.saveScreenshot(localBitmap);
                    ScreenshotHelper.writeScreenshotInfo("Ok");
                }
            }
            catch (OutOfMemoryError localOutOfMemoryError)
            {
                // After an out-of-memory error the list is still written, so the error status goes
                // out with it.
                LogUtil.error("M4DPlayerRender", "screenshot", "Not enough memory space to take screenshot.");
                ScreenshotHelper.writeScreenshotInfo("ScreenshotError");
            }
            ScreenshotHelper.writeScreenshotList();
            LogUtil.verbose("M4DPlayerRender", "screenshot", "Screenshot taken");
        }
        catch (Exception localException)
        {
            // Any other exception skips the list write and is only logged.
            LogUtil.error("M4DPlayerRender", "screenshot", localException.getMessage());
        }
    }
}
