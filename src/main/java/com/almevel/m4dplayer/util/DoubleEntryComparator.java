package com.almevel.m4dplayer.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders entries by their key parsed as a double, then by their Integer value. A non-numeric key
 * throws NumberFormatException.
 */
class DoubleEntryComparator implements Comparator {

    public int compareEntries(Map.Entry t, Map.Entry t1) {
        double key1 = Double.parseDouble((String) t.getKey());
        double key2 = Double.parseDouble((String)t1.getKey());
        // Double.compare puts NaN after every number and ranks -0.0 below 0.0.
        int result = Double.compare(key1, key2);
        if (result == 0) {
            result = ((Integer)t.getValue()).compareTo((Integer)t1.getValue());
        }
        return result;
    }

    @Override
    public int compare(Object t, Object t1) {
        return compareEntries((Map.Entry)t,(Map.Entry)t1);

    }
}
