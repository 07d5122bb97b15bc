package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;
import com.zenvenix.SegmentNotFoundException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
  ObjectTable maintains the mapping between objects and their
  persistent forms.

  @see ObjectReference
 */

public class ObjectTable
{
	protected ObjectManager		om;
	/**
	 * Keyed by ObjectReference buckets. It also keeps the readable, writable and cached lists that
	 * hold each object's state.
	 */
	protected WeakValueCache 	refToObject;

	// The export map maps exported ObjectReference to its process-local
	// equivalent - local ObjectReference.
	final ExportMap	exportMap = new ExportMap();
	/**
	 * This holds only objects that are not IPersistent. IPersistent objects carry their own ref
	 * through ODIsetRef.
	 */
	protected WeakKeyCache		weakObjectToRef;

	/**
	  Debugging flag for weak references.
	  <p/>
	  To enable this feature, set com.zenvenix.debugWeakReferences property to true.
	*/

	public static boolean	debug = java.lang.Boolean.getBoolean("com.zenvenix.debugWeakReferences");

	/**
	  Arguments used to adjust how the read barrier is set.  The read
	  barrier can be up, down, or cached.  See adjustReadBarrier() for explanation.

	  @see adjustReadBarrier
	*/

	public static int READ_BARRIER_UP = 1;
	/**
	 * adjustReadBarrier treats any value other than READ_BARRIER_DOWN or READ_BARRIER_CACHED as
	 * READ_BARRIER_UP, which makes the object hollow.
	 */
	public static int READ_BARRIER_CACHED = 2;
	public static int READ_BARRIER_DOWN = 3;

	public static ObjectTable create(ObjectManager _om)
	{
		return new ObjectTable(_om);
	}

	protected ObjectTable(ObjectManager _om)
	{
		om = _om;
		tempObjRef = om.objRefFactory.createMutating();;
		refToObject = new WeakValueCache(_om, 101);
		weakObjectToRef = new WeakKeyCache(_om, 101);
	}

	/**
	  Insert an entry into the object table. There can only be one
	  entry for each object, and only one for each object reference.
	  <p/>
	  Each object can be associated with four states: hollow, cached,
	  writable, or readable. Hollowness is implied by the fact that
	  there is no bucket on any of the (writable,readable) list. If
	  a bucket is on both lists, it's considered writable.
	  */

	ObjectReference enterAssociation(ObjectReference objRef, Object object,
						int readBarrierLevel)
	{
		// The ref entered can differ from the one passed in, for example a local ref for an
		// exported one or a fixed copy of a mutating one. Callers must use the returned ref.
		objRef = getObjRefForOTEntry(objRef, object, true);
		HashBucket b = (HashBucket) objRef;

		// The bucket is put in the table first so that the list moves done by adjustReadBarrier
		// act on a bucket already present.
		refToObject.put(b);
		if (object instanceof IPersistent) {
			IPersistent iPersistent = (IPersistent) object;
			// The ref is stored on the object itself, which is why IPersistent objects never enter
			// weakObjectToRef.
			iPersistent.ODIsetRef(objRef);
			adjustReadBarrier(iPersistent, objRef, readBarrierLevel);
		}
		else {
			weakObjectToRef.put(b);
			adjustReadBarrier(object, objRef, readBarrierLevel);
		}
		return objRef;
	}

	/**
	  Update the ObjectToRef end of the object table to refer to the
	  given obj Ref. If the objRef is in exported form, it is entered in
	  the export map and a copy of it is used instead. This method returns
	  the objRef actually entered.

	  This method does not update the RefToObject map, nor does it change
	  any read barrier adjustments.
	*/

	ObjectReference setObjectToRefMapping(ObjectReference objRef, Object object)
	{
		// Passing false skips the export map lookup and local ref creation. An exported ref is
		// always entered as a new exported copy.
		objRef = getObjRefForOTEntry(objRef, object, false);
		HashBucket b = (HashBucket) objRef;
		if (object instanceof IPersistent) {
			IPersistent iPersistent = (IPersistent) object;
			iPersistent.ODIsetRef(objRef);
		}
		else {
			weakObjectToRef.put(b);
		}
		return objRef;
	}

	/**
	  Remove this mapping from the ObjectToRef end of the ObjectTable.
	  This does not change anything in the Export Map.
	 */

