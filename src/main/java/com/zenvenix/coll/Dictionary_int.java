package com.zenvenix.coll;

/**
 * A collection whose values are keyed by int.
 */
public interface Dictionary_int extends Collection {
    boolean contains(int key, Object value);
    int countValues(int key);
    void insert(int key, Object value);
    Object pick(int key);
    void remove(int key, Object value);
    Object removeValue(int key, int which);
    int retrieveKey(Cursor cursor);
    void set(Dictionary_int value);
}
