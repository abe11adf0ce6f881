/*
 * Pairs a status message with the date it applies to and keeps a reference to the owning watchdog
 * service.
 */
package com.almevel.m4dplayer;

import java.util.Date;

class DatedStatus
{
    final M4DWatchdogService owner;
    Date date;
    String message;
    public DatedStatus(M4DWatchdogService paramM4DWatchdogService, Date paramDate, String paramString)
    {
        this.owner = paramM4DWatchdogService;
        this.date = paramDate;
        this.message = paramString;
    }
}
