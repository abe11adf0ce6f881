/*
 * Records a text span with start and end offsets, a label and an integer style, tied to a
 * PermissionChecker.
 */
package com.almevel.m4dplayer;

class SpanInfo
{
    final PermissionChecker owner;
    int start;
    int end;
    String label;
    int style;
    /**
     * Style defaults to 0.
     */
    private SpanInfo(PermissionChecker owner, int start, int end, String label)
    {
        this(owner, start, end, label, 0);
    }

    private SpanInfo(PermissionChecker owner, int start, int end, String label, int style)
    {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.label = label;
        this.style = style;
    }

    /**
     * An end of -1 marks a span given only a start.
     */
    private SpanInfo(PermissionChecker owner, int start, String label, int style)
    {
        this(owner, start, -1, label, style);
    }
}
