package com.almevel.m4dplayer;

/**
 * Label mode a zone reports through the native JZone.getLabelType method.
 */
public enum Constants$ELabelType {
    eStatic,
    eBlink,
    eScrollH,
    eScrollV
}
