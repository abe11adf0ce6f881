/*
 * Broadcast receiver that finishes the player activity it was built with whenever a broadcast
 * reaches it, without reading the intent's contents.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that finishes the M4DPlayerActivity.
 */
class FinishActivityReceiver extends BroadcastReceiver {
    final M4DPlayerActivity activity;

    FinishActivityReceiver(M4DPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.finish();
    }
}
