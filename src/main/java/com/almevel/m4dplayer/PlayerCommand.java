/*
 * Lists the seven command kinds a player can be given, as enum constants.
 */
package com.almevel.m4dplayer;

public enum PlayerCommand {
    Start,
    Stop,
    Update,
    Consolidate,
    InitInfos,
    Purge,
    Custom
}
