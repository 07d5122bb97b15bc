/*
 * Wires transaction control to the server's object table. serverBegin starts the table transaction
 * and then takes a fresh id from the server's counter, and serverAfterBegin marks any current
 * database in use. Checkpoint commits with prepared set to true and then begins again. The static
 * assure helpers check the current com.zenvenix.Transaction rather than this instance.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class Transaction extends com.zenvenix.imp.Transaction {
  Server sv;
  long currentTransactionId;

  public void serverBegin() {
     sv.objectTable.begin(type); 
     // The id is taken only after objectTable.begin returns, so a begin that throws uses up no id.
     currentTransactionId = sv.allocateTransactionId();
  }
  public void serverAfterBegin() {
  	if (sv.currentDatabase != null) sv.currentDatabase.makeInUse();
  }
  public boolean serverPrepare() {
     throw new ObjectStoreException("two phase commit is not implemented");
  }
  public void serverCommit(boolean prepared) {
     // Any call with prepared false reaches serverPrepare, which always throws, so only a prepared
     // commit, as from serverCheckpoint, reaches the object table.
     if (!prepared) serverPrepare();
     try {
        sv.objectTable.commit();
     } catch (IOException ioe) { sv.IOFailure(ioe); }
  }
  public void serverAbort() {
     try {
        // An IOException here becomes a FatalInternalException rather than the AbortException
        // built by IOFailure.
        sv.objectTable.abort(); // stuff reverted in this routine
     } catch (IOException ioe) { throw new FatalInternalException("IOException inside abort"); }
  }
  public void serverCheckpoint() {
     serverCommit(true);
  }
  public void serverAfterCheckpoint() {
     // The new transaction after a checkpoint gets its own id, the old one plus one.
     serverBegin();
     serverAfterBegin();
  }
  // returns true if we failed to grab some lock quickly for this transaction

  public boolean serverHasLockContention() {
     return false;
  }

  public long getCurrentTransactionId() {return currentTransactionId;}

  // support methods that don't depend on having the instance
 
    static void
        assureNone(String operation) 
	{
	// These static checks use the current com.zenvenix.Transaction, not this instance.
	if (inTransaction())
	    throw new TransactionInProgressException("Attempt to " 
							     + operation + 
			      " with a transaction in progress.");
	}

    static void
        assure(String operation) 
	{
	if (!inTransaction())
	    throw new NoTransactionInProgressException("Attempt to " 
							       + operation + 
				" without a transaction in progress.");
	}


    static void
        assureUpdate(String operation) 
	{
	assure(operation);
	int tt = com.zenvenix.Transaction.current().getType();
	// Only types 7 and 4 pass; every other type counts as read-only here.
	if (tt != 7 && tt != 4)
	    throw new UpdateReadOnlyException("Attempt to " 
								  + operation 
								  + " without an" + 
				  " update transaction in progress.");
	}

  // constructor 

  Transaction(Server sv, int theType, ObjectManager om) {
     super(theType, om);
     this.sv = sv;
  }
}
