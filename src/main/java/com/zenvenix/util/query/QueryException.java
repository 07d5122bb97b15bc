package com.zenvenix.util.query;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when a query, free variable binding or ordering specification is invalid.
 */
public class QueryException extends ObjectStoreException {
    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
