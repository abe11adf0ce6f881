package com.almevel.m4dplayer.objects;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

/**
 * Task to free resources relative to the Video Surface View.
 */
class SurfaceCleanupTask implements Runnable {

    final VideoSurfaceRender owner;

    SurfaceCleanupTask(VideoSurfaceRender render) {
        this.owner = render;
    }

    /**
     * removeView ignores views that are not children, so the removals tolerate views already taken
     * out.
     */
    @Override
    public void run() {

        // Remove surface view from the Layout
        this.owner.mMainView.getLayout().removeView(this.owner.surfaceView);

        // Remove overlay Image View
        this.owner.mMainView.getLayout().removeView(this.owner.overlayImage);

        // Destroy Background
        if ( this.owner.frameBitmap != null ) {
            // Nulling after recycle makes a later run skip the recycle.
            try {
                this.owner.frameBitmap.recycle();
                this.owner.frameBitmap = null;
            } catch (Exception ex) {
                LogUtil.warning("VideoSurfaceView", "removeSurfaceView", "error : " + ex.getMessage() + "\n\t" + Util.getStackTrace(ex));
            }
        }
    }
}
