package com.almevel.m4dplayer;

/**
 * Media kind a zone reports through the native JZone.getMediaType method.
 */
public enum Constants$EMediaType {
    UnknownMedia,
    Image,
    Video,
    Audio,
    FlashDeprecated,
    Ppt,
    Pdf,
    Web,
    Streaming,
    Text,
    Slide,
    Folder
}
