/*
 * Java handle to a native object created during construction; reboot checks, screen-state checks,
 * XML parsing and the admin screen-control test all run in native code, and destroy or finalize
 * release the object and zero the handle.
 */
package com.almevel.m4dplayer;

public class JAdminPlayer {
    private int mNativePointer = initNativeAdminPlayerClass();

    private native void destroyNativeAdminPlayerClass();

    private native int initNativeAdminPlayerClass();

    public native boolean CheckReboot();

    public native EScreenState CheckScreenState();

    public native boolean ParseXml(String xml);

    public native boolean isAdminScreenControlAllowed(long tickCount);

    public void destroy() {
        this.destroyNativeAdminPlayerClass();
        this.mNativePointer = 0;
    }

    protected void finalize() {
        this.destroyNativeAdminPlayerClass();
        this.mNativePointer = 0;
    }

    public enum EScreenState {
        ScreenOff,
        ScreenOn,
        None
    }
}
