package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.WrongSessionException;
import com.galletro.dataxtend.ostore.IPersistentEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SynchronizationManager extends com.galletro.dataxtend.ostore.SynchronizationManager {
	
	@Override
	protected void init(Database db, Properties properties) {
		// Must be set before join, which rejects any database whose path differs.
		memberDBPath = db.getPath();
		join(db);
	}
	
	/** The path of the Database being synchronized */
	protected String memberDBPath;
	
	/** A session manager for each session */
	protected Map<Session, SessionManager> sessionMgrs = new HashMap<Session, SessionManager>();
	
	//:::: INITIALIZATION ::::	
	@Override
	public void join(Database db) {

		// Only the database given to init may join, and only from its own current session. The new
		// manager is stored per session and replaces any earlier entry.
		if (!db.getPath().equals(memberDBPath))
			throw new IllegalArgumentException("Wrong database, is "
					+ db.getPath() + ", should be " + memberDBPath);
		// Ensure the database is open in the current session
		if (db.getSession() != Session.getCurrent())
			throw new WrongSessionException(
					"Database should be open in the current session");

		// Create and register a session manager to manage the database
		sessionMgrs.put(db.getSession(), new SessionManager(db, this));

	}

	//:::: CLEANUP ::::	
	@Override
	public void leave(Database tgtDB) {
		if (tgtDB.getSession() != Session.getCurrent())
			throw new WrongSessionException(
					"Database should be open in the current session");

		Session tgtSession = tgtDB.getSession();
		SessionManager sessionMgr = sessionMgrs.get(tgtSession);
		// Closes the manager so it stops receiving callbacks, then drops it.
		if (sessionMgr != null)
			sessionMgr.close();
		sessionMgrs.remove(tgtSession);
	}

	/* Clean up for the Database */
	@Override
	public void close() {
		for (SessionManager sm : sessionMgrs.values()) {
			sm.close();
	}
		sessionMgrs.clear();
	}

	//:::: EVENT POINTS ::::	
	/**
	 * Return the path of the database being synchronized
	 * @return the path
	 */
	@Override
	public String getDatabasePath() {
		return memberDBPath;
	}

	
	/** This is the entry point used by the SessionManager when it detects
	 * that a change to an object is being made.  The default implementation
	 * does nothing.
	 * @param o the changed entity
	 * @param crud the kind of change
	 */

	public void onChangedEntity(IPersistentEntity o, SessionManager.CRUD crud) {}

	public void onLockDetection(String clientID, String transactionID,
			IPersistentEntity e) {}


	
	public void onPrepareToCommit(String transactionID) {};


	/** This method is invoked by the SessionManager to signal that a
	 * transaction is ended.
	 */
	public void onEndTransaction(String transactionID) {};
	
	
	/** This method is invoked when an entity that needs to be published
	 * is found.
	 * Subclasses override it to handle the buffered
	 * changes.  The default implementation throws a RuntimeException.
	 */
	protected void captureChange(IPersistentEntity e, SessionManager.CRUD crud, int nAttributesBuffered,
			short[] attributeIDBuffer, Object[] attributeValueBuffer) {
		// Subclasses that call scanChangedEntity must override this.
		throw new RuntimeException("This method must be overridden");
	}
	
	//:::CHANGED ENTITY ENTRY POINT :::
	/* The next members scan a single entity and accumulate its
	 * changes into buffers that are passed to captureChange.
	 */
	private int nAttributesBuffered;
	private short[] attributeIDBuffer= new short[10];
	private Object [] attributeValueBuffer= new Object[10];
	
	/**
	 * CREATE buffers every attribute, UPDATE only changed ones, and DELETE none. The buffers are
	 * reused, and only the first nAttributesBuffered entries are valid. captureChange must copy
	 * any value it keeps, since those entries are nulled after it returns.
	 */
	protected void scanChangedEntity(IPersistentEntity entity, SessionManager.CRUD crud) {
		/* Collect the entity's attributes into the buffers.
		 */
		int i=0;
		nAttributesBuffered = 0;

		//Is this a new object?
		if (crud == SessionManager.CRUD.CREATE) {
			//For a new object, generate messages for every attribute
			for (int n=entity.dxGetNumberOfAttributes(); i < n; ++i) {
				addAttribute(i, entity.dxGetAttribute(i));
			}


		} else if (crud == SessionManager.CRUD.UPDATE) { //Existing object
			// The loop ends on a negative result.
			while ((i = entity.dxGetNextChange(i)) >= 0 ) {
				addAttribute(i,entity.dxGetAttribute(i));
				// Moves the search past the attribute just buffered.
				i++;
			}
		}

		//Hand the buffered change over
		captureChange(entity, crud, nAttributesBuffered,
				attributeIDBuffer,attributeValueBuffer);
		
		/* Clear the buffer to allow values to be reclaimed
		 * during garbage collection.
		 */
		for (i=0; i < nAttributesBuffered; ++i)
			attributeValueBuffer[i] = null;
		
	}
	

	/* Add attribute to buffer */
	private void addAttribute(int id, Object value) {
		if (value != null) {
			if (value instanceof IPersistentEntity) {
				IPersistentEntity pe = (IPersistentEntity) value;
				// References to other entities are buffered as their primary key, not the object.
				value = pe.dxGetPrimaryKey();
			} else if (value.getClass().isArray() && ! ObjectStore.isDestroyed(value)) {
				//It's an array - force it to come in
				ObjectStore.fetch(value);
			}
		}
		
		//Now put the new attribute in the buffers, increasing their
		//size if necessary.
		if (attributeIDBuffer.length <= nAttributesBuffered) {
			// Grows only when full, doubling from the current count: 10 slots become 20, then 40.
			short[] temp = new short[nAttributesBuffered * 2];
			System.arraycopy(attributeIDBuffer,0,temp,0,nAttributesBuffered);
			attributeIDBuffer = temp;

			Object [] otemp = new Object[nAttributesBuffered * 2];
			System.arraycopy(attributeValueBuffer,0,otemp,0,nAttributesBuffered);
			attributeValueBuffer = otemp;
		}

		// Ids are narrowed to short, so only ids up to 32767 keep their value.
		attributeIDBuffer[nAttributesBuffered] = (short) id;
		attributeValueBuffer[nAttributesBuffered++] = value;

	} //addAttribute

	
} //  class SynchronizationManager