	public void removeObjectToRefMapping(ObjectReference r, Object o)
	{
		if (o instanceof IPersistent)
			((IPersistent) o).ODIsetRef(null);
		else
			weakObjectToRef.remove((HashBucket) r);
	}

	/**
	  Same as above but enter the object in a writable state.
	  */

	ObjectReference enterWritableAssociation(ObjectReference objRef,
											 Object object)
	{
		objRef = getObjRefForOTEntry(objRef, object, true);
		HashBucket b = (HashBucket) objRef;

		refToObject.put(b);
		if (object instanceof IPersistent) {
			IPersistent iPersistent = (IPersistent) object;
			iPersistent.ODIsetRef(objRef);
		}
		else {
			weakObjectToRef.put(b);
		}
		// makeWritable needs the bucket already entered above.
		makeWritable(object, objRef);
		return objRef;
	}

	/**
	  For the given persistent object, this method returns the object
	  reference to enter into the object table.

	  Enter a new <-> Obj Ref pair in the ExportManager.  If the
	  Obj Ref is an exported object reference, make an attempt to
	  create a local object reference based on the exported object
	  reference. If the database is not currently open, or home segment
	  or the object cannot be found locally, then the equivalent local
	  object reference cannot be created, which is fine. In that case,
	  we keep the exported object reference around.

	  @param objRef the object reference for a given object
	  @param object the object itself
	  @param canUseMutating true to look up or create a local objRef
		for an exported one
	  @return the objRef to enter
	*/

	private ObjectReference getObjRefForOTEntry(ObjectReference objRef,
					Object object, boolean canUseMutating)
	{
		ObjectReference localRef = null;

		if (!ObjRefUtils.isExportedForm(objRef)) {
			// If the passed ref is a MutatingObjRef, lets convert it to non-mutating
			// to make sure we don't put it into the object table!
			if (objRef.getClass() == MutatingObjRef.class)
				objRef = om.objRefFactory.create(object, objRef);
			return objRef;
		}

		if (canUseMutating) {
			// A known local ref is used even when the database is closed.
			localRef = exportMap.getLocalRef(objRef);		// May be null.
			if (localRef != null)
				return localRef;				// Easy..

			// A local ref can only be built while the database is open. Otherwise the exported ref
			// is kept.
			if (ObjRefUtils.getDatabase(objRef).isOpen()) {
				// See if we can find an equivalent local objref.
				try {
					localRef = om.objRefFactory.createLocal(object, objRef);
				}
				catch(SegmentNotFoundException e) {
					// Means home segment can't be found.
					localRef = null;
				}
				catch(ObjectNotFoundException e) {
					// Means the object can't be found.
					localRef = null;
				}
			}
		}

		// A fresh exported ref is made from the factory rather than storing the caller's ref. With
		// no local ref found, it maps to itself in the export map.
		ObjectReference exportedRef = om.objRefFactory.create(object, objRef);

		exportMap.put(exportedRef, localRef);

		return (localRef != null) ? localRef : exportedRef;
	}

	/**
	  Temporary storage used inside a synchronized lock.
	*/
	private int[] exportedLocationArray = new int[2];
	/**
	 * tempObjRef and exportedLocationArray are shared scratch state. They are used only inside
	 * synchronized methods of this table.
	 */
	private MutatingObjRef tempObjRef;

	/**
	  Given an objRef for an object found in the object table, return an objRef
	  that can be used to find it in the object table, even if it's an
	  exported objRef. If we can find an equivalent local objRef we enter it
	  to the export map. If we can't find such a local objref, there's
	  nothing we can do but return the original exported objRef.
	*/

