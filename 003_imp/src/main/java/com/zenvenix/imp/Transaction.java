/*
 * Runs the transaction lifecycle of begin, checkpoint, commit (in one phase or as a prepare and
 * final phase) and abort on top of an ObjectManager. Subclasses supply the server-side steps
 * through the abstract server methods, and this class orders them around the ObjectManager's
 * commit, finalizeCommit, begin and abort calls. The ObjectManager's tx field holds the active
 * transaction. abort, getType and the commit and checkpoint paths lock the ObjectManager returned
 * by checkCurrent and first require tx to be this object. The static helpers act on the current
 * ObjectManager and whatever transaction it holds.
 */
package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.ObjectStoreException;

public abstract class Transaction extends com.zenvenix.Transaction {
	
	public int type;
	/**
	 * Legacy type codes that begin maps to 6 and 7.
	 */
	static private final int OLD_READONLY = 1;
	static private final int OLD_UPDATE = 2;
	/**
	 * prepareState values for doCommitOrCheckpoint: ONEPHASE commits in one step, PREPAREPHASE
	 * runs only om.commit and serverPrepare, and FINALPHASE skips om.commit and runs
	 * serverCommit(false).
	 */
	protected static final int ONEPHASE = 0;
	protected static final int PREPAREPHASE = 1;
	protected static final int FINALPHASE = 2;

	boolean aborted=false;
	/**
	 * Set for the duration of an abort so that a re-entrant abort call returns at once.
	 */
	private boolean abortInProgress;
	/**
	 * Cleared in the finally block of doCommitOrCheckpoint except after a prepare phase, where it
	 * stays true until a final or one-phase call ends.
	 */
	boolean commitOrCheckpointInProgress = false;
	protected boolean prepared = false;
	protected ObjectManager om;
	
	int foo;
	
	public abstract void serverBegin();
	public void serverAfterBegin() { /* hook for subclasses */}
	public abstract boolean serverHasLockContention();
	public abstract long getCurrentTransactionId();
	public abstract void serverCheckpoint();
	public void serverAfterCheckpoint() { /* hook for subclasses */}
	public abstract boolean serverPrepare();
	public abstract void serverCommit(boolean onePhase);
	public abstract void serverAbort();

	public Transaction(int thisType, ObjectManager om) {
		super();
		this.abortInProgress = false;
		this.type = thisType;
		this.om = om;
	}
	@Override
	public void abort() {
		abort(om.defaultAbortRetain);
	}
	
	@Override
	public void abort(int retainType){
		if (abortInProgress) return;
		ObjectManager.checkRetain(retainType, true, true);
		synchronized(om.checkCurrent()){
			assureThisTransaction();
			try {
				abortInProgress = true;
				serverAbort();
				// retain type 5 is handled like 4, then the database objects are forgotten
				boolean restoreObjectsDb = (retainType == 5);
				if (restoreObjectsDb) retainType = 4;
				om.abort(retainType);
				if (restoreObjectsDb) {
					om.forgetObjectsInDatabase(null, false, true);
				}
			} finally {
				// These run in finally, so handlers get false and aborted becomes true even when
				// serverAbort or om.abort throws.
				om.callAfterCompletionHandlers(false);
				abortInProgress = false;
				aborted = true;
			}
		}
	}
	static void assureNoTransaction(){
		ObjectManager om = ObjectManager.assureCurrent();
		if (om.tx != null)
			throw new com.zenvenix.TransactionInProgressException(om.tx);
	}

