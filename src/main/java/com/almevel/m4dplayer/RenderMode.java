package com.almevel.m4dplayer;

/**
 * Allowed render modes.
 */
public enum RenderMode {
    /**
     * Use OpenGL rendering.
     */
    OpenGL,
    /**
     * Use an external player.
     */
    External,
    /**
     * Force the use of an external player.
     */
    ExternalForced
}
