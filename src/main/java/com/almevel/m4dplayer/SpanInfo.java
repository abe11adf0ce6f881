package com.almevel.m4dplayer;

/**
 * Holds a labelled range and a style. Constructors without a style use 0, and the three-value one
 * stores -1 as end.
 */
class SpanInfo
{
    final PermissionChecker owner;
    int start;
    int end;
    String label;
    int style;
    private SpanInfo(PermissionChecker paramPermissionChecker, int paramInt1, int paramInt2, String paramString)
    {
        this(paramPermissionChecker, paramInt1, paramInt2, paramString, 0);
    }

    private SpanInfo(PermissionChecker paramPermissionChecker, int paramInt1, int paramInt2, String paramString, int paramInt3)
    {
        this.owner = paramPermissionChecker;
        this.start = paramInt1;
        this.end = paramInt2;
        this.label = paramString;
        this.style = paramInt3;
    }

    private SpanInfo(PermissionChecker paramPermissionChecker, int paramInt1, String paramString, int paramInt2)
    {
        this(paramPermissionChecker, paramInt1, -1, paramString, paramInt2);
    }
}
