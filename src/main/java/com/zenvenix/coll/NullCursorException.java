package com.zenvenix.coll;

/**
 * Thrown when a cursor is used that is not positioned at an element. The native error is mapped to this class in CollPeer.initialize.
 */
public class NullCursorException extends CollectionException {
    public NullCursorException(String message) {
        super(message);
    }
}
