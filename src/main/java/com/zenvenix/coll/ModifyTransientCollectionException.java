package com.zenvenix.coll;

/**
 * Thrown on an attempt to modify a collection in the transient segment.
 */
public class ModifyTransientCollectionException extends CollectionException {
    public ModifyTransientCollectionException(String message) {
        super(message);
    }
}
