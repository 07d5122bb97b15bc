/*
 * Wraps server-side transaction control by passing begin, checkpoint, commit, abort and
 * lock-contention queries to native methods. serverBegin and serverCheckpoint each store the id
 * their native call returns in currentTransactionId, and getCurrentTransactionId reads it back.
 * The native calls return an int, which is widened to the long field. Two-phase prepare throws
 * every time, so only one-phase commit goes through serverCommit.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.imp.ObjectManager;

public final class Transaction extends com.zenvenix.imp.Transaction {
    Server sv;
    /**
     * Holds the id from the latest serverBegin or serverCheckpoint. It stays 0 until one of them
     * runs.
     */
    long   currentTransactionId;

Transaction(Server sv, int mode, ObjectManager om) {
    super(mode, om);
    this.sv = sv;
}
//----------------------------------------------------------------------------
public long getCurrentTransactionId() {
    return currentTransactionId;
}
//----------------------------------------------------------------------------
public void serverAbort() {
    serverAbortInternal();
}
//----------------------------------------------------------------------------
private native void serverAbortInternal();
//----------------------------------------------------------------------------
public void serverBegin() {
    // Passes the transaction type kept by the base class, so the native begin starts the same kind
    // of transaction this object was built with.
    currentTransactionId = serverBeginInternal(getTypeInternal());
}
//----------------------------------------------------------------------------
private native int serverBeginInternal(int transactionType);
//----------------------------------------------------------------------------
public void serverCheckpoint() {
    // A checkpoint replaces the stored id with the one the native side returns. After this call,
    // getCurrentTransactionId reports the new id, not the one from serverBegin.
    currentTransactionId = serverCheckpointInternal();
}
//----------------------------------------------------------------------------
private native int serverCheckpointInternal();
//----------------------------------------------------------------------------
public boolean serverPrepare() {
    // The server commits in one phase only.
    throw new ObjectStoreException("two phase commit is not implemented");
}
//----------------------------------------------------------------------------
public void serverCommit(boolean onePhase) {
    serverCommitInternal();
}
//----------------------------------------------------------------------------
private native void serverCommitInternal();
//----------------------------------------------------------------------------
public boolean serverHasLockContention() {
    return serverHasLockContentionInternal();
}
//----------------------------------------------------------------------------
private native boolean serverHasLockContentionInternal();
}
