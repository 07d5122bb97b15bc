package com.zenvenix;

/**
 * Thrown when an enumerator is used after the transaction it was made in was aborted.
 */
public class StaleEnumeratorException extends ObjectStoreException {
    public StaleEnumeratorException() {
	super("The transaction of this enumerator was aborted or closed.");
    }
}
