package com.almevel.m4dplayer;

import android.graphics.RectF;

/**
 * A rectangle in normalized coordinates (0 to 1 of the slide), built by the native engine through
 * the (left, top, right, bottom) constructor.
 */
public class SNormalizedRect extends RectF {

    public SNormalizedRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
}
