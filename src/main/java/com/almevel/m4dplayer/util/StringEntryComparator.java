/*
 * Orders Map entries by their String keys, using String.compareTo, then by their Integer values
 * when the keys are equal.
 */
package com.almevel.m4dplayer.util;

import java.util.Comparator;
import java.util.Map;

class StringEntryComparator implements Comparator {

    public int compareEntries(Map.Entry entry1, Map.Entry entry2) {
        String key1 = (String)entry1.getKey();
        String key2 = (String)entry2.getKey();
        // The comparison is case-sensitive and by UTF-16 code unit, so "B" sorts before "a". A
        // null key throws NullPointerException.
        int result = key1.compareTo(key2);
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
