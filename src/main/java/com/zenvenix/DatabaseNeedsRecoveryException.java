package com.zenvenix;

/**
 * Thrown when a database was left by a crash during commit and needs recovery.
 */
public class DatabaseNeedsRecoveryException extends DatabaseException {
    public DatabaseNeedsRecoveryException(String pathname, String message) {
	super("The database \"" + pathname + "\" needs recovery: " + message);
    }
}
