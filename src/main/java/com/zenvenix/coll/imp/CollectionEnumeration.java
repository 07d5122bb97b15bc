package com.zenvenix.coll.imp;

import com.zenvenix.coll.Cursor;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates a collection through a native cursor, which is deleted once the last element has
 * been handed out.
 */
class CollectionEnumeration implements Enumeration {
    private Cursor cursor;
    private Object current;

    CollectionEnumeration(CollPeer coll) {
        cursor = coll.newCursor(0);
        current = cursor.first();
        closeIfDone();
    }

    public boolean hasMoreElements() {
        return cursor != null;
    }

    public Object nextElement() {
        if (cursor == null)
            throw new NoSuchElementException();
        Object element = current;
        current = cursor.next();
        closeIfDone();
        return element;
    }

    private void closeIfDone() {
        if (!cursor.more()) {
            cursor.delete();
            cursor = null;
            current = null;
        }
    }
}
