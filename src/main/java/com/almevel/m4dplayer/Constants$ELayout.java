package com.almevel.m4dplayer;

/**
 * Layout mode a zone reports through the native JZone.getLayout method.
 */
public enum Constants$ELayout {
    STRETCH,
    FIT,
    FILL
}
