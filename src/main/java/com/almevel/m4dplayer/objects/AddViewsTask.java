package com.almevel.m4dplayer.objects;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Task to add SurfaceView and Overlay Image objects to the Layout.
 */
class AddViewsTask implements Runnable{

    final VideoSurfaceRender owner;

    AddViewsTask(VideoSurfaceRender render) {
        this.owner = render;
    }

    @Override
    public void run() {

        // Both views start at 1x1 pixels; RemoveViewsTask later applies the real layout params.
        // View changes must run on the UI thread.
        ViewGroup viewGroup = this.owner.mMainView.getLayout();

        // Add overlay Image View
        viewGroup.addView(this.owner.overlayImage, new RelativeLayout.LayoutParams(1,1));
        viewGroup.addView(this.owner.surfaceView, new RelativeLayout.LayoutParams(1,1));
    }
}
