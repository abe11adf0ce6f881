/*
 * Orders Map entries by their String keys parsed as doubles, then by their Integer values when the
 * keys are equal.
 */
package com.almevel.m4dplayer.util;

import java.util.Comparator;
import java.util.Map;

class DoubleEntryComparator implements Comparator {

    public int compareEntries(Map.Entry entry1, Map.Entry entry2) {
        // A key that is not a number throws NumberFormatException. Double.compare places -0.0
        // before 0.0 and NaN after everything else.
        double key1 = Double.parseDouble((String) entry1.getKey());
        double key2 = Double.parseDouble((String)entry2.getKey());
        int result = Double.compare(key1, key2);
        if (result == 0) {
            result = ((Integer)entry1.getValue()).compareTo((Integer)entry2.getValue());
        }
        return result;
    }

    @Override
    public int compare(Object entry1, Object entry2) {
        return compareEntries((Map.Entry)entry1,(Map.Entry)entry2);

    }
}
