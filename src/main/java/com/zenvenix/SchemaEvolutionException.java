package com.zenvenix;

/**
 * Thrown when a class can not be evolved to its new form.
 */
public class SchemaEvolutionException extends SchemaException {
    public SchemaEvolutionException(String message) {
	super(message);
    }
}
