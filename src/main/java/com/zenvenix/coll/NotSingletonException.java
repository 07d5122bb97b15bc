package com.zenvenix.coll;

/**
 * Thrown when only() is called on a collection that does not hold exactly one element. The native error is mapped to this class in CollPeer.initialize.
 */
public class NotSingletonException extends CollectionException {
    public NotSingletonException(String message) {
        super(message);
    }
}