	private synchronized ObjectReference getObjRefForOTLookup(ObjectReference objRef)
	{
		if (!ObjRefUtils.isExportedForm(objRef))
			return objRef;

		// Need to find this in the export map
		ObjectReference localRef = exportMap.getLocalRef(objRef);		// May be null.
		if (localRef != null)
			return localRef;						// Easy..

		if (!ObjRefUtils.getDatabase(objRef).isOpen())
			return objRef;

		// Try to see if we can get an equivalent local objref for the given exported objref.
		// For this, we need to see if we can convert the passed exported objref to a local one.
		MutatingObjRef localObjRef = null;
		try {
			localObjRef = om.objRefFactory.createMutating(objRef);

			// Extract the cluster number and object number by looking the object's location up.
			// The MutatingObjRef now has these values plugged in.
			Segment s = ObjRefUtils.getSegment(objRef);
			s.getExportedObjectLocation(localObjRef, exportedLocationArray);
			// Slot 0 holds the cluster index passed to getClusterObject, and slot 1 holds the
			// object number within that cluster.
			localObjRef.setObjectId(s.getClusterObject(exportedLocationArray[0]),
					exportedLocationArray[1]);
		}
		catch (SegmentNotFoundException e) {
			return objRef;
		}
		catch (ObjectNotFoundException e) {
			return objRef;
		}

		// localObjRef is in local form, so this findObject does not recurse back into this method.
		Object obj = findObject(localObjRef);
		if (obj == null) {
			return objRef;
		}

		// At this point we found something. We can build an equivalent local objRef pair for
		// this interloper. This will speed up subsequent look-ups.

		localRef = findObjRef(obj, false, true);

		// A MutatingObjRef is changed in place by later lookups, so it is replaced by a fixed copy
		// before being stored as an export map key.
		if (objRef.getClass() == MutatingObjRef.class)
			objRef = om.objRefFactory.create(obj, objRef);

		exportMap.put(objRef, localRef);
		return localRef;
	}

	/**
	  Given a local objRef and its corresponding real object instance, return
	  a specific objRef which will be valid if you save it on disk.
	  We should be able to find an exported objRef we can use.
	  We may have to create a new one.
	*/

	ObjectReference getExportedObjRef(ObjectReference localObjRef, Object obj)
	{
		// First, try the export map. If we find an equivalent exported
		// objref, return it. If not, we'll have to create one.
		ObjectReference exportedRef = exportMap.getExportedRef(localObjRef);
		if (exportedRef != null)
			return exportedRef;

		ObjRefUtils.getDatabase(localObjRef);

		exportedRef = om.objRefFactory.createExported(obj, localObjRef);
		exportMap.put(exportedRef, localObjRef);

		return exportedRef;
	}

	/**
	  Forget an entry in the obj table and mark the object reference
	  as destroyed: makes it stale and hollow.
	  */

	public void destroyAssociation(Object object, ObjectReference objRef)
	{
		// The exported ref must be read before removeAssociation, because that call drops the
		// export map entry for exported objects and the pair could no longer be found afterwards.
		ObjectReference exportedRef = null;
		if (ObjRefUtils.isExportedObject(objRef) &&
				!ObjRefUtils.isExportedForm(objRef))
			exportedRef = exportMap.getExportedRef(objRef);
		removeAssociation(object, objRef, true);
		ObjRefUtils.setDestroyed(objRef, true);
		// Now mark the exported form as destroyed too
		if (exportedRef != null) {
			// setObjectToRefMapping always creates a new exported ref here, since canUseMutating
			// is false. The ref it returns, not exportedRef, is the one now mapped to the object,
			// so that is the one marked destroyed.
			ObjectReference oldExportedRef = setObjectToRefMapping(exportedRef, object);
			ObjRefUtils.setDestroyed(oldExportedRef, true);
		}
	}

	/**
	  Remove an entry in the obj table and drops the object from memory
	  by making it hollow. The objRef is marked as stale.
	  */

	public void removeAssociation(Object object, ObjectReference objRef)
	{
		removeAssociation(object, objRef, false);
	}

	private void removeAssociation(Object object, ObjectReference objRef, boolean forDestroy)
	{
		refToObject.remove((HashBucket) objRef);
		if (object instanceof IPersistent) {
			IPersistent obj = (IPersistent) object;
			Persistent.makeHollow(obj);
		}
		else {
			// But in forDestroy case, it will be done while setting destroy fields.
			if (!forDestroy)
				weakObjectToRef.remove((HashBucket) objRef);
			ObjRefUtils.makeHollow(objRef);
		}

		// Every removed ref becomes stale. findObjRef therefore throws for it unless checkForStale
		// is false.
		ObjRefUtils.setStale(objRef);
		if (ObjRefUtils.isExportedObject(objRef))
			exportMap.remove(objRef);
	}

	/**
	  Remove all entries from the Object -> ref side of the table.
	  */

	void forgetStaleObjects()
	{
		// This empties the object-to-ref side only for objects that are not IPersistent.
		// IPersistent objects keep their ref.
		for (Enumeration e = weakObjectToRef.elements(); e.hasMoreElements(); ) {
			ObjectReference objRef = (ObjectReference) e.nextElement();
			weakObjectToRef.remove((HashBucket) objRef);
		}
	}

