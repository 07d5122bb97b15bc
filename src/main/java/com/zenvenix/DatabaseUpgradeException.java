package com.zenvenix;

/**
 * Thrown when a database can not be upgraded.
 */
public class DatabaseUpgradeException extends DatabaseException {
    public DatabaseUpgradeException(String message) {
	super(message);
    }
}
