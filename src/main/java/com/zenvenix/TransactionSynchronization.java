package com.zenvenix;

/**
 * Registered with a session to be told when its transactions begin and end.
 */
public interface TransactionSynchronization {
    void afterBegin();

    void beforeCompletion();

    void afterCompletion(boolean committed);
}
