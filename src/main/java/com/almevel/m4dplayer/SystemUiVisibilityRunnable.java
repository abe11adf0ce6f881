/*
 * Applies a fixed set of system UI visibility flags to the player activity's view when run, so the
 * change can be deferred, for example posted to a handler.
 */
package com.almevel.m4dplayer;

/**
 * System UI visibility handler.
 * Set M4DPlayerActivity.playerView system UI visibility.
 */
class SystemUiVisibilityRunnable implements Runnable {
    final M4DPlayerActivity activity;
    final int visibilityFlags;

    SystemUiVisibilityRunnable(M4DPlayerActivity activity, int visibilityFlags) {
        this.activity = activity;
        this.visibilityFlags = visibilityFlags;
    }

    @Override
    public void run() {
        activity.playerView.setSystemUiVisibility(visibilityFlags);
    }
}
