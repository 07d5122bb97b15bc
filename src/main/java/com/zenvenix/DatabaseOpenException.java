package com.zenvenix;

/**
 * Thrown when an operation needs a database to be closed and it is open.
 */
public class DatabaseOpenException extends DatabaseException {
    public DatabaseOpenException(String message) {
	super(message);
    }
    public DatabaseOpenException(Database database) {
	super("The database \"" + database.getPath() + "\" is open.");
    }
}
