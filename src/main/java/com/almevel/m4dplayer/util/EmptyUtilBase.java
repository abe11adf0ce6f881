/*
 * An abstract class with no members, which cannot be instantiated.
 */
package com.almevel.m4dplayer.util;

public abstract class EmptyUtilBase {
}
