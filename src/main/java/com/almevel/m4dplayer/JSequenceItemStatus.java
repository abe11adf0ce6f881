/*
 * Reads a native sequence item's index, slide duration, tick counts and transition status through
 * a caller-supplied handle that it never creates or frees; only the transition start tick can be
 * set.
 */
package com.almevel.m4dplayer;

public class JSequenceItemStatus {
    private int mNativePointer;

    public JSequenceItemStatus(int nativePointer) {
        this.mNativePointer = nativePointer;
    }

    public native long getIndex();

    public native long getSlideDuration();

    public native long getStartTickCount();

    public native long getTransitionStartTickCount();

    public native int getTransitionStatus();

    public native void setTransitionStartTickCount(long tickCount);
}
