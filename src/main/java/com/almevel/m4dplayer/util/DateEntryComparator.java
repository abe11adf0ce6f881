/*
 * Orders Map entries by their String keys parsed as date-times, breaking ties by comparing the
 * Integer values. If either key fails to parse, the pair is compared as plain strings instead.
 */
package com.almevel.m4dplayer.util;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Map;

class DateEntryComparator implements Comparator {

    public int compareEntries(Map.Entry entry1, Map.Entry entry2) {
        int result;
        try {
            result = Util.stringToDateTime((String) entry1.getKey()).compareTo(Util.stringToDateTime((String) entry2.getKey()));
            if (result == 0) {
                result = ((Integer)entry1.getValue()).compareTo((Integer)entry2.getValue());
            }
        } catch (ParseException e) {
            // This fallback applies to each pair separately: a ParseException from either key
            // sends both keys to the string comparison.
            result = (new StringEntryComparator()).compareEntries(entry1, entry2);
        }
        return result;
    }

    @Override
    public int compare(Object entry1, Object entry2) {
        return compareEntries((Map.Entry)entry1,(Map.Entry)entry2);

    }
}
