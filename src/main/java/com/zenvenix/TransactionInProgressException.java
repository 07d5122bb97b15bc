package com.zenvenix;

/**
 * Thrown when an operation needs no transaction in progress and there is one.
 */
public class TransactionInProgressException extends com.zenvenix.odmg.TransactionInProgressException {
    public TransactionInProgressException(String message) {
	super(message);
    }
    public TransactionInProgressException(Transaction transaction) {
	super(transaction);
    }
}
