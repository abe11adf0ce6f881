/*
 * Conditions that redeclare add, checkValues and setCheckMode as native methods of their own,
 * while still owning the native object that JConditions creates.
 */
package com.almevel.m4dplayer;

public class JDataSourceConditions extends JConditions {
    /**
     * Separate from the parent's private field; the parent's initializer runs first, and destroy
     * and finalize free this object before calling the parent's.
     */
    private int mNativePointer = this.createNativeDataSourceConditionsClass();

    native int createNativeDataSourceConditionsClass();

    native void destroyNativeDataSourceConditionsClass();

    public native void add(String key, String value);

    public native boolean checkValues(String[] values);

    public native void setCheckMode(String mode);

    public void destroy() {
        this.destroyNativeDataSourceConditionsClass();
        this.mNativePointer = 0;
        super.destroy();
    }

    protected void finalize() {
        this.destroyNativeDataSourceConditionsClass();
        this.mNativePointer = 0;
        super.finalize();
    }
}
