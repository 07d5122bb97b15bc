package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.ClusterException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Transaction;
import com.zenvenix.coll.Array;
import com.zenvenix.coll.Bag;
import com.zenvenix.coll.BoundQuery;
import com.zenvenix.coll.Collection;
import com.zenvenix.coll.CollectionException;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.Cursor;
import com.zenvenix.coll.List;
import com.zenvenix.coll.ListCursor;
import com.zenvenix.coll.ModifyTransientCollectionException;
import com.zenvenix.coll.Path;
import com.zenvenix.coll.Set;
import com.zenvenix.imp.Database;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Segment;
import com.zenvenix.imp.dbms.Server;
import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.jcpp.PeerMethodException;
import com.zenvenix.jcpp.PeerPointer;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

import java.util.Enumeration;

/// Java peer of the native os_collection.
public class CollPeer extends CPlusPlus implements Set, Bag, List, Array {

/// IS_ARRAY specifies that the collection is an Array.
public static final int IS_ARRAY       = 1;
/// IS_BAG specifies that the collection is a Bag.
public static final int IS_BAG         = 2;
/// IS_LIST specifies that the collection is a List.
public static final int IS_LIST        = 3;
/// IS_SET specifies that the collection is a Set.
public static final int IS_SET         = 4;

/**
 * Bit flags kept in indexState. INDEXES_CHECKED is set only on the Java side; the other bits come
 * from the native osCollHasIndexes result and can combine. For example 1|2|8 = 11.
 */
static final int INDEXES_CHECKED              = 1;
static final int INDEXES_EXIST                = 2;
static final int MULTI_STEP_INDEXES_EXIST     = 4;
static final int SIGNAL_DUP_INDEXES_EXIST     = 8;
static final int SIGNAL_DUP_MULTI_STEP_INDEXES_EXIST = 16;

/**
 * Cached index flags for this collection. A value of 0 means they are unknown and must be fetched.
 * The flags are transient, so they are never stored with the object.
 */
private transient int indexState;
/**
 * Transaction in which indexState was computed. The cache is reused only while this is still the
 * current transaction.
 */
private transient Transaction transactionForIndexState;
private static boolean initialized = false;

/**
 * The native portion is not created here, and the index cache starts out unchecked.
 */
protected CollPeer() {
        indexState = 0;
        transactionForIndexState = null;
}

/// Used to construct a Peer without the underlying native portion created.
public CollPeer(ClassInfo ci) {
        // The ClassInfo argument is not used. This peer starts with no native collection and an
        // unchecked index cache.
        indexState = 0;
        transactionForIndexState = null;
}



/** Creates a Collection, within the specified Cluster, of the type
    specified by collType and the Behavior specified by options.
    collType can be IS_ARRAY, IS_BAG, IS_SET or IS_LIST.
 */
public CollPeer(Cluster placement, CollectionOptions options, int collType) {
        super();
        // This return slot is obtained without this object, because the native collection does not
        // exist yet.
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue();
        // Native calls are serialized on the object manager of the return slot.
        synchronized (ret.om) {
                // The database, segment and cluster ids of the placement tell the native create
                // call where to allocate.
                int databaseId = ((Database)placement.getDatabase()).getDatabaseId();
                int segmentId = ((Segment)placement.getSegment()).getSegmentId();
                int clusterId = ((com.zenvenix.imp.Cluster)placement).getClusterId();
                switch (collType) {
                case IS_ARRAY:
                        // The fill element of an Array goes through the same segment rule as an
                        // inserted element, using the target segment of the new collection. It may
                        // therefore be migrated, copied or rejected before creation. A null fill
                        // is passed as is.
                        byte[] linRef = Utilities.getLinearRef(checkInsertionStorageConstraintsIntoSegment(options.getFill(), placement.getSegment()));
                        osCollCreateArray(ret, databaseId, segmentId, clusterId, options, linRef);
                        Utilities.recycle(linRef);
                        break;
                case IS_BAG:
                        osCollCreateBag(ret, databaseId, segmentId, clusterId, options);
                        break;
                case IS_LIST:
                        osCollCreateList(ret, databaseId, segmentId, clusterId, options);
                        break;
                case IS_SET:
                        osCollCreateSet(ret, databaseId, segmentId, clusterId, options);
                        break;
                default:
                        // Any collType other than the four IS_ constants is rejected before
                        // anything is registered.
                        String msg = 
                                "An internal error resulted in an invalid collection type being specified.";
                        throw new CollectionException(msg);
                }
                // The Java object is registered as persistent only after the native collection has
                // been created. If any create call or the type check throws, it is never
                // registered.
                ret.noteAsPersistent(this);
        }
}
/**
Builds an index over this Collection, based on the specified Path,
in the cluster of this Collection, with switches 0.
*##postref incollBase
*/
public void addIndex(Path path) {
        addIndex(path, 0, null);
}
/**
Builds an index over this Collection, based on the specified Path,
in the cluster of this Collection.

@param switches Consult Collection for suitable arguments.
*##postref incollBase
*/
public void addIndex(Path path, int switches) {
        addIndex(path, switches, null);
}
/**
Builds an index over this Collection, based on the specified Path, in the
cluster of the given Placement, or in the cluster of this Collection if
the Placement is null.  The index cannot be created in the transient cluster.

@param switches Consult Collection for suitable arguments.
*/
public void addIndex(Path path, int switches, Placement placement) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // Adding an index changes which index flags apply, so the cache is cleared and the
                // next insertion queries them again.
                indexState = 0;
                // Everything is evicted before the native index build. Query entry points do the
                // same before they run.
                ObjectStore.evictAll(3);
                Cluster clus = null;
                // A null placement puts the index in this collection's own cluster.
                if (placement != null) clus = placement.getCluster();
                else clus = Cluster.of(this);
                // The check applies to the chosen cluster, whether it came from the placement or
                // from this collection.
                if (Server.isTransient(clus))
                        throw new ClusterException("Attempt to create an index in the transient cluster");
                byte[] linearRef = Utilities.getLinearRef(path);
                osCollAddIndex(ret, linearRef, switches, ((Database)clus.getDatabase()).getDatabaseId(), ((Segment)clus.getSegment()).getSegmentId(), ((com.zenvenix.imp.Cluster)clus).getClusterId());
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Returns the number of entries in this Collection.

@return     Returns the actual number of objects in the collection.

@see        Collection#cardinalityEstimate
*##postref incollBase
*/
public int cardinality() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollCardinality(ret);
                return ret.getInt();
        }
}
/**
Returns the estimated number of entries in this Collection.

@return     Returns the collection cardinality estimate

@see        Collection#cardinality
@see        Collection#cardinalityIsMaintained
@see        Collection#setCardinality
@see        Collection#updateCardinality
*##postref incollBase
*/
public int cardinalityEstimate() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollCardinalityEstimate(ret);
                return ret.getInt();
        }
}
/**
Returns whether this Collection maintains its cardinality.

@return     Returns a boolean.

@see        Collection#cardinalityEstimate
@see        Collection#setCardinality
@see        Collection#updateCardinality
*##postref incollBase
*/
public boolean cardinalityIsMaintained() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollCardinalityIsMaintained(ret);
                return ret.getBoolean();
        }
}