	void assureThisTransaction(){
		ObjectManager om = ObjectManager.assureCurrent();
		if (om.tx != this)
			throw new com.zenvenix.NoTransactionInProgressException();
	}	
	static void assureTransaction(){
		if (ObjectManager.assureCurrent().tx == null)
			throw new com.zenvenix.NoTransactionInProgressException();
	}
	/**
	 * Example: begin(1) becomes type 6 and begin(2) becomes 7, and any result outside 4 to 7 is
	 * rejected. An existing transaction is reported before the type is checked.
	 */
	public static com.zenvenix.Transaction begin(int type){
		// map the old transaction type codes to the current ones
		if (type == OLD_READONLY) type = 6;
		else if (type == OLD_UPDATE) type = 7;
		ObjectManager transactionObjectManager = ObjectManager.assureCurrent();
		synchronized(transactionObjectManager){
			if (transactionObjectManager.tx != null)
				throw new com.zenvenix.TransactionInProgressException(transactionObjectManager.tx);
			checkTransactionType(type);
			
			Transaction trans = transactionObjectManager.sv.makeTransaction(type);
			trans.beginInternal();
			return trans;
		}
	}
	/**
	 * The server begins before om.begin registers this transaction. If an ObjectStoreException
	 * occurs after tx was set, the server side is aborted and tx cleared so that a later begin is
	 * not refused as in progress.
	 */
	public void beginInternal(){
		try {
			serverBegin();
			om.begin(this, ! om.sv.leaveBarriersDownAcrossTransactions());
			serverAfterBegin();
		} catch (ObjectStoreException e){
			if (om.tx != null) {
				serverAbort();
				om.tx = null;				
			}
			throw e;
		}
	}
	private static void checkTransactionType(int type){
		switch(type){
			case 4:
			case 5:
			case 6:
			case 7:
				break;	
			default:
				throw new IllegalArgumentException("Invalid transaction type: " + type);
		}
	}
	public void checkpoint() {
		checkpoint(om.defaultCommitRetain);
	}
	
	/**
	 * Example: retain 4 or 5 is checkpointed as 2. Retain 3 also becomes 2 when whichProduct
	 * returns 3 and the checkpointREADONLY property is not "true". Any value other than 1 to 5
	 * throws.
	 */
	public void checkpoint(int retainType){
		switch(retainType){
			case 1:
			case 2:
				break;
			case 3:
				if (ObjectManager.whichProduct() == 3 &&
						!Boolean.valueOf(om.getProperty("com.zenvenix.checkpointREADONLY","false")).booleanValue())
					retainType = 2;
				break;
			case 4:
			case 5:
				retainType = 2;
				break;
			default:
				throw new IllegalArgumentException("Invalid retain argument to Transaction.checkpoint(): " + ObjectManager.retainTypeName(retainType));
		}
		doCommitOrCheckpoint(retainType, true, ONEPHASE);
	}
	
	public void commit() {
		commitInternal(om.defaultCommitRetain);
	}
	/**
	 * Only this overload validates its argument; commit() uses the stored default unchecked.
	 */
	public void commit(int retain){
		ObjectManager.checkRetain(retain, true, true);
		commitInternal(retain);
	}
	void commitInternal(int retain){
		doCommitOrCheckpoint(retain, false, ONEPHASE);
	}
	
