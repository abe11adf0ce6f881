/*
 * Counts calls in one-second windows. tick returns the count from the last complete window as
 * frames per second, and logFrameRate logs that count in debuggable builds. The first window
 * starts at construction rather than at the first frame, so it is discarded.
 */
package com.almevel.m4dplayer.util;

import android.util.Log;

import com.almevel.m4dplayer.M4DClientApplication;

public class FrameRateCounter {
    String tag;
    String label;
    long lastTimeNs = System.nanoTime();
    int frameCount = 0;
    /**
     * Because the first window is discarded, tick returns this value of 60 until the second window
     * completes.
     */
    float fps = 60;
    boolean initialized = false;

    public FrameRateCounter(String tag, String label) {
        this.tag   = tag;
        this.label = label;
    }

    public float tick() {
        frameCount++;
        // The threshold is 1,000,000,000 ns, which is one second. The check only runs when tick is
        // called, so a window lasts longer if frames are slow.
        if (System.nanoTime() - lastTimeNs >= 1000L * 1000L * 1000L) {
            if (initialized) {
                fps = frameCount;
            }
            initialized = true;
            frameCount = 0;
            lastTimeNs = System.nanoTime();
        }
        return fps;
    }

    public void logFrameRate() {
        if (M4DClientApplication.debuggable) {
            frameCount++;
            if (System.nanoTime() - lastTimeNs >= 1000L * 1000L * 1000L) {
                if (initialized) {
                    Log.d(tag, label + ": " + frameCount);
                }
                initialized = true;
                frameCount = 0;
                lastTimeNs = System.nanoTime();
            }
        }
    }
}
