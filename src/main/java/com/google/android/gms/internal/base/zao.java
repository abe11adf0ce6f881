/*
 * Registers a broadcast receiver, using the flags overload of registerReceiver when zan.zaa()
 * returns true and the plain two-argument overload otherwise.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public final class zao extends ContextCompat {
    @ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent zaa(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (zan.zaa()) {
            // zan.zaa() is called a second time here; the flags are Context.RECEIVER_EXPORTED if
            // it returns true again, otherwise 0.
            return context.registerReceiver(broadcastReceiver, intentFilter, true != zan.zaa() ? 0 : Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
