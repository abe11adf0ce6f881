/*
 * Runs the render's buffering-timeout runnable ten seconds later, on a dedicated thread that owns
 * its own message loop.
 */
package com.almevel.m4dplayer.objects;

import android.os.Handler;
import android.os.Looper;

import com.almevel.m4dplayer.util.LogUtil;

class BufferingTimeoutThread extends Thread {
    final VideoRender render;

    BufferingTimeoutThread(VideoRender videoRender) {
        this.render = videoRender;
    }

    @Override
    public void run() {
        try {

            Looper.prepare();

            // The no-argument Handler binds to this thread's Looper, so prepare() must come first;
            // loop() then blocks until that looper is quit.
            this.render.mBufferingTimeoutHandler = new Handler();
            this.render.mBufferingTimeoutHandler.postDelayed(this.render.mBufferingTimeoutRunnable, 10000L);

            Looper.loop();
        } catch (Throwable t) {
            LogUtil.error("VideoRender", "play", "Buffering timer error");
        }
    }

}
