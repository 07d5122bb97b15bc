package com.zenvenix;

/**
 * Thrown when an operation needs a transaction in progress and there is none.
 */
public class NoTransactionInProgressException extends com.zenvenix.odmg.TransactionNotInProgressException {
    public NoTransactionInProgressException() {
	super("There is no transaction in progress.");
    }

    public NoTransactionInProgressException(String message) {
	super(message);
    }
}
