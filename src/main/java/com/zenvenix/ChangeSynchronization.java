/*
 * Adds callbacks to transaction synchronization for objects that are created, updated, persisted,
 * dirtied or destroyed.
 */
package com.zenvenix;

public interface ChangeSynchronization
extends TransactionSynchronization {
	public void afterCreated(Object object);
	public void afterUpdated(Object object);
	public void beforeDestroyed(Object object);
	public void afterPersisted(Object object);
	public void beforeDirtied(Object object);
}