private void checkIndexState() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollHasIndexes(ret);
                // INDEXES_CHECKED is always ORed in, so the cached state is nonzero even for a
                // collection with no indexes. This keeps 0 meaning "not yet checked" for
                // evictIfNeeded.
                indexState = INDEXES_CHECKED | ret.getInt();
                transactionForIndexState = com.zenvenix.Transaction.current();
        }
}
///
final void checkInsertionStorageConstraints(CollPeer other) {
        // Used before whole-collection operations that add elements, such as set and unionWith.
        // The target must not be transient, and the native side checks the other collection's
        // elements against this collection's segment, as the element check does.
        com.zenvenix.Segment segT = makeTransientCollectionCheck();
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue();
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(other);
                osCheckStorageConstraints(ret, ((Database)segT.getDatabase()).getDatabaseId(), segT.getSegmentId(), linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
///
final Object checkInsertionStorageConstraints(Object obj) {
        // The order matters here: refuse a transient collection first, then migrate or verify the
        // element, then evict according to the index flags. Eviction uses the returned object,
        // which may be a String copy.
        com.zenvenix.Segment segT = makeTransientCollectionCheck();
        Object newObj = checkInsertionStorageConstraintsIntoSegment(obj, segT);
        evictIfNeeded(newObj);
        return newObj;
}
///
private Object checkInsertionStorageConstraintsIntoSegment(Object obj, com.zenvenix.Segment segT) {
        // Null and native peer pointers pass through unchanged and are never migrated or checked.
        // Every other object ends up in one of three cases: migrated, accepted where it is, or
        // copied or rejected.
        if ((obj == null) || (obj instanceof PeerPointer)) return obj;
        // An object that is not yet persistent is migrated into the collection's segment and
        // evicted. The same reference is returned, so the caller inserts the object it passed in.
        if (!ObjectStore.isPersistent(obj)) {
                ObjectManager.migrateAndEvict(obj, segT);
                return obj;
        }
        com.zenvenix.Segment s = com.zenvenix.Segment.of(obj);
        if (Server.isTransient(s))
            throw new CollectionException("Attempt to insert a Peer object allocated in a transient segment.");
        // A persistent object from another segment can be referenced only if it is exported.
        // Objects already in the collection's segment, and exported objects anywhere, are accepted
        // as they are.
        if ((s != segT) && (!ObjectStore.isExported(obj))) {
                if ((obj instanceof String) && ObjectManager.assureCurrent().getMigrateUnexportedStrings()) {
                        // The new String is a distinct copy, so the original persistent string
                        // stays in its own segment and only the copy is migrated. Callers must
                        // insert the returned object, not their argument, or the unexported
                        // original would be stored.
                        String s2 = new String((String)obj);
                        ObjectManager.migrateAndEvict(s2, segT);
                        return s2;
                }

                // The message adds the two database paths when the databases differ, and otherwise
                // the two segment ids. For example it ends with "...in the segment: 2 but the
                // object was allocated in the segment: 5".
                String s2 = "Either the collection and the object being inserted must be allocated in the same segment or the object must be exported.";
                if (s.getDatabase() != segT.getDatabase()) s2 = s2.concat(" The collection was allocated in the database: "+
                                                                         segT.getDatabase().getPath() +
                                                                         " but the object was allocated in the database: "+
                                                                         s.getDatabase().getPath());
                else s2 = s2.concat(" The collection was allocated in the segment: "+
                                    segT.getSegmentId() +
                                    " but the object was allocated in the segment: "+
                                    s.getSegmentId());
                throw new ObjectNotExportedException(s2, obj, null);
        }
        return obj;
}
/**
Removes all objects from this Collection.
*/
public void clear() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollClear(ret);
                ret.getVoid();
        }
}
/**
Clears the recorded history of index use.
*/
public static void clearIndexUseHistory() {
        // This is a static operation with no collection, so the return slot is not tied to any
        // peer.
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue();
        synchronized (ret.om) {
                osCollClearIndexUseHistory(ret);
                ret.getVoid();
        }
}
/**
Returns a boolean indicating whether the object is in the Collection.
@return a boolean
@param object the Object to check for containment 
*##postref in COLL_COLLECTION.ref
*##postref incollBase.ref
*/
public boolean contains(Object object) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // No point checking for evictions here - we only call this method to check for containment.
                byte[] linearRef = Utilities.findLinearRef(object);
                if (linearRef != null) {
                        osCollContains(ret, linearRef);
                        Utilities.recycle(linearRef);
                        return ret.getBoolean();
                }
                // No native call consumed the return slot on this path, so it is released here.
                ret.recycle();
                return false;
        }
}
/**
Returns an int indicating the number of occurrences of the
object in the Collection.

@param obj the Object to count

@return     Returns an int.

@see        Collection#contains
*##postref incollBase COLL_IS_SET.ref
*/
public int count(Object obj) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // A null reference means the object cannot be in the collection, so the count is 0
                // and the unused return slot is released.
                byte[] linRef = Utilities.findLinearRef(obj);
                if (linRef != null) {
                        osCollCount(ret, linRef);
                        Utilities.recycle(linRef);
                        return ret.getInt();
                }
                else {
                        ret.recycle();
                        return 0;
                }
        }
}
/**
Deletes the entire collection

@see Collection#clear

*##postref inCollFuncs
*/
public void delete() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The native collection is destroyed first, and only after its result has been
                // read is the Java peer detached.
                osCollDestroy(ret);
                ret.getVoid();
                Utilities.destroyPeer(this);
        }
}
/**
Removes from this Collection all of its objects that exist
in another Collection.

@param other Consult Collection for suitable arguments.

@see Collection#unionWith
@see Collection#intersectionWith

*##postref inCollFuncs
*/
public void differenceWith(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // This operation only removes elements, so only the transient-target check is
                // needed; the other collection is not storage-checked.
                makeTransientCollectionCheck();
                byte[] linearRef = Utilities.getLinearRef(other);
                osCollDifferenceWith(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Removes an index over this Collection, based on the given Path.

@see Collection#addIndex

*##postref inCollFuncs
*/
public void dropIndex(Path path) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // Dropping an index changes the index flags, so the cached state is cleared just
                // as in addIndex.
                indexState = 0;
                byte[] linearRef = Utilities.getLinearRef(path);
                osCollDropIndex(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Returns an enumeration of the elements of this collection.

@see        Collection#newCursor
*##postref incollBase.enumeration
*/
public Enumeration elements() {
        return new CollectionEnumeration(this);
}
/**
Returns a boolean indicating whether the Collection is empty.

@return     Returns a boolean.

@see        Collection#cardinality
*##postref incollBase
*/
public boolean empty() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollEmpty(ret);
                return ret.getBoolean();
        }
}
/**
Returns a boolean indicating whether this Collection is equal to another
Collection.

@param other Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#properSubset
@see        Collection#subset
*##postref incollBase
*/
public boolean equals(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] other_ref = Utilities.getLinearRef(other);
                osCollEquals(ret, other_ref);
                Utilities.recycle(other_ref);
                return ret.getBoolean();
        }
}
///
protected void evictIfNeeded(Object newObj) {
        // The cached index flags are valid only within the transaction that computed them. They
        // are fetched again when nothing is cached (0) or when the current transaction differs
        // from the recorded one.
        if ((indexState == 0) ||
            (transactionForIndexState != com.zenvenix.Transaction.current())) {
                checkIndexState();
        }
        // Multi-step duplicate-signalling indexes take priority and evict everything. Single-step
        // ones evict only the inserted object, and nothing at all when that object is null. With
        // neither flag set, no eviction happens.
        if ((indexState & SIGNAL_DUP_MULTI_STEP_INDEXES_EXIST) != 0) {
                ObjectStore.evictAll(3);
        }
        else if ((indexState & SIGNAL_DUP_INDEXES_EXIST) != 0) {
                if (newObj != null) ObjectStore.evict(newObj,3);
        }
}
/**
Returns a boolean indicating whether any of the objects specified by the
BoundQuery exist in this Collection.

@param q Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#contains
@see        BoundQuery#bind
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public boolean exists(BoundQuery q) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                BoundQueryPeer qp = (BoundQueryPeer)q;
                // prepare() must run before the linear reference is taken, so the native query
                // sees the prepared bound query.
                qp.prepare();
                byte[] linRef = Utilities.getLinearRef(qp);
                // Everything is evicted before the native query runs, as in the other exists and
                // query entry points.
                ObjectStore.evictAll(3);
                osCollBqExists(ret, linRef);
                Utilities.recycle(linRef);
                return ret.getBoolean();
        }
}
/**
Returns a boolean indicating whether any of the objects specified by query
exist in this Collection.

@param elementClass Consult Collection for suitable arguments.
@param query        Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#contains
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public boolean exists(String elementClass, String query) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The Java element class name and query string are translated for the native side.
                // The translated element type, not elementClass, is what the native query
                // receives.
                QueryTranslate qt = new QueryTranslate(elementClass, com.zenvenix.Database.of(this), false);
                String real_query = qt.translateQuery(query);

                ObjectStore.evictAll(3);
                osCollExists(ret, qt.getCppElementType(), real_query);
                return ret.getBoolean();
        }
}
/**
Returns the behavior of the instance.

@return     Returns the behavior as an integer.
*##postref incollBase
*/
public int getBehavior() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollGetBehavior(ret);
                return ret.getInt();
        }
}
/**
Returns the recorded count of index uses.  This counter is reset by
clearIndexUseHistory.
*##postref incollTests
*/
public static int getIndexUseCount() {
        // The count is global. It is the counter that clearIndexUseHistory resets.
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue();
        synchronized (ret.om) {
                osCollGetIndexUseCount(ret);
                return ret.getInt();
        }
}
/**
Returns a boolean representing whether an index exists.

@param path Consult Collection for suitable arguments.

@param switches Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#addIndex

*##postref incollBase
*/
public boolean hasIndex(Path path, int switches) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(path);
                osCollHasIndex(ret, linearRef,switches);
                Utilities.recycle(linearRef);
                return ret.getBoolean();
        }
}

