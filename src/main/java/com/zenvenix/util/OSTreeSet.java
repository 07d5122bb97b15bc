package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A persistent set backed by a BTree, useful for containing the root instances of an {@link ObjectStore}.
 *
 * Without a primary index, elements are stored in the BTree under the key of their
 * persistent hash code. With a primary index, the elements are held in that index.
 * Additional indexes can be added with {@link #addIndex(java.lang.Class, java.lang.String) addIndex()}.
 *
 * @see IndexMap
 * @see IndexedCollection
 */

public class OSTreeSet<E> extends OSAbstractSet<E>
        implements IPersistent, Cloneable, Set<E>, FastContains,
        IndexedCollection<E>, Serializable {
    static final long serialVersionUID = -6192346414638832232L;

    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet"));

    /**
     * Transient, so readObject() has to create it again.
     */
    transient ReentrantWriterPreferenceReadWriteLock lock = new ReentrantWriterPreferenceReadWriteLock();

    /**
     * Null exactly while a primary index holds the elements.
     */
    private BTree tree;
    /**
     * Null until the first index is added. With a primary index it is an IndexesWithPrimary that
     * also holds that index under its path.
     */
    private OSDictionary indexes;

    /**
     * Index dictionary that also records which of its indexes is the primary index.
     */
    public static class IndexesWithPrimary extends OSHashtable {
        /**
         * Also stored in the dictionary under its own path.
         */
        private BTreeIndex primaryIndex;

        private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet$IndexesWithPrimary"));

        public IndexesWithPrimary(ClassInfo info) {
        }

        /**
         * The superclass loads its own fields first. Slot 1 of this class's ClassInfo holds the
         * primary index and must match flushContents().
         */
        public void initializeContents(GenericObject g) {
            super.initializeContents(g);
            primaryIndex = (BTreeIndex) g.getClassField(1, classinfo);
        }

        public void flushContents(GenericObject g) {
            super.flushContents(g);
            g.setClassField(1, primaryIndex, classinfo);
        }

        public void clearContents() {
            super.clearContents();
            primaryIndex = null;
        }

        IndexesWithPrimary(int capacity, BTreeIndex primaryIndex) {
            super(capacity);
            this.primaryIndex = primaryIndex;
        }

        final BTreeIndex getPrimaryIndex() {
            // The object has to be fetched before its field is read.
            ObjectStore.fetch(this);
            return primaryIndex;
        }

        final void setPrimaryIndex(BTreeIndex index) {
            // The object is marked dirty before the field changes, so the change is written back.
            ObjectStore.dirty(this);
            this.primaryIndex = index;
        }

    }

    /**
     * Slot 1 holds tree and slot 2 holds indexes. These must match flushContents().
     */
    public void initializeContents(GenericObject g) {
        tree = (BTree) g.getClassField(1, classinfo);
        indexes = (OSDictionary) g.getClassField(2, classinfo);
    }

    public void flushContents(GenericObject g) {
        g.setClassField(1, tree, classinfo);
        g.setClassField(2, indexes, classinfo);
    }

    public void clearContents() {
        tree = null;
        indexes = null;
    }
    public void preDestroyPersistent(DestroyOptions options) {
        ObjectStore.fetch(this);
        ObjectStore.destroy(tree, options);
        // The index values of the dictionary have to be destroyed explicitly.
        if (indexes != null) {
            for (Iterator i = indexes.elementsIterator(); i.hasNext();) {
                ObjectStore.destroy(i.next(), options);
            }
            ObjectStore.destroy(indexes, options);
        }
    }

    /**
     * Constructor taking a ClassInfo argument; it initializes no fields.
     *
     * @param clusterInfo a ClassInfo instance (not used)
     */

    public OSTreeSet(ClassInfo clusterInfo) {
    }

    /**
     * Constructs an empty OSTreeSet instance. The OSTreeSet will use
     * the specified {@link Placement} argument with respect to all internal
     * structures.
     *
     * @param where the {@link Placement} object controlling the cluster placement
     * of this instance
     * @see Placement
     */

    public OSTreeSet(Placement where) {
        this.tree = BTree.create(where, 4, 3);
        this.indexes = null;
        ObjectStore.migrate(this, where, false);
    }

    /**
     * Constructs an empty OSTreeSet instance. The cluster and segment in which the
     * internal data will reside is determined by the input
     * argument <i>where</i>.
     *
     * @param where the {@link Placement} object controlling the cluster placement
     * of this instance
     * @param ease passed on to {@link ObjectStore#migrate}
     * @see Placement
     */

    public OSTreeSet(Placement where, boolean ease) {
        this.tree = BTree.create(where, 4, 3);
        this.indexes = null;

        ObjectStore.migrate(this, where, ease);
    }

    /**
     * Constructs an empty OSTreeSet instance. The cluster and segment in which the
     * internal data will reside is determined by the input
     * argument <i>where</i>. A primary index will be created on the OSTreeSet using the specified &lt;elementType, pathString&gt;
     * pair as the primary index identifier. The primary index is an index on the elements of the OSTreeSet,
     * as specified by <i>elementType</i> and <i>pathString</i>; duplicate values are not permitted in the index.
     * @param where the {@link Placement} object controlling the cluster placement
     * of this instance
     * @param elementType the element type of the elements in the primary index
     * @param pathString the index path used to identify the index we wish to add
     * @throws NullArgumentException if where, elementType, or pathString are null
     */

    public OSTreeSet(Placement where, Class elementType, String pathString) {
        if (where == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "placement");
        if (elementType == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexElementType");
        if (pathString == null)
            Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexPath");

        BTreeIndex index;
        // A null tree puts the set in primary-index mode from the start.
        this.tree = null;

        // The set is placed first, so Cluster.of(this) below names its cluster.
        ObjectStore.migrate(this, where, false);
        Path path = new Path(elementType, pathString);
        // The path goes into the cluster determined by migrate
        ObjectStore.migrate(path, Cluster.of(this), false);
        // An unordered index without duplicates that stays in step with size, as the primary index
        // requires.
        index = new BTreeIndex(path, false, false, where, false);
        index.maintainSize(true);
        indexes = new IndexesWithPrimary(5, index);
        indexes.put(path, index);
    }

    /////////////////////////////////////////////////////////////////////
    //
    // OSTreeSet
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * Returns the number of elements in this OSTreeSet.
     *
     * @return the number of elements in this OSTreeSet.
     */

    public int size() {
        try {
            lock.readLock().acquire();

            ObjectStore.fetch(this);
            if (!hasPrimaryIndex()) {
                return tree.size();
            } else {
                return getPrimaryIndexInternal().size();
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns a low cost estimate for the number of elements in this OSTreeSet.
     * It is not guaranteed that the estimate will agree
     * with that returned by size().
     * 
     * @return an estimate of the number of elements in this OSTreeSet
     */
    public int sizeEstimate() {
        try {
            lock.readLock().acquire();

            ObjectStore.fetch(this);
            if (!hasPrimaryIndex()) {
                return tree.sizeEstimate();
            } else {
                return getPrimaryIndexInternal().sizeEstimate();
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns true if this OSTreeSet maintains its size when 
     * insert and delete operations are performed.
     *
     * @return true if this OSTreeSet maintains its size when 
     * insert and delete operations are performed.
     */

    public boolean isSizeMaintained() {
        try {
            lock.readLock().acquire();

            ObjectStore.fetch(this);
            if (!hasPrimaryIndex()) {
                return tree.isSizeMaintained();
            } else {
                return getPrimaryIndexInternal().isSizeMaintained();
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Controls whether or not size maintenance is turned on for this OSTreeSet.
     *
     */

    public void maintainSize(boolean maintainSize) {
        try {
            lock.writeLock().acquire();

            ObjectStore.fetch(this);
            // If there's no primary index
            if (!hasPrimaryIndex()) {
                tree.maintainSize(maintainSize);
            } else {
                getPrimaryIndexInternal().maintainSize(maintainSize);
            }
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Returns true if and only if this collection contains no elements.
     *
     * @return <b>true</b> if this collection contains no elements, <b>false</b> otherwise
     *
     */

    public boolean isEmpty() {
        try {
            lock.readLock().acquire();

            // size() takes the read lock again. The lock is reentrant, so this nests.
            return (size() == 0);
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns <b>true</b> if the specified element exists in this OSTreeSet.
     *
     * @return <b>true</b> if the specified element exists in this OSTreeSet.
     */

    public boolean contains(Object o) {
        try {
            lock.readLock().acquire();

            ObjectStore.fetch(this);
            // null is never an element, since add() rejects it.
            if (o == null) {
                return false;
            }
            if (hasPrimaryIndex()) {
                return getPrimaryIndexInternal().contains(o);
            } else {
                // NO primary index

                // First check the canonical entry
                byte[] key = MapKeys.intToByteArray(Utilities.persistentHashcode(o), null);
                byte[] ckey = new byte[4];

                // First tries the exact (key, o) entry, then compares o with equals() against the
                // value stored under the key.
                if (tree.contains(key, o)) {
                    return true;
                } else {
                    try {
                        // An empty key means no colliding entries can exist either, so the search
                        // can stop here.
                        if (o.equals(tree.get(key))) {
                            return true;
                        }
                    } catch (BTreeEntryNotFoundException e) {
                        // No entry for this key, so the object is not in the set.
                        return false;
                    }
                }

                // Go into loop checking every matching key
                BTreeIterator e = tree.iterator(key);

                while (e.hasNext()) {
                    e.advance();
                    ckey = e.currentKey(ckey);
                    if (BTreeImpl.compareKeys(key, 0, key.length, ckey, 0, ckey.length) != 0) {
                        // The keys have changed -- we're done now.
                        return false;
                    }

                    // Check for equality with the stored value.
                    if (o.equals(e.currentValue())) {
                        return true;
                    }
                }

                return false;
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns an iterator over the elements in this collection.
     *
     * @return an iterator over the elements
     *
     */

    public Iterator<E> iterator() {
        try {
            lock.readLock().acquire();

            ObjectStore.fetch(this);

            if (!hasPrimaryIndex()) {
                BTreeIterator i = tree.iterator();
                // The read lock covers only the creation of the iterator, not the later traversal.
                return new OSTreeSetIterator<E>(this, i);
            } else {
                IndexIterator i2 = getPrimaryIndexInternal().iterator();
                return new OSTreeSetIterator<E>(this, i2);
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns an array containing all of the elements in this collection, in
     * iteration order.
     *
     * @return an array of the elements from this OSTreeSet
     */

    public Object[] toArray() {
        try {
            lock.readLock().acquire();
            // Determine the number of elements up front so that we only allocate a single Object[]
            Object[] result = new Object[size()];
            Iterator i = iterator();
            int x = 0;
            while (i.hasNext()) {
                result[x++] = i.next();
            }
            return result;
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Adds the specified element to the OSTreeSet if it is not already present.
     *
     * @param o the element whose presence is to be added to the OSTreeSet
     * @return true if this set did not already contain the specified element
     */

    public boolean add(E o) {
        // Checked before the lock is taken. A null o is not an Enum and reaches the null check
        // below.
        if (o instanceof Enum) {
            throw new java.lang.IllegalArgumentException(
                    "Enums cannot be added to OSTreeSet directly.");
        }
        try { // get write lock
            lock.writeLock().acquire();
            boolean retval = true;
            ObjectStore.fetch(this);
            if (o == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "add", "o");
            }
            // If there is no primary index
            byte[] key = null;
            BTreeIndex pi = null;

            if (!hasPrimaryIndex()) {
                // First try to insert it under its hash code key as a unique key.
                key = MapKeys.intToByteArray(Utilities.persistentHashcode(o), null);

                // Stores o under its 4-byte hash-code key. A non-null result is the value already
                // stored under that key, and in that case o was not stored by this call.
                Object oldval = tree.insertUniqueKey(key, o);

                if (o.equals(oldval)) {
                    return false;
                }

                // The key was already taken by another value: look through all entries
                // with the same key for one that equals "o".
                if (oldval != null) {
                    // Reused buffer for the key of each visited entry, 4 bytes like every key in
                    // the tree.
                    byte[] ckey = new byte[4];
                    BTreeIterator i = tree.iterator(key);
                    for (; i.hasNext(); ) {
                        i.advance();
                        i.currentKey(ckey);
                        // Entries with the same hash code sit next to each other in the tree. The
                        // first entry with a different key ends the search.
                        if (BTree.compareKeys(key, 0, 4, ckey, 0, 4) != 0) {
                            break;
                        } else if (o.equals(i.currentValue())) {
                            return false;
                        }
                    }

                    // No matching object was found, so add the object under the
                    // same key as an additional entry.
                    tree.put(key, o);
                }

            } else {
                // There is a primary index

                pi = getPrimaryIndexInternal();
                Object k;
                try {
                    k = pi.getPath().getKey(o);
                } catch (ClassCastException e) {
                    throw new IndexException(
                            "Attempt to add an object that is not an instance of the element type of the OSTreeSet's primary index.\n" +
                                    "The object is an instance of " +
                                    o.getClass().getName() +
                                    ", and the element type of the primary index is " +
                                    pi.getPath().getElementType() + ".");
                }

                // A non-null result is an element already stored under the same index key. The
                // primary index never allows two different elements under one key.
                Object oldval = pi.putInternal(k, o);
                // If we previously had a value there, and it was different than the
                // one we're putting in, then we have a problem.
                if (oldval != null) {
                    if (oldval.equals(o))
                        return false;
                    else {
                        throw new DuplicateKeyException("Duplicate key " +
                                pi.getPath().getKey(o) + " on index path " +
                                pi.getPath().getPathString());
                    }
                }

            }

            try {
                addToIndexInternal(o, pi);
            } catch (DuplicateKeyException e) {
                // A secondary index rejected o, so o is taken out of the tree or the primary index
                // again. This keeps the set and its indexes in step before the exception is
                // rethrown.
                if (!hasPrimaryIndex()) {
                    tree.remove(key, o);
                } else {
                    pi.remove(o);
                }
                throw e;
            }

            return retval;
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Removes the given element from this OSTreeSet if it is present.
     * Returns true if the set previously contained the removed element.
     *
     * @param o Object to be removed from this set, if present.
     * @return <b>true</b> if the OSTreeSet contained the given element.
     */

    public boolean remove(Object o) {
        try {
            lock.writeLock().acquire();

            // null is never an element, so the result is false without fetching.
            if (o == null) {
                return false;
            }
            ObjectStore.fetch(this);

            if (hasPrimaryIndex()) {
                return removeFromIndexInternal(o);
            } else {
                // No primary index

                // First check the canonial entry
                byte[] key = MapKeys.intToByteArray(Utilities.persistentHashcode(o), null);
                byte[] ckey = new byte[4];

                try {
                    // Throws BTreeEntryNotFoundException when the (key, o) entry is absent. The
                    // secondary indexes are only updated after the tree removal succeeded.
                    tree.remove(key, o);
                    removeFromIndexInternal(o);
                    return true;
                } catch (BTreeEntryNotFoundException e) {
                    // Not found, so iterate...
                }

                // Now we know that the canonical entry didn't hold the object we were looking for,
                // so iterate through entries with the same key until we find a match.
                BTreeIterator i = tree.iterator(key);

                // Check every entry with a matching key.
                for (; ; ) {

                    // Get the next Entry in the btree
                    if (i.hasNext()) {
                        i.advance();
                        ckey = i.currentKey(ckey);
                    } else {
                        // no more objects, so the given object was not found
                        return false;
                    }

                    // A different key means all entries with o's hash code have been checked.
                    int ret = BTreeImpl.compareKeys(key, 0, key.length, ckey, 0, ckey.length);

                    // Make sure we are still testing for the same key
                    if (ret != 0) {
                        return false;
                    }

                    // Check for equality with the stored value.
                    if (o.equals(i.currentValue())) {
                        // The indexes hold the stored element, which may be another object equal
                        // to o, so they are updated while the iterator is still positioned on it.
                        removeFromIndexInternal(i.currentValue());
                        i.remove();
                        return true;
                    }

                }
            }
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Removes all elements from this OSTreeSet.
     */

    public void clear() {
        try {
            lock.writeLock().acquire();

            ObjectStore.fetch(this);

            // With a primary index there is no tree. The index loop below clears the primary index
            // along with the others.
            if (!hasPrimaryIndex()) {
                tree.clear();
            }
            if (indexes == null)
                return;
            for (Iterator it = indexes.elementsIterator(); it.hasNext();) {
                ((IndexMap) it.next()).clear();
            }
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Returns the BTree used internally by the set. Will return
     * null if there is a primary index being used.
     *
     * @return the root BTree instance that acts as the base of the set's implementation.
     */

    public BTree getBTree() {
        return tree;
    }

////////////////////////////////////////////////////////////////////
//
// OSTreeSet: Addition utility methods
//
////////////////////////////////////////////////////////////////////

    /**
     * This routine iterates through all of the elements in the Set and verifies that
     * they are stored under the correct key. Elements stored under a wrong key are
     * removed and added again. This is a fairly expensive
     * method and should only be used when the hashCode()
     * method of an object returns a different value than when it was added.
     */

    public void rehash() {
        try {
            lock.writeLock().acquire();

            ObjectStore.fetch(this);

            // This set will contain all the elements that need to be moved
            Set<E> s = new OSHashSet<E>();

            // Iterate through all of the Entries in the tree, look for items that need to
            // be moved, and add them to the set.
            if (!hasPrimaryIndex()) {
                BTreeIterator i = tree.iterator();
                byte[] code = new byte[4];
                for (; i.hasNext();) {
                    try {
                        E nxt = (E) i.next(); // could be a primitive wrapper
                        if (nxt != null) {
                            code = i.currentKey(code);
                            // The stored key is the hash code the element had when added. A
                            // mismatch means the element has to be filed again under its current
                            // hash code.
                            if (MapKeys.byteArrayToInt(code) != Utilities.persistentHashcode(nxt)) {
                                s.add(nxt);
                                i.remove();
                            }
                        }
                    } catch (ObjectNotFoundException e) {
                        // don't compare this object
                    }
                }
            }
            if (indexes != null) {
                // Check the entries of every index with key type 10
                for (BTreeIndex i : (Collection<BTreeIndex>) indexes.values()) {
                    if (i.getKeyType() == 10) {
                        // A nonzero result from compareKey marks the entry for reinsertion. It is
                        // then taken out of the index and collected in s.
                        IndexIterator e = i.iterator();

                        for (; e.hasNext();) {
                            e.advance();
                            try {
                                int ret = e.compareKey(e.currentKey());
                                if (ret != 0) {
                                    s.add((E) e.currentValue());
                                    e.remove();
                                }
                            } catch (ObjectNotFoundException excp) {
                            }
                        }
                    }
                }
            }

            // Adding the elements again puts them under their current keys
            addAll(s);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Adds an unordered index that permits duplicates on the elements of this set.
     * The index is placed in the cluster of this OSTreeSet.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index path used to identify the index we wish to add
     * @throws DuplicateIndexException if another index was previously added
     * on the same path
     * @throws NullArgumentException if the elementType or path argument is null
     * @see #dropIndex(java.lang.Class, java.lang.String) dropIndex()
     */

    public void addIndex(Class elementType, String path) {
        try { // acquire write lock
            lock.writeLock().acquire();

            addIndex(elementType, path, false, true);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Adds an index on the elements of this set. The index is placed in the
     * cluster of this OSTreeSet.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index path used to identify the index we wish to add
     * @param ordered specifies whether the index is ordered
     * @param duplicates specifies whether duplicate values are allowed on the index
     * @throws DuplicateIndexException if another index was previously added
     * on the same path
     * @throws NullArgumentException if the elementType or path argument is null
     * @see #dropIndex(java.lang.Class, java.lang.String) dropIndex()
     */

    public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates) {
        try { // acquire write lock
            lock.writeLock().acquire();

            addIndex(elementType, path, ordered, duplicates, Cluster.of(this));
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * See {@link #addIndex(java.lang.Class, java.lang.String) addIndex}. The location of 
     * the index is set by the parameter <i>theClusterInfo</i>.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index path used to identify the index we wish to add.
     * @param ordered specifies whether the index is ordered
     * @param duplicates specifies whether duplicate values are allowed on the index
     * @param theClusterInfo where the index resides
     * @throws NullArgumentException if the elementType or path argument is null
     * @throws DuplicateIndexException when the specified index on the input path already exists
     */
    public void addIndex(Class elementType, String path, boolean ordered,
                         boolean duplicates, Placement theClusterInfo) {

        try { // acquire write lock
            lock.writeLock().acquire();

            if (elementType == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "elementType");
            }
            if (path == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "path");
            }

            Path p = new Path(elementType, path);
            ObjectStore.fetch(this);

            // The duplicate check runs before anything is migrated or created.
            if (indexes != null && indexes.get(p) != null) {
                throw new DuplicateIndexException("Duplicate index on path " + path);
            }
            // Despite the name, this is true when the target segment differs from this set's
            // segment. The same value goes to migrate() and to the new index.
            boolean sameSegment = theClusterInfo.getSegment() != Segment.of(this);
            ObjectStore.migrate(p, Cluster.of(this), sameSegment);            

            IndexMap index = new BTreeIndex(p, ordered, duplicates, theClusterInfo, sameSegment);

            // If filling the index fails because of a duplicate key,
            // the index is removed again.
            if (indexes == null) {
                ObjectStore.dirty(this);
                indexes = new OSHashtable(5);
            }
            // The index enters the dictionary before it is filled, so a duplicate found while
            // filling it has to be undone below.
            indexes.put(p, index);

            try {
                // Fills the new index from the current elements. Whether duplicates are rejected
                // depends on the duplicates argument.
                index.putAll(this);
            } catch (DuplicateKeyException e) {
                indexes.remove(p);
                throw e;
            }
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /** 
     * Drops and destroys the index on &lt;elementType, pathString&gt;. If it is the
     * primary index, the set stops using a primary index first.
     *
     * @param elementType is the class type of the element used with the path string
     * @param pathString the index we wish to drop
     * @throws NullArgumentException if the elementType or pathString argument is null
     * @return <b>true</b> if an index was found and dropped
     */

    public boolean dropIndex(Class elementType, String pathString) {
        Path path;
        try { // acquire write lock
            lock.writeLock().acquire();

            Object oldValue = null;

            if (elementType == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "elementType");
            }
            if (pathString == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "path");
            }
            try {
                // A path that cannot be built for this type cannot name an existing index, so the
                // result is false.
                path = new Path(elementType, pathString);
            } catch (IndexException e) {
                return false;
            }

            ObjectStore.fetch(this);

            if (indexes == null) {
                return false;
            }

            oldValue = indexes.remove(path);

            if (oldValue == null) {
                return false;
            }

            // The index has already left the dictionary, but the primaryIndex field of
            // IndexesWithPrimary still refers to it. noPrimaryIndex() can therefore still copy the
            // elements out of it into the new BTree.
            if (oldValue == getPrimaryIndex()) {
                noPrimaryIndex();
            }

            // We then destroy the index we found
            ObjectStore.destroy(oldValue);
            return true;

        } finally {
            lock.writeLock().release();
        } // release write lock
    }


    /**
     * Moves the index on &lt;elementType, path&gt; into the cluster <i>theClusterInfo</i>
     * by building a new index there and destroying the old one.
     *
     * @param elementType is the class type of the element used with the index path string
     * @param path is the index to migrate
     * @param theClusterInfo the cluster where the index will
     * reside after the move
     * @param options to be used while destroying the replaced index
     * @throws NullArgumentException if the elementType or path argument is null
     * @throws IndexException if the index is not found
     */
    public void moveIndex(Class elementType, String path, Cluster theClusterInfo, DestroyOptions options) {
        try { // acquire write lock
            lock.writeLock().acquire();

            if (elementType == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "moveIndex", "elementType");
            }
            if (path == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "moveIndex", "path");
            }

            ObjectStore.fetch(this);
            if (indexes == null) {
                throw new IndexException("no matching index found");
            }
            Path thePath = new Path(elementType, path, false);
            BTreeIndex oldIndex = (BTreeIndex) indexes.get(thePath);

            if (oldIndex == null) {
                throw new IndexException("no matching index found");
            }

            boolean differentSegments = (Segment.of(this) != theClusterInfo.getSegment());
            ObjectManager.migrate(thePath, Cluster.of(this), differentSegments);
            boolean isPrimary = (oldIndex == getPrimaryIndex());
            // The new index is built from the old one while the old one still exists. The old one
            // is destroyed only at the end.
            BTreeIndex newIndex = new BTreeIndex(oldIndex, thePath, theClusterInfo);
            // Replace the path mapping
            indexes.remove(thePath);
            indexes.put(thePath, newIndex);
            // The primary field must follow the dictionary entry. Otherwise it would keep pointing
            // at the index destroyed below.
            if (isPrimary) {
                // Replace in the primary index field as well, keeping its size maintenance.
                newIndex.maintainSize(oldIndex.isSizeMaintained());
                ((IndexesWithPrimary) indexes).setPrimaryIndex(newIndex);
            }
            ObjectStore.destroy(oldIndex, options);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Same as {@link OSTreeSet#getIndex(java.lang.Class, java.lang.String, boolean) getIndex()} except that it returns
     * a boolean <b>true</b> if an index is found on the specified type and path.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index path
     * @param ordered specifies whether only an ordered index matches
     * @throws NullArgumentException if the elementType or path argument is null
     * @return <b>true</b> if an index was found for &lt;elementType, path&gt;
     */

    public boolean hasIndex(Class elementType, String path, boolean ordered) {
        try { // acquire read lock
            lock.readLock().acquire();
            if (getIndex(elementType, path, ordered) != null)
                return true;
            else
                return false;
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Returns the index of this collection with the exact specified
     * class <i>elementType</i> and path string <i>path</i>. If <i>ordered</i> is
     * true, only an ordered index is returned.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index path
     * @param ordered specifies whether only an ordered index matches
     * @throws NullArgumentException if the elementType or path argument is null
     * @return <b>an IndexMap object</b> if an index was found for &lt;elementType, path&gt;, otherwise null
     */

    public IndexMap getIndex(Class elementType, String path, boolean ordered) {
        try { // acquire read lock
            lock.readLock().acquire();
            return getMatchingIndex(elementType, path, ordered, true);
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * The same behavior as {@link #getIndex(java.lang.Class, java.lang.String, boolean) getIndex()},
     * except that an index whose elementType is <i>elementType</i>
     * or a superclass of <i>elementType</i> is returned.
     */
    public IndexMap getSuperIndex(Class elementType, String path, boolean ordered) {
        try { // acquire read lock
            lock.readLock().acquire();
            return getMatchingIndex(elementType, path, ordered, false);
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Callers hold the lock. The direct dictionary lookup comes first, and the scan below also
     * covers non-exact element types and the ordered requirement.
     */
    private IndexMap getMatchingIndex(Class elementType, String pathString, boolean ordered, boolean exactElementTypeMatch) {
        if (elementType == null) {
            Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "elementType");
        }
        if (pathString == null) {
            Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "path");
        }

        ObjectStore.fetch(this);
        if (indexes == null) {
            return null;
        }
        IndexMap m = (IndexMap) indexes.get(new Path(elementType, pathString, false));
        if (m != null) {
            // An unordered index found here does not satisfy an ordered request, so the scan below
            // runs.
            if (!ordered || m.ordered()) {
                return m;
            }
        }

        for (Iterator i = indexes.elementsIterator(); i.hasNext();) {
            m = (IndexMap) i.next();
            if (!ObjectStore.isPersistent(m)) {
                continue;
            }
            IndexMap im = m;
            Path path = im.getPath();
            String indexPath = path.getPathString();
            if (pathString.equals(indexPath)) {
                if (!ordered || im.ordered()) {
                    if (exactElementTypeMatch) {
                        if (path.getElementType() == elementType) {
                            return m;
                        }
                    } else {
                        // Matches an index whose element type is elementType itself or one of its
                        // supertypes.
                        if (path.getElementType().isAssignableFrom(elementType)) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an IndexDescriptorSet object: the set of all indexes attached to this OSTreeSet instance.
     *
     * @see com.zenvenix.util.IndexDescriptorSet
     * @return a set of {@link IndexDescriptor} objects, or null if there are no indexes
     */
    public IndexDescriptorSet getIndexes() {
        try { // acquire read lock
            lock.readLock().acquire();
            ObjectStore.fetch(this);
            // No indexes and an empty dictionary both give null, not an empty set.
            if (indexes == null || indexes.size() == 0) {
                return null;
            }

            IndexIterator i = indexes.keysIterator();
            IndexDescriptorSet descriptors = new IndexDescriptorSet(indexes.size());
            while (i.hasNext()) {
                Path path = (Path) i.next();
                IndexMap map = (IndexMap) indexes.get(path);
                IndexDescriptor sm = new IndexDescriptor(path,
                        map.ordered(), map.duplicates());
                descriptors.add(sm);
            }
            return descriptors;
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * Removes the given element from the index given by element type and path string.
     * If the specified element is not in the container, a NoSuchElementException is thrown.
     *
     * @param elementType the class type of the elements of the index
     * @param path the index to remove the element from
     * @param o the element removed from the index
     * @throws NoSuchElementException if the element is not in this set
     * @see #remove(java.lang.Object) remove()
     */
    public void removeFromIndex(Class elementType, String path, Object o) {
        try { // acquire write lock
            lock.writeLock().acquire();

            // The element must be in the set before any index is touched. A missing index is then
            // ignored silently.
            if (!this.contains(o)) {
                throw new NoSuchElementException();
            }

            IndexMap im = getIndex(elementType, path, false);
            // A missing index is not an error; nothing is removed.
            if (im == null) {
                return;
            }

            im.remove(o);

        } finally {
            lock.writeLock().release();
        } // release write lock
    }


    /**
     * Removes the given element from all indexes of this set.
     *
     * @param only the object to remove from the indexes
     * @throws NoSuchElementException if the object is not in this OSTreeSet
     */

    public void removeFromIndex(Object only) {
        try {
            lock.writeLock().acquire();

            if (!this.contains(only)) {
                throw new NoSuchElementException();
            }

            removeFromIndexInternal(only);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    // Returns whether or not this object was removed from the primary index.
    private boolean removeFromIndexInternal(Object only) {
        ObjectStore.fetch(this);

        if (indexes == null) {
            return false;
        }

        IndexIterator i = indexes.keysIterator();
        BTreeIndex pi = hasPrimaryIndex() ? getPrimaryIndexInternal() : null;
        boolean removedFromPi = false;
        while (i.hasNext()) {
            i.advance();
            IndexMap im = (IndexMap) i.currentValue();

            try {
                // An index that lacks the element throws NoSuchElementException, which is ignored.
                // Only the result for the primary index is reported.
                im.remove(only);
                if (im == pi) {
                    removedFromPi = true;
                }
            } catch (NoSuchElementException e) {
            }

        }
        return removedFromPi;
    }

    void removeFromSecondaryIndexInternal(Object only) {
        ObjectStore.fetch(this);

        if (indexes == null) {
            return;
        }

        IndexIterator i = indexes.keys();
        BTreeIndex pi = hasPrimaryIndex() ? getPrimaryIndexInternal() : null;
        while (i.hasNext()) {
            i.advance();
            IndexMap im = (IndexMap) i.currentValue();

            try {
                if (im != pi) {
                    im.remove(only);
                }
            } catch (NoSuchElementException e) {
            }
        }
    }

    /**
     * Adds the given element to all indexes of this set.
     *
     * @param only the object to add to the indexes
     * @throws NoSuchElementException if there is no primary index and the object is not in this OSTreeSet
     */

    public void addToIndex(Object only) {
        try {
            lock.writeLock().acquire();

            ObjectStore.fetch(this);
            // Without a primary index the object has to be contained in the set.
            if (!hasPrimaryIndex() && !this.contains(only)) {
                throw new NoSuchElementException();
            }

            // A null pi means no index is skipped, so the primary index also receives the object.
            addToIndexInternal(only, null);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Adds o to every index except pi, which the caller has already filled. If one index rejects o
     * as a duplicate, o is taken out of the indexes visited before it, so o ends up in none of the
     * non-pi indexes.
     */
    private void addToIndexInternal(Object o, IndexMap pi) {
        ObjectStore.fetch(this);

        if (indexes == null) {
            return;
        }

        Iterator i = indexes.elementsIterator();
        int count = 0;
        Object key = null;
        Object oldval = null;
        try {
            while (i.hasNext()) {
                IndexMap im = (IndexMap) i.next();
                if (im != pi) {
                    im.put(o);
                }
                // count is incremented only after a put succeeds, so the failing index is not
                // counted. For example, with indexes A, B and C where C throws, count is 2 and
                // only A and B are undone.
                ++count;
            }
        } catch (DuplicateKeyException e) {
            // The put may succeed in some indexes and then fail in another one,
            // so undo it in the indexes visited before the failure.
            i = indexes.elementsIterator();
            int tmp = 0;
            // The rollback walks a fresh iterator over the same dictionary and assumes the same
            // order, so the first count elements are the ones that succeeded.
            while (i.hasNext() && count > tmp) {
                ++tmp;
                IndexMap im = (IndexMap) i.next();
                try {
                    // pi was skipped by the put loop, so it is skipped here too; it still counts
                    // toward tmp, just as it did toward count.
                    if (im == pi)
                        continue;
                    im.remove(o);
                } catch (NoSuchElementException e2) {
                }
            }

            throw e;
        }
    }


    /**
     * Adds the given element to the index given by &lt;elementType, pathString&gt;.
     *
     * @param elementType the class type of the elements of the index
     * @param pathString the index path
     * @param only the object to add to the index
     * @throws NoSuchElementException if the object is not in this OSTreeSet
     */

    public void addToIndex(Class elementType, String pathString, Object only) {
        try {
            lock.writeLock().acquire();
            if (!this.contains(only)) {
                throw new NoSuchElementException();
            }
            IndexMap im = getIndex(elementType, pathString, false);
            if (im == null) {
                return;
            } else {
                im.put(only);
            }
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * Updates the key of an element in the index given by &lt;elementType, pathString&gt;:
     * the entry under <i>oldValue</i> is removed and the element is put under <i>newValue</i>.
     * Nothing happens if no such index exists.
     *
     * @param elementType the element type of the index to update
     * @param pathString the pathString to use with the given element to identify the index
     * @param oldValue the old key value associated with &lt;which, elementType, pathString&gt;
     * @param newValue the new key value associated with &lt;which, elementType, pathString&gt;
     * @param which the stored object whose key value is changed
     * @throws NoSuchElementException if no entry for the old key and the object exists
     */

    public void updateIndex(Class elementType, String pathString, Object oldValue, Object newValue, Object which) {
        try {
            lock.writeLock().acquire();
            IndexMap im = getIndex(elementType, pathString, false);
            if (im == null) {
                return;
            }

            try {
                // Only the entry pairing oldValue with which is removed. A missing pair surfaces
                // as NoSuchElementException.
                im.remove(oldValue, which);
            } catch (BTreeEntryNotFoundException e) {
                throw new NoSuchElementException();
            }
            im.put(newValue, which);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }


    /**
     * Makes the index given by &lt;elementType, pathString&gt; the primary index of this
     * set, which then holds the elements of the set.
     *
     * @param elementType is the class type of type of key being indexed
     * @param pathString is the pathString to use with the given element to identify the primary index
     * @see OSTreeSet#addIndex(java.lang.Class, java.lang.String) addIndex()
     * @see OSTreeSet#noPrimaryIndex() noPrimaryIndex()
     * @throws NullArgumentException if the elementType or pathString argument is null
     * @throws IndexException if no index specified by the given <i>elementType</i> and <i>pathString</i> exists,
     * if it permits duplicates, or if it does not contain all elements of the set.
     */

    public void setPrimaryIndex(Class elementType, String pathString) {
        try {
            lock.writeLock().acquire();
            if (elementType == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "elementType");
            }
            if (pathString == null) {
                Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "path");
            }
            ObjectStore.fetch(this);
            BTreeIndex pi = (BTreeIndex) getIndex(elementType, pathString, false);

            if (pi == null)
                throw new IndexException("The index was not found.");

            // Validate that the index is unique and
            // has all the elements in the Collection.

            if (pi.duplicates())
                throw new IndexException("The index permits duplicates.");

            // Both sizes are taken under the write lock. A unique index with the same size as the
            // set holds every element, which the primary index has to do.
            if (pi.size() != this.size())
                throw new IndexException(
                        "The index does not contain all the elements of the set.");

            // If a primary index didn't previously exist...
            if (!hasPrimaryIndex()) {
                // The fields tree and indexes change below.
                ObjectStore.dirty(this);

                // BTree instance characteristics should be maintained
                pi.maintainSize(tree.isSizeMaintained());

                // Create the new indexes object
                IndexesWithPrimary newPrimary = new IndexesWithPrimary(indexes.size(), pi);

                // Then migrate indexes over into this new object
                replaceIndexes(newPrimary);

                // The BTree is no longer needed
                ObjectStore.destroy(tree);
                // Clearing tree switches the set into primary-index mode. This happens last, after
                // indexes already holds an IndexesWithPrimary.
                tree = null;
            } else {
                BTreeIndex oldPi = getPrimaryIndexInternal();
                // If this index is the same as the current primary index then we don't need
                // to do anything....
                if (oldPi != pi) {
                    ObjectStore.dirty(this);
                    // BTree instance characteristics should be carried over from old primary index
                    pi.maintainSize(oldPi.isSizeMaintained());

                    // Set the primary index to be the new value
                    oldPi.maintainSize(false);
                    ((IndexesWithPrimary) indexes).setPrimaryIndex(pi);


                }
            }

        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * The inverse operation of {@link #setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex}.
     * The elements are copied into a new BTree; the former primary index stays as a
     * regular index.
     */

    public void noPrimaryIndex() {
        try {
            lock.writeLock().acquire();

            ObjectStore.fetch(this);
            if (!hasPrimaryIndex()) {
                return;
            }
            ObjectStore.dirty(this);
            tree = BTree.create(Cluster.of(this), 4, 3);
            // tree is already non-null here, so hasPrimaryIndex() reports false. The cast inside
            // getPrimaryIndexInternal() still works because indexes remains an IndexesWithPrimary
            // until replaceIndexes() below swaps it out.
            BTreeIndex primaryIndexInternal = getPrimaryIndexInternal();
            tree.maintainSize(primaryIndexInternal.isSizeMaintained());
            primaryIndexInternal.maintainSize(false);

            // Copy every element into the BTree under its hash code key
            Iterator i = primaryIndexInternal.iterator();
            byte[] key = new byte[4];

            while (i.hasNext()) {
                Object elt = i.next();
                byte[] eltKey = MapKeys.intToByteArray(Utilities.persistentHashcode(elt), key);
                tree.put(eltKey, elt);
            }

            // Now copy over the indexes to the new indexes object:
            OSDictionary newIndexes;

            // When dropIndex() removed the primary index just before this call, the dictionary can
            // be empty. The capacity then falls back to 1.
            newIndexes = new OSHashtable(Math.max(1, indexes.size()));
            replaceIndexes(newIndexes);
        } finally {
            lock.writeLock().release();
        } // release write lock
    }

    /**
     * This method returns the primary index if one exists on the set.
     * @return the primary index if one exists (otherwise null)
     */
    public IndexMap getPrimaryIndex() {
        try { // aquire read lock
            lock.readLock().acquire();

            ObjectStore.fetch(this);
            if (!hasPrimaryIndex()) {
                return null;
            }
            return getPrimaryIndexInternal();
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    /**
     * This cast is only valid while hasPrimaryIndex() is true.
     */
    private BTreeIndex getPrimaryIndexInternal() {
        return ((IndexesWithPrimary) indexes).getPrimaryIndex();
    }

    protected boolean hasPrimaryIndex() {
        // tree is the only marker of primary-index mode. A null tree means the elements live in
        // the primary index, and indexes is then an IndexesWithPrimary.
        return tree == null;
    }

    /**
     * Copies all indexes into the given dictionary, destroys the old dictionary
     * and uses the given one from then on.
     */
    private void replaceIndexes(OSDictionary newIndexes) {
        // Only the dictionary object is destroyed. The indexes themselves move into newIndexes.
        IndexIterator e = indexes.elementsIterator();
        while (e.hasNext()) {
            e.advance();
            // each entry in e holds a key and a value to add to the new dictionary
            newIndexes.put(e.currentKey(), e.currentValue());
        }
        ObjectStore.destroy(indexes);
        indexes = newIndexes;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Serialization code
    //
    ///////////////////////////////////////////////////////////////////////////////

    // The transient lock field is not serialized; readObject() creates a new one.

    private void writeObject(ObjectOutputStream s) throws IOException {
        try { // acquire read lock
            lock.readLock().acquire();
            // Elements are written out with their contents, so the set itself must already be
            // fully fetched.
            if(Persistent.hasReadBarrier(this)) {
                throw new ObjectStoreException("OSTreeSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
            }
            Class elementType = null;
            String pathString = null;
            if (!this.hasPrimaryIndex()) {
                // Stream layout without a primary index: the size, the elements, the count of
                // extra index descriptors, then the descriptors. With a primary index, the size is
                // preceded by -1 and followed by the size-maintenance flag, true, the path string,
                // the element type name and the ordered flag.
                s.writeInt(this.size());
            } else {
                s.writeInt(-1);
                s.writeInt(this.size());
                s.writeBoolean(this.isSizeMaintained());
                s.writeBoolean(true); // has a primary index
                BTreeIndex primaryIndex = getPrimaryIndexInternal();
                Path ip = primaryIndex.getPath();
                elementType = ip.getElementType();
                pathString = ip.getPathString();
                s.writeUTF(pathString);
                s.writeUTF(elementType.getName());
                s.writeBoolean(primaryIndex.ordered());
            }
            // readObject() reads exactly as many elements as the size written above, so this loop
            // has to produce that many.
            for (Iterator i = this.iterator(); i.hasNext();) {
                Object o = i.next();
                ObjectStore.deepFetch(o);
                s.writeObject(o);
            }

            IndexDescriptorSet indexes = this.getIndexes();

            if (indexes == null) {
                s.writeInt(0);
            } else {
                // If there is a primary index, it does not need to be written
                // as an "extra". The primary index has already been written
                // using the information above.
                if (elementType != null)
                    s.writeInt(indexes.size() - 1);
                else
                    s.writeInt(indexes.size());
                // The primary index is recognised by the same element class and path string. It is
                // skipped because readObject() rebuilds it from the header, which is why the count
                // above is one less.
                for (Iterator i = indexes.iterator(); i.hasNext();) {
                    IndexDescriptor sm = (IndexDescriptor) i.next();
                    // don't write out the primary index
                    if (!((sm.elementClass() == elementType) && (sm.pathString().equals(pathString))))
                        s.writeObject(sm);
                }
            }
        } finally {
            lock.readLock().release();
        } // release read lock
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Field initializers do not run when this object is deserialized, so the lock would
        // otherwise be null.
        lock = new ReentrantWriterPreferenceReadWriteLock();
        Placement where = ObjectManager.getPlacementForSerialization(true);

        int extra = s.readInt();

        // if the size written was -1, the real size follows, together with
        // a boolean that decides whether size is maintained
        // and a boolean that decides whether or not
        // there is a primary index
        boolean isSizeMaintained = true;
        boolean hasPrimaryIndex = false;
        // -1 cannot be a size. It marks the longer header written when a primary index exists.
        // Without it, only the size was written, and size maintenance defaults to true.
        if (extra == -1) {
            extra = s.readInt();
            isSizeMaintained = s.readBoolean();
            hasPrimaryIndex = s.readBoolean();
        }

        if (hasPrimaryIndex) {
            tree = null;
            String pathString = s.readUTF();
            String elementTypeString = s.readUTF();
            boolean ordered = s.readBoolean();
            Class elementType;
            try {
                elementType = Utilities.findClass(elementTypeString);
            } catch (ClassNotFoundException e) {
                throw new IndexException("Class not found: " + elementTypeString);
            }
            Path pi = new Path(elementType, pathString);
            BTreeIndex primary = new BTreeIndex(pi, ordered, false, where, false);
            primary.maintainSize(isSizeMaintained);
            indexes = new IndexesWithPrimary(5, primary);
            indexes.put(pi, primary);
        } else {
            this.tree = BTree.create(where, 4, 3);
            tree.maintainSize(isSizeMaintained);
            indexes = null;
        }

        // The set is placed before any elements are added, so the indexes created below can use
        // Cluster.of(this).
        ObjectStore.migrate(this, where, false);

        // Each element goes through add(), which computes its hash-code key or primary-index key
        // anew in this store.
        for (int i = 0; i < extra; i++) {
            this.add((E) s.readObject());
        }

        extra = s.readInt();
        for (int i = 0; i < extra; i++) {
            IndexDescriptor sm = (IndexDescriptor) s.readObject();
            // Secondary indexes are added after the elements, so addIndex() fills each one from
            // the complete set.
            addIndex(sm.elementClass(), sm.pathString(), sm.ordered(), sm.duplicates());
        }
    }

}
