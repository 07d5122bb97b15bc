/*
 * Immutable key/value pair whose equals and hashCode follow the Map.Entry rules, so it equals any
 * other entry with an equal key and value.
 */
package com.zenvenix.util;

import java.util.Map;

/**
 * Key/value pair handed out by a TypedMap entry iterator; it is a copy, so setValue is refused.
 */
class TypedMapEntry implements Map.Entry {
    private final Object key;
    private final Object value;

    TypedMapEntry(Object key, Object value) {
	this.key = key;
	this.value = value;
    }

    public Object getKey() {
	return key;
    }

    public Object getValue() {
	return value;
    }

    public Object setValue(Object v) {
	throw new UnsupportedOperationException("Map.Entry.setValue");
    }

    public boolean equals(Object o) {
	if (!(o instanceof Map.Entry))
	    return false;
	Map.Entry e = (Map.Entry) o;
	return (key == null ? e.getKey() == null : key.equals(e.getKey()))
	    && (value == null ? e.getValue() == null : value.equals(e.getValue()));
    }

    public int hashCode() {
	// XOR of the key and value hashes, with null counting as 0; for example, a null key with value
	// v hashes to v.hashCode().
	return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
}