/** Initializes this collection package. */
public static void initialize() {
        // The flag is set only after every registration, so a call that throws partway leaves it
        // false and a later call repeats the whole setup.
        if (initialized) return;
        osCollInitialize();
        // These calls pair each Java peer class with the native type it wraps.
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.CollPeer",     "os_collection");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.CursorPeer",   "os_cursor");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.DictPeer_int", "os_Dictionary<int,void*>");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.DictPeer_String", "os_Dictionary<os_jstring_wrapper,void*>");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.PathPeer",     "os_index_path");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.QueryPeer",    "os_coll_query");
        noteJavaCppClassAssociation("com.zenvenix.coll.imp.BoundQueryPeer", "os_bound_query");

        // Several native error names map to the same Java exception, for example two map to
        // DuplicateKeyException. The map is keyed by the native name, so each native error has one
        // Java type.
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.DuplicateKeyException", "err_am_dup_key");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.DuplicateKeyException", "err_index_duplicate_key");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.DuplicateEntryException", "err_coll_duplicates");
        PeerMethodException.noteExceptionMap("java.util.NoSuchElementException", "err_coll_empty");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.CollectionException",    "err_coll_not_supported");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.CollectionException",    "err_coll_not_implemented_yet");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.NullCursorException",    "err_coll_null_cursor");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.NullCursorException",    "err_am");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.InvalidCursorException", "err_coll_illegal_cursor");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.NotSingletonException",  "err_coll_not_singleton");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.CollectionException",    "err_coll_trans_cursor");
        // Native errors about nulls surface as IllegalArgumentException, and range errors surface
        // as IndexOutOfBoundsException.
        PeerMethodException.noteExceptionMap("java.lang.IllegalArgumentException",  "err_coll_nulls");
        PeerMethodException.noteExceptionMap("java.lang.IndexOutOfBoundsException", "err_coll_out_of_range");
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.BoundQueryException",    "err_coll_query_bind");
        initialized = true;
}
/**
Adds an object to this collection.

@param element the object to insert

*##postref incollBase
*/
public void insert(Object element) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The reference is built from the value returned by the constraint check, which
                // can be a String copy rather than the argument.
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollInsert(ret, linearRef);
                ret.getVoid();
                Utilities.recycle(linearRef);
        }
}
/**
Inserts an element into this Collection after the specified Position (index).

@param index Consult List for suitable arguments.
@param element Consult List for suitable arguments.

@see Collection#insert
@see List#insertBefore
*##postref incollBase
*/
public void insertAfter(Object element, int index) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The element is migrated or checked before the native insert, so a constraint
                // failure leaves the collection unchanged.
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollInsertAfterPosition(ret, linearRef, index);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Inserts an element into this Collection after the specified cursor position.

