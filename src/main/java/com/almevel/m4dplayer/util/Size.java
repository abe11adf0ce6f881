/*
 * Plain mutable pair of int dimensions, both 0 until set.
 */
package com.almevel.m4dplayer.util;

public class Size {
    public int width;
    public int height;
}
