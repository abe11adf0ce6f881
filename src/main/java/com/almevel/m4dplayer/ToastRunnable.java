/*
 * Shows the stored text as a long toast in the service's application context when run, so callers
 * can post it to a looper thread.
 */
package com.almevel.m4dplayer;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final M4DApiService service;
    String mText;

    public ToastRunnable(M4DApiService service, String text) {
        this.service = service;
        mText = text;
    }

    @Override
    public void run() {
        Toast.makeText(service.getApplicationContext(), mText, Toast.LENGTH_LONG).show();
    }
}
