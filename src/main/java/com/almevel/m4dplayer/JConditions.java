/*
 * Java handle to a native conditions object created during construction; key/value pairs and a
 * check mode are passed in, checkValues tests a string array, and destroy or finalize release the
 * object and zero the handle.
 */
package com.almevel.m4dplayer;

public class JConditions {
    private int mNativePointer = createNativeConditionsClass();

    private native int createNativeConditionsClass();

    private native void destroyNativeConditionsClass();

    public native void add(String key, String value);

    public native boolean checkValues(String[] values);

    public native void setCheckMode(String mode);

    public void destroy() {
        this.destroyNativeConditionsClass();
        this.mNativePointer = 0;
    }

    protected void finalize() {
        this.destroyNativeConditionsClass();
        this.mNativePointer = 0;
    }
}
