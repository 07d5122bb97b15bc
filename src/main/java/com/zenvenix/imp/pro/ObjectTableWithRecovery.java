/*
 * Repairs a database that needs recovery, only when it is open for writing: it rewrites the data
 * file header when commit is set, undoes object-table changes, rebuilds the allocation table,
 * resets modified-sector tracking, then writes the object-table and free-map headers.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseNeedsRecoveryException;

import java.io.File;
import java.io.IOException;

public class ObjectTableWithRecovery extends ObjectTable
{
  protected ObjectTableWithRecovery()
  {
    imAPro = true;
  }


  // Can be recovered only if opened R/W!  Otherwise throw an exception.
  //
  public void
  recoverDatabase( boolean writing,
                   boolean commit,
                   boolean used,
                   File ODIDataFile,
                   File ODIAllocFile,
                   File ODIOTFile ) throws IOException
  {
    final String msg =
        "\nThis database requires recovery.  It can be recovered only if it is open for update outside a transaction or if it is open within a transaction, it should be open for update and the transaction should be an update transaction.  Please open the database as required.";
    // A read-only open cannot repair anything, so the caller gets a DatabaseNeedsRecoveryException
    // carrying the data file path and the message above.
    if (!writing)
	throw new DatabaseNeedsRecoveryException( dataFilePathname, msg );

    // Write the good info into the headers.
    //
    if (commit)
	writeDataFileHeader(false);

    undoOTChanges(false);

    rebuildAllocationTable();

    // XOR of the set with itself clears every bit, and the count on the next line is reset to
    // match.
    modifiedSectors.xor(modifiedSectors);
    nModifiedSectors = 0;
    if (useFsync)
        OTFile.forceOutput();

    commitState = 1;

    proOrPSE = 2;

    writeOTFileHeader(false);

    freemap.writeHeader(false);
  }

} // ObjectTableWithRecovery
