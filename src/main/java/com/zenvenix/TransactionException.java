package com.zenvenix;

/**
 * Thrown when a transaction operation can not be carried out.
 */
public class TransactionException extends ObjectStoreException {
    public TransactionException(String message) {
	super(message);
    }
}
