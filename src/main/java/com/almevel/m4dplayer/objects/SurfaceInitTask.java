/*
 * Creates the video SurfaceView and a black overlay ImageView on the owner renderer. It registers
 * the callback renderer for surface events on the holder, then wakes any thread waiting on this
 * task.
 */
package com.almevel.m4dplayer.objects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.almevel.m4dplayer.util.Util;

/**
 * Task to initialize SurfaceView and Overlay Image objects.
 */
class SurfaceInitTask implements Runnable {

    final VideoSurfaceRender owner;
    final VideoSurfaceRender callback;

    SurfaceInitTask(VideoSurfaceRender render, VideoSurfaceRender videoRender) {
        this.owner      = render;
        this.callback   = videoRender;
    }

    @Override
    public void run() {

        // The 1x1 black bitmap is stretched by its drawable to fill the overlay, so the overlay
        // shows solid black.
        this.owner.frameBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        this.owner.frameBitmap.eraseColor(Color.BLACK);
        BitmapDrawable background = new BitmapDrawable(Util.getContext().getResources(),this.owner.frameBitmap);

        this.owner.overlayImage = new ImageView(Util.getContext());
        this.owner.overlayImage.setBackground(background);

        this.owner.surfaceView = new SurfaceView(Util.getContext());

        this.owner.surfaceHolder = this.owner.surfaceView.getHolder();
        this.owner.surfaceHolder.addCallback(callback);

        // The notify is sent on this task object, so a waiting thread must wait on the same
        // instance. A notify sent before that thread starts waiting is lost.
        synchronized (this) {
            this.notify();
        }
    }
}
