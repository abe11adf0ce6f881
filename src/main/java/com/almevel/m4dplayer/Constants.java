package com.almevel.m4dplayer;

public class Constants {
    /**
     * Duration kind a zone reports through the native JZone.getDurationType method.
     */
    public enum EDurationType {
        None,
        Slide,
        Media,
        Entered
    }

    /**
     * Flip setting a zone reports through the native JZone.getFlip method.
     */
    public enum EFlip {
        NOTHING,
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Label mode a zone reports through the native JZone.getLabelType method.
     */
    public enum ELabelType {
        eStatic,
        eBlink,
        eScrollH,
        eScrollV
    }

    /**
     * Layout mode a zone reports through the native JZone.getLayout method.
     */
    public enum ELayout {
        STRETCH,
        FIT,
        FILL
    }

    /**
     * Media kind a zone reports through the native JZone.getMediaType method.
     */
    public enum EMediaType {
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

    /**
     * Zone state reported by the native JZone.getStatus method.
     */
    public enum EStatus {
        None,
        Loading,
        Ready,
        Delayed,
        Starting,
        Running,
        Transition,
        Complete
    }
}
