package com.zenvenix;

/**
 * A TransactionSynchronization that does nothing, to extend where only some calls matter.
 */
public class BasicTransactionSynchronization implements TransactionSynchronization {
    public void afterBegin() {}
    public void beforeCompletion() {}
    public void afterCompletion(boolean committed) {}
}
