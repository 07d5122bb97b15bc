/*
 * Exception signalling that no transaction is in progress; one constructor sets a fixed message,
 * while the other hands a caller-supplied message to TransactionException.
 */
package com.zenvenix.odmg;

import com.zenvenix.Transaction;
import com.zenvenix.TransactionException;

/**
 * There is no transaction in progress.
 */

public class TransactionNotInProgressException
    extends com.zenvenix.TransactionException {
  public TransactionNotInProgressException(Transaction odiTransaction) {
    super("There is no transaction in progress.");
  }

  public TransactionNotInProgressException(String message) {
    super(message);
  }
}