@param cursor Consult List for suitable arguments.
@param element Consult List for suitable arguments.

@see Cursor
@see List#insertBefore
@see Collection#insert
*##postref incollBase
*/
public void insertAfter(Object element, Cursor cursor) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The element reference is built before the cursor reference. Both are released
                // together after the native call.
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                byte[] cursor_ref = Utilities.getLinearRef(cursor);
                osCollInsertAfterCursor(ret, linearRef, cursor_ref);
                Utilities.recycle(linearRef, cursor_ref);
                ret.getVoid();
        }
}
/**
Inserts an element into this Collection before the specified Position (index).

@param index Consult List for suitable arguments.
@param element Consult List for suitable arguments.

@see List#insertAfter
@see Collection#insert
*##postref incollBase
*/
public void insertBefore(Object element, int index) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollInsertBeforePosition(ret, linearRef, index);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Inserts an element into this Collection before the specified cursor position.

@param cursor Consult List for suitable arguments.
@param element Consult List for suitable arguments.

@see Cursor
@see List#insertAfter
@see Collection#insert
*##postref incollBase
*/
public void insertBefore(Object element, Cursor cursor) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                byte[] cursor_ref = Utilities.getLinearRef(cursor);
                osCollInsertBeforeCursor(ret, linearRef, cursor_ref);
                Utilities.recycle(linearRef, cursor_ref);
                ret.getVoid();
        }
}
/**
Inserts an element at the beginning of this collection.

@param element Consult List for suitable arguments.

@see List#insertLast
@see Collection#insert
*##postref incollBase
*/
public void insertFirst(Object element) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollInsertFirst(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Inserts an element at the end of this collection.

@param element Consult List for suitable arguments.

@see List#insertFirst
@see Collection#insert
*##postref incollBase
*/
public void insertLast(Object element) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollInsertLast(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Retains in this Collection only those objects which also
exist in another Collection.

@param other Consult Collection for suitable arguments.

@see Collection#unionWith
@see Collection#differenceWith

*##postref inCollFuncs
*/
public void intersectionWith(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // This operation only removes elements, so only the transient-target check is
                // needed.
                makeTransientCollectionCheck();
                byte[] linearRef = Utilities.getLinearRef(other);
                osCollIntersectionWith(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Throws an exception if the target Collections segment is transient.  Returns
the Collections segment, as a com.zenvenix.Segment.
*/
protected final com.zenvenix.Segment makeTransientCollectionCheck() {
        // Every mutating path that calls this refuses collections living in a transient segment.
        // It also returns the segment, which the element check uses as the migration target.
        com.zenvenix.Segment s = com.zenvenix.Segment.of(this);
        if (Server.isTransient(s))
            throw new ModifyTransientCollectionException("An attempt was made to modify a transient collection");
        return s;
}

/**
Creates a Cursor for this Collection.
*##postref incollBase
*/
public Cursor newCursor(int switches) {
        // The SAFE flag (0x2) is rejected from major release 6 on.
        if ((switches & 0x2) != 0 &&
            ObjectStore.majorRelease() >= 6)
                throw new CollectionException("Cursor.SAFE is no longer a supported Cursor flag in this release.");
        // The cursor is created over this collection with the given switches.
        return new CursorPeer(this, switches);
}

/**
Creates a ListCursor for this Collection.
*##postref incollListBase
*/
public ListCursor newListCursor(int switches) {
        // The cast relies on newCursor returning a CursorPeer that also implements ListCursor.
        // Flag validation is the same as for newCursor.
        return (ListCursor)newCursor(switches);
}
/**
Returns the only object in this Collection.

@return     Returns an Object.
*##postref incollBase
*/
public Object only() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // When there is not exactly one element, the error comes from the native side.
                // err_coll_not_singleton maps to NotSingletonException.
                osCollOnly(ret);
                return ret.getObject();
        }
}

/**
 * The comparison is order-sensitive, against a List.
 */
public boolean orderedEqual(List list) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(list);
                osCollOrderedEqual(ret, linearRef);
                Utilities.recycle(linearRef);
                return ret.getBoolean();
        }
}
//native methods
/* native */ private static
native void osCheckStorageConstraints(PeerReturnValue ret, int databaseId, int segmentId, byte[] linearRef);


