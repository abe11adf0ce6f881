/*
 * Wraps a native zone through a handle supplied by the caller, exposing its media, layout,
 * geometry, border, label, browser and timing settings as native getters, plus a few state changes
 * such as setRunning, setCompleted and playAnimation. The class never creates or frees the native
 * object, and getSequenceZone wraps another native handle the same way. Only the external-video
 * flag lives in Java, and getExternal combines it with the native isExternal answer.
 */
package com.almevel.m4dplayer;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class JZone {
    public static final float BORDER_COEF = 4.5F;
    private int mNativePointer;
    /**
     * setExternalVideo only sets this flag and does not call native setExternal.
     */
    private boolean mExternalVideo;

    public JZone(int nativePointer) {
        this.mNativePointer = nativePointer;
        this.mExternalVideo = false;
    }

    public native String getMediaPath();

    public native boolean isSequential();

    public native boolean needTexturesRedrawing();

    public native void setExternal();

    public boolean getExternal() {
        // Once setExternalVideo has run, this returns true without the native call; otherwise the
        // answer comes from native isExternal.
        return this.mExternalVideo ? true : this.isExternal();
    }

    public int getNativePointer() {
        return this.mNativePointer;
    }

    public JZone getSequenceZone() {
        // A zero handle means there is no sequence zone, so null is returned; each call builds a
        // fresh JZone, whose Java external-video flag starts false.
        int pointer = this.getSequenceZonePointer();
        return pointer != 0 ? new JZone(pointer) : null;
    }

    public void setExternalVideo() {
        this.mExternalVideo = true;
    }

    public native int getSequenceZonePointer();

    private native boolean isExternal();

    public native void playAnimation(long startTickCount, long currentTickCount);

    public native void setRunning();

    public native void setCompleted();

    public native Constants.EStatus getStatus();

    public native void ensureAtLeastRunning();

    public native boolean isResponsive();

    public native void drawLabel(ByteBuffer buffer, int width, int height, boolean redraw);

    public native int getDuration();

    public native int getStartTickCount();

    public native boolean isBrowserSetByMedia();

    public native String getEndEvent();

    public native String getBrowserUrl();

    public native int getResolutionWidth();

    public native int getResolutionHeight();

    public native boolean getTypeWidget();

    public native boolean getAudioVideoMuted();

    public native boolean checkDataSourceHasChanged();

    public native boolean isAnimated();

    public native ConfigBase getAnimation();

    public native int getBrowserZoom();

    public native int getDelay();

    public native int getShowingDelay();

    public native int getImageBackgroundColor();

    public native Rect getCropping();

    public native Constants.EFlip getFlip();

    public native float getAngle();

    public native float getAlpha();

    public native String getHttpAuthUser();

    public native String getHttpAuthPassword();

    public native SNormalizedRect getTextureRect();

    public native SNormalizedRect getPaddingRect();

    public native SNormalizedRect getOutputRect();

    public native double getBorderAlpha();

    public native int getBorderColor();

    public native double getBorderThickness();

    public native boolean isCropped();

    public native boolean isScrollingToLeft();

    public native boolean isLocalFile();

    public native int getMediaWidth();

    public native int getMediaHeight();

    public native boolean hasMediaDuration();

    public native String getScriptJS();

    public native boolean needScriptJS();

    public native Constants.EMediaType getMediaType();

    public native Constants.EDurationType getDurationType();

    public native void switchDurationType(boolean useMediaDuration);

    public native Constants.ELayout getLayout();

    public native boolean hasTransition();

    public native String getTransition();

    public native int getError();

    public native String getMediaUrl();

    public native Constants.ELabelType getLabelType();

    public native int getLabelBackgroundColor();

    public native int getLabelTickCountOffset();

    public native int getLabelPeriod();

    public native int getLabelWidth();

    public native int getLabelHeight();

    public native double getRecordStartRenderTime(double renderTime);

    public native int getLatency();

    public native boolean hasExifDataRotation();
}
