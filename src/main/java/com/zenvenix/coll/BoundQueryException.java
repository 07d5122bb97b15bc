package com.zenvenix.coll;

/**
 * Thrown when the free variables of a bound query cannot be bound. The native error is mapped to this class in CollPeer.initialize.
 */
public class BoundQueryException extends CollectionException {
    public BoundQueryException(String message) {
        super(message);
    }
}
