package com.almevel.m4dplayer.util;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their key parsed as a date-time, then by their Integer value.
 */
class DateEntryComparator implements Comparator {

    public int compareEntries(Map.Entry t, Map.Entry t1) {
        int result;
        try {
            result = Util.stringToDateTime((String) t.getKey()).compareTo(Util.stringToDateTime((String) t1.getKey()));
            if (result == 0) {
                result = ((Integer)t.getValue()).compareTo((Integer)t1.getValue());
            }
        } catch (ParseException e) {
            // If either key fails to parse, the whole pair falls back to plain string ordering.
            result = (new StringEntryComparator()).compareEntries(t, t1);
        }
        return result;
    }

    @Override
    public int compare(Object t, Object t1) {
        return compareEntries((Map.Entry)t,(Map.Entry)t1);

    }
}