/* native */ private static
native void osCollAddIndex(PeerReturnValue ret, byte[] path, int switches, int databaseId, int segmentId, int clusterId);


/* native */ private static
native void osCollAssign(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollBqExists(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollBqQuery(PeerReturnValue ret, byte[] linearRef, boolean removeDups);


/* native */ private static
native void osCollBqQueryPick(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollCardinality(PeerReturnValue ret);


/* native */ private static
native void osCollCardinalityEstimate(PeerReturnValue ret);


/* native */ private static
native void osCollCardinalityIsMaintained(PeerReturnValue ret);


/* native */ private static
native void osCollChangeBehavior(PeerReturnValue ret, int sw, boolean fea);


/* native */ private static
native void osCollClear(PeerReturnValue ret);


/* native */ private static
native void osCollClearIndexUseHistory(PeerReturnValue ret);


/* native */ private static
native void osCollContains(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollCount(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollCreateArray(PeerReturnValue ret, int databaseId, int segmentId, int clusterId, CollectionOptions opt, byte[] fillRef);


/* native */ private static
native void osCollCreateBag(PeerReturnValue ret, int databaseId, int segmentId, int clusterId, CollectionOptions opt);


/* native */ private static
native void osCollCreateList(PeerReturnValue ret, int databaseId, int segmentId, int clusterId, CollectionOptions opt);


/* native */ private static
native void osCollCreateSet(PeerReturnValue ret, int databaseId, int segmentId, int clusterId, CollectionOptions opt);


/* native */ private static
native void osCollDestroy(PeerReturnValue ret);


/* native */ private static
native void osCollDifferenceWith(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollDropIndex(PeerReturnValue ret, byte[] path);


/* native */ private static
native void osCollEmpty(PeerReturnValue ret);


/* native */ private static
native void osCollEquals(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollExists(PeerReturnValue ret, String elementClass, String query);


/* native */ private static
native void osCollGetBehavior(PeerReturnValue ret);


/* native */ private static
native void osCollGetIndexUseCount(PeerReturnValue ret);


/* native */ private static
native void osCollHasIndex(PeerReturnValue ret, byte[] path, int switches);


/* native */ private static
native void osCollHasIndexes(PeerReturnValue ret);


/* native */ private static
native void osCollInitialize();


/* native */ private static
native void osCollInsert(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollInsertAfterCursor(PeerReturnValue ret, byte[] linearRef, byte[] cursor_ref);


/* native */ private static
native void osCollInsertAfterPosition(PeerReturnValue ret, byte[] linearRef, int sizeOrPosition);


/* native */ private static
native void osCollInsertBeforeCursor(PeerReturnValue ret, byte[] linearRef, byte[] cursor_ref);


/* native */ private static
native void osCollInsertBeforePosition(PeerReturnValue ret, byte[] linearRef, int sizeOrPosition);


/* native */ private static
native void osCollInsertFirst(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollInsertLast(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollIntersectionWith(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollOnly(PeerReturnValue ret);


/* native */ private static
native void osCollOrderedEqual(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollPick(PeerReturnValue ret);


/* native */ private static
native void osCollProperSubset(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollQuery(PeerReturnValue ret, String elementClass, String query);


/* native */ private static
native void osCollQueryDuplicates(PeerReturnValue ret, String elementClass, String query, boolean removeDups);


/* native */ private static
native void osCollQueryPick(PeerReturnValue ret, String elementClass, String query);


/* native */ private static
native void osCollRemove(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollRemoveAt(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollRemoveAtPosition(PeerReturnValue ret, int sizeOrPosition);


/* native */ private static
native void osCollRemoveFirst(PeerReturnValue ret);


/* native */ private static
native void osCollRemoveLast(PeerReturnValue ret);


/* native */ private static
native void osCollReplaceAt(PeerReturnValue ret, byte[] linearRef, byte[] cur_ref);


/* native */ private static
native void osCollReplaceAtPosition(PeerReturnValue ret, byte[] linearRef, int sizeOrPosition);


/* native */ private static
native void osCollRetrieve(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollRetrieveFirst(PeerReturnValue ret);


/* native */ private static
native void osCollRetrieveLast(PeerReturnValue ret);


/* native */ private static
native void osCollRetrievePosition(PeerReturnValue ret, int sizeOrPosition);


/* native */ private static
native void osCollSetCardinality(PeerReturnValue ret, int card, byte[] linearRef);


/* native */ private static
native void osCollSetRecordIndexUse(PeerReturnValue ret, boolean value);


/* native */ private static
native void osCollSubset(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollUnionWith(PeerReturnValue ret, byte[] linearRef);


/* native */ private static
native void osCollUpdateCardinality(PeerReturnValue ret);
/**
Returns an arbitrary object in the Collection.

@return     Returns an Object.
*##postref incollBase
*/
public Object pick() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollPick(ret);
                return ret.getObject();
        }
}
/**
Returns a boolean indicating whether this Collection is a proper subset of
another Collection.

@param other Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#equals
@see        Collection#subset
*##postref incollBase
*/
public boolean properSubset(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] other_ref = Utilities.getLinearRef(other);
                osCollProperSubset(ret, other_ref);
                Utilities.recycle(other_ref);
                return ret.getBoolean();
        }
}
/**
Returns a Collection of the objects specified by the BoundQuery.

@param q Consult Collection for suitable arguments.

@return     Returns a Collection.

@see        Collection#exists
@see        BoundQuery#bind
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public Collection query(BoundQuery q) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                BoundQueryPeer qp = (BoundQueryPeer)q;
                qp.prepare();
                byte[] linRef = Utilities.getLinearRef(qp);
                ObjectStore.evictAll(3);
                osCollBqQuery(ret, linRef, false);
                Utilities.recycle(linRef);
                return (Collection)ret.getObject();
        }
}
/**
Returns a Collection of the objects specified by the BoundQuery.

@param q Consult Collection for suitable arguments.

@param result Consult Collection for suitable arguments.

@return     Returns a Collection.

@see        Collection#exists
@see        BoundQuery#bind
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public Collection query(BoundQuery q, boolean result) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                BoundQueryPeer qp = (BoundQueryPeer)q;
                // result is passed to the native side as its removeDups argument.
                qp.prepare();
                byte[] linRef = Utilities.getLinearRef(qp);
                ObjectStore.evictAll(3);
                osCollBqQuery(ret, linRef, result);
                Utilities.recycle(linRef);
                return (Collection)ret.getObject();
        }
}
/**
Returns a Collection of the objects of this Collection that match the query argument.
 @param elementClass the name of the class of the objects being queried.
 @param query a query string.
 @return a Collection.
 @see Collection#exists
 @see Collection#queryPick
*/
public Collection query(String elementClass, String query) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The query text is translated against this collection's database before it is
                // evicted and run.
                QueryTranslate qt = new QueryTranslate(elementClass, com.zenvenix.Database.of(this), false);
                String real_query = qt.translateQuery(query);

                ObjectStore.evictAll(3);
                osCollQuery(ret, qt.getCppElementType(), real_query);
                return (Collection)ret.getObject();
        }
}
/**
Returns a Collection of the objects of this Collection that match the query argument,
passing the boolean argument on to the native query.
 @param elementClass the name of the class of the objects being queried.
 @param query a query string.
 @param result Consult Collection for suitable arguments.
 @return a Collection.
 @see Collection#exists
 @see Collection#queryPick
*/
public Collection query(String elementClass, String query, boolean result) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                QueryTranslate qt = new QueryTranslate(elementClass, com.zenvenix.Database.of(this), false);
                String real_query = qt.translateQuery(query);

                ObjectStore.evictAll(3);
                // result is passed on as the native removeDups flag.
                osCollQueryDuplicates(ret, qt.getCppElementType(), real_query, result);
                return (Collection)ret.getObject();
        }
}
/**
Returns one Object from a query specified by the BoundQuery.

@param q Consult Collection for suitable arguments.

@return     Returns an Object.

@see        BoundQuery#bind
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public Object queryPick(BoundQuery q) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                BoundQueryPeer qp = (BoundQueryPeer)q;
                qp.prepare();
                byte[] linRef = Utilities.getLinearRef(qp);
                ObjectStore.evictAll(3);
                osCollBqQueryPick(ret, linRef);
                Utilities.recycle(linRef);
                return ret.getObject();
        }
}
/**
Returns one object from a query specified by query.

@param elementClass Consult Collection for suitable arguments.

@param query Consult Collection for suitable arguments.

@return     Returns an Object.

@see        Collection#exists
*##postref incollBase COLLQ_QUERY1.query COLLQ_QUERY2.query
*##postref COLLECTION_BOUNDQUERY_BINDING.query
*/
public Object queryPick(String elementClass, String query) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The query text is translated against this collection's database. queryPick
                // returns a single object rather than a collection.
                QueryTranslate qt = new QueryTranslate(elementClass, com.zenvenix.Database.of(this), false);
                String real_query = qt.translateQuery(query);

                ObjectStore.evictAll(3);
                osCollQueryPick(ret, qt.getCppElementType(), real_query);
                return ret.getObject();
        }
}
/**
Changes the behavior of the collection.
From major release 6 on this throws a CollectionException.
@param sw Consult Collection for suitable arguments.
@param fea Consult Collection for suitable arguments.
@see Collection#getBehavior

*##postref incollBase
*/
public void r5_changeBehavior(int sw, boolean fea) {
        // The release gate runs before the lock and the transient check, so from major release 6
        // on the native behaviour is never touched.
        if (ObjectStore.majorRelease() >= 6)
        throw new CollectionException("Collection.changeBehavior is no longer supported in this release.");

        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                osCollChangeBehavior(ret, sw, fea);
                ret.getVoid();
        }
}
/**
Removes the Object from this Collection.
@param obj the Object to remove from the Collection
@return true if the object was found and removed from the Collection,
otherwise false.
@see Collection#removeAt
*##postref incollBase.remove
*/
public boolean remove(Object obj) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                // The transient check runs before the lookup, so a transient collection throws
                // even for an object that is not in it. An object with no reference returns false.
                byte[] linearRef = Utilities.findLinearRef(obj);
                if (linearRef != null) {
                        osCollRemove(ret, linearRef);
                        Utilities.recycle(linearRef);
                        return ret.getBoolean();
                }
                // The return slot is released because no native call used it.
                ret.recycle();
                return false;
        }
}
/**
Removes the object at the specified position from this Collection.
@param index Consult List for suitable arguments.
@see List#removeFirst
@see List#removeLast
@see List#retrieve
*##postref incollBase
*/
public void removeAt(int index) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                // The position is validated natively, and an out-of-range index surfaces as
                // IndexOutOfBoundsException through the error map.
                osCollRemoveAtPosition(ret, index);
                ret.getVoid();
        }
}
/**
Removes the object at the specified cursor position from this Collection.
@param cursor Consult List for suitable arguments.
@see List#removeFirst
@see List#removeLast
@see List#retrieve
@see Cursor
*##postref incollBase
*/
public void removeAt(Cursor cursor) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                byte[] linearRef = Utilities.getLinearRef(cursor);
                osCollRemoveAt(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Removes the first element from this Collection
@return The element, that is removed.
@see List#removeAt
@see List#removeLast
@see List#retrieve
@see List#replaceAt
*##postref incollBase
*/
public Object removeFirst() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                // On an empty collection the native error maps to NoSuchElementException.
                osCollRemoveFirst(ret);
                return ret.getObject();
        }
}
/**
Removes the last element from this Collection
@return The element, that is removed.
@see List#removeAt
@see List#removeFirst
@see List#retrieve
@see List#replaceAt
*##postref incollBase
*/
public Object removeLast() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                makeTransientCollectionCheck();
                osCollRemoveLast(ret);
                return ret.getObject();
        }
}
/**
Replaces the element at position index in the Collection with element.
@param element Consult List for suitable arguments.
@param index Consult List for suitable arguments.
@see List#retrieve
@see List#insert
@see List#removeAt
*##postref incollBase
*/
public void replaceAt(Object element, int index) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // A replacement value is subject to the same segment rules as an inserted one.
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                osCollReplaceAtPosition(ret, linearRef, index);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Replaces the element under the cursor with element.
@param element Consult List for suitable arguments.
@param cursor Consult List for suitable arguments.
@see List#retrieve
@see List#insert
@see List#removeAt
*##postref incollBase.replace
*/
public void replaceAt(Object element, Cursor cursor) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(checkInsertionStorageConstraints(element));
                byte[] cursor_ref = Utilities.getLinearRef(cursor);
                osCollReplaceAt(ret, linearRef, cursor_ref);
                Utilities.recycle(linearRef, cursor_ref);
                ret.getVoid();
        }
}
/**
Returns the Object at a specified position in this Collection.

@return     Returns an Object.
*##postref incollBase
*/
public Object retrieve(int index) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollRetrievePosition(ret, index);
                return ret.getObject();
        }
}
/**
Returns the Object at the specified cursor position in this Collection.
@param cursor Consult List for suitable arguments.
@see List#retrieveFirst
@see List#retrieveLast
@see List#replaceAt
@see Cursor
*##postref incollBase.replace
*/
public Object retrieve(Cursor cursor) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] linearRef = Utilities.getLinearRef(cursor);
                osCollRetrieve(ret, linearRef);
                Utilities.recycle(linearRef);
                return ret.getObject();
        }
}
/**
Returns the first Object from this Collection.
@return The element at the beginning of the list
@see List#retrieveLast
@see List#retrieve
@see List#insertFirst
@see List#removeFirst
*##postref incollBase
*/
public Object retrieveFirst() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollRetrieveFirst(ret);
                return ret.getObject();
        }
}
/**
Returns the last Object from this Collection.
@return The element at the end of the list
@see List#retrieve
@see List#retrieveFirst
@see List#insertLast
@see List#removeLast
*##postref incollBase
*/
public Object retrieveLast() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollRetrieveLast(ret);
                return ret.getObject();
        }
}
/**
Assigns the contents of another Collection to this Collection.
@param value Collection to assign to this Collection.
*##postref inCollBase.assign
*/
public void set(Collection value) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // The other collection is checked as a whole before its contents are assigned
                // here. Individual elements are not passed through the element check.
                checkInsertionStorageConstraints((CollPeer)value);
                byte[] linearRef = Utilities.getLinearRef(value);
                osCollAssign(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Sets the cardinality of this Collection for later retrieval via cardinalityEstimate.

@param card Consult Collection for suitable arguments.

@param isConditional Consult Collection for suitable arguments.

@see Collection#cardinalityEstimate
@see Collection#updateCardinality

*##postref incollBase
*/
public void setCardinality(int card, Object isConditional) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // isConditional is passed to the native side as a linear reference alongside the
                // new cardinality.
                byte[] linRef = Utilities.getLinearRef(isConditional);
                osCollSetCardinality(ret, card,linRef);
                Utilities.recycle(linRef);
                ret.getVoid();
        }
}
/**
Turns recording of index use on or off.

@see Collection#clearIndexUseHistory
@see Collection#getIndexUseCount
*/
public static void setRecordIndexUse(boolean on) {
        // Index-use recording is global, not per collection, so the return slot is obtained
        // without a peer.
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue();
        synchronized (ret.om) {
                osCollSetRecordIndexUse(ret, on);
                ret.getVoid();
        }
}
/**
Returns a boolean indicating whether this Collection is a subset of
another Collection.

@param other Consult Collection for suitable arguments.

@return     Returns a boolean.

@see        Collection#equals
@see        Collection#properSubset
*##postref incollBase
*/
public boolean subset(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                byte[] other_ref = Utilities.getLinearRef(other);
                osCollSubset(ret, other_ref);
                Utilities.recycle(other_ref);
                return ret.getBoolean();
        }
}
/**
Adds to this Collection all of the objects from another Collection.

@param other Consult Collection for suitable arguments.

@see Collection#differenceWith
@see Collection#intersectionWith

*##postref inCollFuncs
*/
public void unionWith(Collection other) {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                // Union adds elements, so it needs the storage check on the other collection.
                // differenceWith and intersectionWith only remove, so they check only that this
                // collection is not transient.
                checkInsertionStorageConstraints((CollPeer)other);
                byte[] linearRef = Utilities.getLinearRef(other);
                osCollUnionWith(ret, linearRef);
                Utilities.recycle(linearRef);
                ret.getVoid();
        }
}
/**
Updates this Collection's cardinality estimate.

@return     Returns an int, the cardinality.

@see        Collection#setCardinality
@see        Collection#cardinality

*##postref incollBase
*/
public int updateCardinality() {
        PeerReturnValue ret = PeerReturnValue.getPeerReturnValue(this);
        synchronized (ret.om) {
                osCollUpdateCardinality(ret);
                return ret.getInt();
        }
}



}
