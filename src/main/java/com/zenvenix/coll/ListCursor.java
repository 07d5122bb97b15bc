package com.zenvenix.coll;

/**
 * A cursor over a List (List.newListCursor).
 */
public interface ListCursor extends Cursor {
}
