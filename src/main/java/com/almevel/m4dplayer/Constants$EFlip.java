package com.almevel.m4dplayer;

/**
 * Flip setting a zone reports through the native JZone.getFlip method.
 */
public enum Constants$EFlip {
    NOTHING,
    HORIZONTAL,
    VERTICAL
}
