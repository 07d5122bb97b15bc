/*
 * Adds positional access to an ordered Collection, at either end, by int index, or by Cursor.
 */
package com.zenvenix.coll;

/**
 * An ordered collection, addressed by position or by cursor.
 */
public interface List extends Collection {
    void insertFirst(Object element);
    void insertLast(Object element);
    /**
     * Each insert, remove, replace and retrieve that takes an int index has a twin that takes a
     * Cursor.
     */
    void insertAfter(Object element, int index);
    void insertAfter(Object element, Cursor cursor);
    void insertBefore(Object element, int index);
    void insertBefore(Object element, Cursor cursor);

    Object removeFirst();
    Object removeLast();
    void removeAt(int index);
    void removeAt(Cursor cursor);

    void replaceAt(Object element, int index);
    void replaceAt(Object element, Cursor cursor);

    Object retrieve(int index);
    Object retrieve(Cursor cursor);
    Object retrieveFirst();
    Object retrieveLast();

    /**
     * Compares against another List; equals(Collection) is still inherited beside it.
     */
    boolean orderedEqual(List list);
    ListCursor newListCursor(int switches);
}
