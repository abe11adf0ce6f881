package com.almevel.m4dplayer;

import android.view.View;

/**
 * System UI visibility listener.
 * Hide system UI after a delay.
 */
class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final M4DPlayerActivity activity;

    SystemUiVisibilityListener(M4DPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Every visibility change, including one caused by hiding, schedules a new hide after 3000
        // ms.
        activity.hideSystemUiDelayed(3000L);
    }
}
