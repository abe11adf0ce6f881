/*
 * Returns ModernPlatformHelper when the SDK level reported by SdkInt is at least UPSIDE_DOWN_CAKE
 * (API 34) or unknown; otherwise it falls back to PlatformFactory's default helper.
 */
package sdkinfo;

import android.os.Build;

import helper.PlatformHelper;

import modernhelper.ModernPlatformHelper;

import platform.PlatformFactory;

public class ApiLevelFactory extends PlatformFactory {
    // An unknown SDK level counts as new enough
    private final boolean isAtLeastSdk(int sdkLevel) {
        Integer num = SdkInt.SDK_INT;
        return num == null || num.intValue() >= sdkLevel;
    }

    @Override
    public PlatformHelper createPlatformHelper() {
        return isAtLeastSdk(Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? new ModernPlatformHelper() : super.createPlatformHelper();
    }
}
