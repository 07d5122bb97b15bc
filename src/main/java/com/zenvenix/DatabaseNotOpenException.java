package com.zenvenix;

import com.zenvenix.odmg.DatabaseClosedException;

/**
 * <P>
 * Exception thrown when a required database is not open.
 * </P>
 */

public final class DatabaseNotOpenException extends DatabaseClosedException {


    /**
     * Builds the message from database.getPath(), so the database argument must not be null.
     */
    public DatabaseNotOpenException(Database database) { super("The database \"" + database.getPath() + "\" was not open."); }
    public DatabaseNotOpenException(String what) { super(what); }


}
