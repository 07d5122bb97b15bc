package com.zenvenix.coll;

/**
 * A position in a collection. first and next move the cursor and return the element it then
 * stands on; more tells whether it stands on an element.
 */
public interface Cursor {
    Object first();
    Object next();
    boolean more();
    void delete();
}
