package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.Cluster;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.Database;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.OSHashMap;
import com.galletro.dataxtend.ostore.EntityException;
import com.galletro.dataxtend.ostore.EntityExtent;
import com.galletro.dataxtend.ostore.IPersistentEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one persistent extent per top entity class in a map stored under a database root, and
 * caches transient query extents per requested class.
 */
public class EntityExtentManager {

	public static final String EXTENTS_MAP_ROOT_NAME = "_DXExtentTable_";

	private Database													db;

	private Map<String, PersistentExtent<? extends IPersistentEntity>>	persistentExtentMap;

	private Map<Class<? extends IPersistentEntity>, EntityExtent<? extends IPersistentEntity>>	transientExtentMap;

	public EntityExtentManager(Database db) {
		if(db == null){
			throw new IllegalArgumentException("Database parameter can not be null");
		}
		// The persistent map is read from the database root on first use.
		this.persistentExtentMap = null;
		this.transientExtentMap  = new HashMap<Class<? extends IPersistentEntity>, EntityExtent<? extends IPersistentEntity>>();
		this.db                  = db;
	}
	
	
	/**
	 * <p>
	 * If extents exist for the given {@link Database} then this method will return a new 
	 * instance of a an <code>EntityExtentManager</code> that manages all access to the
	 * persistent extents within the database.  Otherwise this method will return null.
	 * </p>
	 * <p>
	 * This method throws an <code>IllegalArgumentException</code> if the given database is
	 * set to <code>null</code>.
	 * </p>
	 */
	public static EntityExtentManager createIfExtentsExist(Database db) {
		EntityExtentManager em = null;

		if(db == null){
			throw new IllegalArgumentException("Database parameter can not be null");
		}

		try{
			// The returned root is ignored; only its existence matters.
			db.getRoot(EntityExtentManager.EXTENTS_MAP_ROOT_NAME);
	
			/*
			 * If we get here then extents exist for the database.
			 */
			em = new EntityExtentManager(db);
	
		}catch(DatabaseRootNotFoundException e){
			// No extents root means there are no extents yet.
		}

		return em;
	}


	/**
	 * Returns the persistent {@link PersistentExtent extent} registered under the name of
	 * the given class.  If no extent exists for that class then null is returned.
	 */
	public synchronized PersistentExtent
		getPersistentExtent(Class c) {
		PersistentExtent pe = null;

		if(getPersistentExtentMap() != null){
			pe = persistentExtentMap.get(c.getName());
		}
		
		return pe;
	}


	@SuppressWarnings("unchecked")
	private Map<String, PersistentExtent<? extends IPersistentEntity>>
		getPersistentExtentMap() {

		// Re-reads the root when the cached map is null, stale, or not persistent.
		if(isStale(persistentExtentMap)){

			// Cleared first so that a missing root leaves the map null.
			persistentExtentMap = null;

			try{
				persistentExtentMap = (Map<String, PersistentExtent<? extends IPersistentEntity>>) db.getRoot(EntityExtentManager.EXTENTS_MAP_ROOT_NAME);
			}catch(DatabaseRootNotFoundException e){
				// No extents root means there are no extents yet.
			}
		}

		return persistentExtentMap;
	}


	private boolean
		isStale(Object o) {
		return o == null || ObjectStore.isStale(o) || !ObjectStore.isPersistent(o);
	}
	
	
	private PersistentExtent<IPersistentEntity>
		findOrCreatePersistentExtent(IPersistentEntity pe) {

		if(getPersistentExtentMap() == null){
			// The root is created when the first entity is added.
			persistentExtentMap = new OSHashMap();
			db.createRoot(EntityExtentManager.EXTENTS_MAP_ROOT_NAME, persistentExtentMap);
		}
		
		Class c = pe.getClass();
		// Extents are keyed by the top class name, so all subclasses share one extent and one
		// primary index.
		Class persisentClass = getTopClass(c);
		PersistentExtent pExtent = persistentExtentMap.get(persisentClass.getName());

		if(pExtent == null){
			Segment segment = db.getDefaultSegment();
			Cluster dataCluster = segment.getDefaultCluster();
			Cluster indexCluster = segment.getDefaultCluster();
			// Product 3 gets separate clusters for the extent data and its index
			if (ObjectManager.whichProduct() == 3) {
				dataCluster = segment.createCluster();
				indexCluster = segment.createCluster();
			}
			pExtent = new TreeSetExtent<IPersistentEntity>(dataCluster);
			// Both the index and the primary index are keyed on dxGetPrimaryKeyForIndex().
			pExtent.addIndex(persisentClass, "dxGetPrimaryKeyForIndex()", true, false, indexCluster);
			pExtent.setPrimaryIndex(persisentClass, "dxGetPrimaryKeyForIndex()");
			persistentExtentMap.put(persisentClass.getName(), pExtent);
		}

		return pExtent;
	}


