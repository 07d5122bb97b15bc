package com.zenvenix;

/**
 * Thrown when the schema of a database does not fit the classes.
 */
public class SchemaException extends ObjectStoreException {
    public SchemaException(String message) {
	super(message);
    }
}