	public static com.zenvenix.Transaction current() {
		com.zenvenix.Transaction trans = ObjectManager.assureCurrent().tx;
		if (trans == null) throw new com.zenvenix.NoTransactionInProgressException();
		return trans;
	}
	/**
	 * A checkpoint commits and finalizes like a commit, runs the completion handlers, then calls
	 * om.begin with this same object so the transaction stays current.
	 */
	protected void doCommitOrCheckpoint(int retainType, boolean isCheckpoint, int prepareState){
		synchronized(om.checkCurrent()){
			assureThisTransaction();
			foo = 0;
			try {
				commitOrCheckpointInProgress = true;
				if (isCheckpoint) {
					om.commit(retainType);
					serverCheckpoint();
					om.finalizeCommit(retainType);
					om.callAfterCompletionHandlers(true);
					// Retain 3 passes false. Any other retain passes the same value begin uses,
					// true unless the server leaves barriers down.
					boolean leaveBarriersDown = (isCheckpoint && 
							retainType == 3) ?
							false : ! om.sv.leaveBarriersDownAcrossTransactions();
					om.begin(this, leaveBarriersDown);
					serverAfterCheckpoint();
				} else {
					doPhasedCommit(retainType, prepareState);
					om.callAfterCompletionHandlers(true);
				}
			} catch (FatalException | AbortException e){
				// know about these; let's keep their messages
				throw e;						
			} catch (java.lang.Exception e){
				// This exception is matched by class name and rethrown unchanged.
				if (e.getClass().getName().equalsIgnoreCase("com.zenvenix.xa.imp.InternalXAException"))
					throw (RuntimeException) e;
				// Any other exception becomes an AbortException whose message embeds the original
				// stack trace, and the original is kept as the cause.
				java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
				java.io.PrintWriter pw = new java.io.PrintWriter(baos);
				e.printStackTrace(pw);
				pw.flush();
				throw new AbortException( 	"An exception occurred during a " +
										(isCheckpoint ? "checkpoint.\n" : "commit.\n") +
										"Stack trace at point of original failure:\n" +
										"*****************************************\n" +
										baos + 
										"*****************************************\n", e);
			} finally {
				// Because this runs in finally, prepared is set after any prepare-phase call, and
				// isPreparedButNotCommitted reports it until a later one-phase or final call.
				if (prepareState == PREPAREPHASE) {
					prepared = true;
				} else {
					prepared = false;
					commitOrCheckpointInProgress = false;
				}
			}
		}
	}
	/**
	 * ONEPHASE runs om.commit, serverCommit(true) and finalizeCommit. PREPAREPHASE runs om.commit
	 * and serverPrepare, and finalizes only if the prepare returned true. FINALPHASE skips
	 * om.commit, already done in the prepare, and runs serverCommit(false) and finalizeCommit.
	 */
	private void doPhasedCommit(int retainType, int prepareState) {
		// retain type 5 is handled like 4, then the database objects are forgotten
		boolean restoreObjectsDb = (retainType == 5);
		if (restoreObjectsDb) retainType = 4;
		final boolean doPrepare = (prepareState == PREPAREPHASE);
		boolean prepareOK = false;
		if (prepareState != FINALPHASE)
			om.commit(retainType);
		if (doPrepare) {
			prepareOK = serverPrepare();
		} else {
			serverCommit(prepareState == ONEPHASE);
		}
		if (!doPrepare || prepareOK) {
			om.finalizeCommit(retainType);
			if (restoreObjectsDb) {
				om.forgetObjectsInDatabase(null, false, true);
			}
		}
	}
	
	public static int getPriority() {
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized(om){
			return om.sv.serverGetTransactionPriority();
		}
	}
	public com.zenvenix.Session getSession() {
		synchronized(om){
			// Yields null once the ObjectManager is no longer active.
			return (om.isActive()) ? om : null;
		}
	}
	public int getType(){
		synchronized(om.checkCurrent()){
			assureThisTransaction();
			return type;
		}
	}
	protected int getTypeInternal() {	
		return type;
	}
	public static boolean hasLockContention() {
		ObjectManager omLocal = ObjectManager.assureCurrent();
		synchronized(omLocal){
			// Throws NoTransactionInProgressException before tx is dereferenced when none is
			// active.
			assureTransaction();
			return omLocal.tx.serverHasLockContention();
		}
	}
	public static boolean inTransaction() {
		// isInitialized is tested first, so an uninitialized ObjectManager yields false rather
		// than reaching assureCurrent.
		if ((! ObjectManager.isInitialized()) || (ObjectManager.assureCurrent()).tx == null) 
			return false; 
		else return true;
	}
	
	public boolean isAborted() {
		return aborted;
	}
	/**
	 * Compares identity without taking the lock. After an abort or commit clears tx it is false.
	 */
	public boolean isActive() {
		return om.tx == this;
	}
	public boolean isPreparedButNotCommitted() {
		return prepared;
	}
    
	public static void setDefaultAbortRetain(int retain){
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized(om){
			ObjectManager.checkRetain(retain, true, true);
			om.defaultAbortRetain = retain;
		}
	}
	public static void setDefaultCommitRetain(int retain){
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized(om){
			ObjectManager.checkRetain(retain, true, true);
			om.defaultCommitRetain = retain;
		}
	}
	/**
	 * One validation covers both defaults.
	 */
	public static void setDefaultRetain(int retain){
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized(om){
			ObjectManager.checkRetain(retain, true, true);
			om.defaultAbortRetain = retain;
			om.defaultCommitRetain= retain;
		}
	}
	public static void setPriority(int priority) {
		// The range 0 to 65535 is inclusive and is checked before any ObjectManager lookup, so
		// 65536 or -1 throws IllegalArgumentException.
		if (priority < 0 || priority > 65535) throw new IllegalArgumentException("Illegal priority argument to Transaction.setPriority: " + priority);
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized(om){
			om.sv.serverSetTransactionPriority(priority);
		}
	}
}
