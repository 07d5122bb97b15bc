package com.zenvenix;

/**
 * Thrown when a persistent type summary can not be loaded.
 */
public class InvalidSummaryException extends SchemaException {
    public InvalidSummaryException(String summaryName, String message) {
	super("The summary " + summaryName + " is not valid: " + message);
    }
}
