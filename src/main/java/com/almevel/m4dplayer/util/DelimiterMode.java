/*
 * An enum of three constants with no fields or methods.
 */
package com.almevel.m4dplayer.util;

enum DelimiterMode {
    NONE,
    DELIMITED,
    NOT_DELIMITED
}
