/*
 * Key/value pair whose value cannot be replaced, because setValue always throws.
 */
package com.zenvenix.util;

import com.zenvenix.imp.Utilities;

import java.util.Map;

class OSHashMapEntry<K, V> implements Map.Entry<K, V> {
    Object theKey;
    Object theValue;

    OSHashMapEntry(K key, V val) {
	theKey = key;
	theValue = val;
    }

    public K getKey() {
	return (K)theKey;
    }

    public V getValue() {
	return (V)theValue;
    }

    public V setValue(V o) {
	throw new UnsupportedOperationException("Map.Entry.setValue");
    }

    @Override
    public boolean equals(Object other) {
	if (other instanceof Map.Entry) {
	    Map.Entry e = (Map.Entry)other;
	    // Matches any Map.Entry whose key and value are equal to these, with null equal only to
	    // null.
	    return ((theKey == null) ? (e.getKey() == null) : theKey.equals(e.getKey())) &&
		((theValue == null) ? (e.getValue() == null) : theValue.equals(e.getValue()));
	}
	return false;
    }

    @Override
    public int hashCode() {
	// XORs the persistent hash codes of key and value, counting a null as 0.
	return ((theKey == null) ? 0 : Utilities.persistentHashcode(theKey)) ^
	    ((theValue == null) ? 0 : Utilities.persistentHashcode(theValue));
    }
}
