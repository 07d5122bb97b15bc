package com.zenvenix.coll;

/**
 * Thrown when a cursor is used with a collection it does not belong to. The native error is mapped to this class in CollPeer.initialize.
 */
public class InvalidCursorException extends CollectionException {
    public InvalidCursorException(String message) {
        super(message);
    }
}
