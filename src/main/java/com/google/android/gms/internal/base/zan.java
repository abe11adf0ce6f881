package com.google.android.gms.internal.base;

import android.os.Build;

public final class zan {
    /**
     * Whether receivers are registered with export flags (SDK level 33 and later).
     */
    public static boolean zaa() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
