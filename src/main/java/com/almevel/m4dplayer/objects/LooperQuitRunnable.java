/*
 * Ends a buffering wait: it marks the render's zone running unless the zone has completed, then
 * quits the Looper of whichever thread runs it.
 */
package com.almevel.m4dplayer.objects;

import android.os.Looper;

import com.almevel.m4dplayer.Constants;

class LooperQuitRunnable implements Runnable {
    final VideoRender render;

    LooperQuitRunnable(VideoRender videoRender) {
        this.render = videoRender;
    }

    @Override
    public void run() {

        if (this.render.mZone.getStatus() != Constants.EStatus.Complete)
            this.render.mZone.setRunning();

        Looper l = Looper.myLooper();
        if (l != null)
            l.quit();

    }

}
