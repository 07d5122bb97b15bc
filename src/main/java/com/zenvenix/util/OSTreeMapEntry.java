/*
 * Holds one key and value pair taken from the tree. setValue always throws, so the pair can't
 * change after construction, and equality follows the Map.Entry rule.
 */
package com.zenvenix.util;

import com.zenvenix.imp.Utilities;

import java.util.Map;

class OSTreeMapEntry<K, V> implements Map.Entry<K, V>{

    private Object theKey, theValue;

    OSTreeMapEntry(Object key, Object value) {
        theKey = key;
        theValue = value;
    }

    public K getKey() {
        return (K)theKey;
    }

    public V getValue() {
        return (V)theValue;
    }

    public V setValue(V value) {
        // The mapped value within the tree can't be replaced through
        // this entry; use put() on the map instead.
        throw new UnsupportedOperationException("Map.Entry.setValue");
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Map.Entry) {
            Map.Entry e = (Map.Entry) o;
            return ((theKey == null ? e.getKey() == null
                                    : theKey.equals(e.getKey()))
                    && (theValue == null ? e.getValue() == null
                                : theValue.equals(e.getValue())));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the persistent hashcodes with XOR, treating null as 0.
        return (theKey   == null ? 0 : Utilities.persistentHashcode(theKey)) ^
               (theValue == null ? 0 : Utilities.persistentHashcode(theValue));
    }

}
