package com.zenvenix;

/**
 * Thrown when another process holds the lock on a database.
 */
public class DatabaseLockedException extends DatabaseException {
    public DatabaseLockedException(String message) {
	super(message);
    }
    public DatabaseLockedException(String pathname, boolean inUse) {
	super("The database \"" + pathname + "\" is " + (inUse ? "in use by another process." : "locked."));
    }
}
