/*
 * Wraps an activity launch so it can be posted or run later: run() starts the stored intent
 * through the stored context.
 */
package com.almevel.m4dplayer;

import android.content.Context;
import android.content.Intent;

class BootActivityRunnable implements Runnable {
    final M4DBootReceiver receiver;
    final Context context;
    final Intent intent;

    BootActivityRunnable(M4DBootReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
