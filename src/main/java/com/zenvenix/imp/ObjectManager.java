package com.zenvenix.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ExternalReference;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectAlreadyExportedException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.TransactionSynchronization;
import com.zenvenix.UnregisteredType;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * Implementation-specific support for execution of an application.
 * Most functions need a "current" ObjectManager, which is found in one of
 * these ways:
 *     1.  If the current Thread is associated with an ObjectManager,
 *         it is fetched from the current Thread
 *     2.  Otherwise the global ObjectManager is used, if one exists.
 *     3.  If neither case works, assureCurrent() throws an exception.
 */
public class ObjectManager extends com.zenvenix.Session implements TypeCodeConstants,
    ObjectStoreConstants {
  
  /**
   * Current transaction, or null outside one. begin sets it and finalizeCommit, abort and the
   * terminate methods clear it; assureTransactionCompatible throws
   * NoTransactionInProgressException while it is null.
   */
  Transaction tx; 
  
  /**
   * Server that does the storage work for this session; created in _init, which also takes the
   * object table from it.
   */
  public com.zenvenix.imp.Server sv;
  /**
   * Object table obtained from sv in _init. It maps objects to references, moves barrier flags,
   * and keeps the dirty, readable, writable and oldest-cached lists that commit, abort and the
   * cache code walk.
   */
  protected ObjectTable OT;
  /**
   * Set together with objectAccess by setSMandOA; both are used to encode and decode object images
   * and are cleared to null on termination.
   */
  public SchemaManager schemaManager;
  /**
   * Host given at construction; initialize compares it with a later host argument and rejects a
   * different one.
   */
  private String serverHost; //store the host for Global comparison in initialize.

  /**
   * Encoder and decoder for references, immediates, strings and arrays inside byte images.
   */
  public ObjectAccess objectAccess;
  /**
   * Pool of GenericObject instances, emptied by terminateInternal and terminateInternalSE.
   */
  Pool theGOPool = new Pool(new GenericObjectFactory());
  /**
   * Set by setStorageSystemInfo and returned by productName, storageSystemName and the release
   * getters.
   */
  private String productNameString, storageSystem;
  private int storageSystemMajor, storageSystemMinor, storageSystemMaintenance;
  /**
   * Product code. Exported objects are recognised only when it is 3, and the string pool is
   * created only when it is not 1.
   */
  public int product;

  /**
   * Tested by associateObjectRef to decide whether evictNewObject is tried before a placeholder is
   * created.
   */
  boolean createObjectsLazily = false;
  /**
   * Non-IPersistent objects marked by noteLazyObject, keyed by the object itself; cleared on
   * abort.
   */
  private Hashtable lazyNonIPersistentObjects = null;

  // Objects destroyed in the current transaction; re-entered into the
  // object table on abort.
  protected Stack destroyedObjects = new Stack();

  /**
   * Session properties. _init builds it with the caller's Properties as defaults, and
   * setSessionProperties writes a resolved value for each known key into it.
   */
  Properties plist = null;

  /**
   * Retain type of the last commit or abort. begin uses it to choose cleanup, and dirty or destroy
   * with no transaction is allowed only when it is RETAIN_UPDATE.
   */
  private int lastTransactionRetainType = ObjectStore.RETAIN_STALE;
  /**
   * Default retain types returned by getDefaultAbortRetain and getDefaultCommitRetain.
   */
  int defaultAbortRetain = ObjectStore.RETAIN_STALE;
  int defaultCommitRetain = ObjectStore.RETAIN_STALE;

  // used for string migration
  private PersistentStringPool stringPool;

  // Reference of the object currently inside flushContents(), if any.
  private ObjectReference flushedObjectReference;

  /**
   * Alignment value passed to the server when no particular alignment is asked for.
   */
  public static final int ANY_ALIGNMENT = 0;
  /**
   * Export id meaning "let the server choose"; exportObject returns quietly for an object that is
   * already exported when given this id.
   */
  public static final int NO_EXPORT_ID = -1;

  /**
   * Scratch buffer reused by getChars and getCharBuffer; callers must finish with the returned
   * array before the next call replaces its contents.
   */
  private char[] charBuffer = new char[128];  // general scratch buffer

  // Count of objects made persistent in the current transaction.
  private int newObjectCount = 0;

  // counters
  private int countFetch = 0;
  /**
   * Statistics counters reported, and optionally reset, by getCounters.
   */
  private int countDeepFetch = 0;
  private int countDirty = 0;
  private int countEvict = 0;
  private int countCommit = 0;
  private int countAbort = 0;
  protected int countFlushContents = 0;
  private int countCacheContents = 0;    // objects moved to cache
  protected int countClearContents = 0;
  protected int countInitializeContents = 0;
  private int countInitializeContentsFromCache = 0;
  private int countClientInvalidatedObjects = 0;
  private int countCreate = 0;
  private int countMigrateExported = 0;
  private int countMigrateEmpty = 0;
  private int countMigrateFull = 0;
  private int countResolveLocalLazyRefs = 0;
  private int countGetLocalLazyRefs = 0;
  private int countGetFullLazyRefs = 0;
  private int countSetFullLazyRefs = 0;
  private int countCopyFullLazyRefs = 0;
  private int countCompareFullLazyRefs = 0;
  private int countNullFullLazyRefs = 0;

  // Factory for ObjectReference objects.
  public ObjectReferenceFactory objRefFactory;
  /**
   * Placement used when serialising persistence-capable objects; set explicitly or defaulted to
   * the current database on first use.
   */
  private Placement placementForSerial;

  // object caching

  boolean cachingIsDisabled;
  // age at which cached objects should be discarded; initialized from property
  int txnAgeForCaching = 100;
  // maximum cached objects; initialized from property
  int maxCachedObjects = 5000;
  // number of objects currently cached
  private int cachedObjectCount = 0;
  // set when the cache is full of objects from the current txn; only objects
  // from previous txns can be decached
  private boolean cacheFullForThisTxn = false;
  // txn index for which cacheFullForThisTxn is valid
  private short checkCacheFullForTxnIndex = 0;

  // the transaction ID associated with each transaction-index (unit which cached objects are tagged by)
  long[] transactionIds = new long[256];
  // current transaction index (0-255); incremented at each transaction begin, along with
  // filling in the transactionIds[currentTransactionIndex] location

  short currentTransactionIndex = 0;

  // open CachedObjectIterators; terminated when a transaction begins
  private Stack cachedObjectIterators = new Stack();

  // used to transiently create ObjRefs
  private MutatingObjRef tempObjRef;

  /**
   * Databases whose exported references must be localised; filled by
   * localizeExportedObjectReferences when no transaction is active and processed and emptied at
   * the next begin.
   */
  Hashtable pendingLocalizations = new Hashtable(7);

  // Database/Segment/Cluster caching to improve performance of getPlacement() call
  private int lastDatabaseId = -1;
  /**
   * With lastDatabaseId and lastCluster, a one-entry memo for getPlacement. lastDatabaseId starts
   * at -1, so the first call never takes the memo path.
   */
  private int lastSegmentId;
  private int lastClusterId;
  private com.zenvenix.Cluster lastCluster;

  /**
   * Handler lists are null rather than empty when nothing is registered;
   * removeTransactionSynchronization sets them back to null.
   */
  Vector transactionSynchronizationHandlers = null;
  Vector changeSynchronizationHandlers = null;
  /**
   * Recomputed at each begin and switched off in commitInternal before beforeCompletion handlers
   * run; each change-handler loop tests it first.
   */
  boolean changeSynchronizationEnabled = false;
  
  /**
   * Runtime mode codes. getRuntimeMode here returns OSJI_PSE_RUNTIME, and under JDO_RUNTIME the
   * readable-object cleanup is skipped in begin, finalizeCommit and abort.
   */
  public static int OSJI_PSE_RUNTIME = 1;
  public static int JDO_RUNTIME = 2;
  
  /**
   * Storage engine codes; getStorageEngine reports the server's value.
   */
  public static final int STORAGE_ENGINE_PSE = 1;
  public static final int STORAGE_ENGINE_SP = 2;
  public static final int STORAGE_ENGINE_DMOI = 3;
  
  /**
   * Set in _init from the server's support and the useLongImmediateStrings property; makes
   * createStringReference and putJavaStringReference use non-DMA strings.
   */
  private boolean useLongImmediates = false;
  /**
   * From the forceTombstones property; when set, destroyObject passes false for
   * exportedIsTombstone whatever the caller asked.
   */
  private boolean forceTombstones = false;

  /**
   * True only while deepFetch runs; putJavaStringReference then encodes only type code and length
   * for strings that have no reference yet.
   */
  private boolean deepFetching = false;

  /**
   * With no session found this does nothing. The lock check happens inside fetchObject and only
   * when the object is still hollow.
   */
  public static void fetch(Object obj) {
    ObjectManager om = findCurrent();
    if (om != null)
      om.fetchObject(obj);
  }

  /**
   * assureCurrent(6) throws unless there is a session with a transaction that allows lock type 6.
   */
  public static void fetch(IPersistent obj) {
    assureCurrent(6).fetchObject(obj);
  }

  /*
   * Function: deepFetch
   * Arguments: persistent root obj          - An object whose hollow closure is to be fetched.
   * Description: fetches the obj and all the object references from it that
   * point to hollow objects.
   */
  public static void deepFetch(Object obj) {
    // Null and objects that are neither IPersistent nor arrays are ignored without error.
    if (obj == null)
      return;

    // only persistence-capable objects and arrays are traversed
    if (!(obj instanceof IPersistent) && !Utilities.isArray(obj))
      return;

    // IPersistent objects require a session; arrays with no session are silently skipped.
    ObjectManager om;
    if (obj instanceof IPersistent) {
      om = assureCurrent();
    } else {
      om = findCurrent();
      if (om == null)
        return;
    }

    // Only objects that already have a reference can be traversed.
    if (!om.isPersistentObject(obj))
      throw new ObjectStoreException("deepFetch for transient objects not implemented yet. Call migrate on the object first.");

    // fetchedObjects stops cycles; pendingObjects collects objects reached when the depth of 100
    // runs out. Each round pops one pending object and starts again at depth 100, so recursion
    // never goes deeper than 100 frames while the whole closure is still visited.
    IdentitySet fetchedObjects = new IdentitySet(53);
    IdentitySet pendingObjects = new IdentitySet(53);

    // The traversal methods are not synchronized themselves, so the session lock is held for the
    // whole walk; the finally resets deepFetching even if a fetch throws.
    synchronized (om) {
      try {
        om.deepFetching = true;
        om.deepFetchObject(obj, fetchedObjects, pendingObjects, 100);
        while (!pendingObjects.isEmpty()) {
          om.deepFetchObject(pendingObjects.pop(), fetchedObjects, pendingObjects, 100);
        }
      }
      finally {
        om.deepFetching = false;
      }
    }
  }

  public static void dirty(Object obj) {
    ObjectManager om = findCurrent();
    if (om != null)
      om.dirtyObject(obj);
  }

  /**
   * The transaction check is skipped only when no transaction is active and the last one ended
   * with RETAIN_UPDATE; dirtyObject then treats the call as a change made outside a transaction.
   */
  public static void dirty(IPersistent obj) {
    ObjectManager om = assureCurrent();
    if (om.tx != null || om.lastTransactionRetainType != ObjectStore.RETAIN_UPDATE)
      om.assureTransactionCompatible(7);
    om.dirtyObject(obj);
  }

  /**
   * <code>isCached</code> - return true if the object is cached by this Session.
   * Returns false if the object has not been read in the session, or has been evicted
   * and not placed into the cache, or is no longer cached by the session.
   *
   * @param obj - object possibly retained by the session cache
   * @return boolean - true if cached, false if not.
   */
  public static boolean isCached(Object obj) {
    // Holds the session lock so the barrier flags cannot change between the lookup and the cache
    // test.
    ObjectManager om = assureCurrent();
    synchronized (om) {
      return om.isCachedObject(obj);
    }
  }

  /**
   * Called to evict all loaded objects.
   * If called in the middle of a transaction, any changes
   * are written out.
   */
  public static void evictAll(int retainType) {
    // RETAIN_UPDATE is accepted here but RETAIN_TRANSIENT is not.
    checkRetain(retainType, true, false);
    ObjectManager om = findCurrent();
    if (om != null) {
      synchronized (om) {
        boolean outsideTxn = (om.tx == null);
        // Inside a transaction, dirty objects are first written through commitInternal with
        // onlyPrepareObjects true, which evicts them once and skips beforeCompletion handlers and
        // the schema commit. With RETAIN_READONLY that is all; otherwise every table object is
        // then evicted.
        if (!outsideTxn) {
          om.commitInternal(retainType, true);
          if (retainType == ObjectStore.RETAIN_READONLY)
            return; // all done
        }
        // Each object goes through the in-transaction or outside-transaction path depending on
        // whether a transaction was active when the call started.
        Enumeration e = om.OT.getObjects();
        while (e.hasMoreElements()) {
          Object obj = e.nextElement();
          if (outsideTxn)
            om.evictObjectOutsideTransaction(obj, retainType);
          else
            om.evictObject(obj, retainType);
        }
      }
    }
  }

  /**
   * Rejects retain values that the caller does not allow. For example RETAIN_UPDATE with
   * allowUpdate false and allowTransient true falls into the RETAIN_TRANSIENT case and is
   * accepted, while with both false it breaks and throws; unknown values always throw and are
   * named by number.
   */
  static void checkRetain(int retain, boolean allowUpdate, boolean allowTransient) {
    switch (retain) {
    case ObjectStore.RETAIN_STALE:
    case ObjectStore.RETAIN_HOLLOW:
    case ObjectStore.RETAIN_READONLY:
      return;
    case ObjectStore.RETAIN_UPDATE:
      if (allowUpdate)
        return;
      // fall through
    case ObjectStore.RETAIN_TRANSIENT:
      if (allowTransient)
        return;
      break;
    default:
      break;
    }
    throw new IllegalArgumentException("Invalid retain argument: " + retainTypeName(retain));
  }

  /**
   * Returns the constant's name for the five retain types and the decimal value for anything else,
   * for use in error messages.
   */
  public static String retainTypeName(int retainType) {
    String typeName;
    switch (retainType) {
    case ObjectStore.RETAIN_STALE:
      typeName = "ObjectStore.RETAIN_STALE";
      break;
    case ObjectStore.RETAIN_HOLLOW:
      typeName = "ObjectStore.RETAIN_HOLLOW";
      break;
    case ObjectStore.RETAIN_READONLY:
      typeName = "ObjectStore.RETAIN_READONLY";
      break;
    case ObjectStore.RETAIN_UPDATE:
      typeName = "ObjectStore.RETAIN_UPDATE";
      break;
    case ObjectStore.RETAIN_TRANSIENT:
      typeName = "ObjectStore.RETAIN_TRANSIENT";
      break;
    default:
      typeName = Integer.toString(retainType);
    }
    return typeName;
  }

  /**
   * Called to evict an individually-loaded object.
   * If called in the middle of a transaction, any changes
   * are written out.
   */
  public static void evict(Object obj, int retainType) {
    // Non-IPersistent objects are evicted only when they are table objects (arrays, strings,
    // wrappers or builtins) and a session exists; otherwise the call does nothing.
    if (obj instanceof IPersistent)
      evict((IPersistent) obj, retainType);
    else {
      // Only RETAIN_STALE, RETAIN_HOLLOW and RETAIN_READONLY pass this check.
      checkRetain(retainType, false, false);
      if (isOTObject(obj)) {
        ObjectManager om = findCurrent();
        if (om != null) {
          synchronized (om) {
            if (om.tx == null)
              om.evictObjectOutsideTransaction(obj, retainType);
            else
              om.evictObject(obj, retainType);
          }
        }
      }
    }
  }

  /**
   * Called to evict an individually-loaded object.
   * If called in the middle of a transaction, any changes
   * are written out.
   */
  public static void evict(IPersistent obj, int retainType) {
    // Transient objects are skipped; persistent ones need a session, and the eviction path depends
    // on whether a transaction is active.
    checkRetain(retainType, false, false);
    if (isPersistent(obj)) {
      ObjectManager om = assureCurrent();
      synchronized (om) {
        if (om.tx == null)
          om.evictObjectOutsideTransaction(obj, retainType);
        else
          om.evictObject(obj, retainType);
      }
    }
  }

  /**
   * Called to migrate a transient object.
   */
  public static void migrate(Object obj, Placement placement, boolean exported) {
    // Requires a transaction allowing lock type 7 and uses alignment 0.
    assureCurrent(7).migrateObject(obj, placement, exported, 0);
  }

  public static void migrate(Object obj, Placement placement, boolean exported, int alignment) {
    assureCurrent(7).migrateObject(obj, placement, exported, alignment);
  }

  /**
   * Called to determine if an individually-loaded object is exported.
   */
  public static boolean isExported(Object obj) {
    // Requires a transaction allowing lock type 6.
    return assureCurrent(6).isExportedObject(obj);
  }

  /**
   * Called to export an object.
   */
  public static void export(Object obj, int id) {
    // Requires a transaction allowing lock type 7; passing NO_EXPORT_ID lets the database choose
    // the id.
    assureCurrent(7).exportObject(obj, id);
  }

  /**
   * Lookup and return an Object given an ExternalReference.
   */
  public static Object getExtRef(ExternalReference extRef) {
    // Requires a transaction allowing lock type 6; a null external reference yields null.
    return assureCurrent(6).getExtRefObject(extRef);
  }

  /**
   * Store an ExternalReference which refers to an object.
   */

  public static void setExtRef(Object obj, ExternalReference extRef, boolean localFormOnly) {
    // Requires a transaction allowing lock type 6; the reference is filled in place.
    assureCurrent(6).setExtRefObject(obj, extRef, localFormOnly);
  }

  /**
   * Return an Iterator of Objects current cached within this Session.
   * If object caching is disabled (com.zenvenix.disableObjectCaching), there are
   * no cached objects and this returns an empty Iterator.
   *
   * An Iterator returned by this method is terminated when a transaction
   * begins.  A call to hasNext() after the iterator terminated returns false.
   */
  public static java.util.Iterator getCachedObjects() {
    // The iterator registers itself with this session so the next begin can end it.
    return assureCurrent().getCachedObjectsIterator();
  }

  /**
   * Discard a cached object from the Session cache.
   * If the object is not cached, this method has no effect.
   */
  public static void decache(Object obj) {
    // Objects that are transient, destroyed or not cached are left unchanged.
    assureCurrent().decacheObject(obj);
  }

  /**
   * Discard all cached objects from the Session cache.
   */
  public static void clearCache() {
    // Empties the cache whatever the age of the entries.
    assureCurrent().clearAllCachedObjects();
  }

  /**
   * Discard all cached objects from the Session cache older than the
   * specified number of transactions.
   */
  public static void clearCache(int maxTxnCount) {
    // Ages are stored modulo 256, so any count above 255 is treated as 255.
    if (maxTxnCount <= 0)
      throw new IllegalArgumentException("The value for nTransactions should be greater than 0.");
    // ages above 255 are clamped
    if (maxTxnCount > 255)
      maxTxnCount = 255;
    assureCurrent().clearCachedObjects(maxTxnCount);
  }

  /**
   * Return the number of transactions since the object was cached,
   * or -1 if the object is not cached.
   */
  public static int getCachedObjectTxnAge(Object obj) {
    return assureCurrent().getObjectTransactionAge(obj);
  }

  /**
   * The new iterator adds itself to cachedObjectIterators in its constructor, under this lock.
   */
  synchronized Iterator getCachedObjectsIterator() {
    return new com.zenvenix.imp.ObjectManager.CachedObjectIterator(this);
  }

  private void addCachedObjectIterator(CachedObjectIterator iter) {
    cachedObjectIterators.addElement(iter);
  }

  private void removeCachedObjectIterator(CachedObjectIterator iter) {
    cachedObjectIterators.removeElement(iter);
  }

  /**
   * Transient or deleted objects are ignored; a cached object loses its contents and becomes
   * hollow.
   */
  synchronized void decacheObject(Object obj) {
    ObjectReference oRef = isPersistentObjectInternal(obj);
    if (oRef == null) {
      // object has been deleted or is transient -- do nothing.
      return;
    }
    if (isCachedObject(obj, oRef)) {

      // Clearing and then raising the read barrier turns the object hollow, so its next use
      // fetches it from the database again.
      clearContents(obj);       
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);

      decrementCachedObjectCount();
    }
  }

  /**
   * currentTxn true measures ages from the current index; see expireCache.
   */
  synchronized void clearCachedObjects(int maxTxnCount) {
    expireCache(maxTxnCount, true);
  }

  synchronized void clearAllCachedObjects() {
    expireFullCache();
  }

  /**
   * Destroyed or transient objects report false.
   */
  synchronized boolean isCachedObject(Object obj) {
    ObjectReference oRef = isPersistentObjectInternal(obj);
    if (oRef == null)
      return false;
    return isCachedObject(obj, oRef);
  }

  /**
   * Age is the distance between the current index and the index stored when the object was cached,
   * taken modulo 256.
   */
  synchronized int getObjectTransactionAge(Object obj) {

    ObjectReference oRef = isPersistentObjectInternal(obj);
    if (oRef == null || !isCachedObject(obj, oRef))
      return -1;
    // Example: current index 3 and object cached at 250 gives 3 - 250 = -247, then -247 + 256 = 9
    // transactions.
    int age = currentTransactionIndex - oRef.getTxnIndex();
    if (age < 0) {
      // cached during a txn that was preceded by a roll-over
      age += 256;
    }
    return age;
  }

  /**
   * Uses type code 17 and zero elements, the values the full overload treats as needing
   * elaboration.
   */
  public Object resolveLocalLazyRef(com.zenvenix.Cluster cluster, int offset, boolean elaborate) {
    return resolveLocalLazyRef(cluster, offset, 17, 0, elaborate);
  }

  /**
   * An offset of -1 means a null reference, which matches what getLocalLazyRef returns for null.
   */
  public synchronized Object resolveLocalLazyRef(com.zenvenix.Cluster cluster, int offset, int AFTypeCode, int numElements, boolean elaborate) {
    if (offset == -1)
      return null;

    assureTransactionCompatible(6);
    ++countResolveLocalLazyRefs;

    // Builds the target reference in the shared tempObjRef, so the lock must be held until the
    // table lookup and hollow creation are done.
    tempObjRef.place = cluster.getPlacement(offset);
    tempObjRef.location = tempObjRef.place.getChunkOffset(offset);
    tempObjRef.AFTypeCode = AFTypeCode;
    tempObjRef.arrayElementCount = numElements;

    // Type code 17 and array type codes are passed to the server for elaboration, which can update
    // tempObjRef before the lookup.
    if (AFTypeCode == 17 || Utilities.isArrayTypeCode(AFTypeCode)) {
      sv.elaborateLocalLazyReference(tempObjRef, elaborate);
    }

    // See if the object is already referenced in the local ObjectTable
    Object javaReference = OT.findObject(tempObjRef);
    // Returning the object already in the table keeps a single Java object per persistent
    // reference.
    if (javaReference != null) {
      // The object is present, so no new entry creation in the object table is needed
      return javaReference;
    }

    // Create a hollow image object, this also creates an object table entry to associate
    // the reference to the image
    return createHollowObject(tempObjRef);
  }

  /**
   * Inverse of resolveLocalLazyRef: returns the cluster offset of the referent, or -1 for null.
   * getObjRef with false throws if the referent has no reference.
   */
  public synchronized int getLocalLazyRef(Object referent) {
    if (referent == null) {
      return -1;
    }
    assureTransactionCompatible(6);
    ++countGetLocalLazyRefs;
    ObjectReference ref = getObjRef(referent, false);
    return ref.getPlacement().getClusterOffset(ref.getLocation());
  }

  /**
   * Reports whether the server can store full lazy references at all.
   */
  public synchronized boolean supportsFullLazyReferences() {
    return sv.supportsFullLazyReferences();
  }

  /**
   * The server writes the reference into tempObjRef, and getJavaReference then resolves it,
   * creating a hollow object when the table has none.
   */
  public synchronized Object getFullLazyRef(Object owner, int ordinalRefIndex, boolean elaborate) {
    ++countGetFullLazyRefs;
    assureTransactionCompatible(6);
    sv.getFullLazyReference(getObjRef(owner), ordinalRefIndex, elaborate, true, tempObjRef);
    return getJavaReference(tempObjRef);
  }

  /**
   * This version stores the reference into targetRef instead of
   * resolving it to a Java object.
   */
  public synchronized void getFullLazyRef(
    ObjectReference refOwner,
    int ordinalRefIndex,
    boolean elaborate,
    boolean null_fullLazyRefOK,
    MutatingObjRef targetRef) {
    // Leaves the reference in targetRef for the caller instead of resolving it, and passes the
    // null permission on to the server.
    ++countGetFullLazyRefs;
    assureTransactionCompatible(6);
    sv.getFullLazyReference(refOwner, ordinalRefIndex, elaborate, null_fullLazyRefOK, targetRef);
  }

  /**
   * checkFullLazyRefValue runs before the store so a reference from another segment to an object
   * that is not exported is refused before anything is written.
   */
  public synchronized void setFullLazyRef(Object owner, int ordinalRefIndex, ObjectReference referentRef) {
    ++countSetFullLazyRefs;
    assureTransactionCompatible(7);
    ObjectReference refOwner = getObjRef(owner);
    checkFullLazyRefValue(refOwner, referentRef);
    sv.setFullLazyReference(refOwner, ordinalRefIndex, referentRef);
  }

  /**
   * Copies full lazy references from one object into another.
   */
  public synchronized void copyFullLazyReferences(Object srcArrayObject, int ordinalRefIndex, Object destArrayObject, int copyCount, int copyUnitSize) {
    // Needs a lock 7 transaction; both arrays must already be persistent or getObjRef throws.
    ++countCopyFullLazyRefs;
    assureTransactionCompatible(7);
    sv.copyFullLazyReferences(getObjRef(srcArrayObject), ordinalRefIndex, getObjRef(destArrayObject), copyCount, copyUnitSize);
  }

  /**
   * A referent that fails the export check, or whose segment or database cannot be found, makes
   * the comparison false instead of throwing.
   */
  public synchronized boolean compareFullLazyReference(Object owner, int ordinalRefIndex, ObjectReference otherReference) {
    ++countCompareFullLazyRefs;
    assureTransactionCompatible(6);
    ObjectReference refOwner = getObjRef(owner);
    try {
      checkFullLazyRefValue(refOwner, otherReference);
    } catch (ObjectNotExportedException exc) {
      return false;
    } catch (SegmentNotFoundException exc) {
      return false;
    } catch (DatabaseNotFoundException exc) {
      return false;
    }
    return sv.compareFullLazyReference(refOwner, ordinalRefIndex, otherReference);
  }

  /**
   * Sets a range of full lazy references of an object to null.
   */
  public synchronized void nullFullLazyReferences(Object ownerObject, int ordinalRefIndex, int numEntries) {
    // Needs a lock 7 transaction; the owner must be persistent.
    ++countNullFullLazyRefs;
    assureTransactionCompatible(7);
    sv.nullFullLazyReferences(getObjRef(ownerObject), ordinalRefIndex, numEntries);
  }

  /**
   * Internal implementation method.
   * @param javaReference Java object containing the reference
   * @param ordinal The index of the FullLazyRef to seek
   * @return The offset of the field containing the reference
   */
  public static int getFullLazyReferenceOffset(Object javaReference, int ordinal) {
    // Walks the owner's reference fields and returns the offset of the field whose full lazy
    // reference has the given ordinal, counting from 0.
    ObjectManager om = assureCurrent(6);
    synchronized (om) {
      ObjectReference ref = om.getObjRef(javaReference);
      ObjectReferencesEnumeration fields = om.schemaManager.getObjectReferencesEnumeration(ref.getAFTypeCode(), ref.getArrayElementCount());
      int count = 0;
      int offset = 0;
      // The loop stops once ordinal+1 full lazy fields have been seen. Example: fields plain at 0,
      // full at 8, plain at 16, full at 24 and ordinal 1 give counts 0, 1, 1, 2, so 24 is
      // returned.
      while (count <= ordinal) {
        offset = fields.nextElement();
        if (fields.isFullLazyRef())
          ++count;
      }
      return offset;
    }
  }

  /**
   * Checks run from cheapest to dearest: null, same segment, export flag, then a lookup of the
   * Java object and the export table.
   */
  private void checkFullLazyRefValue(ObjectReference refOwner, ObjectReference otherReference) {
    // null is always a valid value
    if (ObjRefUtils.isNull(otherReference))
      return;
    // intra-segment references are always valid
    if (ObjRefUtils.getSegment(otherReference) == ObjRefUtils.getSegment(refOwner))
      return;
    // already an exported reference
    if (ObjRefUtils.isExportedObject(otherReference))
      return;
    // Resolving can create a hollow object for the referent so that its export state can be read.
    Object otherObject = getJavaReference(otherReference);
    if (!isExportedObject(otherObject))
      throw new ObjectNotExportedException("Inter-segment reference to the unexported object \"" + ObjRefUtils.typedOIDString(otherReference) + "\".", otherObject, otherReference);
  }

  /**
   * C++ peer objects delete themselves; IPersistent objects require a session, while table objects
   * are ignored when no session is found.
   */
  public static void destroy(Object obj, boolean exportedIsTombstone) {
    if (obj == null)
      return;
    if (obj instanceof ICPlusPlus)
      ((ICPlusPlus) obj).delete();
    else {
      if (obj instanceof IPersistent && isPersistent((IPersistent) obj))
        assureCurrent().destroyObject(obj, exportedIsTombstone);
      else if (isOTObject(obj)) {
        ObjectManager om = findCurrent();
        if (om != null)
          om.destroyObject(obj, exportedIsTombstone);
      }
    }
  }

  /**
   * Destroys a peer object through destroyPeerObject in the current session.
   */
  public static void destroyPeer(IPersistent obj) {
    assureCurrent().destroyPeerObject(obj);
  }

  /**
   * Return a Database object for the Database that contains the specified
   * Object.
   */
  public static Database databaseOf(Object obj) {
    // Holds the session lock while the reference is looked up; throws if the object has no
    // reference.
    ObjectManager om = assureCurrent(6);
    synchronized (om) {
      return om.dbOf(obj);
    }
  }

  /**
   * Return a Segment object for the Segment that contains the specified
   * Object.
   */
  public static Segment segmentOf(Object obj) {
    // Throws if the object is not persistent or its reference is stale.
    ObjectManager om = assureCurrent(6);
    synchronized (om) {
      return om.segOf(obj);
    }
  }

  /**
   * Return a Cluster object for the Cluster that contains the specified
   * Object.
   */
  public static Cluster clusterOf(Object obj) {
    // Same checks as segmentOf, returning the cluster.
    ObjectManager om = assureCurrent(6);
    synchronized (om) {
      return om.cluOf(obj);
    }
  }

  /**
   * Return a Database object for the database id supplied as argument.
   */
  public synchronized Database getDatabase(int id) {
    // Looks the database up on the server by its id.
    return sv.getDatabase(id);
  }

  /**
   * Return true if the object supplied as an argument is persistent, otherwise
   * false.
   */
  public static boolean isPersistent(Object obj) {
    // IPersistent objects are answered from their own reference field; others need a session and a
    // table lookup.
    if (obj == null)
      return false;
    if (obj instanceof IPersistent)
      return isPersistent((IPersistent) obj);
    return assureCurrent().isPersistentObject(obj);
  }

  /**
   * Return true if the array supplied as an argument is persistent, otherwise
   * false.
   */
  public static boolean isPersistent(Object objs[]) {
    // Null arrays are not persistent; others need a session.
    return ((objs == null) ? false : assureCurrent().isPersistentObject(objs));
  }

  /**
   * Return true if the object supplied as an argument is persistent, otherwise
   * false.
   */
  public static boolean isPersistent(IPersistent obj) {
    // A non-null reference means persistent. An invalid reference is passed through getObjRef on
    // the current session, which throws when the table has no entry; the returned value is not
    // used.
    if (obj == null)
      return false;
    ObjectReference oRef = obj.ODIgetRef();
    if (oRef == null)
      return false;
    if (ObjRefUtils.isInvalid(oRef)) {
      // object newly registered as persistent
      assureCurrent().getObjRef(obj);
    }
    return true;
  }

  /**
   * Return true if the object supplied as an argument is stale, otherwise
   * false.
   */
  public static boolean isStale(Object obj) {
    // Destroyed objects also count as stale; anything that is not IPersistent, or has no
    // reference, is not stale.
    if (obj == null)
      return false;
    if (!(obj instanceof IPersistent))
      return false;
    ObjectReference oRef = ((IPersistent) obj).ODIgetRef();
    if (oRef == null) {
      return false;
    }
    else {
      return (ObjRefUtils.isStale(oRef) || ObjRefUtils.isDestroyed(oRef));
    }
  }

  /**
   * Return true if the object supplied as an argument is destroyed, otherwise
   * false.
   */
  public static boolean isDestroyed(Object obj) {
    // IPersistent objects with no reference and table objects with no session or entry count as
    // not destroyed without contacting the server.
    if (obj == null)
      return false;

    ObjectReference oRef;
    ObjectManager om = null;
    if (obj instanceof IPersistent) {
      oRef = ((IPersistent) obj).ODIgetRef();
      if (oRef != null)
        om = assureCurrent();
    }
    else {
      if (isOTObject(obj)) {
        om = findCurrent();
        if (om == null)
          return false;
        synchronized (om) {
          oRef = om.OT.findObjRef(obj, false, false);
        }
      }
      else
        return false;
    }

    // The reference is read under the session lock for table objects, and the final check runs in
    // isObjectDestroyed(obj, oRef).
    return((om == null) ? false : om.isObjectDestroyed(obj,oRef));
  }

  /**
   * Function: isObjectDestroyed

   * Returns true if the object has been destroyed.  If fetching the object
   * finds it missing, the objRef's destroyed bit is set to true.
   */
  public synchronized boolean isObjectDestroyed(Object obj, ObjectReference oRef) {
    // A loaded object that is not flagged destroyed is taken to exist; a hollow one is probed with
    // a fetch.
    if (oRef == null)
      // transient object -- not destroyed
      return false;
    if (ObjRefUtils.isDestroyed(oRef))
      return true;
    if (!hasReadBarrier(obj,oRef))
      return false;
    if (isPrefetchedObject(obj))
      return false; // never destroyed
    try {
      // The probe fetch has the side effect of loading the object's contents and lowering its read
      // barrier when it exists.
      fetchObject(obj, false);
      return false;
    }
    catch (ObjectNotFoundException exc) {
      // Recording the result in the reference lets later calls answer from the flag without
      // another fetch.
      ObjRefUtils.setDestroyed(oRef, true);
      return true;
    }
  }

  /**
   * Function: isObjectDestroyed

   * Returns true if the object's reference is marked as destroyed.
   */
  public boolean isObjectDestroyed(Object obj) {
    // Reads only the destroyed flag, never fetching; objects with no reference report false.
    ObjectReference oRef;
    if (obj == null)
      return false;
    if (obj instanceof IPersistent)
      oRef = ((IPersistent) obj).ODIgetRef();
    else {
      if (!isOTObject(obj))
        return false;
      synchronized (this) {
        oRef = OT.findObjRef(obj, false, false);
      }
    }
    return ((oRef == null) ? false : ObjRefUtils.isDestroyed(oRef));
  }

  /**
   * Set the auto-open mode for this application.  A mode of 99 means that
   * no database is opened automatically.
   */
  public static void setAutoOpenMode(int autoOpenMode) {
    // Only modes 6, 7, 3, 10 and 99 are accepted; anything else throws before the server is told.
    ObjectManager om = assureCurrent();
    synchronized (om) {
      switch (autoOpenMode) {
      case 6:
      case 7:
      case 3:
      case 10:
      case 99:
        break;
      default:
        throw new IllegalArgumentException("Invalid auto-open mode: " + autoOpenMode);
      }
      om.sv.serverSetAutoOpenMode(autoOpenMode);
    }
  }

  /**
   * Get the auto-open mode for this application.
   */
  public static int getAutoOpenMode() {
    // The mode is stored by the server, not by this class.
    ObjectManager om = assureCurrent();
    synchronized (om) {
      return om.sv.serverGetAutoOpenMode();
    }
  }

  /**
   * Acquire an explicit lock on an object.  The type is 6 (read) or 7 (write)
   * and the timeout is in milliseconds.
   */
  public static void acquireLock(Object obj, int type, int timeout) {
    // Arguments are checked before the session is looked up.
    if (obj == null) {
      Utilities.throwNullArgumentException("ObjectStore", "acquireLock", "object");
    }
    checkAcquireLockArguments(type, timeout, "ObjectStore");
    ObjectManager om = assureCurrent();
    synchronized (om) {
      om.acquireLockObject(obj, type, timeout);
    }
  }

  /**
   * Lock type must be 6 or 7, and the timeout must be -1 or zero or more; for example -5 throws
   * while 0 and -1 pass.
   */
  static void checkAcquireLockArguments(int lockType, int timeoutMillis, String callerName) {
    if (lockType != 6 && lockType != 7) {
      throw new IllegalArgumentException("Invalid " + "lockType" + " argument to " + callerName + ".acquireLock: " + lockType);
    }
    if (timeoutMillis != -1 && timeoutMillis < 0) {
      throw new IllegalArgumentException("Invalid negative value for the " + "timeoutMillis" + " argument to " + callerName + ".acquireLock: " + timeoutMillis);
    }
  }

  /**
   * Replace all references to thisObject with references to otherObject.
   * The contents of thisObject are discarded.
   */
  public static void instanceBecome(Object thisObject, Object otherObject) {
    // assureCurrent(7) already requires a write-capable transaction, so the work runs under the
    // session lock.
    ObjectManager om = assureCurrent(7);
    if (om != null) {
      synchronized (om) {
        om.doInstanceBecome(thisObject, otherObject);
      }
    }
  }

  /**
   * The server swaps the two objects first. Then thisObject is destroyed locally and otherObject
   * is dirtied and re-entered with thisObject's location and type code, so its contents are
   * written there at commit.
   */
  private void doInstanceBecome(Object thisObject, Object otherObject) {
    assureTransactionCompatible(7);
    if (thisObject == null)
      Utilities.throwNullArgumentException("ObjectStore", "_instanceBecome", "thisObject");
    else if (otherObject == null)
      Utilities.throwNullArgumentException("ObjectStore", "_instanceBecome", "otherObject");

    // ensure otherObject is fetched
    fetchObject(otherObject);

    ObjectReference thisObjRef = isPersistentObjectInternal(thisObject);
    ObjectReference otherObjRef = isPersistentObjectInternal(otherObject);

    // Both objects must already be persistent; otherwise the method falls through to the exception
    // at the end.
    if (otherObjRef != null && thisObjRef != null) {

      sv.serverInstanceBecome(thisObjRef, otherObjRef);

      // The location and type code are read before destroyObjectInternal removes thisObject's
      // association.
      int origLocation = thisObjRef.getLocation();
      int origAFTypeCode = thisObjRef.getAFTypeCode();

      destroyObjectInternal(thisObject, thisObjRef);
      dirtyObject(otherObject);

      // now change the oRef of the otherObject
      OT.removeAssociation(otherObject, otherObjRef);

      // tempObjRef keeps every other field of otherObjRef and takes only location and type code
      // from thisObject.
      tempObjRef.set(otherObjRef);
      tempObjRef.location = origLocation;
      tempObjRef.AFTypeCode = origAFTypeCode;
      OT.enterWritableAssociation(tempObjRef, otherObject);

      return;
    }

    throw new ObjectNotPersistentException("Both objects must be persistent in a call to ObjectStore._instanceBecome()");
  }

  /**
   * Replace classes in the database according to the supplied map of class names.
   */
  public static void classBecome(java.util.Hashtable classNamesMap) {
    // Needs a lock 7 transaction; the map of class names is handed to the server.
    ObjectManager om = assureCurrent(7);
    if (om != null) {
      synchronized (om) {
        om.assureTransactionCompatible(7);
        om.sv.serverClassBecome(classNamesMap);
      }
    }
  }

  /**
   * Rename a persistence-capable class.
   */
  public static void renameClass(String oldName, String newName) {
    // Needs a lock 7 transaction; the rename is done by the server.
    ObjectManager om = assureCurrent(7);
    if (om != null) {
      synchronized (om) {
        om.assureTransactionCompatible(7);
        om.sv.serverRenameClass(oldName, newName);
      }
    }
  }

  /**
   * Remove a persistence-capable class.
   */
  public static void deleteClass(String className) {
    // Needs a lock 7 transaction; the deletion is done by the server.
    ObjectManager om = assureCurrent(7);
    if (om != null) {
      synchronized (om) {
        om.assureTransactionCompatible(7);
        om.sv.serverDeleteClass(className);
      }
    }
  }

  /**
   * Specify the placement to use when serializing a persistence capable object into
   * a Java serialization stream.
   */
  public static void setPlacementForSerialization(Placement placement) {
    // A null placement throws.
    assureCurrent().setPlacementForSerial(placement);
  }

  private synchronized void setPlacementForSerial(Placement placement) {
    // now store the placement for future use
    if (placement == null) {
      Utilities.throwNullArgumentException("com.zenvenix.util.OSTreeMap", "setPlacementForSerialization", "placement");
    }
    placementForSerial = placement;
  }

  public static Placement getPlacementForSerialization(boolean allocation) {
    return assureCurrent().getPlacementForSerial(allocation);
  }

  /**
   * The current database is stored as the default on first use. With allocation false a null
   * placement may be returned; with allocation true it throws instead.
   */
  private synchronized Placement getPlacementForSerial(boolean allocation) {
    if (placementForSerial == null) {
      // default to the current database
      placementForSerial = assureCurrent().sv.getCurrentDatabase();
    }
    // still no placement
    if (placementForSerial == null && allocation) {
      throw new ObjectStoreException("Need to call ObjectStore.setPlacementForSerialization()");
    }
    return placementForSerial;
  }

  /**
   * Migrate the specified Object supplied as an argument to persistent storage.
   */
  private synchronized void migrateObject(Object obj, Placement placement, boolean isExported, int alignment) {
    // C++ peer objects cannot be migrated.
    if (obj instanceof ICPlusPlus) {
      throw new ObjectException("Attempt to migrate a C++ peer object.");
    }

    // Check if the Database is writable
    assureDatabaseCompatible((Database) placement.getDatabase(), 7);
    // The reference is looked up before the enum case so both checks use the same table state.
    ObjectReference ref = findObjRef(obj);
    // Enums are not stored as objects; the database is only asked for the enum's index, which
    // registers it there.
    if (obj instanceof java.lang.Enum) {
      Database database = (Database) placement.getDatabase();
      int typeCode = schemaManager.getAFTypeCode(obj);    
      sv.getEnumIndex(database.getDatabaseId(), (java.lang.Enum) obj, typeCode);
      return;
    }
    // An object that is already persistent is left in place if its cluster, segment or database is
    // the given placement, compared by identity, and its export state matches the argument.
    if (ref != null) {
      // The object already exists in the database... but is it being referenced
      // by the right Cluster/Segment/Database?
      if (placement != ObjRefUtils.getCluster(ref) && placement != ObjRefUtils.getSegment(ref) && placement != ObjRefUtils.getDatabase(ref)) {
        throw new IllegalArgumentException("Incorrect object argument, " + obj + ", supplied to ObjectStore.migrate(). The object:" + ObjRefUtils.typedOIDString(ref) + " is already persistent at a different location from the one specified in the placement argument to migrate.");
      }

      else {
        // the export argument must match the current export state
        if (isExported != isExportedObject(obj)) {
          throw new IllegalArgumentException("Incorrect export argument supplied to ObjectStore.migrate(). The object " + "is already persistent but " + (isExportedObject(obj) ? "is currenty exported." : "is not currently exported."));
        }
      }
      return;
    }

    if (isExported)
      ++countMigrateExported;

    // Creates an empty object on the server and a writable association, so the contents are
    // written when the object is evicted or committed.
    noteAsPersistent((Cluster) placement.getCluster(), placement.usesDefaultCluster(), isExported, obj, alignment);
  }

  /**
   * Force an object to be brought in from persistent store, even if
   * it has already been fetched.
   * Throws ObjectNotFoundException.
   */
  public void forceFetchObject(Object obj) {
    // Reads from the database even when the object is already loaded.
    fetchObject(obj, true);
  }

  /**
   * No-op if data has already been fetched.
   * Force an object to be brought in from persistent store.
   * Throws ObjectNotFoundException.
   */
  public final void fetchObject(Object obj) {
    // Returns at once for loaded objects, which need no transaction.
    fetchObject(obj, false);
  }

  /**
   * Transient and destroyed objects, prefetched values and already-loaded objects return early;
   * only hollow objects need a transaction allowing lock type 6.
   */
  private synchronized void fetchObject(Object obj, boolean force) {
    ObjectReference oRef = isPersistentObjectInternal(obj);
    if (oRef == null)
      // object has been deleted or is transient - do nothing.
      return;

    // Strings, wrappers, builtins and enums get their contents when created, so they are never
    // fetched here.
    if (isPrefetchedObject(obj))
      return;

    // already fetched
    if (!force && !hasReadBarrier(obj, oRef)) {
      return;
    }

    // Placed after the barrier test so that reading loaded objects works without a transaction.
    assureTransactionCompatible(6);

    // C++ peers return before the fetch counter is incremented.
    if (obj instanceof ICPlusPlus)
      return;

    ++countFetch;

    // initializeObject tries the cache first and reads from the database only if the cached copy
    // is missing or no longer valid.
    initializeObject(obj, oRef);
    // use the object's own association for an exported-form reference
    if (ObjRefUtils.isExportedForm(oRef)) {
      // For a reference in exported form, the barrier is lowered on the association found by
      // getObjRef.
      oRef = getObjRef(obj);
    }
    // Turn off the source object's readBarrier
    OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_DOWN);
  }

  /**
   * Function: deepFetchObject

   * Fetches the object and traverses the objects it references.  Once the
   * depth is used up, the object is queued in pendingObjects instead.
   */
  private void deepFetchObject(Object obj, IdentitySet fetchedObjects, IdentitySet pendingObjects, int depth) {
    // At depth zero the object is queued for a later round of deepFetch instead of being fetched
    // now.
    if (depth == 0) {
      pendingObjects.put(obj);
      return;
    }

    // C++ peers are not traversed; other non-array, non-IPersistent objects are skipped too.
    if (obj instanceof IPersistent) {
      if (obj instanceof ICPlusPlus)
        return;
    }
    else if (!Utilities.isArray(obj)) {
      return;
    }

    // skip objects already traversed
    if (fetchedObjects.get(obj) != null) {
      return;
    }

    // The counter is incremented only for objects actually visited.
    ++countDeepFetch;

    // fetch the object, or flush it if already fetched
    GenericObject gobj = fetchOrMigrateObject(obj);

    // Children are visited with one less depth, so one call follows at most 100 levels before
    // queueing.
    depth--;

    // now fetch the objects referenced by this object
    fetchObjectsReferencedBy(gobj, fetchedObjects, obj, pendingObjects, depth);
  }

  /**
   * Returns a byte image of obj: a cached object is restored first; a loaded object has its
   * current fields flushed into a new image, so unsaved changes are seen; a hollow object is read
   * from the database and its image kept. The caller must deallocate the result.
   */
  private GenericObject fetchOrMigrateObject(Object obj) {
    GenericObject gobj;

    Object tmp = null;

    ObjectReference oRef = getObjRef(obj);
    // if the object is cached, try to restore it from the cache
    if (isCachedObject(obj, oRef)) {
      // Restoring from the cache needs a transaction; an invalid cached copy leaves the object
      // hollow, so the database branch below runs.
      assureTransactionCompatible(6);
      if (initializeObjectFromCache(obj, oRef))
        OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_DOWN);
    }

    if (!hasReadBarrier(obj, oRef)) {
      // already fetched: flush the current contents into a GenericObject
      gobj = GenericObject.allocate(this, oRef);
      flushContents(obj, gobj);
    }
    else {
      // release false keeps the image alive so its references can be followed.
      assureTransactionCompatible(6);
      // eagerly initialize the object.
      gobj = initializeObjectFromDB(obj, oRef, false);
      // Turn off the source object's readBarrier
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_DOWN);
    }
    return gobj;
  }

  /**
   * Follows every eager reference field of the image and recurses into each resolved target; lazy
   * fields are not followed. The image is deallocated in the finally on every path, including the
   * early return.
   */
  private void fetchObjectsReferencedBy(GenericObject gobj, IdentitySet fetchedObjects, Object obj, IdentitySet pendingObjects, int depth) {
    // now fetch the embedded object references as necessary.
    ObjectReferencesEnumeration enumerator =
      schemaManager.getObjectReferencesEnumeration(
        gobj.objRef.getAFTypeCode(),
        gobj.objRef.getArrayElementCount());
    try {
      // check if there are any embedded object references.
      if (enumerator == null || !enumerator.hasMoreElements())
        return;
      // avoid cycles and infinite loops
      fetchedObjects.put(obj);
      while (enumerator.hasMoreElements()) {
        int offset = enumerator.nextElement();
        // lazy references are not followed
        if (enumerator.isLocalLazyRef() || enumerator.isFullLazyRef())
          continue;

        // Nulls, immediates, enums and strings resolve to null and are not traversed.
        Object tmp = createObjectFromObjRef(gobj, offset);
        if (tmp != null) {
          deepFetchObject(tmp, fetchedObjects, pendingObjects, depth);
        }
      }
    }
    finally {
      gobj.deallocate();
    }
  }

  /**
   * Returns the table object for the reference stored at offset, or null for values that have no
   * separate object to traverse.
   */
  private Object createObjectFromObjRef(GenericObject gobj, int offset) {
    if (gobj.isFetched()) {
      gobj.getObjLocation();
    }
    if (objectAccess.isNull(gobj.rep, offset) ||
      objectAccess.isImmediateObject(gobj.rep, offset) ||
      objectAccess.isEnumValue(gobj.rep, offset)) {
      return null;
    }
    int databaseId = gobj.getDatabaseId();
    // The type code is decoded first so that string references can be skipped.
    int fieldTypeCode = objectAccess.decodeObjRefTypeCode(databaseId, gobj.rep, offset);
    if (Utilities.isStringTypeCode(fieldTypeCode)) {
      return null;
    }
    // The lookup goes through OT.findObject with the database id, image and offset.
    return OT.findObject(databaseId, gobj, offset);
  }

  /*
   * Return true if the Object passed in is a Persistent Object. Can be a transient Object
   */
  boolean isPersistentObject(Object o) {
    // IPersistent objects are answered from their own reference; others by a table lookup.
    if (o == null)
      return false;
    if (o instanceof IPersistent)
      return isPersistent((IPersistent) o);
    return OT.findObjRef(o) != null;
  }

  /*
   * Return null if the Object is not persistent, otherwise its ObjectReference.
   * Throws WrongSessionException for an IPersistent object of another session.
   */
  ObjectReference isPersistentObjectInternal(Object o) {
    // Returns the table reference or null; an IPersistent object known to another session's table
    // throws WrongSessionException.
    ObjectReference oref;
    oref = OT.findObjRef(o);
    if (oref == null)
      return null;
    if (o instanceof IPersistent && !OT.isPersistentThisTable(o))
      throw new WrongSessionException("Attempt to use object of type " + o.getClass().getName() + " in a wrong session.");
    return oref;
  }

  /**
   * Null is never persistent in this session.
   */
  public synchronized boolean isPersistentThisSession(Object o) {
    if (o == null)
      return false;
    return OT.isPersistentThisTable(o);
  }

  /**
   * Returns the OID, transient or stale string for a persistent java object.
   */
  public static synchronized String describe(Object obj) {
    // Declared static synchronized, so it locks the class, not the session; the work runs in
    // describeInternal.
    return assureCurrent().describeInternal(obj);
  }

  /**
   * Returns the OID, transient or stale string for a persistent java object.
   */
  private String describeInternal(Object obj) {
    // Gives "transient", "stale" when the lookup throws, or braces holding OID, type code,
    // dimensions, element count and RB or WB for raised barriers.
    try {
      ObjectReference oRef = OT.findObjRef(obj);
      if (oRef == null)
        return "transient";
      else
        return "{" + ObjRefUtils.OIDString(oRef) + "," + oRef.getAFTypeCode() + ", " + oRef.getArrayDimensions() + ", " + oRef.getArrayElementCount() + (hasReadBarrier(obj, oRef) ? ", RB" : "") + (hasWriteBarrier(obj, oRef) ? ", WB" : "") + "}";
    }
    catch (ObjectException e) {
      return "stale";
    }
  }

  /**
   * JDO's PersistenceCapable is looked up by reflection so this class works when JDO is not on the
   * classpath; unsupported kinds of object throw.
   */
  public static String objectIDString(Object obj) {
    boolean apersistent = false;
    try {
      Class cr = Class.forName("javax.jdo.spi.PersistenceCapable");
      if (cr != null)
        apersistent = cr.isInstance(obj);
    }
    catch (ClassNotFoundException e) {
      // PersistenceCapable is not available
    }
    if (obj instanceof IPersistent || apersistent) {
      return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
    }
    else if (obj instanceof String) {
      return "String \"" + obj + "\"";
    }
    else if (Utilities.isArray(obj)) {
      return obj.toString();
    }
    else if (Utilities.isPrimitiveWrapperInstance(obj) || Utilities.isBuiltinInstance(obj)) {
      return obj.getClass().getName() + " " + obj;
    }
    else {
      throw new ObjectNotPersistenceCapableException(obj);
    }
  }

  /**
   * Fast path reads the exported flag on the reference; otherwise the export table is checked
   * without throwing.
   */
  private synchronized boolean isExportedObject(Object obj) {
    // only product 3 supports exported objects
    if (product != 3)
      return false;

    // quick check
    ObjectReference oRef = getObjRef(obj, false);
    if (ObjRefUtils.isExportedObject(oRef))
      return true;
    // no flags, so peek at export table
    return objRefFactory.createExportedNoThrow(obj, oRef) != null;
  }

  /**
   * Same test for a caller that already holds the reference.
   */
  public synchronized boolean isExportedObject(Object obj, ObjectReference oRef) {
    // only product 3 supports exported objects
    if (product != 3)
      return false;

    // quick check
    if (ObjRefUtils.isExportedObject(oRef))
      return true;
    // no flags, so peek at export table
    return objRefFactory.createExportedNoThrow(obj, oRef) != null;
  }

  /**
   * The database must be writable. An already-exported object is accepted only with NO_EXPORT_ID;
   * a specific id throws ObjectAlreadyExportedException.
   */
  synchronized void exportObject(Object obj, int exportId) {
    ObjectReference oRef = getObjRef(obj);
    Database db = ObjRefUtils.getDatabase(oRef);
    assureDatabaseCompatible(db, 7);
    if (isExportedObject(obj)) {
      if (exportId == ObjectManager.NO_EXPORT_ID) {
        return;
      }
      else
        throw new ObjectAlreadyExportedException("Can not assign a new id to an exported object");
    }
    // The database assigns the export, the table records it, and the reference is flagged as newly
    // exported.
    OT.noteExportedObject(db.serverExportObject(oRef, exportId), oRef);
    ObjRefUtils.setNewlyExported(oRef, true);
  }

  /**
   * Throws if the object is not exported; the id is read from the object's segment.
   */
  public static int getExportId(Object obj) {
    ObjectManager om = assureCurrent();
    if (!om.isExportedObject(obj)) {
      throw new ObjectNotExportedException("Object not exported!", obj, getObjectReference(obj));
    }
    ObjectReference oRef = getObjectReference(obj);
    return ObjRefUtils.getSegment(oRef).getExportedObjectId(oRef);
  }

  /**
   * Return an Object given an ExternalReference object.
   */
  private Object getExtRefObject(ExternalReference ref) {
    // A null reference yields null. Cluster id -4 is accepted alongside non-negative ids, matching
    // what setExtRefObject writes for exported forms.
    if (ref.isNull())
      return null;
    Database db = (Database) ref.getDatabase();
    int segId = ref.getSegmentId();
    int cluId = ref.getClusterId();
    int offset = ref.getLocation();
    if (db == null || segId < 0 || (cluId < 0 && cluId != -4)) {
      throw new ObjectNotFoundException("Invalid ExternalReference contents " + db + " " + segId + " " + cluId + " " + offset);
    }
    return getObject(db, segId, cluId, offset);
  }

  /**
   * Requires a lock 6 transaction and throws if the database is not current for this session.
   */
  public synchronized Object getObject(Database db, int segId, int cluId, int offset) {
    assureTransactionCompatible(6);

    // Check if Database is open
    db.checkCurrent();
    int dbId = db.getDatabaseId();

    // Type code 0 and offset 0 are passed so the encoded reference from the server is decoded from
    // its start.
    return getJavaReference(0, dbId, sv.serverGetExtRef(dbId, segId, cluId, offset),0);
  }

  /**
   * Store an ExternalReference which refers to an object.
   */
  private synchronized void setExtRefObject(Object obj, ExternalReference ref, boolean localFormOnly) {
    // Null objects clear the reference. Persistent objects get one of two forms: cluster id -4 for
    // exported-form or exported references, or the cluster id for local ones.
    if (obj == null) {
      ref.setNull();
    }
    else {
      ObjectReference oRef = getObjRef(obj);
      if (!isPersistentObject(obj))
        throw new ObjectNotPersistentException(obj);
      if (ObjRefUtils.isTransient(oRef))
        throw new DatabaseException("The object " + obj + " is a transient peer");
      // Long immediate strings have no location an external reference could hold.
      if (oRef.isNonDMA()) {
        throw new ObjectException("External References can not be created with Long Immediate Strings.");
      }
      if (ObjRefUtils.isExportedForm(oRef)) {
        // nothing to do -- oRef is valid
        ref.setClusterId(-4);
      }
      else if (localFormOnly || !isExportedObject(obj)) {
        // local form uses the cluster id
        ref.setClusterId(ObjRefUtils.getClusterId(oRef));
      }
      else {
        // create the exported image for this object
        oRef = getExportedObjectRefFromOT(oRef, obj);
        ref.setClusterId(-4);
      }
      ref.setDatabase(ObjRefUtils.getDatabase(oRef));
      ref.setSegmentId(ObjRefUtils.getSegmentId(oRef));
      ref.setLocation(oRef.getPlacement().getClusterOffset(oRef.getLocation()));
    }
  }

  /**
   * Outside a transaction nothing counts as destroyed in it. Stack.search compares with equals, so
   * the probe with a null object matches on whatever ObjectAndReference.equals compares.
   */
  public synchronized boolean isDestroyedThisTxn(ObjectReference eRef) {
    if (tx == null)
      return false;
    return destroyedObjects.search(new ObjectAndReference(null, eRef)) != -1;
  }

  /**
   * Destroy
   */
  public synchronized void destroyObject(Object obj, boolean exportedIsTombstone) {
    // Transient objects are ignored; otherwise a lock 7 transaction is needed unless there is none
    // and the last one ended with RETAIN_UPDATE.
    if (!isPersistentObject(obj)) {
      return;
    }

    if (tx != null || lastTransactionRetainType != ObjectStore.RETAIN_UPDATE)
      assureTransactionCompatible(7);

    // com.zenvenix.forceTombstones overrides the argument
    if (forceTombstones) {
      exportedIsTombstone = false;
    }

    // Destroy handlers run before any state change, so they still see the live object.
    callDestroyHandlers(obj);

    ObjectReference oRef = getObjRef(obj);
    // Strings leave the string pool; a non-DMA string is destroyed through the server and skips
    // the database call.
    if (obj instanceof String) {
      if (stringPool != null)
        stringPool.remove((String) obj, oRef);
      if (sv.isNonDMAString(oRef)) {
        destroyObjectInternal(obj, oRef);
        sv.destroyNonDMAString(oRef);
        return;
      }
    }
    destroyObjectInternal(obj, oRef);

    Database db = ObjRefUtils.getDatabase(oRef);
    db.serverDestroyObject(oRef, exportedIsTombstone);
  }

  /**
   * Loaded objects that were not made persistent in this transaction lose their contents; the
   * object is then made hollow and pushed on destroyedObjects before its association is destroyed,
   * so abort can put it back.
   */
  private void destroyObjectInternal(Object obj, ObjectReference refObjRef) {
    if (!hasReadBarrier(obj,refObjRef) && !ObjRefUtils.isNewlyPersistent(refObjRef))
      clearContents(obj);

    OT.adjustReadBarrier(obj,refObjRef, ObjectTable.READ_BARRIER_UP);
    destroyedObjects.push(new ObjectAndReference(obj, refObjRef));
    OT.destroyAssociation(obj, refObjRef);
  }

  /**
   * Lock checks are skipped for transient peers; the peer is made hollow, unbound and recorded for
   * abort.
   */
  private synchronized void destroyPeerObject(IPersistent obj) {
    ObjectReference oRef = getObjRef(obj);

    // No locks are required if the object is transient.
    if (!ObjRefUtils.isTransient(oRef))
      assureTransactionCompatible(7);
    OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
    OT.destroyAssociation(obj, oRef);
    destroyedObjects.push(new ObjectAndReference(obj, oRef));
  }

  /**
   * Marks an object as modified so its contents are written at commit or eviction; transient,
   * deleted, already-dirty and C++ peer objects return early.
   */
  public synchronized void dirtyObject(Object obj) {
    ObjectReference oRef = isPersistentObjectInternal(obj);
    if (oRef == null) {
      // Object transient or deleted  -- nothing to do
      return;
    }
    // Outside a transaction dirtying is allowed only when the last one ended with RETAIN_UPDATE,
    // and then no transaction check is made.
    boolean outsideTxn = (tx == null && lastTransactionRetainType == ObjectStore.RETAIN_UPDATE);
    if (!outsideTxn)
      assureTransactionCompatible(7);

    if (!hasWriteBarrier(obj, oRef)) {
      // This object has already been written
      return;
    }

    if (obj instanceof ICPlusPlus) {
      return;
    }

    // A hollow object cannot be loaded without a transaction, so dirtying it outside one throws;
    // inside one it is loaded first so the written contents are complete.
    if (hasReadBarrier(obj, oRef)) {
      // hollow objects are initialized before they are dirtied
      if(outsideTxn) {
        throw new ObjectException("Calling dirty() on a hollow object outside a transaction is not allowed.");
      }
      else {
        initializeObject(obj, oRef);
      }
    }

    callBeforeDirtiedHandlers(obj);

    // With lazy write locking only the database open mode is checked now; otherwise the server
    // takes a write lock at once.
    if (ObjectStore.getLazyWriteLocking()) {
      assureDatabaseCompatible(dbOf(obj), 7);
    }
    else {
      sv.serverWriteLock(oRef);
    }
    ++countDirty;

    // Lowers the write barrier so later dirty calls return early.
    OT.makeWritable(obj, oRef); // does not fetch or initialize the object because of prior checks
  }

  /**
   * Writes a dirtied object's fields back to the database. A raised write barrier means not
   * dirtied, so nothing happens.
   */
  private void evictObjectChanges(Object obj, ObjectReference oref) {
    // Save contents to database.

    // nothing to write if the object is not dirty
    if (hasWriteBarrier(obj, oref)) {
      return;
    }

    GenericObject gobj = null;

    // Handlers get afterCreated for newly persistent objects and afterUpdated otherwise; the
    // transaction is rechecked after each handler because a handler can end it.
    if (changeSynchronizationEnabled) {
      int i, size = changeSynchronizationHandlers.size();
      if (ObjRefUtils.isNewlyPersistent(oref)) {
        for (i = 0; i < size; i++) {
          ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).afterCreated(obj);
          if (tx == null) {
            throw new NoTransactionInProgressException();
          }
        }
      }
      else {
        for (i = 0; i < size; i++) {
          ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).afterUpdated(obj);
          if (tx == null) {
            throw new NoTransactionInProgressException();
          }
        }
      }
    }

    try {
      // beginStore captures the before state, flushContents copies fields into the image and store
      // writes it; the read barrier is then lowered because the Java object matches what was
      // written.
      gobj = GenericObject.allocate(this, oref);
      gobj.beginStore(); // allocate and copy "before" state
      flushContents(obj, gobj);
      gobj.store(obj);
      OT.adjustReadBarrier(obj, oref, ObjectTable.READ_BARRIER_DOWN);

    }
    catch (ObjectNotPersistenceCapableException exc) {
      exc.appendPath(obj.getClass().getName());
      throw exc;
    }
    finally {
      if (gobj != null)
        gobj.deallocate();
    }
  }

  // returns an association for "result"
  private final ObjectReference evictNewObject(Object obj, Cluster clu, boolean initAsFatPointer) {
    // Writes a new object in one step instead of as an empty placeholder. Returns null when an
    // image cannot be allocated yet, and the caller falls back to a placeholder.
    GenericObject newImage = null;

    try {
      newImage = GenericObject.allocate(this, clu, obj, initAsFatPointer);
      if (newImage == null) {
        // can't evict just yet.
        return null;
      }
      if (changeSynchronizationEnabled) {
        int i, size = changeSynchronizationHandlers.size();
        for (i = 0; i < size; i++) {
          ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).afterCreated(obj);
          if (tx == null) {
            throw new NoTransactionInProgressException();
          }
        }
      }
      newImage.beginStore(); // allocate and copy "before" state (empty before state)
      flushContents(obj, newImage);
      // check if the object is already persistent
      ObjectReference oRef = findObjRef(obj);
      if (oRef != null) {
        newImage.objRef = oRef;
        newImage.store(obj);
        OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_DOWN);
      }
      else {
        ++countMigrateFull;
        // create the full object in the server
        newImage.createFullObject(obj);
        oRef = OT.enterAssociation(newImage.objRef, obj, ObjectTable.READ_BARRIER_DOWN);
        ++newObjectCount;
        // Flagging the reference lets finalizeCommit count it and lets abort drop it.
        ObjRefUtils.setNewlyPersistent(oRef, true);
        addToJdoExtent(obj);
        callAfterPersistedHandlers(obj);
      }
      return oRef;
    }
    catch (ObjectNotPersistenceCapableException exc) {
      exc.appendPath(obj.getClass().getName());
      throw exc;
    }
    finally {
      // The image is released on every path, including exceptions.
      if (newImage != null) {
        newImage.deallocate();
      }
    }
  }


  /**
   * Prefetched objects are created without a fat pointer; all other objects with one.
   */
  private final ObjectReference evictNewObject(Object obj, Cluster clu) {
    return evictNewObject(obj, clu, !isPrefetchedObject(obj));
  }

  /**
   * Valid only while a flushContents call is in progress; throws otherwise.
   */
  public synchronized com.zenvenix.Segment segmentOfpreFlushContentsObject() {
    assureTransactionCompatible(6);
    if (flushedObjectReference == null)
      throw new ObjectStoreException("Not currently in the dynamic scope of a flushContents()");
    return segOf(flushedObjectReference);
  }

  /**
   * Copies an object's fields or value into gobj, choosing the encoder by object kind; unsupported
   * kinds throw.
   */
  protected void flushContents(Object obj, GenericObject gobj) {
    ++countFlushContents;
    try {
      if (obj instanceof IPersistent) {
        // The previous value is saved and restored so nested flushes of embedded objects leave the
        // outer value in place when they finish.
        ObjectReference oldObjectReference = flushedObjectReference;
        try {
          IPersistent pobj = (IPersistent) obj;
          flushedObjectReference = gobj.getObjRef();
          if (pobj instanceof IPersistentHooks)
            ((IPersistentHooks) pobj).preFlushContents();
          pobj.flushContents(gobj);
        }
        finally {
          flushedObjectReference = oldObjectReference;
        }
      }
      else if (obj instanceof String) {
        // Strings are encoded from the shared char buffer at offset 0 of the image.
        String theString = (String) obj;
        int len = theString.length();
        ObjectAccess.encodeString(gobj.rep, 0, getChars(theString, len), len);
      }
      else if (Utilities.isArray(obj)) {
        objectAccess.encodeArrayContents(gobj, obj);
      }
      else if (Utilities.isPrimitiveWrapperInstance(obj)) {
        objectAccess.encodeWrapperObject(gobj, obj);
      }
      else if (Utilities.isBuiltinInstance(obj)) {
        Utilities.encodeBuiltinObject(gobj, obj);
      }
      else {
        throw new ObjectNotPersistenceCapableException(obj);
      }
    }
    catch (ObjectNotExportedException ex) {
      if (ex.getReferencingObject() != null)
        throw ex;
      throw new ObjectNotExportedException(obj, gobj.getObjRef(), ex);
    }
  }

  /**
   * Empties an object so it can become hollow; prefetched values are left unchanged and
   * unsupported kinds throw.
   */
  protected void clearContents(Object obj) {
    ++countClearContents;
    if (obj instanceof IPersistent) {
      IPersistent pobj = (IPersistent) obj;
      if (pobj instanceof IPersistentHooks) {
        ((IPersistentHooks) pobj).preClearContents();
      }
      pobj.clearContents();
    }
    else if (Utilities.isArray(obj)) {
      Utilities.clearArray(obj);
    }
    else if (isPrefetchedObject(obj)) {
      return;
    }
    else {
      // strings and primitive wrappers are ignored above; anything else
      // is not persistence capable
      throw new ObjectNotPersistenceCapableException(obj);
    }
  }

  /**
   * If the cache takes the object, its contents are kept and its barrier set to cached; otherwise
   * it is cleared and made hollow.
   */
  private void cacheObject(Object obj, ObjectReference oRef) {

    if (cacheContents(obj, oRef)) {
      noteCacheObject(obj);
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_CACHED);
    }
    else {
      clearContents(obj);
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
    }
  }

  // Returns false if no space could be made -- the caller should discard the object.
  // Objects cached in the current transaction can't be discarded.

  private boolean cacheContents(Object obj, ObjectReference oRef) {

    // is there space in the cache:
    if (cachedObjectCount >= maxCachedObjects) {
      // reset the cache-full flag when the txn index changes
      if (checkCacheFullForTxnIndex != currentTransactionIndex) {

        // The full flag belongs to one transaction index and is reset when the index moves on.
        checkCacheFullForTxnIndex = currentTransactionIndex;
        cacheFullForThisTxn = false;
      }

      // cache already found full of objects from this txn
      if (cacheFullForThisTxn) {
        // Retrying the search is skipped once the oldest entry was found to belong to this
        // transaction.
        return false;
      }
      // try to make space for one object
      if (!makeSpaceForOneObjectInCache())
        return false;
    }
    // Counts the object before saving its state; the count only rises past maxCachedObjects when
    // the table reports no oldest object to remove.
    ++cachedObjectCount;
    ++countCacheContents;

    // save the contents and record the current txn
    if (obj instanceof IPersistentCacheHooks) {
      // Objects can prepare their fields before being kept in the cache.
      IPersistentCacheHooks pobj = (IPersistentCacheHooks) obj;
      pobj.preFlushContentsToCache();
    }

    // Non-IPersistent objects keep their saved state in the reference; IPersistent objects keep it
    // in their own fields.
    if (!(obj instanceof IPersistent)) {
      oRef.saveElement0(obj);
    }

    // The index tag is what later age checks and validity checks read.
    oRef.setTxnIndex(currentTransactionIndex);

    return true;
  }

  /**
   * Removes the oldest cached object unless it belongs to the current transaction, in which case
   * the cache is marked full for this transaction and false is returned.
   */
  private boolean makeSpaceForOneObjectInCache() {

    Object obj = OT.getOldestCachedObject();
    if (obj != null) {
      ObjectReference oRef = OT.getOldestCachedObjectReference();

      if (oRef.getTxnIndex() == currentTransactionIndex) {
        cacheFullForThisTxn = true;
        return false;
      }
      clearContents(obj);
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
      decrementCachedObjectCount();
    }
    return true;
  }

  /**
   * Wraps after 255: from 255 the sum is 256, which becomes 0; any other value above 255 is
   * treated as corruption.
   */
  private short getNextTxnIndex() {
    short txnIndex = (short) (currentTransactionIndex+1);
    if (txnIndex > 255) {
      if (txnIndex != 256) {
        throw new FatalInternalException("illegal transaction index increment");
      }
      txnIndex = 0; // return to 0 after 255 transactions
    }
    return txnIndex;
  }

  // uses getNextTxnIndex
  private void incrementTxnIndex() {
    // Expires old entries measured from the next index before moving, so ages count the new
    // transaction. Example: age limit 100, current 10 and object cached at 5 give age 6 from index
    // 11, so it stays.
    expireCache(txnAgeForCaching, false);
    currentTransactionIndex = getNextTxnIndex();

    // record the transaction id for the new index; cached objects are validated against it

    transactionIds[currentTransactionIndex] = tx.getCurrentTransactionId();
  }

  /**
   * Each terminate call removes its iterator from the stack; an iterator seen twice in a row means
   * that did not happen, and the loop throws instead of spinning.
   */
  private void terminateCachedObjectIterators() {
    CachedObjectIterator last = null;
    while (!cachedObjectIterators.isEmpty()) {
      CachedObjectIterator lastIterator = (CachedObjectIterator) cachedObjectIterators.peek();
      if (lastIterator == last) {
        throw new FatalInternalException("iterator didn't correctly terminate");
      }
      last = lastIterator;

      // terminating removes the iterator from the stack
      lastIterator.terminate();
    }
  }

  /**
   * Writes changes, then adjusts the read barrier by retain type; RETAIN_STALE also drops the
   * association.
   */
  private void evictObject(Object obj, int retainType) {
    ObjectReference oRef = OT.findObjRef(obj);
    if (oRef == null)
      return;

    evictObjectChanges(obj, oRef);
    adjustReadBarrier(obj, oRef, retainType);

    ++countEvict;

    if (retainType == ObjectStore.RETAIN_STALE) {
      OT.removeAssociation(obj, oRef);
    }
  }

  /**
   * Nothing can be written without a transaction, so contents are only cleared; RETAIN_READONLY
   * leaves the object untouched.
   */
  private void evictObjectOutsideTransaction(Object obj, int retainType) {
    if (!isPersistentObject(obj))
      // Object transient or deleted  -- nothing to do
      return;
    if (retainType == ObjectStore.RETAIN_READONLY)
      return;
    clearContents(obj);
    ObjectReference oRef = getObjRef(obj);
    OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
    if (retainType == ObjectStore.RETAIN_STALE) {
      OT.removeAssociation(obj, oRef);
    }
  }

  /**
   * Newly persistent objects keep their contents with the barrier down. STALE, or HOLLOW with
   * caching off, makes the object hollow; HOLLOW with caching on caches loaded objects. READONLY
   * and UPDATE change nothing.
   */
  private void adjustReadBarrier(Object obj, ObjectReference oRef, int retainType) {
    switch (retainType) {
    case ObjectStore.RETAIN_STALE:
    case ObjectStore.RETAIN_HOLLOW:
      if (oRef == null)
        oRef = getObjRef(obj);
      if (ObjRefUtils.isNewlyPersistent(oRef)) {
        OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_DOWN);
      }
      else if (retainType == ObjectStore.RETAIN_STALE || cachingIsDisabled) {
        clearContents(obj);
        OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
      }
      else if (!hasReadBarrier(obj, oRef)) {
        // cache the fetched object
        cacheObject(obj, oRef);
      }
      break;
    case ObjectStore.RETAIN_READONLY:
      break;
    case ObjectStore.RETAIN_UPDATE:
      break;
    default:
      throw new FatalInternalException("Invalid retainType " + retainType + " passed to evictObjectContents");
    }
  }

  /**
   * Write, then barrier: the order lets RETAIN_STALE and RETAIN_HOLLOW clear contents only after
   * they are saved.
   */
  private void evictObjectContents(Object obj, ObjectReference oRef, int retainType) {
    evictObjectChanges(obj, oRef);
    adjustReadBarrier(obj, oRef, retainType);
  }

  /**
   * Throws through getObjRef when the object has no reference.
   */
  Database dbOf(Object obj) {
    // this function will throw in getObjRef of obj does not exist.
    return ObjRefUtils.getDatabase(getObjRef(obj));
  }

  public Segment segOf(Object obj) {
    // this function will throw in getObjRef of obj does not exist.
    return segOf(getObjRef(obj));
  }

  /**
   * A stale reference throws instead of returning a segment.
   */
  private Segment segOf(ObjectReference oRef) {
    Segment seg = ObjRefUtils.getSegment(oRef);
    Database db = (Database) seg.getDatabase();
    if (ObjRefUtils.isStale(oRef))
      throw new ObjectException("Cannot determine containing segment on a stale object");
    return seg;
  }

  public Cluster cluOf(Object obj) {
    // this function will throw in getObjRef of obj does not exist.
    return cluOf(getObjRef(obj));
  }

  /**
   * Same stale check as segOf, applied to the cluster.
   */
  private Cluster cluOf(ObjectReference oRef) {
    Cluster clu = ObjRefUtils.getCluster(oRef);
    Database db = (Database) clu.getSegment().getDatabase();
    if (ObjRefUtils.isStale(oRef))
      throw new ObjectException("Cannot determine containing segment on a stale object");
    return clu;
  }

  /**
   * A read lock on an already-loaded object is skipped; anything else goes to the server with the
   * given timeout.
   */
  private synchronized void acquireLockObject(Object obj, int type, int timeout) {
    assureTransactionCompatible(type);
    ObjectReference oRef = null;
    try {
      oRef = getObjRef(obj);
    }
    catch (ObjectNotPersistenceCapableException exc) {
      // An object that is not persistence capable is reported as not persistent.
      throw new ObjectNotPersistentException(obj);
    }
    if (type == 6) {
      if (!hasReadBarrier(obj, oRef))
        return;
    }
    sv.serverAcquireLock(oRef, type, timeout);
  }

  // Create a hollow object proxy given an AF representation of the object
  // Given an actual object implementation return a java object
  private Object createHollowObject(int typeCode, int dbId, byte[] source, int offset) {
    // Immediate values are decoded straight from the bytes and never enter the table.
    if (objectAccess.isImmediateObject(source, offset)) {
      return decodeImmediateObject(typeCode, source, offset);
    }
    else {
      tempObjRef.setAttributes(dbId, source, offset, typeCode);

      // Long immediate strings are fetched through the server with their stored length.
      if (objectAccess.isLongImmediate(source, offset)) {
        int strLen = objectAccess.getLongImmediateStringLength(source, offset);
        return createHollowObjectForLongImmediate(tempObjRef, strLen);
      }
      else {
        return createHollowObject(tempObjRef);
      }
    }
  }

  // Create a hollow object proxy given an AF representation of the object
  // Given an actual object implementation return a java object
  private Object createHollowObject(int typeCode, int dbId, GenericObject gobj, int offset) {

    // Same as the byte-array version, but the reference attributes are read through the
    // GenericObject.
    byte[] source = gobj.rep;

    if (objectAccess.isImmediateObject(source, offset)) {
      return decodeImmediateObject(typeCode, source, offset);
    }
    else {
      tempObjRef.setAttributes(dbId, gobj, offset, typeCode);

      if (objectAccess.isLongImmediate(source, offset)) {
        int strLen = objectAccess.getLongImmediateStringLength(source, offset);
        return createHollowObjectForLongImmediate(tempObjRef, strLen);
      }
      else {
        return createHollowObject(tempObjRef);
      }
    }
  }

  /**
   * The string is read now and entered with a non-DMA reference and the barrier down, so it is
   * never hollow.
   */
  private synchronized Object createHollowObjectForLongImmediate(ObjectReference oRef, int strLen) {
    String str = sv.fetchNonDMAString(oRef, strLen);
    ObjectReference objRef = objRefFactory.createNonDMAReference(str, oRef.getPlacement(), oRef.getLocation(), 12648463, strLen);
    OT.enterAssociation(objRef, str, ObjectTable.READ_BARRIER_DOWN);
    return str;
  }

  // Create a hollow object proxy given an AF representation of the object
  // Given an actual object implementation return a java object
  private Object createHollowObject(ObjectReference oRef) {
    // Makes the Java object for a reference and enters it in the table. Strings, wrappers and
    // builtins are read at once with the barrier down; other objects start hollow.
    ++countCreate;
    int typeCode = oRef.getAFTypeCode();
    Object obj = null;
    int readbarrier;
    // strings, wrappers and builtins are fetched right away
    if (isPrefetched(typeCode)) {
      // A prefetched value that no longer exists returns null and gets no table entry.
      try {
        obj = fetchStringWrapperOrBuiltin(oRef);
      }
      catch (ObjectNotFoundException e) {
        // object was destroyed, no objectState available
        return null;
      }
      readbarrier = ObjectTable.READ_BARRIER_DOWN;
    }
    else {
      try {
        // Arrays are allocated by shape; other types are instantiated through their ClassInfo.
        if (oRef.getArrayDimensions() > 0) {
          obj = createHollowArray(oRef);
        }
        else {
          ClassInfo ci = schemaManager.getClassInfo(typeCode);
          obj = createPersistenceEnhancedObject(ci);
        }
      }
      catch (ClassNotRegisteredException e) {
        // An unregistered class becomes an UnregisteredType placeholder unless
        // com.zenvenix.trapUnregisteredType is true. An unknown array element class gives an empty
        // UnregisteredType array.
        String trapUnregisteredType = getProperty("com.zenvenix.trapUnregisteredType");
        // With trapUnregisteredType set, unknown classes throw; otherwise a placeholder is used.
        if (Boolean.valueOf(trapUnregisteredType).booleanValue()) {
          throw new FatalApplicationException("Class information for class " + e.getClassName() + " is not available");
        }
        else {
          obj = new UnregisteredType(oRef);
        }
      }
      catch (java.lang.ClassNotFoundException e) {
        String trapUnregisteredType = getProperty("com.zenvenix.trapUnregisteredType");
        if (Boolean.valueOf(trapUnregisteredType).booleanValue()) {
          throw new FatalApplicationException(e.getMessage());
        }
        else {
          // An unknown array element class gives an empty UnregisteredType array.
          obj = new UnregisteredType[0];
        }
      }
      readbarrier = ObjectTable.READ_BARRIER_UP;
    }

    // The association records the chosen read barrier so later access knows whether to fetch.
    OT.enterAssociation(oRef, obj, readbarrier);
    return obj;
  }

  /**
   * Subclasses can replace how instances of registered classes are created.
   */
  protected Object createPersistenceEnhancedObject(ClassInfo ci) {
    return  ci.create();
  }

  /**
   * Immediate strings and wrappers use different decoders.
   */
  public Object decodeImmediateObject(int typeCode, byte[] source, int offset) {
    if (objectAccess.isImmediateString(typeCode, source, offset)) {
      return objectAccess.decodeImmStringRef(source,offset);
    }
    else {
    return Utilities.decodeWrapperObject(typeCode, objectAccess, source, offset);
    }
  }

  /**
   * Strings use the immediate string encoding; other values use the wrapper encoding.
   */
  void encodeImmediateObject(byte[] target, int pos, Object dmiObject) {
    if (dmiObject instanceof java.lang.String)
      objectAccess.encodeImmStringRef(target, pos, (String)dmiObject);
    else
      Utilities.encodeWrapperObject(objectAccess, target, pos, dmiObject);
  }

  // for strings, wrappers and builtins
  private Object fetchStringWrapperOrBuiltin(ObjectReference oRef) {
    // Reads a prefetched value's image and decodes it: strings by element count through the char
    // buffer, wrappers by type code, builtins otherwise.
    int typeCode = oRef.getAFTypeCode();

    GenericObject gobj;
    gobj = GenericObject.allocate(this, oRef);
    gobj.fetch();

    Object obj = null;

    if (Utilities.isStringTypeCode(typeCode)) {
      int length = gobj.objRef.getArrayElementCount();
      obj = ObjectAccess.decodeString(gobj.rep, 0, length, getCharBuffer(length));
    }
    else if (Utilities.isWrapperTypeCode(typeCode)) {
      obj = objectAccess.decodeWrapperObject(gobj, typeCode);
    }
    else {
      // Decoding a builtin can overwrite the shared tempObjRef, so its value is saved in a copy
      // and put back afterwards.
      MutatingObjRef oRefTemp = objRefFactory.createMutating(tempObjRef);
      obj = Utilities.decodeBuiltinObject(gobj, typeCode);
      tempObjRef.set(oRefTemp);
    }

    gobj.deallocate();
    return obj;
  }

  // Create a hollow array image given an AF representation of an array
  Object createHollowArray(ObjectReference oRef)
    throws java.lang.ClassNotFoundException {

    // Builds an empty array of the stored shape. Element type 15 means String and drops one
    // dimension, so a two-dimensional reference with element 15 becomes a one-dimensional String
    // array.
    int elemTypeCode = Utilities.arrayElementTypeCode(oRef.getAFTypeCode());
    int arraySize = oRef.getArrayElementCount();
    int arrayDimension = oRef.getArrayDimensions();

    Class elementClass;
    if (elemTypeCode == 15) {
      elementClass = java.lang.String.class;
      arrayDimension--; // leaf arrays are string arrays
    }
    else {
      elementClass = schemaManager.getClassDescriptor(elemTypeCode);
    }

    Object array;

    if (arrayDimension == 1) {
      array = Array.newInstance(elementClass, arraySize);
    }
    else {
      // Only the outer length is set; the other dims stay 0. Example: 3 dimensions and 4 elements
      // give dims {4,0,0}, an outer array of 4 empty arrays, and slot 0 is then set to null.
      int[] dims = new int[arrayDimension];
      dims[0] = arraySize;
      array = Array.newInstance(elementClass, dims);
      Object val = null;
      if (((Object []) array).length > 0)
          ((Object [])array)[0] = val;
    }

    return array;
  }

  /**
   * Uses the cached copy when it is still valid, else reads from the database and releases the
   * image.
   */
  private void initializeObject(Object obj, ObjectReference oRef) {
    if (isCachedObject(obj, oRef)) {
      if (initializeObjectFromCache(obj, oRef))
        return;
    }
    initializeObjectFromDB(obj, oRef, true);
  }

  /**
   * Reads the image and fills the object. If the database is not open, it is opened in the current
   * auto-open mode and the fetch retried once; mode 99 rethrows.
   */
  private GenericObject initializeObjectFromDB(Object obj, ObjectReference oRef, boolean release) {

    GenericObject gobj = GenericObject.allocate(this, oRef);
    try {
      gobj.fetch();
    }
    catch (DatabaseNotOpenException e) {
      int autoOpenMode = ObjectStore.getAutoOpenMode();
      if (autoOpenMode != 99) {
        Database db = ObjRefUtils.getDatabase(gobj.getObjRef());
        db.open(autoOpenMode);
        gobj.fetch();
      }
      else {
        // auto-open is turned off
        throw e;
      }
    }
    initializeContents(obj, gobj);
    // With release false the caller takes ownership of the image and must deallocate it.
    if (release) {
      gobj.deallocate();
      return null;
    }
    else {
      return gobj;
    }
  }

  // Returns false if the cached contents are no longer valid; the object is
  // then cleared and its read barrier raised.

  private boolean initializeObjectFromCache(Object obj, ObjectReference oRef) {

    // The count drops before the validity test because either way the object leaves the cache.
    decrementCachedObjectCount();

    // The server compares the object with the transaction id recorded for the index it was cached
    // under.
    if (sv.checkCachedObjectValid(oRef, transactionIds[oRef.getTxnIndex()])) {
      oRef.restoreElement0(obj);

      if (obj instanceof IPersistentCacheHooks) {
        IPersistentCacheHooks pobj = (IPersistentCacheHooks) obj;
        pobj.postInitializeContentsFromCache();
      }

      noteInitializeContentsFromCache(obj);
      ++countInitializeContentsFromCache;
      return true;
    }
    else {
      // An invalid cached copy is discarded and the object made hollow; the caller then reads the
      // database.
      clearContents(obj);
      OT.adjustReadBarrier(obj, oRef, ObjectTable.READ_BARRIER_UP);
      ++countClientInvalidatedObjects;
      return false;
    }
  }

  /**
   * Fills an object from an image; prefetched values should never get here and throw a fatal
   * error.
   */
  protected void initializeContents(Object obj, GenericObject gobj) {
    ++countInitializeContents; // increment counter
    if (obj instanceof IPersistent) {
      IPersistent pobj = (IPersistent) obj;
      pobj.initializeContents(gobj);
      if (pobj instanceof IPersistentHooks) {
        ((IPersistentHooks) pobj).postInitializeContents();
      }
    }
    else if (Utilities.isArray(obj)) {
      objectAccess.decodeArrayContents(gobj, obj);
    }
    else if (isPrefetchedObject(obj)) {
      throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched and should not require initialization.");
    }
    else {
      // object is not persistence capable
      throw new ObjectNotPersistenceCapableException(obj);
    }
  }

  /**
   * Copies the embedded bytes at offset into a separate image whose reference has the embedded
   * type code and element count -1, then fills obj from it.
   */
  IPersistent getEmbeddedObject(GenericObject gobj, int offset, IPersistent obj) {
    int typeCode = schemaManager.getAFTypeCode(obj);
    MutatingObjRef embRef = objRefFactory.createMutating(gobj.getObjRef());
    embRef.AFTypeCode = typeCode;
    embRef.arrayElementCount = -1; // embedded elements have no array size

    GenericObject embGobj = GenericObject.allocateEmbedded(this, embRef, typeCode, offset, gobj);

    byte[] source = gobj.getData();
    byte[] dest = embGobj.getData();
    System.arraycopy(source, offset, dest, 0, embGobj.length);

    initializeContents(obj, embGobj);

    embGobj.deallocate();

    return obj;
  }

  /**
   * Reverse of getEmbeddedObject: flushes obj into its own image and copies those bytes into gobj
   * at offset.
   */
  void setEmbeddedObject(GenericObject gobj, int offset, IPersistent obj) {
    int emTypeCode = schemaManager.getAFTypeCode(obj);
    GenericObject embGobj = GenericObject.allocateEmbedded(this, gobj.getObjRef(), emTypeCode, offset, gobj);
    flushContents(obj, embGobj);
    byte[] source = embGobj.getData();
    byte[] dest = gobj.getData();
    System.arraycopy(source, 0, dest, offset, embGobj.length);
    embGobj.deallocate();
  }

  /**
   * Creates an empty object in the server, flags it new and enters a writable association, so the
   * contents are written at the next eviction or commit.
   */
  private ObjectReference noteAsPersistent(Cluster clu, boolean usesDefaultCluster, boolean isExported, Object obj, int alignment) {

    // create an empty object in the server
    ObjectReference oRef = createPersistentPlaceHolder(clu, usesDefaultCluster, obj, alignment);
    // Note that there is no association in the object table after this call

    ++newObjectCount;
    ObjRefUtils.setNewlyPersistent(oRef, true);
    addToJdoExtent(obj);
    oRef = OT.enterWritableAssociation(oRef, obj);

    // Export, if asked for, happens after the association exists because exportObject looks the
    // reference up.
    if (isExported) {
      // pass in NO_EXPORT_ID to get an exportId by default
      exportObject(obj, ObjectManager.NO_EXPORT_ID);
    }
    callAfterPersistedHandlers(obj);
    // Prefetched values are written at once via RETAIN_READONLY eviction, which saves contents and
    // leaves them in place.
    if (isPrefetchedObject(obj))
      evictObject(obj, ObjectStore.RETAIN_READONLY);
    return oRef;
  }

  /**
   * Enters a peer object whose reference is read from rep; an object already in the table is a
   * fatal error. Transient peers are not counted or flagged new.
   */
  public synchronized void notePeerAsPersistent(int dbId, byte[] rep, IPersistent obj) {

    // manage oid
    tempObjRef.setAttributes(dbId, rep, 0);
    if (OT.findObject(tempObjRef) != null) {
      throw new FatalInternalException("Attempt to put a new peer object into the object table, but the object is already present.");
    }
    ObjectReference oRef = OT.enterAssociation(tempObjRef, obj, ObjectTable.READ_BARRIER_DOWN);
    if (!ObjRefUtils.isTransient(oRef)) { // only update stats if not transient
      ++newObjectCount;
      ObjRefUtils.setNewlyPersistent(oRef, true);
    }
  }

  /**
   * Gives obj a reference in clu. When lazy creation is on and obj is not yet marked, a full write
   * is tried; otherwise, or if that gives null, an empty placeholder is created.
   */
  private final ObjectReference associateObjectRef(Object obj, Cluster clu) {

    Object result = null;
    ObjectReference oRef = null;
    // Try to evict this object to the database.
    if (oRef == null) {

      if (createObjectsLazily && !isLazyObject(obj)) {
        try {
          noteLazyObject(obj);
          oRef = evictNewObject(obj, clu);
        }
        finally {
          // The lazy mark is kept only when the transaction has ended meanwhile.
          if (tx != null)
            forgetLazyObject(obj);
        }
      }
    }

    if (oRef == null) {
      oRef = noteAsPersistent(clu, false, false, obj, ObjectManager.ANY_ALIGNMENT);
    }
    return oRef;
  }

  /**
   * Return the Java object for the reference encoded at offset in source,
   * creating a hollow object if it is not yet in the object table.
   */
  public Object getJavaReference(int typeCode, int DBId, byte[] source, int offset) {
    // Decodes the reference at offset: null, enum values and immediates are handled without the
    // table; otherwise an existing table object is reused or a hollow one created.
    if (objectAccess.isNull(source, offset))
      return null;
    if (objectAccess.isEnumValue(source, offset)) {
      return objectAccess.decodeEnumValue(DBId, source, offset);
    }

    // immediate objects are decoded without an object table lookup
    if (objectAccess.isImmediateObject(source, offset)) {
      return createHollowObject(typeCode, DBId, source, offset);
    }

    // tempObjRef is shared scratch; callers must hold the session lock until the result is
    // returned.
    tempObjRef.setAttributes(DBId, source, offset, typeCode);
    Object referencedObject = OT.findObject(tempObjRef);
    if (referencedObject == null) {
      return createHollowObject(typeCode, DBId, source, offset);
    }
    // A reused object may still need its cached value checked; see verifyPreexistingObject.
    return verifyPreexistingObject(referencedObject, tempObjRef, source, offset);
  }
  
  /**
   * Same as above, reading the reference from a GenericObject.
   */
  public Object getJavaReference(int typeCode, int DBId, GenericObject gobj, int offset) {
    // Same logic, reading attributes from a GenericObject.
    byte[] source = gobj.rep;
    if (objectAccess.isNull(source, offset))
      return null;
    if (objectAccess.isEnumValue(source, offset)) {
      return objectAccess.decodeEnumValue(DBId, source, offset);
    }

    // immediate objects are decoded without an object table lookup
    if (objectAccess.isImmediateObject(source, offset)) {
      return createHollowObject(typeCode, DBId, gobj, offset);
    }

    tempObjRef.setAttributes(DBId, gobj, offset, typeCode);
    Object referencedObject = OT.findObject(tempObjRef);
    if (referencedObject == null) {
      return createHollowObject(typeCode, DBId, gobj, offset);
    }
    return verifyPreexistingObject(referencedObject, tempObjRef, source, offset);
  }

  /**
   * Type code 0 leaves the type to the encoded reference.
   */
  public Object getJavaReference(int DBId, byte[] source, int offset) {
    return getJavaReference(0, DBId, source, offset);
  }

  /**
   * A null reference yields null; no source bytes are available, so long immediates are not
   * recognised during revalidation.
   */
  public Object getJavaReference(ObjectReference oref) {
    if (ObjRefUtils.isNull(oref)) {
      return null;
    }
    Object ref = OT.findObject(oref);
    if (ref == null) {
      return createHollowObject(oref);
    }
    return verifyPreexistingObject(ref, oref, null, 0);
  }

  /**
   * A prefetched value left hollow from a previous transaction is checked with the server; if
   * invalid it is read again, and if the value differs the association is moved to the new object,
   * which is returned.
   */
  private Object verifyPreexistingObject(Object ref, ObjectReference oref, byte[] source, int offset) {
    if (isPrefetchedObject(ref)) {
      ObjectReference oRefPrev = OT.findObjRef(ref);
      if (ObjRefUtils.hasRB(oRefPrev)) {
        if (!sv.checkCachedObjectValid(oRefPrev, transactionIds[oRefPrev.getTxnIndex()])) {
          MutatingObjRef tmpRef = new MutatingObjRef(oref);
          Object obj = null;
          if (source != null && objectAccess.isLongImmediate(source, offset)) {
            int strLen = objectAccess.getLongImmediateStringLength(source, offset);
            obj = sv.fetchNonDMAString(tmpRef, strLen);
          }
          else {
            try {
              obj = fetchStringWrapperOrBuiltin(tmpRef);
            }
            catch (ObjectNotFoundException e) {
              throw new ObjectNotFoundException("Attempt to access a destroyed persistent object: " + objectIDString(ref));
            }
          }
          // Equal values keep the old object so existing Java references to it stay valid.
          if (!ref.equals(obj)) {
            OT.removeAssociation(ref, oRefPrev);
            oRefPrev = OT.enterAssociation(tmpRef, obj, ObjectTable.READ_BARRIER_DOWN);
            ref = obj;
          }
        } // else cache okay

        // The barrier is lowered whether or not the value was refreshed, so the check runs once
        // per hollow period.
        OT.adjustReadBarrier(ref, oRefPrev, ObjectTable.READ_BARRIER_DOWN);
      }
    }
    return ref;
  }

  /**
   * Returns the exported form recorded in the table for obj.
   */
  ObjectReference getExportedObjectRefFromOT(ObjectReference objRef, Object obj) {
    return OT.getExportedObjRef(objRef, obj);
  }

  /**
   * References within one segment need no change.
   */
  protected synchronized ObjectReference confirmExport(ObjectReference oRef, Cluster destCluster, Object obj, boolean okToMigrate) {
    // Only inter-segment targets need work. Exported objects switch to the exported-form
    // reference. Unexported strings are copied into destCluster when okToMigrate is set and
    // com.zenvenix.migrateUnexportedStrings allows it. Anything else throws.
    if (oRef.getPlacement().getSegment() != destCluster.getSegment()) {
      if (isExportedObject(obj)) {
        if (!ObjRefUtils.isExportedForm(oRef)) {
          oRef = sv.getExportedObjRef(oRef, obj);
        }
      }
      else if (okToMigrate && getMigrateUnexportedStrings()) {
        // A new String copy gets its own reference in destCluster, separate from the original's.
        oRef = createStringReference(new String((String) obj), destCluster);
      }
      else {
        throw new ObjectNotExportedException("Object was the target of an inter-segment reference but it is not currently exported", obj, oRef);
      }
    }
    return oRef;
  }

  /**
   * Non-DMA strings are created by the server with the barrier down; other strings go through
   * associateObjectRef. Either result is added to the string pool when one exists.
   */
  private synchronized ObjectReference createStringReference(String str, Cluster destCluster) {
    ObjectReference result;
    ObjectReference oRef = null;
    if (useLongImmediates) {
      // store the string as a long immediate string
      result = sv.serverCreateNonDMAString(destCluster, str);
      ++countMigrateFull;
      ++newObjectCount;
      OT.enterAssociation(result, str, ObjectTable.READ_BARRIER_DOWN);
    }
    else {
      result = associateObjectRef(str, destCluster);
    }
    if (stringPool != null) {
      stringPool.put(str, result);
    }
    return result;
  }

  /**
   * Encodes a string reference at pos, choosing null, pool hit, deepFetch placeholder, immediate,
   * new reference, or an existing reference checked for export.
   */
  public void putJavaStringReference(byte[] target, int pos, String str, Cluster destCluster, boolean isExportedByCaller, boolean migrateOnDematerialize) {
    if (str == null) {
      objectAccess.encodeNull(target, pos);
      return;
    }
    ObjectReference result = findObjRef(str, false);
    // The pool is consulted only when migrateOnDematerialize is set and the table has no reference
    // for the string.
    if (migrateOnDematerialize && ((stringPool != null) && (result == null)))
      result = stringPool.find(str, destCluster);
    if (this.deepFetching && result == null) {
      // during deepFetch, only the type code and length are encoded
      int dbId = ((Database) destCluster.getDatabase()).getDatabaseId();
      objectAccess.encodeObjRefTypeCode(dbId, target, pos, 12648463, str.length());
      return;
    }
    if (result == null) {
      // Short strings that fit as immediates are written in place and get no reference.
      if (isImmediateObject(str, isExportedByCaller)) {
        encodeImmediateObject(target, pos, str);
        return;
      }
      else {
        result = createStringReference(str, destCluster);
      }
    }
    else {
      if (migrateOnDematerialize && (stringPool != null)) {
        stringPool.put(str, result);
      }
      // Inter-segment use of a string may copy it into destCluster, since okToMigrate is true
      // here.
      result = confirmExport(result, destCluster, str, true);
    }

    Database db = (Database) destCluster.getDatabase();
    // Long immediate references store the UTF-8 byte length instead of the char count.
    if (useLongImmediates && result.isNonDMA()) {
      int length = str.length();
      int UTF8Length = ObjectAccess.UTF8Length(getChars(str, length), length);
      objectAccess.encodeLongImmediateStringRef(target, pos, result, UTF8Length);
    }
    else {
      objectAccess.encodeObjRef(db.getDatabaseId(), target, pos, result);
    }
  }

  /**
   * Encodes a reference to any object at pos. Strings and enums have their own encoders; others
   * reuse an existing reference after an export check or get a new one.
   */
  public void putJavaReference(byte[] target, int pos, Object obj, Cluster destCluster, boolean isExportedByCaller) {
    if (obj == null) {
      objectAccess.encodeNull(target, pos);
      return;
    }

    if (obj instanceof String) {
      putJavaStringReference(target, pos, (String) obj, destCluster, isExportedByCaller, true);
      return;
    }
    else if (obj instanceof java.lang.Enum) {
      objectAccess.encodeEnumValue(destCluster.getJcppDatabaseId(), target, pos, (Enum) obj);
      return;
    }

    ObjectReference result = findObjRef(obj, false);
    if (result == null) {
      if (isImmediateObject(obj, isExportedByCaller)) {
        // encode as an immediate value
        encodeImmediateObject(target, pos, obj);
        return;
      }
      else {
        result = associateObjectRef(obj, destCluster);
      }
    }
    else {
      // okToMigrate false: a non-string object referenced from another segment must be exported or
      // this throws.
      result = confirmExport(result, destCluster, obj, false);
    }

    // The reference is encoded with the destination database's id.
    int dbId = ((Database) destCluster.getDatabase()).getDatabaseId();
    objectAccess.encodeObjRef(dbId, target, pos, result);
  }

   /**
    * Lets ObjectAccess decide whether obj fits in an immediate encoding.
    */
   public boolean isImmediateObject(Object obj, boolean isExported) {
    return objectAccess.isImmRefEncodable(obj, isExported);
  }

  /**
   * Objects tracked by table lookup rather than by an IPersistent reference field.
   */
  static boolean isOTObject(Object obj) {
    return (Utilities.isArray(obj)
      || obj instanceof String
      || Utilities.isPrimitiveWrapperInstance(obj)
      || Utilities.isBuiltinInstance(obj));
  }

  /**
   * Unlike isOTObject this includes enums and excludes arrays.
   */
  protected static boolean isPrefetchedObject(Object obj) {
    return (obj instanceof String
      || Utilities.isPrimitiveWrapperInstance(obj)
      || Utilities.isBuiltinInstance(obj)
      || obj instanceof java.lang.Enum);
  }

  /**
   * Type-code form of isPrefetchedObject for values not yet materialised.
   */
  static boolean isPrefetched(int AFTypeCode) {
    return (Utilities.isStringTypeCode(AFTypeCode)
      || Utilities.isWrapperTypeCode(AFTypeCode)
      || Utilities.isBuiltinTypeCode(AFTypeCode));
  }

  public ObjectReference findObjRef(Object obj) {
    return OT.findObjRef(obj);
  }

  public ObjectReference findObjRef(Object obj, boolean ignoreRBwB) {
    return OT.findObjRef(obj, ignoreRBwB);
  }

  public Object findObject(ObjectReference oref) {
    return OT.findObject(oref);
  }

  /**
   * Return ObjectReference object for a persistent application object.
   */
  public static ObjectReference _getObjRef(Object obj) {
    return assureCurrent(6).getObjRef(obj);
  }

  public final ObjectReference getObjRef(Object obj) {
    return getObjRef(obj, true);
  }

  /**
   * Throws ObjectNotPersistentException for persistence-capable objects with no reference and
   * ObjectNotPersistenceCapableException for other kinds.
   */
  public ObjectReference getObjRef(Object obj, boolean ignoreRBwB) {
    ObjectReference oref = OT.findObjRef(obj, ignoreRBwB);
    if (oref != null)
      return oref;
    if (obj instanceof IPersistent) {
      ClassInfo ci = ClassInfo.get(obj.getClass().getName());
      throw new ObjectNotPersistentException(obj);
    }
    else if (Utilities.isArray(obj) || isPrefetchedObject(obj))
      throw new ObjectNotPersistentException(obj);
    else
      throw new ObjectNotPersistenceCapableException(obj);
  }

  /**
   * Holds the session lock during the lookup.
   */
  public static ObjectReference getObjectReference(Object obj) {
    ObjectManager om = assureCurrent();
    synchronized (om) {
      return om.getObjRef(obj);
    }
  }

  public synchronized int getClassAFTypeCode(String className) {
    return schemaManager.getClassAFTypeCode(className);
  }

  /**
   * Resets per-transaction state, expires cached objects if the server reports them invalid,
   * cleans up after the previous transaction's retain type, advances the cache index and runs
   * afterBegin handlers.
   */
  void begin(Transaction tx, boolean readOnly) {
    this.tx = tx;
    txWasAborted = false;
    newObjectCount = 0;

    // reset the string pool
    if (stringPool != null)
      stringPool.reset();

    flushedObjectReference = null;

    // The server can void every cached object at once; then the whole cache is cleared.
    if (!sv.checkCachedObjectsValid()) {
      expireFullCache();
    }

    // RETAIN_UPDATE first makes dirtied objects hollow and then falls into the READONLY case,
    // where a read-only transaction resets readable objects.
    switch (lastTransactionRetainType) {
    case ObjectStore.RETAIN_STALE:
    case ObjectStore.RETAIN_HOLLOW:
      if (getRuntimeMode() != JDO_RUNTIME) {
        OT.readableObjectCleanup(true);
      }
      break;
    case ObjectStore.RETAIN_UPDATE:
      resetDirtiedObjects();
    case ObjectStore.RETAIN_READONLY:
      if (readOnly && resetReadBarriers()) {
        OT.readableObjectCleanup(true);
      }
      break;
    }

    OT.dirtyObjectCleanup(true);
    // Iterators end before the index moves so they never see entries tagged for the new
    // transaction.
    terminateCachedObjectIterators();
    incrementTxnIndex();

    // Localisation requested while no transaction was active is done here, then the set is
    // emptied.
    if (!pendingLocalizations.isEmpty()) {
      for (Enumeration e = pendingLocalizations.elements(); e.hasMoreElements(); ) {
        OT.localizeExportedObjectReferences((Database) e.nextElement());
      }
      pendingLocalizations.clear();
    }

    // Change handlers are active only for transaction types 7 and 4 and only when some are
    // registered.
    changeSynchronizationEnabled = ((this.tx.getType() == 7 || this.tx.getType() == 4) && changeSynchronizationHandlers != null);
    if (transactionSynchronizationHandlers != null) {
      int i, size = transactionSynchronizationHandlers.size();
      for (i = 0; i < size; i++) {
        ((TransactionSynchronization) transactionSynchronizationHandlers.get(i)).afterBegin();
        // A handler may end the transaction; the loop stops with an exception if so.
        if (this.tx == null) {
          throw new NoTransactionInProgressException();
        }
      }
    }
  }

  /**
   * Counts the commit and runs the full two-pass flush.
   */
  void commit(int retainType) {
    ++countCommit;
    commitInternal(retainType, false);
  }

  /**
   * Flushes dirty objects in passes: first pass, then beforeCompletion handlers and schema commit,
   * then a second pass for anything dirtied meanwhile. onlyPrepareObjects stops after the first
   * pass.
   */
  void commitInternal(int retainType, boolean onlyPrepareObjects) {
    checkRetain(retainType, true, true);
    boolean okToDiscardBeforeImages = false;
    try {
      enableLazyObjectCreation();

      boolean prepared = onlyPrepareObjects;
      while (true) {
        Object currentDirtyObject;
        // Each pick removes the object from the dirty list, so the loop ends when none remain.
        while ((currentDirtyObject = OT.pickDirtyObject()) != null) {
          evictObjectContents(currentDirtyObject, OT.pickDirtyObjectReference(), retainType);
        }

        if (prepared)
          break;

        if (transactionSynchronizationHandlers != null) {
          int i, size = transactionSynchronizationHandlers.size();
          // Change handlers are turned off here, so objects written in the second pass do not
          // trigger them.
          changeSynchronizationEnabled = false;
          for (i = 0; i < size; i++) {
            ((TransactionSynchronization) transactionSynchronizationHandlers.get(i)).beforeCompletion();
            if (tx == null) {
              throw new NoTransactionInProgressException();
            }
          }
        }

        schemaManager.commitTransaction();
        // evict anything dirtied since the first pass
        prepared = true;
      }
      // Only a pass that completes lets the cleanup discard before-images; after an exception they
      // are kept.
      okToDiscardBeforeImages = true;
    }
    finally {
      // Restore state for next transaction here
      disableLazyObjectCreation();
      OT.dirtyObjectCleanup(okToDiscardBeforeImages);
    }
  }

  public java.util.Enumeration getBuckets() {
    return OT.getBuckets();
  }

  public void validateOT() {
    OT.validate();
  }

  /**
   * Clears newly-persistent flags, finalises objects for the retain type, clears the destroyed
   * list and ends the transaction.
   */
  protected void finalizeCommit(int retainType) {
    discardBeforeImages();
    WeakCache.WeakCacheEnumeration e =
      retainType == ObjectStore.RETAIN_STALE ? OT.getObjects() : OT.getReadableObjects();
    boolean finalize = mustFinalizeObjects(retainType);
    // When there is nothing to finalise, the scan stops as soon as every new object has been
    // unflagged. Example: RETAIN_READONLY with 3 new objects stops after the third flag is
    // cleared.
    while (e.hasMoreElements() && (newObjectCount > 0 || finalize)) {
      Object obj = e.nextElement();

      ObjectReference oref = (ObjectReference) e.currentKey();
      if (ObjRefUtils.isNewlyPersistent(oref)) {
        ObjRefUtils.setNewlyPersistent(oref, false);
        --newObjectCount;
      }
      if (finalize) {
        finalizeObject(obj, retainType, oref);
      }
    }
    // A negative count means more flags were cleared than objects were counted as new.
    if (newObjectCount < 0) {
      throw new FatalInternalException("Unexpected new object count:" + newObjectCount);
    }
    clearDestroyedObjects();
    switch (retainType) {
    case ObjectStore.RETAIN_STALE:
        // RETAIN_STALE also forgets stale objects, then falls into the HOLLOW readable cleanup.
        OT.forgetStaleObjects();
        // Fall through!
    case ObjectStore.RETAIN_HOLLOW:
        if (getRuntimeMode() != JDO_RUNTIME) {
          OT.readableObjectCleanup(true);
        }
        break;
    }
    lastTransactionRetainType = retainType;
    tx = null;
    if (stringPool != null)
      stringPool.reset();
  }

  /**
   * READONLY and UPDATE keep objects as they are, so per-object finalisation is skipped.
   */
  protected boolean mustFinalizeObjects(int retainType) {
    return (retainType != ObjectStore.RETAIN_READONLY && retainType != ObjectStore.RETAIN_UPDATE);
  }

  /**
   * Adjusts the barrier for the retain type; RETAIN_STALE also unbinds non-transient objects.
   */
  protected void finalizeObject(Object obj, int retainType, ObjectReference oref) {
    adjustReadBarrier(obj, oref, retainType);
    if (retainType == ObjectStore.RETAIN_STALE && !ObjRefUtils.isTransient(oref)) {
      OT.removeAssociation(obj, oref);
    }
  }

  /**
   * Forgets every object of db, or of all databases when db is null, except exported-form
   * references. deleteObjects records them as destroyed so abort can restore them; postJdoCommit
   * also resets IPersistent state.
   */
  void forgetObjectsInDatabase(Database db, boolean deleteObjects, boolean postJdoCommit) {
    if (stringPool != null)
      stringPool.reset();
    WeakCache.WeakCacheEnumeration e = OT.getObjects();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      ObjectReference ref = (ObjectReference) e.currentKey();
      if ((db == null || ObjRefUtils.getDatabase(ref) == db) && !ObjRefUtils.isExportedForm(ref)) {
        if (deleteObjects)
          destroyObjectInternal(obj, ref);
        else
          OT.removeAssociation(obj, ref);
        if (postJdoCommit && obj instanceof IPersistent) {
          // reset the object's persistent state
          IPersistent pobj = (IPersistent) obj;
          pobj.ODIsetState((byte) 0);
          pobj.ODIsetRef(null);
        }
      }
    }
    // A database being forgotten needs no pending localisation.
    if (db != null)
      pendingLocalizations.remove(db);
  }

  /**
   * Keeping objects after a database close is allowed only when the last commit retained
   * RETAIN_UPDATE or RETAIN_READONLY.
   */
  void checkDatabaseCloseRetainArgument(boolean retainObjects) {
    if (retainObjects && lastTransactionRetainType != ObjectStore.RETAIN_UPDATE && lastTransactionRetainType != ObjectStore.RETAIN_READONLY) {
      throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\n" + "the most recent call to Transaction.commit() did not\n" + "specify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");
    }
  }

  /**
   * Outside a transaction the request waits in pendingLocalizations for the next begin.
   */
  void localizeExportedObjectReferences(Database db) {
    if (tx != null) {
      OT.localizeExportedObjectReferences(db);
    }
    else {
      pendingLocalizations.put(db, db);
    }
  }

  /**
   * Resets loaded readable objects for a new read-only transaction: caches them, or with caching
   * off clears those the server reports invalid. Returns false if some readable object was neither
   * reset nor hollow.
   */
  private boolean resetReadBarriers() {
    boolean context = true;
    WeakCache.WeakCacheEnumeration e = OT.getReadableObjects();
    while (e.hasMoreElements()) {
      Object element = e.nextElement();
      ObjectReference oRef = (ObjectReference) e.currentKey();
      if (needsResetRead(element, oRef)) {
        if (!cachingIsDisabled) {
          cacheObject(element, oRef);
        }
        else {
          if (!sv.objectValid(oRef)) {
            clearContents(element);
            OT.adjustReadBarrier(element, oRef, ObjectTable.READ_BARRIER_UP);
          }
        }
      }
      else if (hasReadBarrier(element, oRef)) {
        // needsResetRead here is the negation of the barrier test, so this branch can only run
        // when a subclass overrides needsResetRead.
        throw new FatalInternalException(element + " is on readable list but is not readable");
      }
      else {
        // some readable object was left in place
        context = false;
      }
    }
    return context;
  }

  /**
   * Subclasses can choose which readable objects need resetting.
   */
  protected boolean needsResetRead(Object element, ObjectReference oRef) {
    return !hasReadBarrier(element, oRef);
  }

  /**
   * Every writable object is cleared and made hollow, discarding contents kept from the previous
   * transaction.
   */
  private void resetDirtiedObjects() {
    WeakCache.WeakCacheEnumeration e = OT.getWritableObjects();
    while (e.hasMoreElements()) {
      Object element = e.nextElement();
      clearContents(element);
      OT.adjustReadBarrier(element, (ObjectReference) e.currentKey(), ObjectTable.READ_BARRIER_UP);
    }
  }

  // clear cached objects with age > maxAge
  private void expireCache(int maxAge, boolean currentTxn) {

    // ages are measured from the current txn index, or from the next one
    // when called at transaction begin
    short txnIndex = (currentTxn) ? currentTransactionIndex : getNextTxnIndex();

    // Walks oldest first and stops at the first entry young enough to keep, so everything after it
    // is assumed younger.
    WeakCache.WeakCacheEnumeration e = OT.getOldestCachedObjects();
    while (e.hasMoreElements()) {
      Object element = e.nextElement();
      ObjectReference oRef = (ObjectReference) e.currentKey();

      // Example: index 2 and entry tagged 250 give 2 - 250 + 256 = 8; with a limit of 5 it is
      // removed.
      int age = txnIndex - oRef.getTxnIndex();
      if (age < 0) {
        // cached during a txn that was preceded by a roll-over
        age += 256;
      }
      if (age > maxAge) {
        clearContents(element);
        OT.adjustReadBarrier(element, oRef, ObjectTable.READ_BARRIER_UP);
        decrementCachedObjectCount();
      }
      else {
        // no more entries with age > maxAge
        break;
      }
    }
  }

  /**
   * Clears every cached object regardless of age.
   */
  private void expireFullCache() {

    WeakCache.WeakCacheEnumeration e = OT.getOldestCachedObjects();
    while (e.hasMoreElements()) {
      Object element = e.nextElement();
      ObjectReference oRef = (ObjectReference) e.currentKey();
      clearContents(element);
      OT.adjustReadBarrier(element, oRef, ObjectTable.READ_BARRIER_UP);
      decrementCachedObjectCount();
    }
  }

  /**
   * Undoes one object's state. Objects that existed before the transaction are cleared or cached
   * by retain type; new objects lose their association and persistent state.
   */
  protected void abortObject(Object obj, ObjectReference oref, int retainType) {
    boolean isNewlyPersistent = ObjRefUtils.isNewlyPersistent(oref);
    if (!isNewlyPersistent || obj instanceof ICPlusPlus) {
      switch (retainType) {
      case ObjectStore.RETAIN_STALE:
        // With RETAIN_STALE a hollow object that is not cached needs no clearing.
        if (hasReadBarrier(obj, oref) && !isCachedObject(obj, oref))
          break;
        clearContents(obj);
        OT.adjustReadBarrier(obj, oref, ObjectTable.READ_BARRIER_UP);
        break;
      case ObjectStore.RETAIN_HOLLOW:
        if (hasReadBarrier(obj, oref)) {
          // nothing to do
        }
        else if (cachingIsDisabled || !hasWriteBarrier(obj, oref)) {
          clearContents(obj);
          OT.adjustReadBarrier(obj, oref, ObjectTable.READ_BARRIER_UP);
        }
        else {
          cacheObject(obj, oref);
        }
        break;
      case ObjectStore.RETAIN_READONLY:
        // dirtied objects are cleared
        if (!hasWriteBarrier(obj, oref)) {
          clearContents(obj);
          OT.adjustReadBarrier(obj, oref, ObjectTable.READ_BARRIER_UP);
        }
        else {
          // nothing to do
        }
        break;
      case ObjectStore.RETAIN_UPDATE:
        // Do nothing.
        break;
      }
    }
    // Transient peers keep their association; new objects and RETAIN_STALE drop it, other retain
    // types go through adjustReadBarrier.
    if (!ObjRefUtils.isTransient(oref)) {
      if (isNewlyPersistent || retainType == ObjectStore.RETAIN_STALE)
        OT.removeAssociation(obj, oref);
      else
        adjustReadBarrier(obj, oref, retainType);
      if (isNewlyPersistent) {
        abortNewlyPersistentObject(obj, oref);
      }
    }
  }

  /**
   * Resets an IPersistent object so it reads as transient again.
   */
  protected void abortNewlyPersistentObject(Object obj, ObjectReference oref) {
    if (obj instanceof IPersistent) {
        IPersistent pobj = (IPersistent) obj;
        pobj.ODIsetState((byte)0);
        pobj.ODIsetRef(null);
    }
  }

  /**
   * Rolls back the session: before-images, every table object, then destroyed objects in reverse
   * order, and finally per-transaction state.
   */
  void abort(int retainType) {
    checkRetain(retainType, true, true);
    boolean committingOrCheckpointing = tx.commitOrCheckpointInProgress;

    ++countAbort;

    if (stringPool != null)
      stringPool.reset();
    restoreBeforeImages();
    WeakCache.WeakCacheEnumeration e = OT.getObjects();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      ObjectReference oref = (ObjectReference) e.currentKey();
      abortObject(obj, oref, retainType);
    }
    // restore the objects destroyed in this transaction
    while (!destroyedObjects.empty()) {
      // Destroyed objects return in reverse order of destruction; new ones become transient,
      // others re-enter hollow, and the destroyed flag is cleared.
      ObjectAndReference destroy = (ObjectAndReference) destroyedObjects.pop();
      Object obj = destroy.obj;
      OT.removeObjectToRefMapping(destroy.ref, obj);
      if (ObjRefUtils.isNewlyPersistent(destroy.ref)) {
        abortNewlyPersistentObject(obj, destroy.ref);
      }
      else {
        OT.enterAssociation(destroy.ref, obj, ObjectTable.READ_BARRIER_UP);
      }
      ObjRefUtils.setDestroyed(destroy.ref, false);
    }
    tx = null;
    txWasAborted = true;
    newObjectCount = 0;
    // RETAIN_UPDATE keeps the dirty-object state for later reuse.
    if (retainType != ObjectStore.RETAIN_UPDATE) {
      OT.dirtyObjectCleanup(true);
    }
    if (retainType == ObjectStore.RETAIN_STALE || retainType == ObjectStore.RETAIN_HOLLOW) {
      if (getRuntimeMode() != JDO_RUNTIME) {
        // A commit or checkpoint in progress passes false to the cleanup.
        OT.readableObjectCleanup(!committingOrCheckpointing);
      }
    }
    if (lazyNonIPersistentObjects != null)
      lazyNonIPersistentObjects.clear();
    lastTransactionRetainType = retainType;
  }

  /**
   * With RETAIN_STALE nothing was retained, so 0 is returned without scanning.
   */
  public int forgetRetainedObjectsInSegment(Segment segment) {
    if (lastTransactionRetainType == ObjectStore.RETAIN_STALE) {
      return 0;
    }
    else {
      return forgetObjectsInSegment(segment, false);
    }
  }

  /**
   * Returns how many objects of seg were forgotten; exported-form references are kept.
   */
  int forgetObjectsInSegment(Segment seg, boolean doDestroy) {
    if (stringPool != null)
      stringPool.reset();
    WeakCache.WeakCacheEnumeration e = OT.getObjects();
    int count = 0;
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      ObjectReference ref = (ObjectReference) e.currentKey();
      if (ObjRefUtils.getSegment(ref) == seg && !ObjRefUtils.isExportedForm(ref)) {
        ++count;
        if (doDestroy)
          destroyObjectInternal(obj, ref);
        else
          OT.removeAssociation(obj, ref);
      }
    }
    return count;
  }

  /**
   * Same as forgetObjectsInSegment but matched by cluster.
   */
  int forgetObjectsInCluster(Cluster clu, boolean doDestroy) {
    if (stringPool != null)
      stringPool.reset();
    WeakCache.WeakCacheEnumeration e = OT.getObjects();
    int count = 0;
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      ObjectReference ref = (ObjectReference) e.currentKey();
      if (ObjRefUtils.getCluster(ref) == clu && !ObjRefUtils.isExportedForm(ref)) {
        ++count;
        if (doDestroy)
          destroyObjectInternal(obj, ref);
        else
          OT.removeAssociation(obj, ref);
      }
    }
    return count;
  }

  /**
   * Writes obj into the placement's cluster at once without a fat pointer; needs a lock 7
   * transaction.
   */
  public static void migrateAndEvict(Object obj, Placement placement) {
    ObjectManager om =  assureCurrent(7);
    synchronized (om) { 
      om.evictNewObject(obj, (Cluster) placement.getCluster(), false);
    }
  }

  /**
   * IPersistent objects keep barrier flags in themselves; others in their table reference.
   */
  public boolean hasReadBarrier(Object obj, ObjectReference oRef) {
    return obj instanceof IPersistent ? Persistent.hasReadBarrier((IPersistent)obj) : ObjRefUtils.hasRB(oRef);
  }

  public boolean hasWriteBarrier(Object obj, ObjectReference oRef) {
    return obj instanceof IPersistent ? Persistent.hasWriteBarrier((IPersistent)obj) : ObjRefUtils.hasWB(oRef);
  }

  public boolean isCachedObject(Object obj, ObjectReference oRef) {
    return obj instanceof IPersistent ? Persistent.isCached((IPersistent)obj) : ObjRefUtils.isCached(oRef);
  }

  /**
   * Objects with no table entry are not hollow.
   */
  public boolean isHollowObject(Object obj) {
    if (obj instanceof IPersistent)
      return Persistent.hasReadBarrier((IPersistent)obj);
    ObjectReference oRef = OT.findObjRef(obj);
    if (oRef == null)
      return false;
    return ObjRefUtils.hasRB(oRef);
  }

  /**
   * Asks the server for an empty object with obj's type code and element count, then marks that
   * type's schema as verified for the database.
   */
  private synchronized ObjectReference createPersistentPlaceHolder(Cluster clu, boolean usesDefaultCluster, Object obj, int alignment) {
    ++countMigrateEmpty;
    ObjectReference oRef =
      sv.serverCreateEmptyObject(
        clu,
        usesDefaultCluster,
        obj,
        schemaManager.getAFTypeCode(obj),
        computeArrayElementCount(obj),
        alignment);
    schemaManager.setAFTSchemaVerified(ObjRefUtils.getDatabaseId(oRef), oRef.getAFTypeCode());
    return oRef;
  }

  /**
   * Id -6 goes straight to the server. A repeat of the last database, segment and cluster uses the
   * memo; otherwise the memo is refreshed when segmentId is -3 or clusterId is not -4, and the
   * segment itself is returned in the remaining case.
   */
  public Placement getPlacement(int databaseId, int segmentId, int clusterId, int location) {
    if (databaseId == -6) {
      return sv.getPlacement(location);
    }
    else if (databaseId == lastDatabaseId && segmentId == lastSegmentId && clusterId == lastClusterId) {
      return lastCluster.getPlacement(location);
    }
    else {
      Database db = sv.getDatabase(databaseId);
      Segment seg = (Segment) db.getSegmentObject(segmentId);
      if (segmentId == -3 || clusterId != -4) {
        lastDatabaseId = databaseId;
        lastSegmentId = segmentId;
        lastClusterId = clusterId;
        lastCluster = seg.getClusterObject(clusterId);
        return lastCluster.getPlacement(location);
      }
      else {
        return seg;
      }
    }
  }

  /**
   * Creates and stores an object filled with default contents, returning its reference without any
   * Java object or table entry.
   */
  public synchronized com.zenvenix.imp.ObjectReference createObjectWithDefaultContents(Placement placement, int AFTypeCode, boolean isArray, int arraySize) {
    // non-arrays have no element count
    if (!isArray)
      arraySize = -1;
    Cluster clu = (Cluster)placement.getCluster();
    assureDatabaseCompatible((Database)clu.getSegment().getDatabase(), 7);

    ++countMigrateFull;

    ObjectReference result = sv.serverCreateEmptyObject(clu, placement.usesDefaultCluster(), null, AFTypeCode, arraySize, ObjectManager.ANY_ALIGNMENT);
    ObjRefUtils.setNewlyPersistent(result, true);

    GenericObject genObj = GenericObject.allocate(this, result);
    genObj.setDefaultContents();
    // beginStore then store with null writes the default image without a Java object.
    genObj.beginStore();
    genObj.store(null);
    genObj.deallocate();
    return result;
  }

  /**
   * Arrays report their length, strings their UTF-8 byte length, everything else -1.
   */
  final int computeArrayElementCount(Object obj) {
    int arraySize = -1;

    if (Utilities.isArray(obj))
      arraySize = Utilities.getArrayElementCount(obj);
    if (obj instanceof String) {
      String theString = (String) obj;
      int len = theString.length();
      arraySize = ObjectAccess.UTF8Length(getChars(theString, len), len);
    }

    return arraySize;
  }

  public ObjectManager(String host, Properties properties, String appName, boolean isServer) {
    super(appName, isServer);
    // The reference factory must exist before _init, which creates tempObjRef from it.
    this.objRefFactory = ObjectReferenceFactory.createFactory(this);
    initCommon(host, properties, appName, isServer);
  }

  /**
   * Variant using the given ObjectReference implementation class.
   */
  public ObjectManager(String host, Properties properties, String appName, boolean isServer, Class objRefImplClass) {
    super(appName, isServer);
    // Same as above with a given reference implementation class.
    this.objRefFactory = ObjectReferenceFactory.createFactory(this,objRefImplClass);
    initCommon(host, properties, appName, isServer);
  }

  public ObjectManager(String host, int fd, int cli_port, int sv_port, Properties properties, String sessionName, boolean JDOApp) {
    super(sessionName, JDOApp);
    // Variant that builds the server through Server.createSE.
    this.objRefFactory = ObjectReferenceFactory.createFactory(this);
    initSE(host, fd, cli_port, sv_port, properties, sessionName, JDOApp);
  }

  private void _init(String host, int fd, int cli_port, int sv_port, Properties properties,
                     String sessionName, boolean JDOApp, boolean useSE) {
    // Throws FatalApplicationException if the current time is past Version.expires.
    tempObjRef = objRefFactory.createMutating();

    // Check for expired runtime
    if (System.currentTimeMillis() > Version.expires)
      throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");

    // Properties are resolved before the server is created, since server setup and the settings
    // below read them.
    serverHost = host;

    plist = new Properties(properties);
    // Defaults must be filled in before the getProperty calls below; Integer.parseInt of
    // com.zenvenix.stringPoolSize relies on it.
    setSessionProperties();

    if (useSE)
      sv = com.zenvenix.imp.Server.createSE(this, host, sessionName, fd, cli_port, sv_port, JDOApp);
    else
      sv = com.zenvenix.imp.Server.create(this, host, sessionName, numExpectedSessions, JDOApp);

    // The table belongs to the server; registering the session follows.
    OT = sv.getObjectTable();

    // register this session once the server is set up
    registerSession();

    // Parsing is done after setSessionProperties has filled in a default for this key.
    int stringPoolSize = Integer.parseInt(getProperty("com.zenvenix.stringPoolSize"));
    // A pool size of 0 turns the pool off.
    if (product != 1 && stringPoolSize != 0) {
      stringPool = new PersistentStringPool(stringPoolSize, this);
    }

    // Caching is forced off when the server does not support it.
    cachingIsDisabled = sv.supportsObjectCaching() ? Boolean.valueOf(getProperty("com.zenvenix.disableObjectCaching")).booleanValue() : true;

    if (!cachingIsDisabled) {
      txnAgeForCaching = Integer.parseInt(getProperty("com.zenvenix.cachedObjectTransactionAge"));

      // if the ageing is turned on, configure
      if (txnAgeForCaching <= 0) {
        throw new IllegalArgumentException("The transaction age for object caching should be greater than 0.");
      }
      // Ages above 255 cannot be measured, so the limit is clamped.
      if (txnAgeForCaching > 255)
        txnAgeForCaching = 255; // will never be collected

      maxCachedObjects = Integer.parseInt(getProperty("com.zenvenix.cachedObjectCount"));
      if (maxCachedObjects <= 0) {
        throw new IllegalArgumentException("The cached object count for object caching should be greater than 0.");
      }
    }

    // Long immediates need server support and the property set to true.
    useLongImmediates = sv.supportsLongImmediateStrings() && Boolean.valueOf(sv.om.getProperty("com.zenvenix.useLongImmediateStrings", "false")).booleanValue();
    forceTombstones = Boolean.valueOf(getProperty("com.zenvenix.forceTombstones", "false")).booleanValue();
    String defaultClusterSize = getProperty("com.zenvenix.defaultClusterSize");
    if (defaultClusterSize != null) {
      // A configured default cluster size is passed to the server after checkCurrent confirms this
      // session.
      checkCurrent().sv.setDefaultClusterSize(Long.parseLong(defaultClusterSize));
    }
  }

  private void initCommon(String host, Properties properties, String appName, boolean isServer) {
    _init(host, 0, 0, 0, properties, appName, isServer, false);
  }

  private void initSE(String host, int fd, int cli_port, int sv_port, Properties properties,
                      String appName, boolean isJDOApp) {
    _init(host, fd, cli_port, sv_port, properties, appName, isJDOApp, true);
  }

  /**
   * Fills in the session properties used by the ObjectManager, with their
   * defaults:
   * <ul>
   * <li> "com.zenvenix.trapUnregisteredType"
   * <li> "com.zenvenix.stringPoolSize"
   * <li> "com.zenvenix.disableObjectCaching"
   * <li> "com.zenvenix.cachedObjectTransactionAge"
   * <li> "com.zenvenix.cachedObjectCount"
   * <li> "com.zenvenix.GC.assertNoRetainedReferences"
   * <li> "com.zenvenix.migrateUnexportedStrings"
   * <li> "com.zenvenix.printCounters"
   * </ul>
   */
  protected void setSessionProperties() {

    // Each getProperty reads plist, which falls back to the caller's properties; the resolved
    // value is then put into plist itself. The age and count defaults come from the field initial
    // values.
    String trapUnregisteredType = getProperty("com.zenvenix.trapUnregisteredType", "false");
    plist.put("com.zenvenix.trapUnregisteredType", trapUnregisteredType);

    String stringPoolSize = getProperty("com.zenvenix.stringPoolSize", "100");
    plist.put("com.zenvenix.stringPoolSize", stringPoolSize);

    String disableCachedObjectTransactionAge = getProperty("com.zenvenix.disableObjectCaching", "false");
    plist.put("com.zenvenix.disableObjectCaching", disableCachedObjectTransactionAge);

    String value = getProperty("com.zenvenix.cachedObjectTransactionAge", new Integer(txnAgeForCaching).toString());
    plist.put("com.zenvenix.cachedObjectTransactionAge", value);

    String cachedObjectCount = getProperty("com.zenvenix.cachedObjectCount", new Integer(maxCachedObjects).toString());
    plist.put("com.zenvenix.cachedObjectCount", cachedObjectCount);

    String assertGCIntegrity = getProperty("com.zenvenix.GC.assertNoRetainedReferences", "false");
    plist.put("com.zenvenix.GC.assertNoRetainedReferences", assertGCIntegrity);

    String migrateStrings = getProperty("com.zenvenix.migrateUnexportedStrings", "true");
    plist.put("com.zenvenix.migrateUnexportedStrings", migrateStrings);

    String printDebugCounters = getProperty("com.zenvenix.printCounters", "false");
    plist.put("com.zenvenix.printCounters", printDebugCounters);
  }

  // must override Session methods

  public Properties getSessionProperties() {
    // propertyNames includes defaults, so the copy also holds inherited caller properties.
    Properties props = new Properties();
    Enumeration propNames = plist.propertyNames();
    while (propNames.hasMoreElements()) {
      String propName = (String) propNames.nextElement();
      props.put(propName, plist.getProperty(propName));
    }
    return props;
  }

  public String getSessionProperty(String propName) {
    return plist.getProperty(propName);
  }

  /**
   * Marks any open transaction aborted, tells the server the session is leaving and releases the
   * schema manager and image pool.
   */
  protected void terminateInternal() {
    if (tx != null) {
      tx.aborted = true;
      tx = null;
    }
    sv.shutdown(this);     // Tell the server this session is going away.
    // Cleanup the following tables to free up memory
    schemaManager = null;
    theGOPool.clear();
  }

  protected void terminateInternalSE() {
    if (tx != null) {
      tx.aborted = true;
      tx = null;
    }
    sv.shutdownSE(this);
    schemaManager = null;
    theGOPool.clear();
  }

  /**
   * Both must be set before any object is fetched or stored.
   */
  public void setSMandOA(SchemaManager sm, ObjectAccess oa) {
    schemaManager = sm;
    objectAccess = oa;
  }


  // fetches the characters and returns the charBuffer.
  char[] getChars(String str, int length) {
    // Returns the shared buffer; only the first length chars are valid.
    char[] cArray = getCharBuffer(length);
    str.getChars(0, length, cArray, 0);
    return cArray;
  }

  /**
   * Grows to the next multiple of 128. Example: 130 becomes (130 + 127) & ~127 = 256.
   */
  char[] getCharBuffer(int length) {
    if (length > charBuffer.length) {
      // Allocate in 128 character chunks
      charBuffer = new char[(length + 127) & ~0x7f];
    }
    return charBuffer;
  }

  public static int whichProduct() {
    return assureCurrent().product;
  }

  public static String productName() {
    return assureCurrent().productNameString;
  }

  public static String storageSystemName() {
    return assureCurrent().storageSystem;
  }

  public static int majorRelease() {
    return assureCurrent().storageSystemMajor;
  }

  public static int minorRelease() {
    return assureCurrent().storageSystemMinor;
  }

  public static int maintenanceRelease() {
    return assureCurrent().storageSystemMaintenance;
  }

  /**
   * Major and minor are also copied into ObjectStore's static fields; maintenance is kept only
   * here.
   */
  public void setStorageSystemInfo(String productNam, String storageSystem, int major, int minor, int maint) {
    this.productNameString = productNam;
    this.storageSystem = storageSystem;
    storageSystemMajor = major;
    ObjectStore.majorRelease = major;
    storageSystemMinor = minor;
    ObjectStore.minorRelease = minor;
    storageSystemMaintenance = maint;
  }

  public static String languageInterfaceName() {
    return "Java interface " + Version.name + " (" + Version.build + ")";
  }

  public static int languageInterfaceMajorRelease() {
    return 7;
  }

  public static int languageInterfaceMinorRelease() {
    return 1;
  }

  /**
   * Rejects the call while a global session exists; creates and joins a new session if the thread
   * has none, and returns true only in that case.
   */
  public static boolean initialize(String host, java.util.Properties p) {
    if (getGlobal() != null)
      throw new ObjectStoreException("Attempt to call ObjectStore.initialize() from a thread that is not associated with a session while there is an active global session.");
    ObjectManager om = findCurrent(false);
    if (om == null) {
      create(host, p).join();
      return true;
    }
    else {
      // An existing session is reused when both hosts are null or equal; a different host throws.
      if (host == null && om.serverHost == null || (host != null && om.serverHost != null && host.equals(om.serverHost)))
         return false;
      throw new IllegalArgumentException("Attempt to call ObjectStore.initialize() from a thread that is already associated with a session that was created with a different host.  The host argument was " + host + " but session " + om.getName() + " was created with host " + om.serverHost + ".");
    }
  }

  /**
   * Delegates to Session.maybeJoinInternal for the given thread.
   */
  public static boolean initialize(Thread t) {
    return Session.maybeJoinInternal(t);
  }

  /**
   * No session for the thread means nothing to shut down.
   */
  public static void shutdown(boolean forceTermination) {
    ObjectManager om = findCurrent(false);
    if (om != null)
      om.leaveAndMaybeTerminate(forceTermination);
  }

  public void terminate(boolean forceTermination) {
    super.terminate(forceTermination);
  }

  public void terminateSE(boolean forceTermination) {
    super.terminateSE(forceTermination);
  }

  // Simple test for whether current thread is associated with
  // a session without creating one for the current thread if not already present.
  public final static boolean isInitialized() {
    return findCurrent(false) != null;
  }

  public static ObjectManager assureCurrent() {
    return Session.assureCurrent();
  }

  /**
   * Lock type 0 returns the session without checking the transaction.
   */
  static ObjectManager assureCurrent(int lockType) {
    ObjectManager om = assureCurrent();
    if (lockType == 0)
      return om;
    om.assureTransactionCompatible(lockType);
    return om;
  }

  private static ObjectManager findCurrent() {
    return findCurrent(true);
  }

  /**
   * The thread's own session comes first; the global session is used only when attemptJoinGlobal
   * is true.
   */
  private static ObjectManager findCurrent(boolean attemptJoinGlobal) {
    ObjectManager om = (ObjectManager) getCurrent();
    if (om == null && attemptJoinGlobal)
      return Session.lookupGlobal();
    return om;
  }

  // verify this is the current ObjectManager;
  // throws if the thread's ObjectManager is a different one.
  public ObjectManager checkCurrent() {
    // A thread with no session joins this one; a thread bound to another session throws.
    assureActive("perform an operation on an object from");
    ObjectManager om = (ObjectManager) getCurrent();
    if (om == null)
      join();
    else if (om != this)
      throw new WrongSessionException("Attempt to perform an operation from session " + om.getName() + " on an object from session " + getName() + ".");
    return this;
  }

  public synchronized com.zenvenix.Transaction currentTransaction() {
    // Throws if the session is inactive or no transaction is in progress.
    assureActive("get the current transaction of");
    if (tx == null)
      throw new NoTransactionInProgressException("There is no transaction in progress for session " + getName() + ".");
    return tx;
  }

  public synchronized boolean inTransaction() {
    assureActive("check for transaction in progress in");
    return tx != null;
  }

  /**
   * Refuses work when no transaction is active or the transaction is prepared but not committed.
   * Types 7 and 4 allow any lock; types 6 and 5 allow only lock 6; any other type allows only its
   * own value, so type 6 with lock 7 throws.
   */
  public void assureTransactionCompatible(int lockType) {
    // a transaction that is prepared but not committed does not count
    if (tx == null || tx.isPreparedButNotCommitted()) {
      throw new NoTransactionInProgressException();
    }
    // transaction types 6 and 5 only allow lock type 6
    if (!(tx.type == 7 || tx.type == 4
      || ((tx.type == 6 || tx.type == 5) && lockType == 6)
      || tx.type == lockType)) {
      throw new UpdateReadOnlyException("Attempt to make database modifications in a read-only transaction.");
    }
  }

  /**
   * Open modes 7 and 4 (update, blocking or not) allow anything. Otherwise the open mode must equal
   * the requested lock type, so a database opened with 6 rejects writes.
   */
  void assureDatabaseCompatible(Database db, int lockType) {
    // Open modes 7 and 4 allow anything; otherwise the mode must equal lockType.
    int dbMode = db.getOpenMode();
    // the open mode must be an update mode or match the lock type
    if (!(dbMode == 7 || dbMode == 4 || dbMode == lockType)) {
      throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
    }
  }

  private void enableLazyObjectCreation() {
    createObjectsLazily = false;
  }

  private void disableLazyObjectCreation() {
    createObjectsLazily = false;
  }

  /**
   * IPersistent objects carry the mark themselves; Object arrays and enhanced classes are looked
   * up in lazyNonIPersistentObjects.
   */
  private boolean isLazyObject(Object obj) {
    if (obj instanceof IPersistent)
      return Persistent.isLazyObject((IPersistent) obj);
    else if (obj instanceof java.lang.Object[] || isPersistenceEnhancedClass(obj.getClass()))
      return lazyNonIPersistentObjects.containsKey(obj);
    else
      return false;
  }

  /**
   * Counterpart of isLazyObject; objects of other kinds are not marked.
   */
  private void noteLazyObject(Object obj) {
    if (obj instanceof IPersistent)
      Persistent.setLazyObject((IPersistent) obj, true);
    else if (obj instanceof java.lang.Object[] || isPersistenceEnhancedClass(obj.getClass()))
      lazyNonIPersistentObjects.put(obj, obj);
  }

  /**
   * Removes the mark set by noteLazyObject.
   */
  private void forgetLazyObject(Object obj) {
    if (obj instanceof IPersistent)
      Persistent.setLazyObject((IPersistent) obj, false);
    else if (obj instanceof java.lang.Object[] || isPersistenceEnhancedClass(obj.getClass()))
      lazyNonIPersistentObjects.remove(obj);
  }

  public String getProperty(String attrName) {

    return getProperty(attrName, null);
  }

  /**
   * Looks the key up in plist with dft as fallback.
   */
  public String getProperty(String attrName, String dft) {
    return Utilities.getProperty(plist, attrName, dft);
  }

  /**
   * Returns a snapshot of this session's counters, then the server's and the table's; when reset
   * is true the local counters are zeroed after they are read.
   */
  public synchronized java.util.Properties getCounters(boolean reset) {
    assureActive("getCounters");
    Properties p = new Properties();
    StringBuffer sb = new StringBuffer("com.zenvenix.imp.ObjectManager.count");
    Utilities.putIntegerProperty(p, sb, "Fetch", countFetch);
    Utilities.putIntegerProperty(p, sb, "DeepFetch", countDeepFetch);
    Utilities.putIntegerProperty(p, sb, "Dirty", countDirty);
    Utilities.putIntegerProperty(p, sb, "Evict", countEvict);
    Utilities.putIntegerProperty(p, sb, "Commit", countCommit);
    Utilities.putIntegerProperty(p, sb, "Abort", countAbort);
    Utilities.putIntegerProperty(p, sb, "FlushContents", countFlushContents);
    Utilities.putIntegerProperty(p, sb, "ClearContents", countClearContents);
    Utilities.putIntegerProperty(p, sb, "InitializeContents", countInitializeContents);
    Utilities.putIntegerProperty(p, sb, "InitializeContentsFromCache", countInitializeContentsFromCache);
    Utilities.putIntegerProperty(p, sb, "countCacheContents", countCacheContents);
    Utilities.putIntegerProperty(p, sb, "maxCachedObjects", maxCachedObjects);
    Utilities.putIntegerProperty(p, sb, "cachedObjectCount", cachedObjectCount);
    Utilities.putIntegerProperty(p, sb, "ClientInvalidatedObjects", countClientInvalidatedObjects);
    Utilities.putIntegerProperty(p, sb, "Create", countCreate);
    Utilities.putIntegerProperty(p, sb, "MigrateExported", countMigrateExported);
    Utilities.putIntegerProperty(p, sb, "MigrateEmpty", countMigrateEmpty);
    Utilities.putIntegerProperty(p, sb, "MigrateFull", countMigrateFull);
    Utilities.putIntegerProperty(p, sb, "ResolveLocalLazyRefs", countResolveLocalLazyRefs);
    Utilities.putIntegerProperty(p, sb, "GetLocalLazyRefs", countGetLocalLazyRefs);
    Utilities.putIntegerProperty(p, sb, "GetFullLazyRefs", countGetFullLazyRefs);
    Utilities.putIntegerProperty(p, sb, "SetFullLazyRefs", countSetFullLazyRefs);
    Utilities.putIntegerProperty(p, sb, "CopyFullLazyRefs", countCopyFullLazyRefs);
    Utilities.putIntegerProperty(p, sb, "CompareFullLazyRefs", countCompareFullLazyRefs);
    Utilities.putIntegerProperty(p, sb, "NullFullLazyRefs", countNullFullLazyRefs);

    // reset the counters if requested
    if (reset) {
      countFetch = 0;
      countDeepFetch = 0;
      countDirty = 0;
      countEvict = 0;
      countCommit = 0;
      countAbort = 0;
      countFlushContents = 0;
      countClearContents = 0;
      countInitializeContents = 0;
      countInitializeContentsFromCache = 0;
      countCacheContents = 0;
      countClientInvalidatedObjects = 0;
      countCreate = 0;
      countMigrateExported = 0;
      countMigrateEmpty = 0;
      countMigrateFull = 0;
      countResolveLocalLazyRefs = 0;
      countGetLocalLazyRefs = 0;
      countGetFullLazyRefs = 0;
      countSetFullLazyRefs = 0;
      countCopyFullLazyRefs = 0;
      countCompareFullLazyRefs = 0;
      countNullFullLazyRefs = 0;
    }

    // get counters from server and from object table
    sv.serverGetCounters(p, reset);
    OT.updateCounters(p, reset);

    return p;
  }

  /**
   * Compares the property with "true", ignoring case.
   */
  public final boolean getGCAssertNoRetainedReferences() {
    return getProperty("com.zenvenix.GC.assertNoRetainedReferences").equalsIgnoreCase("true");
  }

  // Whether unexported strings referenced from another segment are copied
  // into the referencing segment.
  public final boolean getMigrateUnexportedStrings() {
    // Read by confirmExport before copying a string into another segment.
    return getProperty("com.zenvenix.migrateUnexportedStrings").equalsIgnoreCase("true");
  }

  /**
   * Must be at least 1 and set before any session is created.
   */
  public static void setNumExpectedSessions(int num) {
    if (num < 1) {
      throw new IllegalArgumentException("The number of expected sessions should be greater than 0.");
    }
    if (sessionCreated) {
      throw new ObjectStoreException("ObjectStore.numExpectedSessions cannot be set after a session has been created.");
    }
    numExpectedSessions = num;
  }

  public static int getNumExpectedSessions() {
    return numExpectedSessions;
  }

  /**
   * Reported by the server.
   */
  public int getCacheSize() {
    return sv.getCacheSize();
  }


  // Set of objects compared by identity; used by deepFetch.
  public static class IdentitySet {
    /**
     * Chained hash set that compares by == and hashes by System.identityHashCode, so equal but
     * distinct objects are stored separately.
     */
    private IdentitySetEntry[] table;
    private int count;
    private int threshold;
    private float loadFactor;

    public IdentitySet(int initialCapacity, float loadFactor) {
      super();
      if (initialCapacity <= 0 || loadFactor <= 0)
        throw new IllegalArgumentException();

      this.loadFactor = loadFactor;
      table = new IdentitySetEntry[initialCapacity];
      // Example: capacity 53 and load 0.75 give threshold 39.
      threshold = (int) (initialCapacity * loadFactor);
    }

    public IdentitySet(int initialCapacity) {
      this(initialCapacity, 0.75f);
    }

    public IdentitySet() {
      this(101, 0.75f);
    }

    public int size() {
      return count;
    }

    public boolean isEmpty() {
      return count == 0;
    }

    public Object get(Object object) {
      IdentitySetEntry tab[] = table;

      // Clearing the sign bit keeps the index non-negative before the modulo.
      int index = (System.identityHashCode(object) & 0x7FFFFFFF) % tab.length;
      for (IdentitySetEntry e = tab[index]; e != null; e = e.next) {
        if (e.object == object) {
          return object;
        }
      }
      return null;
    }

    /**
     * Removes and returns the head of the first non-empty bucket, scanning from 0; order is by
     * bucket, not by insertion, and null means empty.
     */
    public Object pop() {
      IdentitySetEntry tab[] = table;
      for (int i = 0; i < tab.length; i++) {
        if (tab[i] != null) {
          IdentitySetEntry elem = tab[i];
          tab[i] = elem.next;
          count--;
          return elem.object;
        }
      }
      return null;
    }

    /**
     * Returns the object if it is already present, null after adding it.
     */
    public Object put(Object object) {
      IdentitySetEntry tab[] = table;
      int index = (System.identityHashCode(object) & 0x7FFFFFFF) % tab.length;
      IdentitySetEntry e;

      for (e = tab[index]; e != null; e = e.next) {
        if (e.object == object) {
          return object;
        }
      }

      // Growth is checked only for new entries. The recursive put recomputes the index against the
      // new table; from capacity 53 the table grows to 107 with threshold 80.
      if (count >= threshold) {
        // Rehash the table if the threshold is exceeded
        rehash();

        return put(object);
      }

      // Creates the new entry.
      e = new IdentitySetEntry();
      e.object = object;
      e.next = tab[index];
      tab[index] = e;
      count++;
      return null;
    }

    public void clear() {
      for (int i = 0; i < table.length; i++)
        table[i] = null;
      count = 0;
    }

    static class IdentitySetEntry {
      Object object;
      IdentitySetEntry next;
    }

    /**
     * Rehashes the contents into a table with a larger capacity.
     * Called automatically when the number of entries exceeds the
     * capacity times the load factor.
     */
    protected void rehash() {
      // Doubles plus one and relinks every entry into its new bucket; chain order may change.
      int oldCapacity = table.length;
      IdentitySetEntry oldMap[] = table;

      int newCapacity = (oldCapacity * 2) + 1;
      IdentitySetEntry newMap[] = new IdentitySetEntry[newCapacity];

      threshold = (int) (newCapacity * loadFactor);
      table = newMap;

      for (int i = oldCapacity; i-- > 0;) {
        for (IdentitySetEntry old = oldMap[i]; old != null;) {
          IdentitySetEntry e = old;
          old = old.next;
          int index = (System.identityHashCode(e.object) & 0x7FFFFFFF) % newCapacity;
          e.next = newMap[index];
          newMap[index] = e;
        }
      }
    }
  }

  /**
   * Walks cached objects oldest first, skipping entries that are no longer cached. It registers
   * with the session on creation and stops for good when terminated, after which hasNext is false.
   */
  static class CachedObjectIterator implements Iterator {
    private ObjectManager om;
    private WeakCache.ChainedBucketEnumeration internalIterator;
    private HashBucket lastHashBucket;
    private HashBucket nextHashBucket;
    private Object nextCachedObject;

    CachedObjectIterator(ObjectManager om) {
      this.om = om;
      om.addCachedObjectIterator(this);
      // Registration comes before the walk starts so a begin can terminate it.
      internalIterator = om.OT.getOldestCachedBuckets();

    }

    /**
     * Calling it again after the first time does nothing.
     */
    void terminate() {
      if (internalIterator != null) {
        synchronized (om) {
          internalIterator.terminate();
          internalIterator = null;
          om.removeCachedObjectIterator(this);
        }
      }
    }

    /**
     * A bucket counts only when it still holds an object that is cached.
     */
    private boolean isCachedBucket(HashBucket bucket, Object obj) {
      if (obj != null) {
        return om.isCachedObject(obj, (ObjectReference) bucket);
      }
      return false;
    }

    /**
     * Each call checks again that the remembered object is still cached, since it may be dropped
     * between calls; at the end of the walk the iterator terminates itself.
     */
    public boolean hasNext() {
      synchronized (om) {
        if (internalIterator == null) {
          return false;
        }

        if (nextHashBucket == null) {
          while (internalIterator.hasMoreElements()) {
            nextHashBucket = (HashBucket) internalIterator.nextElement();
            nextCachedObject = nextHashBucket.getElement();

            if (isCachedBucket(nextHashBucket, nextCachedObject)) {
              return true;
            }
          }
          nextHashBucket = null;
          nextCachedObject = null;
          terminate();
          return false;
        }
        else { // known cached object
          if (isCachedBucket(nextHashBucket, nextCachedObject)) {
            return true;
          }
          nextCachedObject = null;
          // the object was evicted
          while (internalIterator.hasMoreElements()) {

            nextHashBucket = (HashBucket) internalIterator.nextElement();
            nextCachedObject = nextHashBucket.getElement();

            if (isCachedBucket(nextHashBucket, nextCachedObject)) {
              return true;
            }
          }
          nextHashBucket = null;
          nextCachedObject = null;
          terminate();
          return false;
        }
      }
    }

    public Object next() throws java.util.NoSuchElementException {
      if (hasNext()) {
        // Clearing the next fields makes the following hasNext search for a new entry;
        // lastHashBucket keeps this one for remove.
        Object preFetch = nextCachedObject;
        lastHashBucket = nextHashBucket; // allows use of remove
        nextCachedObject = null; // reset this
        nextHashBucket = null; // forces hasNext() to find the next bucket
        return preFetch;
      }
      throw new NoSuchElementException("No more cached objects available");
    }


    /*
     * Removes from the cache the last element returned by the
     * iterator. This method can be called only once per call to next.
     */
    public void remove() throws java.util.NoSuchElementException {
      // Decaches the last returned object if it is still cached; a second remove without next
      // throws.
      if (lastHashBucket != null) {
        Object obj = lastHashBucket.getElement();
        if (isCachedBucket(lastHashBucket, obj)) {
          om.decacheObject(obj);
        }
        lastHashBucket = null; // force must call next()
      }
      else {
        throw new NoSuchElementException("There is no previous element to remove");
      }
    }
  }

  /**
   * Aborts any open transaction when the session terminates.
   */
  protected void abortTransactionInTerminate() {
    if (tx != null) {
      tx.abort();
    }
  }

  // caching helpers

  private void decrementCachedObjectCount() {

    // The count never goes below zero.
    --cachedObjectCount;
    if (cachedObjectCount < 0) {
      cachedObjectCount = 0;
    }
  }

  // Map a peer object from a database of another session to this session's
  // object for the same reference.
  public synchronized IPersistent remapObjectInternal(IPersistent peer) {
    // Returns this session's object for a peer's reference. Null, unbound and special-database
    // peers, and peers already of this session, are returned unchanged; stale or destroyed
    // references throw.
    assureActive("remapObject");
    assureTransactionCompatible(6);
    if (peer == null) {
      return null;
    }
    ObjectReference oref = peer.ODIgetRef();
    if (oref == null) {
      return peer;
    }
    if (ObjRefUtils.isStale(oref)) {
      throw new ObjectException("The reference to the object being mapped is stale");
    }
    if (ObjRefUtils.isDestroyed(oref)) {
      throw new ObjectNotFoundException("The object being mapped was destroyed.");
    }
    Database db = ObjRefUtils.getDatabase(oref);
    // Database id -3 is shared, so its peers are returned as they are.
    if (db.getDatabaseId() == -3) {
      return peer;
    }
    if (db.om == this)
      return peer;
    // The database is found again by path among this session's open databases and the reference
    // rebuilt from the peer's segment, cluster, offset and type code.
    db = sv.getOpenDatabase(db.getPath());
    tempObjRef.setAttributes(db.getDatabaseId(),
                             ObjRefUtils.getSegmentId(oref),
                             ObjRefUtils.getClusterId(oref),
                             oref.getPlacement().getClusterOffset(oref.getLocation()),
                             schemaManager.getAFTypeCode(peer),
                             oref.getArrayElementCount());

    Object backed = findObject(tempObjRef);
    if (backed == null) {
      backed = createHollowObject(tempObjRef);
    }
    return (IPersistent) backed;
  }

  public int getDefaultCommitRetain() {
    return defaultCommitRetain;
  }

  public int getDefaultAbortRetain() {
    return defaultAbortRetain;
  }

  public static void setLockTimeout(int timeout) {
    ObjectManager om = assureCurrent();
    synchronized (om) {
      // -1 or any value from 0 up is accepted.
      if (timeout < 0 && timeout != -1)
        throw new IllegalArgumentException("Invalid timeout value: " + timeout);
      om.sv.setLockTimeout(timeout);
    }
  }

  public static int getLockTimeout() {
    ObjectManager om = assureCurrent();
    synchronized (om) {
      // Read from the server under the session lock.
      return om.sv.getLockTimeout();
    }
  }

  public int getRuntimeMode() {
    // Subclasses may report JDO_RUNTIME.
    return OSJI_PSE_RUNTIME;
}

  public void addTransactionSynchronization(TransactionSynchronization tsh) {
    // Handlers may be changed only outside a transaction; duplicates are ignored, and change
    // handlers are also kept in their own list.
    if (tx != null) {
      throw new TransactionInProgressException(tx);
    }
    if (transactionSynchronizationHandlers == null) {
      transactionSynchronizationHandlers = new Vector();
    }
    if (!transactionSynchronizationHandlers.contains(tsh)) {
      transactionSynchronizationHandlers.addElement(tsh);
    }
    // change handlers are also kept in their own list
    if (tsh instanceof ChangeSynchronization) {
      if (changeSynchronizationHandlers == null) {
        changeSynchronizationHandlers = new Vector(); // initially zero length
      }
      if (!changeSynchronizationHandlers.contains(tsh)) {
        changeSynchronizationHandlers.addElement(tsh);
      }
    }
  }

  public void removeTransactionSynchronization(TransactionSynchronization tsh) {
    // Same restriction; a list left empty is set back to null.
    if (tx != null) {
      throw new TransactionInProgressException(tx);
    }
    if (transactionSynchronizationHandlers != null) {
      transactionSynchronizationHandlers.remove(tsh);
    }
    if (transactionSynchronizationHandlers != null && transactionSynchronizationHandlers.isEmpty()) {
      transactionSynchronizationHandlers = null; // do not store an empty list!
    }
    // change handlers are also removed from their own list
    if (tsh instanceof ChangeSynchronization) {
      if (changeSynchronizationHandlers != null) {
        changeSynchronizationHandlers.remove(tsh);
      }
      if (changeSynchronizationHandlers != null && changeSynchronizationHandlers.isEmpty()) {
        changeSynchronizationHandlers = null;
      }
    }
  }

  public static Vector getChangeSynchronizationHandlers() {
    // Returns the session's own list object, not a copy; it may be null.
    return assureCurrent().changeSynchronizationHandlers;
  }

  public void callAfterCompletionHandlers(boolean committed) {
    // Runs every handler without a transaction check.
    if (transactionSynchronizationHandlers != null) {
      int i, size = transactionSynchronizationHandlers.size();
      for (i = 0; i < size; i++) {
        ((TransactionSynchronization) transactionSynchronizationHandlers.get(i)).afterCompletion(committed);
      }
    }
  }

  public void callDestroyHandlers(Object obj) {
    // Runs only while change synchronization is enabled; the transaction is checked after each
    // handler.
    if (changeSynchronizationEnabled) {
      int i, size = changeSynchronizationHandlers.size();
      for (i = 0; i < size; i++) {
        ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).beforeDestroyed(obj);
        if (tx == null) {
          throw new NoTransactionInProgressException();
        }
      }
    }
  }

  public void callBeforeDirtiedHandlers(Object obj) {
    // Same pattern for beforeDirtied.
    if (changeSynchronizationEnabled) {
      int i, size = changeSynchronizationHandlers.size();
      for (i = 0; i < size; i++) {
        ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).beforeDirtied(obj);
        if (tx == null) {
          throw new NoTransactionInProgressException();
        }
      }
    }
}

  public void callAfterPersistedHandlers(Object obj) {
    // Handlers run only while change synchronization is enabled, but the object's postPersisted
    // hook runs whenever it implements IPersistentHooks.
    if (changeSynchronizationEnabled) {
      // call user handlers
      int i, size = changeSynchronizationHandlers.size();
      for (i = 0; i < size; i++) {
        ((ChangeSynchronization) changeSynchronizationHandlers.get(i)).afterPersisted(obj);
        if (tx == null) {
          throw new NoTransactionInProgressException();
        }
      }
    }
    // call the object's own hook
    IPersistentHooks pobj;
    if (obj instanceof IPersistentHooks) {
      pobj = (IPersistentHooks) obj;
      pobj.postPersisted();
    }
}

  // hook for subclasses
  protected void addToJdoExtent(Object obj) {
  }

  // hook for subclasses
  protected void noteInitializeContentsFromCache(Object obj) {
  }

  // hook for subclasses
  protected void noteCacheObject(Object obj) {
  }

  // hook for subclasses
  protected void clearDestroyedObjects() {
    // Called once a commit is final so destroyed objects are no longer kept for abort.
    destroyedObjects.removeAllElements();
  }

  // hook for subclasses
  public boolean isPersistenceEnhancedClass(Class cls) {
    // Here enhanced classes are those implementing IPersistent.
    return IPersistent.class.isAssignableFrom(cls);
  }

  // hook for subclasses
  protected void restoreBeforeImages() {
  }

  // hook for subclasses
  protected void discardBeforeImages() {
  }

  public int getStorageEngine() {
    // Engine code as reported by the server.
    return sv.getStorageEngine();
  }

  /**
   * Upgrade a database; the work is done by the server.
   */
  void upgradeDatabase(String fromPath, String[] fileNames) {
    // The server does the upgrade from fromPath.
    sv.upgradeDatabase(fromPath, fileNames);
  }

  // True if the last transaction ended with an abort; reset when a
  // transaction begins.

  public boolean getTxWasAborted()
  {
      // True when the last transaction ended in abort; begin resets it.
      return txWasAborted;
  }

  /**
   * Set by abort and cleared by begin.
   */
  private boolean txWasAborted = false;

}
