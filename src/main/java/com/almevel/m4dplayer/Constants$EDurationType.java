package com.almevel.m4dplayer;

/**
 * Duration kind a zone reports through the native JZone.getDurationType method.
 */
public enum Constants$EDurationType {
    None,
    Slide,
    Media,
    Entered
}
