package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.Database;
import com.zenvenix.Session;
import com.galletro.dataxtend.ostore.IPersistentEntity;

import java.util.Set;

/**
 * This Class is used to intercept database updates through
 * ObjectStore's ChangeSynchronization interface.  It is used internally
 * by the SynchronizationManager to report ObjectStore objects
 * that have changed, or may be changed, during the current transaction.  
 * The primary entry points
 * are the afterCreated, afterUpdated, and beforeDestroyedCascadeSet methods
 * which are called by ObjectStore and signal a change in the database.
 * 
 *
 */
public class SessionManager implements ChangeSynchronization {

	public enum CRUD { CREATE, UPDATE, DELETE };
	
	/** the database being managed */
	private Database db;

	/** the synchronization manager that 'owns' this session manager */
	private SynchronizationManager syncMgr;
	
	/** The ID used for the client/session in the change log */
	private String clientID;
	
	/** A key identifying the current transaction.  Created on first use
	 * and released when the transaction completes.
	 */
	private String transactionID = null;

	//::::  INITIALIZATION ::::	
	SessionManager(Database db, SynchronizationManager syncMgr) {
		this.db = db;
		this.syncMgr = syncMgr;

		clientID = db.getSession().getName();
		// Registers for transaction callbacks on the database's session, and close must run to
		// unregister it.
		db.getSession().addTransactionSynchronization(this);
	}
	
	void close() {
		Session tgtSession = db.getSession();
		if (tgtSession != null)
			tgtSession.removeTransactionSynchronization(this);
	}


	//:::: ObjectStore ChangeSynchronization INTERFACE ::::	
	public void afterCreated(Object object) {
		// Only persistent entities of this manager's database are reported. Objects from other
		// databases in the same session are ignored.
		if (object instanceof IPersistentEntity && Database.of(object) == db)
			syncMgr.onChangedEntity((IPersistentEntity) object, CRUD.CREATE);
	}
	
	public void afterUpdated(Object object) {
		if (object instanceof IPersistentEntity && Database.of(object) == db)
			syncMgr.onChangedEntity((IPersistentEntity) object, CRUD.UPDATE);
	}
	
	/** The given object, and all the objects its deletion cascades
	 *  to (cascadeSet), are about to be deleted.
	 *  
	 *  <p>Every object in the cascade set is reported for lock detection,
	 *  then the cascade set is sorted with an EntitySorter and each
	 *  object is reported as deleted in that order.
	 * @param object
	 * @param cascadeSet
	 */
	public void beforeDestroyedCascadeSet(IPersistentEntity object, Set<IPersistentEntity> cascadeSet) {
		// The whole cascade set is handled only when the triggering object belongs to this
		// database.
		if (Database.of(object) == db) {
			
			/* Check for lock detection.  We have to check every 
			 * object in the cascading delete set for locks.
			 */
			for (IPersistentEntity cascadeObject : cascadeSet) {
			// Every lock check is made before any delete is reported.
			syncMgr.onLockDetection(clientID, this.getTransactionID(),
						cascadeObject);
			}
			/* Now sort the cascade set */
			for (IPersistentEntity sorted : new EntitySorter(cascadeSet)) {
				// The sorter puts each entity before the entities it targets, so referring
				// entities are reported deleted before the ones they refer to.
				syncMgr.onChangedEntity(sorted, CRUD.DELETE);
			}
			
		}
	}

	public void afterPersisted(Object object) {
		if (object instanceof IPersistentEntity && Database.of(object) == db) 
			syncMgr.onLockDetection(clientID, getTransactionID(),
				(IPersistentEntity) object);
	}
	
	public void beforeDirtied(Object object) {
		if (object instanceof IPersistentEntity && Database.of(object) == db)
			syncMgr.onLockDetection(clientID, getTransactionID(),
					(IPersistentEntity) object);
	}
	
	public void beforeDestroyed(Object object) {}
	
	//Operations for commit processing 
	public void beforeCompletion() {
		// transactionID is null here unless a lock-detection callback already created it in this
		// transaction.
		syncMgr.onPrepareToCommit(transactionID);
	}

	//End of commit processing
	public void afterCompletion(boolean isCommitted) {
		syncMgr.onEndTransaction(transactionID);
		// Reset after both commit and rollback, so the next transaction fetches a fresh id.
		transactionID = null; //Start new transaction ID
	}

	//Beginning of a transaction
	public void afterBegin() {}



	private String getTransactionID() {
		// Fetched lazily from the current transaction and cached until afterCompletion.
		if (transactionID == null) {
			transactionID = Long.toString(
					((com.zenvenix.imp.Transaction) com.zenvenix.Transaction.current())
					.getCurrentTransactionId());
		}
		return transactionID;
	}

} //end SessionManager