	/**
	  Make the object writable and take down its write barrier.
	  We don't need to write the object from here,
	  just update the object table and VM state.
	  */

	void makeWritable(Object object, ObjectReference objRef)
	{
		refToObject.makeWritable((HashBucket) objRef);
		if (object instanceof IPersistent)
			Persistent.makeWritable((IPersistent) object);
		else
			ObjRefUtils.makeWritable(objRef);
	}

	/**
	 * The bucket's list and the object's barrier state are changed together. validate() fails if
	 * they disagree.
	 */
	void adjustReadBarrier(IPersistent iPersistent, ObjectReference objRef, int readBarrier)
	{
		// Turn the read barrier off or on as specified.
		if (readBarrier == READ_BARRIER_DOWN) {
			refToObject.makeReadable((HashBucket) objRef);
			Persistent.makeReadable(iPersistent);
		}
		else if (readBarrier == READ_BARRIER_CACHED) {
			refToObject.makeCached((HashBucket) objRef);
			Persistent.makeCached(iPersistent);
		}
		else {
			refToObject.makeHollow((HashBucket) objRef);
			Persistent.makeHollow(iPersistent);
		}
	}

	public void adjustReadBarrier(Object object, ObjectReference objRef,
				  int readBarrier)
	{
		if (object instanceof IPersistent) {
			adjustReadBarrier((IPersistent) object, objRef, readBarrier);
			return;
		}
		// Turn the read barrier off or on as specified.
		if (readBarrier == READ_BARRIER_DOWN) {
			refToObject.makeReadable((HashBucket) objRef);
			ObjRefUtils.makeReadable(objRef);
		}
		else if (readBarrier == READ_BARRIER_CACHED) {
			refToObject.makeCached((HashBucket) objRef);
			ObjRefUtils.makeCached(objRef);
		}
		else {
			refToObject.makeHollow((HashBucket) objRef);
			ObjRefUtils.makeHollow(objRef);
		}
	}

	/**
	  Make a cached object hollow.
	  */

	void clearCachedObject(ObjectReference objRef)
	{
		refToObject.makeHollow((HashBucket) objRef);
		ObjRefUtils.makeHollow(objRef);
	}

	/**
	  Make sure everything is ok in the cached object table.
	  */

	void validate()
	{
		// pass twice to make sure things are consistent.
		// otherwise, if we pass once, and some other thread
		// changes things (ie, read barrier or writable state)
		// while we're interating, we could miss the object.

		ObjectManager.IdentitySet readableObjects = null;
		ObjectManager.IdentitySet writableObjects = null;

		boolean pass2 = false;

		// The first pass only counts. The identity sets are built, and membership checked, on a
		// second pass only when the list counts and object counts disagree.
		for (int pass = 0; pass < 2; pass++) {
			int readableBucketCount = 0;
			int writableBucketCount = 0;
			int readableObjectCount = 0;
			int writableObjectCount = 0;
			if (pass == 1) {
				// should not be dups if we're tracking obj and ref
				// separately
				readableObjects = new ObjectManager.IdentitySet();
				writableObjects = new ObjectManager.IdentitySet();
				pass2 = true;
			}
			for (WeakCache.WeakCacheEnumeration e = getReadableObjects();
					 e.hasMoreElements();) {
				Object obj = e.nextElement();
				// Null elements are values the weak cache has already lost and are skipped.
				if (obj == null) continue;
				if (om.hasReadBarrier(obj, (ObjectReference) e.currentKey())) {
					throw new FatalInternalException(obj +
						" is on readable list but has read barrier");
				}
				if (pass2)
					readableObjects.put(obj);
				readableBucketCount++;
			}
			for (WeakCache.WeakCacheEnumeration e = getWritableObjects();
					 e.hasMoreElements();) {
				Object obj = e.nextElement();
				ObjectReference objRef = (ObjectReference) e.currentKey();
				if (om.hasWriteBarrier(obj, objRef) ||
							om.hasReadBarrier(obj, objRef)) {
					throw new FatalInternalException(obj +
						" is on writable list but has read or write barrier up");
				}
				else if (!om.hasWriteBarrier(obj, objRef) &&
							om.hasReadBarrier(obj, objRef)) {
					throw new FatalInternalException(obj +
						" is on writable list but has read barrier");
				}
				if (pass2)
					writableObjects.put(obj);
				writableBucketCount++;
			}
			for (WeakCache.WeakCacheEnumeration e = getObjects();
					 e.hasMoreElements();) {
				Object obj = e.nextElement();
				if (obj == null) continue;
				ObjectReference objRef = (ObjectReference) e.currentKey();
				// these don't have read or write barriers, skip
				if (Utilities.isPrimitiveWrapperInstance(obj) ||
							obj instanceof String) {
					continue;
				}
				// No write barrier means writable. Otherwise, no read barrier means readable. An
				// object with both barriers up is hollow and is not counted.
				if (!om.hasWriteBarrier(obj, objRef)) {
					if (pass2 && writableObjects.get(obj) == null) {
						// Make this an error, not a warning.
						throw new FatalInternalException(obj +
							" is writable but not on the writable list.");
					}
					writableObjectCount++;
				}
				else if (!om.hasReadBarrier(obj, objRef)) {
					if (pass2 && readableObjects.get(obj) == null) {
						throw new FatalInternalException(obj +
							" is readable but not on the readable list.");
					}
					readableObjectCount++;
				}
			}
			// Matching counts on the first pass end the check without the second pass.
			if (!pass2) {
				if (writableObjectCount != writableBucketCount ||
								readableObjectCount != readableBucketCount) {
					pass2 = true;
				}
				else {
					break;
				}
			}
		}
	}

