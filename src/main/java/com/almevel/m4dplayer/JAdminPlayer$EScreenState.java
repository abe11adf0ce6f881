package com.almevel.m4dplayer;

/**
 * Screen state returned by the native JAdminPlayer.CheckScreenState method.
 */
public enum JAdminPlayer$EScreenState {
    ScreenOff,
    ScreenOn,
    None
}
