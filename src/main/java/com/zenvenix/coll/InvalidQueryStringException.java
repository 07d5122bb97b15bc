package com.zenvenix.coll;

/**
 * Thrown when a query or path string cannot be translated.
 */
public class InvalidQueryStringException extends CollectionException {
    public InvalidQueryStringException(String message) {
        super(message);
    }
}