	/**
	  Finds an object given object location within a cluster.
	  @return the object found in this object table, or null if none is found.
	  */

	synchronized Object findObject(int obj, GenericObject c, int slot)
	{
		// The shared tempObjRef is overwritten for each call, which is why this method is
		// synchronized.
		tempObjRef.setAttributes(obj, c, slot, 0);
		return findObject(tempObjRef);
	}

	/**
	  Finds an object given an object reference.
	  @return the object found in this object table, or null if none is found.
	  */

	Object findObject(ObjectReference objRef)
	{
		Object foundObject;
		HashBucket b = refToObject.findBucket(objRef);
		if (b == null) {
			// Two choices. Either the objRef is truly not
			// there, or it is exported version of an objref.
			// If it is the exported version, look up the equivalent
			// local objref and search again with it.
			if (ObjRefUtils.isExportedForm(objRef)) {
				ObjectReference realObjRef = getObjRefForOTLookup(objRef);
				// Recursion happens only when the lookup produced a different ref. Getting the
				// same exported ref back means no local equivalent exists, and stopping here keeps
				// the lookup from looping.
				foundObject = (realObjRef != objRef) ? findObject(realObjRef) : null;
			}
			else {
				foundObject = null;
			}
		}
		else
			foundObject = b.getElement();

		return foundObject;
	}

	/**
	  Finds an object reference given an object.
	  */

	ObjectReference findObjRef(Object object)
	{
		return findObjRef(object, true, true);
	}

	/**
	  Finds an object reference given an object.
	  */

	ObjectReference findObjRef(Object object, boolean checkForDestroyed)
	{
		return findObjRef(object, checkForDestroyed, true);
	}

	/**
	  Finds an object reference given an object.
	  */

	ObjectReference findObjRef(Object object, boolean checkForDestroyed, boolean checkForStale)
	{
		ObjectReference objRef;

		if (object instanceof IPersistent)
			objRef = ((IPersistent) object).ODIgetRef();
		else
			objRef = (ObjectReference) weakObjectToRef.get(object);

		if (objRef == null)
			return objRef;

		// Destroyed is tested before stale. A destroyed ref is also stale, because
		// removeAssociation sets stale first, so this order decides that ObjectNotFoundException
		// is the one thrown.
		if (checkForDestroyed && ObjRefUtils.isDestroyed(objRef)) {
			String message = "Attempt to access a destroyed persistent object: " +
					ObjectManager.objectIDString(object);
			throw new ObjectNotFoundException(message);
		}
		if (checkForStale && ObjRefUtils.isStale(objRef)) {
			String message = "Attempt to access a stale persistent object: " +
					ObjectManager.objectIDString(object);
			throw new ObjectException(message);
		}

		return objRef;
	}

	/**
	  Go through all the exported objrefs in my exported obj ref table.
	  For all that belong to this database and whose object is in memory,
	  re-enter the object so that a local objref can be used for it.
	  */

