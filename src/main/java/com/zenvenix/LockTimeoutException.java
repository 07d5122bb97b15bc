package com.zenvenix;

/**
 * Thrown when a lock could not be had before the lock timeout ran out.
 */
public class LockTimeoutException extends TransactionException {
    public LockTimeoutException(String message) {
	super(message);
    }
}
