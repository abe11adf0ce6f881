package com.almevel.m4dplayer.objects;

/**
 * Task to apply the surface layout params and remove the Overlay Image from the Layout.
 */
class RemoveViewsTask implements Runnable {

    final VideoSurfaceRender owner;

    RemoveViewsTask(VideoSurfaceRender render) {
        this.owner = render;
    }

    @Override
    public void run() {

        // Both views get the final size before the overlay is removed. A View method, so this must
        // run on the UI thread.
        this.owner.overlayImage.setLayoutParams(this.owner.surfaceLayoutParams);
        this.owner.surfaceView.setLayoutParams(this.owner.surfaceLayoutParams);

        // Remove overlay Image View
        this.owner.mMainView.getLayout().removeView(this.owner.overlayImage);
    }
}
