package com.almevel.m4dplayer;

/**
 * Zone state reported by the native JZone.getStatus method.
 */
public enum Constants$EStatus {
    None,
    Loading,
    Ready,
    Delayed,
    Starting,
    Running,
    Transition,
    Complete
}
