/*
 * Gives empty versions of every change callback, so a subclass overrides only the ones it needs.
 */
package com.zenvenix;

public class BasicChangeSynchronization
extends BasicTransactionSynchronization
implements ChangeSynchronization {
	public void afterCreated(Object object) {}
	public void afterUpdated(Object object) {}
	public void beforeDestroyed(Object object) {}
	public void afterPersisted(Object object) {}
	public void beforeDirtied(Object object) {}
}
