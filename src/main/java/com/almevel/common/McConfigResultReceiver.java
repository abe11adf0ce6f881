/*
 * Relays each result sent to this ResultReceiver to the ConfigCallback set last, on the Handler
 * given at construction; results arriving while no listener is set are dropped.
 */
package com.almevel.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import registry.ConfigCallback;

public class McConfigResultReceiver extends ResultReceiver {
    private ConfigCallback listener;

    public McConfigResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ConfigCallback callback) {
        this.listener = callback;
    }

    @Override // android.os.ResultReceiver
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        // Reads the field once so the null check and the call use the same listener.
        ConfigCallback configCallback = this.listener;
        if (configCallback != null) {
            configCallback.onConfigMessage(resultCode, bundle);
        }
    }
}
