/*
 * Exception signalling that a transaction is already in progress; one constructor sets a fixed
 * message, and the other passes a caller-supplied message to TransactionException.
 */
package com.zenvenix.odmg;

import com.zenvenix.Transaction;
import com.zenvenix.TransactionException;

/**
 *
 * There is a transaction in progress.
 */

public class TransactionInProgressException
    extends com.zenvenix.TransactionException {
  public TransactionInProgressException(Transaction odiTransaction) {
    super("There is a transaction in progress.");
  }

  public TransactionInProgressException(String message) {
    super(message);
  }
}
