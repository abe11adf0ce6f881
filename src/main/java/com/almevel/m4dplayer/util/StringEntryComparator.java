package com.almevel.m4dplayer.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders entries by String key, case-sensitive and by char code, then by their Integer value.
 */
class StringEntryComparator implements Comparator {

    public int compareEntries(Map.Entry t, Map.Entry t1) {
        String key1 = (String)t.getKey();
        String key2 = (String)t1.getKey();
        int result = key1.compareTo(key2);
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
