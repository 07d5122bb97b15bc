/*
 * Drives a session's transaction lifecycle over an ObjectManager and abstract server hooks. begin
 * maps legacy types, refuses a second transaction on the same ObjectManager, has theom.sv make
 * one, and runs serverBegin, om.begin and serverAfterBegin in that order. Commit, checkpoint and
 * abort each lock the ObjectManager and check that this is its current transaction. Each then
 * pairs the local om step with the matching server call and runs the after-completion handlers;
 * unexpected commit or checkpoint failures are wrapped in AbortException. Static helpers read or
 * set the current session's default retain values and priority, and subclasses supply the server
 * calls.
 */
package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public abstract class Transaction extends com.zenvenix.Transaction {

    // Legacy transaction types, mapped to current types by begin()

    private final static int OLD_READONLY = 1;
    private final static int OLD_UPDATE = 2;

    // Commit phases

    protected final static int ONEPHASE = 0;
    /**
     * ONEPHASE runs om.commit and serverCommit(true); PREPAREPHASE runs om.commit and
     * serverPrepare; FINALPHASE skips om.commit and calls serverCommit(false).
     */
    protected final static int PREPAREPHASE = 1;
    protected final static int FINALPHASE = 2;
    
    // Transaction type (accessed via getType())

    public int type;

 // Various transaction states:

    /* transaction was explicitly aborted */
    boolean aborted = false;

    /* abort is in progress */
    private boolean abortInProgress = false;

    /* Transaction is currently doing a commit/checkpoint */
    boolean commitOrCheckpointInProgress = false;

    /**
     * Set true only when a prepare-phase call finishes, even by exception; any other commit or
     * checkpoint call resets it.
     */
    protected boolean prepared = false;

    /* Object Manager that this transaction belongs to. */
    protected ObjectManager om;

    int foo;

    /**
     * Legacy types 1 and 2 become 6 and 7 before validation, so only 4 to 7 pass. The tx check,
     * creation and beginInternal all run under one lock on the ObjectManager.
     */
    public static com.zenvenix.Transaction begin(int type) {

        // Map legacy transaction types
        if (type == OLD_READONLY) {
            type = 6;
        }
        else if (type == OLD_UPDATE) {
            type = 7;
        }

        ObjectManager theom = ObjectManager.assureCurrent();

        Transaction result;

        synchronized (theom) {
            if (theom.tx != null) {
                throw new TransactionInProgressException(theom.tx);
            }
            checkTransactionType(type);
            result = theom.sv.makeTransaction(type);
            // Always asks for optimistic mode; beginInternal may turn it off.
            result.beginInternal(true); 
        }

        return result;
    }

    private static void checkTransactionType(int txnType) {
        switch (txnType) {
            case 4:
            case 5:
            case 6:
            case 7:
            break;
            default:
                throw new IllegalArgumentException("Invalid transaction type: " + txnType);
        }
    }

    /**
     * Optimism is kept only when barriers are not left down across transactions. Only an
     * ObjectStoreException triggers cleanup: if om.tx was already set, the server transaction is
     * aborted and om.tx cleared before the exception is rethrown.
     */
    public void beginInternal(boolean optimistic)
    {
        if (optimistic) {
            optimistic = !om.sv.leaveBarriersDownAcrossTransactions();
        }

        try {
            serverBegin();
            om.begin(this, optimistic);
            serverAfterBegin();
        } catch (ObjectStoreException e) {
            // if begin fails, abort the server transaction and rethrow
            if (om.tx != null) {
                serverAbort();
                om.tx = null;
            }
            throw e;
        }
    }

    public static com.zenvenix.Transaction current()
    {
        Transaction t = ObjectManager.assureCurrent().tx;
        if (t == null) {
            throw new NoTransactionInProgressException();
        } else {
            return t;
        }

    }

    /**
     * Checks isInitialized before calling assureCurrent and returns false when the ObjectManager
     * is not initialized.
     */
    public static boolean inTransaction ()
    {
        if (!ObjectManager.isInitialized())
            return false;

        if ( (ObjectManager.assureCurrent()).tx == null)
            return false;

        return true;
    }


    public void commit()
    {
        commitInternal(om.defaultCommitRetain);
    }

   /**
    * retain goes through ObjectManager.checkRetain first; the no-argument form passes the session
    * default straight to commitInternal.
    */
   public void commit(int retain) {
       ObjectManager.checkRetain(retain, true, true);
       commitInternal(retain);
   }


   void commitInternal (int retain)
    {
        doCommitOrCheckpoint(retain, false, 0);
    }

  /**
   * Holds the lock returned by checkCurrent for the whole step. A checkpoint runs om.commit,
   * serverCheckpoint and om.finalizeCommit, fires the handlers with true, then begins the next
   * transaction on this same object. A plain commit goes through doPhasedCommit.
   */
  protected void doCommitOrCheckpoint(int retain, boolean isCheckpoint,
                                    int phase)
  {
      synchronized (om.checkCurrent()) {

          assureThisTransaction();

          this.foo = 0;

          try {
              this.commitOrCheckpointInProgress = true;
              if (isCheckpoint) {

                  // phase is ignored on checkpoints
                  
                  om.commit(retain);
                  serverCheckpoint();
                  om.finalizeCommit(retain);
                  om.callAfterCompletionHandlers(true);
                  // begin the next transaction; never optimistic for retain 3
                  boolean optimistic = !isCheckpoint || (retain != 3);
                  // If we're leaving barriers down across transactions, then make sure
                  // we don't turn optimism back on.
                  if (optimistic) {
                      optimistic = !om.sv.leaveBarriersDownAcrossTransactions();
                  }
                  // In this branch isCheckpoint is always true, so optimism depends on retain != 3
                  // and the barrier setting. For example, retain 2 with barriers not left down
                  // begins optimistically, while retain 3 never does.
                  om.begin(this, optimistic);
                  serverAfterCheckpoint();
              } else {

                  doPhasedCommit(retain, phase);

                  om.callAfterCompletionHandlers(true);
              }
          } catch (FatalException fe) {
              throw fe;
          } catch (AbortException ae) {
              throw ae;
          } catch (Exception re) {
              // Matched by class name only, ignoring case. Such exceptions propagate unwrapped,
              // just like FatalException and AbortException.
              if (re.getClass().getName().equalsIgnoreCase(
                "com.zenvenix.xa.imp.InternalXAException")) 
              {
                  // Internal XA exceptions are rethrown unchanged
                  throw (RuntimeException)re;
              }

              // The original stack trace is written into the message text, and the exception is
              // also kept as the cause.
              ByteArrayOutputStream bas = new ByteArrayOutputStream();
              PrintWriter pw = new PrintWriter(bas);
              re.printStackTrace(pw);
              pw.flush();

              throw new AbortException(
                  "An exception occurred during a " + (isCheckpoint ? "checkpoint" : "commit") + ".\n"  +
                  "Stack trace at point of original failure:\n" +
                  "*****************************************\n" +
                  bas +
                  "*****************************************\n",
                  re);
          } finally {
              // After a prepare phase the in-progress flag stays set, even on failure, until a
              // later non-prepare call clears it.
              if (phase == PREPAREPHASE) {
                  this.prepared = true;
              } else {
                  this.prepared = false;
                  this.commitOrCheckpointInProgress = false;
              }
          }
      }
  }
  
   /**
    * retain 5 is treated as 4, with objects forgotten after finalizeCommit. With PREPAREPHASE,
    * finalizeCommit runs only if serverPrepare returned true. With FINALPHASE, om.commit is
    * skipped and finalizeCommit always follows serverCommit(false).
    */
   private void doPhasedCommit(int retain, int phase) {
       
       boolean forget = retain == 5;
       
       if (forget) {
           retain = 4;
       }

       if (phase != FINALPHASE) {
           om.commit(retain);
       }
           
       boolean prepareOk = false;
       
       if (phase == PREPAREPHASE) {
           prepareOk = serverPrepare();
       } else {
           serverCommit(phase == ONEPHASE);
       }
       if (phase != PREPAREPHASE || prepareOk) {
           om.finalizeCommit(retain);
        // Now get rid of the objects remotely if necessary.
           if(forget)
           {
            om.forgetObjectsInDatabase(null, false, true);
           }
       }
   }
   
   
   public void abort() {
       abort(om.defaultAbortRetain);
   }

   /**
    * Abort a transaction.
    */

   public void abort(int retain)
   {
       // Returns early on re-entry, for example when an after-completion handler calls abort,
       // since the flag is still set while the handlers run; in that case retain is not checked.
       if (abortInProgress) {
           return;
       }
       ObjectManager.checkRetain(retain, true, true);

       synchronized (om.checkCurrent()) {

           assureThisTransaction();

           try {

               // This flag indicates an abort is now running.
               this.abortInProgress = true;

               // The server abort comes before the local om.abort, the reverse of commit's
               // local-then-server order.
               serverAbort();

               // Abort locally.

               boolean forget = retain == 5;
               
               if (forget) {
                   retain = 4;
               }

               om.abort(retain);

               if (forget) {
                   om.forgetObjectsInDatabase(null,false,true);
               }

           } finally {
               // Runs even if serverAbort or om.abort throws, and aborted becomes true either way.
               om.callAfterCompletionHandlers(false);

               this.abortInProgress = false;

               // Now the transaction is aborted.
               this.aborted = true;
           }
       } //synchronized
       
   }

   public void checkpoint()
   {
       checkpoint(om.defaultCommitRetain);
   }

   /**
    * Retain 1 and 2 are unchanged and 4 and 5 become 2. Retain 3 becomes 2 when whichProduct() is
    * 3, unless com.zenvenix.checkpointREADONLY is "true".
    */
   public void checkpoint(int retain) {
       switch(retain) {
           case 1:
           case 2:
               break;
           case 3:
               ObjectManager om = this.om;
               // The product and the property are read only for retain 3. Boolean.valueOf ignores
               // case, so only "true" in any letter case keeps retain 3.
               if (ObjectManager.whichProduct() == 3 &&
                   !Boolean.valueOf(om.getProperty("com.zenvenix.checkpointREADONLY", "false")).booleanValue()) {
                   retain = 2;
               }
               break;
           case 4:
           case 5:
               retain = 2;
               break;
           default:
               throw new IllegalArgumentException("Invalid retain argument to Transaction.checkpoint(): " + ObjectManager.retainTypeName(retain));
       }
       // Phase 0 is passed, but the checkpoint branch ignores it.
       doCommitOrCheckpoint(retain, true, 0);
   }

   /**
    *
    * Sets the default retain parameter for both abort and commit.
    *
    * @param retain
    */

  public static void setDefaultRetain(int retain) {
   // Both defaults change together under the session lock; the instance commit() and abort()
   // methods read them at call time.
   ObjectManager theom = ObjectManager.assureCurrent();

   synchronized (theom) {
       ObjectManager.checkRetain(retain, true, true);
       theom.defaultAbortRetain = retain;
       theom.defaultCommitRetain = retain;
   }
  }

   /**
    *
    * The session method for setting the default retain parameter for abort.
    *
    * @param retain
    */

  public static void setDefaultAbortRetain(int retain) {
   ObjectManager theom = ObjectManager.assureCurrent();

   synchronized (theom) {
       ObjectManager.checkRetain(retain, true, true);
       theom.defaultAbortRetain = retain;
   }
  }

   /**
    *
    * The session method for setting the default retain parameter for commit
    *
    * @param retain
    */

  public static void setDefaultCommitRetain(int retain) {
   ObjectManager theom = ObjectManager.assureCurrent();
   
   synchronized (theom) {
       ObjectManager.checkRetain(retain, true, true);
       theom.defaultCommitRetain = retain;
   }
  }


    /**
     * Unlike getTypeInternal, this throws if this is not the session's current transaction.
     */
    public int getType()
    {
        synchronized (om.checkCurrent()) {
            assureThisTransaction();
            return type;
        }
    }

    protected int getTypeInternal() {
        // Unsynchronized internal access.
        return type;
    }

    /**
     * Static: after assureTransaction, it asks whichever transaction is current on the session to
     * query the server.
     */
    public static boolean hasLockContention()
    {
        ObjectManager theom = ObjectManager.assureCurrent();
        synchronized(theom)
        {
            assureTransaction();
            return
                (theom.tx).serverHasLockContention();
        }
    }

    public static int getPriority()
    {
        ObjectManager theom = ObjectManager.assureCurrent();
        synchronized(theom)
        {
            return theom.sv.serverGetTransactionPriority();
        }
    }

    public static void setPriority(int priority)
    {
        // The range check runs before any session lookup.
        if (priority < 0 || priority > 65535) {
            throw
                new IllegalArgumentException("Illegal priority argument to Transaction.setPriority: " + priority);
        }

        ObjectManager theom = ObjectManager.assureCurrent();
        synchronized(theom)
        {
            theom.sv.serverSetTransactionPriority(priority);
        }
    }
    
    /**
     * The ObjectManager itself is the Session returned, and it is read under its own lock.
     */
    public Session getSession() {
        
        // null when the session is no longer active
                                          
        synchronized(om) {
         
            if(om.isActive()) {
                return om;
            }
            else {
                return null;
            }
        }
    }

    public abstract long getCurrentTransactionId();
    
    /**
     *
     * Checks that no transaction is in progress on the current session.
     *
     */

    static void assureNoTransaction() {

        // Checks without taking the ObjectManager lock, unlike begin.
        ObjectManager theom = ObjectManager.assureCurrent();

        if (theom.tx != null) {
            throw new TransactionInProgressException(theom.tx);
        }
    }

    static void assureTransaction() {
        if ( (ObjectManager.assureCurrent()).tx == null)
            throw new NoTransactionInProgressException();
    }

    void assureThisTransaction() {
        // Compared by identity, so an old transaction object fails once another one is current.
        if ( (ObjectManager.assureCurrent()).tx != this)
            throw new NoTransactionInProgressException();
    }
    
    public Transaction(int type, ObjectManager om) {

        this.type = type;
        this.om = om;

    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isActive() {

        // True only while the ObjectManager's current transaction is this exact object.
        return (om.tx == this);
    }

    public boolean isPreparedButNotCommitted() {
        return prepared;
    }

    public abstract void serverBegin();

	/**
	 * Default no-op hooks that subclasses may override; they run after om.begin on begin and on
	 * checkpoint.
	 */
	public void serverAfterBegin () {}

    public abstract boolean serverPrepare();
    public abstract void serverCommit(boolean onePhase);
    public abstract void serverAbort();
    public abstract void serverCheckpoint ();
	public void serverAfterCheckpoint () {}
    public abstract boolean serverHasLockContention();
}
