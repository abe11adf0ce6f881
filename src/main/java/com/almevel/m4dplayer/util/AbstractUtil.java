/*
 * Abstract base type that declares no members and adds no behavior.
 */
package com.almevel.m4dplayer.util;

public abstract class AbstractUtil {
}
