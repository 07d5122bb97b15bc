package com.zenvenix;

/**
 * One holder of a lock that a lock request timed out waiting for. Instances and their arrays
 * (com.zenvenix.imp.dbms.sp.Server.createLockTimeoutBlockerArray) are made by the database
 * server's native client code.
 */
public class LockTimeoutBlocker {
}
