/*
 * Exception reporting that the current transaction was aborted, with either a fixed message or one
 * supplied by the caller.
 */
package com.zenvenix.odmg;

import com.zenvenix.Transaction;
import com.zenvenix.TransactionException;

/**
 *
 * The current ODMG transaction was aborted.
 */

public class TransactionAbortedException
    extends com.zenvenix.TransactionException {
  public TransactionAbortedException(Transaction odiTransaction) {
    super("The current transaction was aborted.");
    // Building this exception aborts the given transaction right away, before anything throws it.
    odiTransaction.abort();
  }

  public TransactionAbortedException(String message) {
    super(message);
  }
}
