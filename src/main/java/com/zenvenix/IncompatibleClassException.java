package com.zenvenix;

/**
 * Thrown when a class does not fit its stored schema.
 */
public class IncompatibleClassException extends SchemaException {
    public IncompatibleClassException(String message) {
	super(message);
    }
}
