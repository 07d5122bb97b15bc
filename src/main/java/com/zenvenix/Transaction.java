package com.zenvenix;

/**
 * A transaction of the current session. All access to persistent objects happens inside one.
 * Types: 7 update, 6 read-only, 4 and 5 their non-blocking forms (1 and 2 are taken as the
 * old read-only and update codes).
 */
public abstract class Transaction {

    /**
     * Begins a transaction of the given type in the current session.
     */
    public static Transaction begin(int type) {
	return com.zenvenix.imp.Transaction.begin(type);
    }

    /**
     * The transaction in progress in the current session.
     */
    public static Transaction current() {
	return com.zenvenix.imp.Transaction.current();
    }

    public static boolean inTransaction() {
	return com.zenvenix.imp.Transaction.inTransaction();
    }

    public abstract void commit();

    /**
     * Commits, leaving the objects as the retain argument (ObjectStore.RETAIN_*) says.
     */
    public abstract void commit(int retain);

    public abstract void abort();

    public abstract void abort(int retain);

    public abstract void checkpoint();

    public abstract void checkpoint(int retain);

    public abstract int getType();

    public abstract Session getSession();

    public abstract boolean isActive();

    public abstract boolean isAborted();
}
