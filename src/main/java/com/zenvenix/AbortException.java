/*
 * Builds a transaction-aborted exception that, if created while a transaction is active, aborts
 * that transaction right away, and can keep the exception that caused it.
 */
package com.zenvenix;

import com.zenvenix.odmg.TransactionAbortedException;

public class AbortException extends TransactionAbortedException {
	private Exception originalException;

	public AbortException(String msg, Exception originalException) {
		this(msg);
		this.originalException = originalException;
	}

	public AbortException(String msg) {
		super(msg);

		if (!Transaction.inTransaction())
			return;
		
		// Abort the current transaction before the exception propagates.
		try {
			Transaction.current().abort();
		} catch (Exception e) {
			// A failed abort becomes a fatal error that carries both messages.
			throw new FatalInternalException(msg + "\nGot the following exception while attempting to abort:\n" + e.getMessage());
		}
	}

	public Exception getOriginalException() {
		return originalException;
	}
}