	void localizeExportedObjectReferences(Database db)
	{
		// Enter the mappings found in this Database into the ObjectTable.
		for (Enumeration e = exportMap.getExportedObjRefs(); e.hasMoreElements(); ) {

			ObjectReference exportedRef = (ObjectReference) e.nextElement();
			if (ObjRefUtils.getDatabase(exportedRef) != db)
				continue;

			// A database being localized is expected to have only self-mapped exported refs. A
			// real local ref already recorded here means the two maps disagree.
			if (exportMap.getLocalRef(exportedRef) != null)
				throw new FatalInternalException("Export Map is inconsistent:" + exportedRef.getLocation() +
					" " + exportMap.getLocalRef(exportedRef).getLocation());

			Object obj = findObject(exportedRef);

			// Skip references whose object is not in memory.
			if (obj == null)
				continue;

			updateExportedObject(exportedRef, obj);
		}

	}

	private void updateExportedObject(ObjectReference exportedRef, Object obj)
	{
		// The object is removed and entered again so that enterAssociation, now that the database
		// is open, can swap the exported ref for a local one. It comes back hollow, with the read
		// barrier up.
		removeAssociation(obj, exportedRef);
		enterAssociation(exportedRef, obj, ObjectTable.READ_BARRIER_UP);
	}

	/**
	  This record a local closure objref for a given exported objref.
	  */

	void noteExportedObject(ObjectReference exportedRef, ObjectReference localRef)
	{
		exportMap.put(exportedRef, localRef);
	}

	/**
	  Return true if o is ODI-persistent and this database is the database
	  of the object.
	*/
	boolean isPersistentThisTable(Object o)
	{
		if (o instanceof IPersistent) {
			// Identity comparison makes an object with a ref from another table return false.
			return (refToObject.get(((IPersistent) o).ODIgetRef()) == o);
		}
		else
			return (weakObjectToRef.get(o) != null);
	}

	void readableObjectCleanup(boolean aggressive)
	{
		refToObject.resetReadableList(aggressive);
	}

	void dirtyObjectCleanup(boolean aggressive)
	{
		refToObject.resetWritableList(aggressive);
	}

	Object pickDirtyObject()
	{
		HashBucket b = refToObject.pickWritableList();
		return (b != null) ? b.getElement() : null;
	}

	ObjectReference pickDirtyObjectReference()
	{
		HashBucket b = refToObject.pickWritableList();
		return (b != null) ? (ObjectReference) b.getKey() : null;
	}

	public WeakCache.WeakCacheEnumeration getObjects()
	{
		return refToObject.elements();
	}

	WeakCache.WeakCacheEnumeration getWritableObjects()
	{
		return refToObject.writableElements();
	}

	WeakCache.WeakCacheEnumeration getReadableObjects()
	{
		return refToObject.readableElements();
	}

	WeakCache.WeakCacheEnumeration getOldestCachedObjects()
	{
		return refToObject.oldestCachedElements();
	}

	Object getOldestCachedObject()
	{
		return refToObject.oldestCachedObject();
	}

	ObjectReference getOldestCachedObjectReference()
	{
		return refToObject.oldestCachedObjectReference();
	}

	WeakCache.ChainedBucketEnumeration getOldestCachedBuckets()
	{
		return refToObject.oldestCachedElementBuckets();
	}

	Enumeration getBuckets()
	{
		return refToObject.buckets();
	}

	void updateCounters(Properties dest, boolean all)
	{
		refToObject.updateCounters(dest, all);
	}

	protected ObjectReference getExportedRefFromExportMap(ObjectReference localRef)
	{
		return exportMap.getExportedRef(localRef);
	}

	protected void removeRefFromExportMap(ObjectReference objRef)
	{
		exportMap.remove(objRef);
	}

	protected void addRefToExportMap(ObjectReference exportedRef, ObjectReference localRef)
	{
		exportMap.put(exportedRef, localRef);
	}

	// ****************************************************************************
	// * Export map.
	// ****************************************************************************

	/**
	  Export map maintains a map of to <-> from object references.

	  Keys are exported objref, values are local objref.
	  */

	class ExportMap {
		/**
		 * Every exported ref put here has a key in exportedToLocal. localToExported has an entry
		 * only for pairs with a real local ref.
		 */
		private Hashtable exportedToLocal = new Hashtable(11);
		private Hashtable localToExported = new Hashtable(11);
		private int savedBucketScavenges = 0;
		private boolean isScavengingNow = false;