	/**
	 * Returns a transient extent that can be used for querying any persistent or transient
	 * entities that are subclasses of the given class. If no persistent extent exists
	 * yet for the given class then it can not be possible to find any instances of an
	 * entity class within the database and, as such, <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> EntityExtent<T>
		getTransientExtent(Class<T> entityClass) {

		// The cache is keyed by the requested class. A null result is not cached, so the lookup is
		// repeated on each call.
		EntityExtent<T> ee = (EntityExtent<T>) transientExtentMap.get(entityClass);

		if(ee == null){
			Class persistentClass = getTopClass(entityClass);
			PersistentExtent       pExtent = getPersistentExtent(persistentClass);
			if(pExtent != null){
				ee = new EntityExtent<T>( pExtent, persistentClass, entityClass);
				((Map) transientExtentMap).put(entityClass, ee);
			}
		}

		return ee;
	}


	/**
	 * Returns the primary key {@link IndexMap index} for the given entity class.
	 */
	public synchronized <T> IndexMap
		getPrimaryKeyIndex(Class<T> entityClass) {
		
		IndexMap im = null;

		if(getPersistentExtentMap() != null){
			Class persisentClass = getTopClass(entityClass);
			PersistentExtent       pExtent = getPersistentExtentMap().get(persisentClass.getName());
			if(pExtent != null){
				im = pExtent.getPrimaryIndex();
			}
		}
		return im;
	}


	/**
	 * Associates the given entity with the extent for its defining entity class.  If 
	 * the persisten extent does not yet exist then it is automatically created.
	 */
	public synchronized void addToExtent(IPersistentEntity entity) {
		// The entity must already be persistent.
		if(!ObjectStore.isPersistent(entity)){
			throw new EntityException("Entity must be migrated before adding it to its extent");
		}
		findOrCreatePersistentExtent(entity).add(entity);
	}


	/**
	 * Removes the given entity from the extent for its entity class.  If no extent
	 * currently exists for the given entity then no action is taken.
	 */
	public synchronized void removeFromExtent(IPersistentEntity entity) {

		if(getPersistentExtentMap() == null){
			return;
		}
		// The lookup is keyed by the top class name, matching findOrCreatePersistentExtent().
		PersistentExtent pExtent = persistentExtentMap.get(getTopClass(entity.getClass()).getName());
		if(pExtent != null){
			pExtent.remove(entity);
		}
	}


	/**
	 * <p>
	 * Return the entity from the given entity class that matches the primary key
	 * value. If no persistent entity exists that satisfies the search criteria
	 * the null is returned.
	 * </p>
	 * <p>
	 * The lookup uses the primary index of the top persistent class.  If the given
	 * class is not that top class, a match that is not an instance of the given
	 * class is not returned.
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T
		find(Class<T> entityClass, Object key) {
		
		if(getPersistentExtentMap() == null){
			return null;
		}
		Class                  persisentClass = getTopClass(entityClass);
		PersistentExtent       pExtent        = persistentExtentMap.get(persisentClass.getName());
		if(pExtent != null){
			IndexMap primIndex                = pExtent.getPrimaryIndex();
			Object   e                        = primIndex.get(key);

			// For the top class the index result is returned as is, including null.
			if(entityClass == persisentClass || entityClass.isInstance(e)){
				return (T) e;
			}
		}
		
		return null;
	}


	/*
	 * Returns the 'top' persistent class in an entity class hierarchy (e.g., everything
	 * under Object) of the given entity class.
	 */
	@SuppressWarnings("unchecked")
	private Class 
		getTopClass(Class entityClass) {

		Class persistentClass = entityClass;
		Class superClass = entityClass;
		// Keeps the highest ancestor below Object that implements IPersistentEntity; for C extends
		// B extends A, with A implementing it, the result is A. If none does, the class itself is
		// returned.
		while(	(superClass = superClass.getSuperclass()) != Object.class){
			if(IPersistentEntity.class.isAssignableFrom(superClass)){
				persistentClass = superClass;
			}
		}

		return persistentClass;
	}
}
