package com.zenvenix;

import com.zenvenix.odmg.DatabaseIsReadOnlyException;

/**
 * Exception raised when there is an attempt to modify a database that was not opened for update.
 */

public final class UpdateReadOnlyException extends DatabaseIsReadOnlyException  {

  /**
   *Constructs an UpdateReadOnlyException with the database that is read-only.
   *@param db the database that is read-only.
   */
	public UpdateReadOnlyException( Database db) {
    // db must be non-null, since its path is read while building the message.
    super( "An attempt was made to modify the contents of database: " + db.getPath() +
      " even though the database was not opened for update.");
	}

  /**
   *Constructs an UpdateReadOnlyException with the given message.
   */

  public UpdateReadOnlyException(String msg) {    super( msg );  }
}