		/**
		  Return an closure objref for this exported objref.
		  */

		ObjectReference getLocalRef(ObjectReference exportedObjRef)
		{
			// The given objref must be an exported form
			if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
				throw new FatalInternalException("ExportMap.getLocalRef(): on an object " +
						"reference in local form");
			}

			ObjectReference localRef = (ObjectReference) exportedToLocal.get(exportedObjRef);

			// A self-mapped entry means no local ref exists for this exported ref.
			if (localRef == null || localRef == exportedObjRef)
				return null;

			// Now we have to check if the again the corresponding closure objref is
			// pointing to an object still. If it isn't, then we remove these
			// refs from the map and return null.
			if (findObject(localRef) == null) {
				remove(exportedObjRef);
				return null;
			}

			return localRef;
		}

		ObjectReference getExportedRef(ObjectReference localObjRef)
		{
			if (ObjRefUtils.isExportedForm(localObjRef)) {
				throw new FatalInternalException("ExportMap.getExportedRef(): on an object " +
						"reference in exported form");
			}

			ObjectReference exportedObjRef = (ObjectReference) localToExported.get(localObjRef);
			// A local ref whose object is gone has its pair removed, and null is returned.
			if (exportedObjRef == null || findObject(localObjRef) != null)
				return exportedObjRef;
			// Remove this entry from the export map and return null.
			remove(exportedObjRef);
			return null;
		}


		boolean contains(ObjectReference objRef)
		{
			if (!ObjRefUtils.isExportedForm(objRef)) {
				throw new FatalInternalException("ExportMap.contains(): on an object " +
						"reference in its local form");
			}
			ObjectReference localRef = (ObjectReference) exportedToLocal.get(objRef);
			if (localRef == null)
				return false;
			if (findObject(localRef) != null)
				return true;
			// Found it in the export map but not in the object table. Remove this entry and
			// return false;
			remove(objRef);
			return false;
		}

		void put(ObjectReference exportedObjRef, ObjectReference localRef)
		{
			if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
				throw new FatalInternalException("exportedObjRef is not exported");
			}

			// Scavenge the export map if it's necessary
			if (refToObject.bucketScavenges != savedBucketScavenges)
				scavenge();

			if (localRef != null) {
				// The hasExportedForm flag on the local ref is kept in step with localToExported.
				// remove clears it again.
				ObjRefUtils.setHasExportedForm(localRef, true);
				exportedToLocal.put(exportedObjRef, localRef);
				localToExported.put(localRef, exportedObjRef);
			}
			else {
				// An exported ref with no local equivalent maps to itself, so getExportedObjRefs
				// still lists it for later localization.
				exportedToLocal.put(exportedObjRef, exportedObjRef);
			}
		}

		void remove(ObjectReference objRef)
		{
			if (ObjRefUtils.isExportedForm(objRef)) {
				ObjectReference local = (ObjectReference) exportedToLocal.remove(objRef);
				if (local != null) {
					localToExported.remove(local);
					ObjRefUtils.setHasExportedForm(local, false);
				}
			}
			else {
				ObjectReference exporter = (ObjectReference) localToExported.remove(objRef);
				exportedToLocal.remove(exporter);
				ObjRefUtils.setHasExportedForm(objRef, false);
			}
		}

		void scavenge()
		{
			// Make sure the scavenge isn't already going on.
			synchronized (this) {
				if (isScavengingNow)
					return;
				else
					isScavengingNow = true;
			}

			for (Enumeration e = exportMap.getExportedObjRefs(); e.hasMoreElements(); ) {
				// findObject on an exported ref can reach getObjRefForOTLookup and from there
				// exportMap.put, which would call scavenge again. The isScavengingNow flag turns
				// that nested call into a no-op, and the count is saved only at the end, so the
				// next put after this scavenge starts from the new count.
				ObjectReference objRef = (ObjectReference) e.nextElement();
				if (findObject(objRef) == null)
					remove(objRef);
			}

			savedBucketScavenges = refToObject.bucketScavenges;
			isScavengingNow = false;
		}

		/**
		  Get Enumeration of all the exported object references.
		 */
		Enumeration getExportedObjRefs()
		{
			return exportedToLocal.keys();
		}
	}
}
