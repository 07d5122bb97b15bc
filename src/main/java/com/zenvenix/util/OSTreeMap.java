package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map of instances of classes. An <b>OSTreeMap</b> uses
 * {@link BTree} as an internal implementation, and provides an
 * implementation of the {@link com.zenvenix.IPersistent} interface so that
 * an OSTreeMap can be stored persistently.
 * <p>
 * Subclasses define how keys are converted to and from byte arrays
 * by implementing {@link #keyToByteArray(Object, byte[])} and
 * {@link #byteArrayToKey(byte[])}.
 */
public abstract class OSTreeMap<K, V> implements IPersistent, IPersistentHooks,
        Map<K, V>, Serializable {

    static final long serialVersionUID = -5262347787432320614L;

    /**
     * The kinds of view returned by {@link #keySet}, {@link #values}
     * and {@link #entrySet}.
     **/
    static final int KEYS = 0, VALUES = 1, ENTRIES = 2;

    private BTree tree;

    private static final ClassInfo OSTMI = ClassInfo.register(ClassInfo
            .getDynamic("com.zenvenix.util.OSTreeMap"));

    // ////////////////////////////////////////////////
    // ODI listener implementation
    // ////////////////////////////////////////////////

    /** @exclude */
    public void initializeContents(GenericObject go) {
        // Field 1 holds the tree. It is read here and written by flushContents.
        tree = (BTree) go.getClassField(1, OSTMI);
    }

    /** @exclude */
    public void flushContents(GenericObject go) {
        go.setClassField(1, tree, OSTMI);
    }

    /** @exclude */
    public void clearContents() {
        tree = null;
    }

    /** @exclude */
    public void preDestroyPersistent(DestroyOptions destroyOptions) {
        // Fetching loads the tree reference so it can be destroyed along with this map.
        ObjectStore.fetch(this); // We may not be already fetched.
        ObjectStore.destroy(tree, destroyOptions);
    }

    /** @exclude */
    protected OSTreeMap(ClassInfo ci, int part2) {
    }

    /** @exclude */
    public void postInitializeContents() {
    }

    /** @exclude */
    public void preFlushContents() {
    }

    /** @exclude */
    public void preClearContents() {
    }

    /** @exclude */
    public void postPersisted() {
    }

    private transient ObjectReference ref;

    /** @exclude */
    public final ObjectReference ODIgetRef() {
        return ref;
    }

    /** @exclude */
    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public transient byte objectState;

    /** @exclude */
    public final byte ODIgetState() {
        return objectState;
    }

    /** @exclude */
    public final void ODIsetState(byte objectState) {
        this.objectState = objectState;
    }

    /**
     * Creates the underlying b-tree in the given placement and
     * migrates this map there.
     * 
     * @param place where to create the tree.
     * @param keySize the key size of the b-tree.
     * @param maintainsSize whether the b-tree maintains a count
     *        of the number of items in the map.
     * @param export passed on to {@link ObjectStore#migrate}.
     */
    protected OSTreeMap(Placement place, int keySize, boolean maintainsSize,
            boolean export) {
        // The tree is created in the given placement before this map is migrated there.
        // maintainsSize is passed on as a flag of 1 or 0.
        this.tree = BTree.create(place, keySize,
                maintainsSize ? 1 : 0);
        ObjectStore.migrate(this, place, export);
    }

    /**
     * Returns the number of key-value mappings in this map.
     * 
     * @return the number of key-value mappings in this map.
     * @see #sizeEstimate()
     * @see #isSizeMaintained()
     */
    public int size() {
        // Every accessor fetches this map first so that tree is loaded.
        ObjectStore.fetch(this);
        return tree.size();
    }

    /**
     * Return an estimate of the size of this map.
     * 
     * @return an estimate of the size of this map.
     * @see #size()
     * @see #isSizeMaintained()
     */
    public int sizeEstimate() {
        ObjectStore.fetch(this);
        return tree.sizeEstimate();
    }

    /**
     * Return whether the map maintains its size.
     * 
     * @return <code>true</code> if the map maintains its size,
     *         <code>false</code> otherwise.
     * @see #maintainSize(boolean)
     */
    public boolean isSizeMaintained() {
        ObjectStore.fetch(this);
        return tree.isSizeMaintained();
    }

    /**
     * Set whether the map maintains its size.
     * 
     * @param maintainSize Whether to maintain the count, or not.
     * @see #isSizeMaintained()
     */
    public void maintainSize(boolean maintainSize) {
        ObjectStore.fetch(this);
        tree.maintainSize(maintainSize);
    }

    /**
     * Returns <code>true</code> if this map contains no key-value
     * mappings.
     * 
     * @return <code>true</code> if this map contains no key-value
     *         mappings.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns <code>true</code> if this map maps one or more keys to
     * the specified value. This operation requires time proportional
     * to the size of the map.
     * 
     * @param value value whose presence in this map is to be tested.
     * @return <code>true</code> if this map maps one or more keys to
     *         the specified value.
     */
    public boolean containsValue(Object value) {
        ObjectStore.fetch(this);
        // Scans every value in tree order and calls equals on each non-null stored value, so the cost grows
        // with the map.
        for (BTreeIterator iter = tree.iterator(); iter.hasNext();) {
            Object v = iter.next();
            if (v == null ? value == null : v.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Same as {@link #containsValue(Object)}.
     * 
     * @param value value whose presence in this map is to be tested.
     * @return <code>true</code> if this map maps one or more keys to
     *         the specified value.
     */
    public boolean contains(Object value) {
        return containsValue(value);
    }

    /**
     * Returns <code>true</code> if this map contains a mapping for the
     * specified key.
     * 
     * @param key key whose presence in this map is to be tested.
     * @return <code>true</code> if this map contains a mapping for the
     *         specified key.
     */
    public boolean containsKey(Object key) {
        // Each call converts the key into a freshly allocated byte array. Equal keys must produce
        // equal bytes for lookups to match.
        return _containsKey(keyToByteArray(key, null));
    }

    /**
     * Returns the value to which this map maps the specified key.
     * Returns <code>null</code> if the map contains no mapping for
     * this key. A return value of <code>null</code> does not
     * <i>necessarily</i> indicate that the map contains no mapping for
     * the key; it's also possible that the map explicitly maps the
     * key to <code>null</code>. The {@link #containsKey(Object)}
     * operation may be used to distinguish these two cases.
     * 
     * @param key key whose associated value is to be returned.
     * @return the value mapped to the key, or <code>null</code>.
     * @see #containsKey(Object)
     */
    public V get(Object key) {
        return (V) _get(keyToByteArray(key, null));
    }

    /**
     * Associates the specified value with the specified key in this
     * map. If the map previously contained a mapping for this key, the
     * old value is replaced.
     * 
     * @param key key with which the specified value is to be
     *        associated.
     * @param value value to be associated with the specified key.
     * @return previous value associated with specified key, or
     *         <code>null</code> if there was no mapping for key.
     */
    public V put(K key, V value) {
        return (V) _put(keyToByteArray(key, null), value);
    }

    /**
     * Removes a key from this map.
     * 
     * @param key key whose mapping is to be removed.
     * @return the value previously mapped to the key, or
     *         <code>null</code> if there was none.
     * @see #get(Object)
     */
    public V remove(Object key) {
        return (V) _remove(keyToByteArray(key, null));
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * These mappings will replace any mappings that this map had for
     * any of the keys currently in the specified map.
     * 
     * @param t Mappings to be stored in this map.
     */
    public void putAll(Map<? extends K, ? extends V> t) {
        // Entries are put one at a time. If a put throws, those already copied stay in this map.
        for (Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes all mappings from this map.
     */
    public void clear() {
        ObjectStore.fetch(this);
        tree.clear();
    }

    /**
     * Returns a set view of the keys contained in this map. The set is
     * backed by the map, so changes to the map are reflected in the
     * set, and vice-versa. It does not support the
     * <tt>add</tt> or <tt>addAll</tt> operations.
     * 
     * @return a set view of the keys contained in this map.
     */
    public Set<K> keySet() {
        // A fresh view over this map is built on each call. It holds no copy of the data.
        return new OSTreeMapSetView<K>(this, KEYS);
    }

    /**
     * Returns a collection view of the values contained in this map.
     * The collection is backed by the map, so changes to the map are
     * reflected in the collection, and vice-versa. It does
     * not support the <tt>add</tt> or <tt>addAll</tt>
     * operations.
     * 
     * @return a collection view of the values contained in this map.
     */
    public Collection<V> values() {
        return new OSTreeMapCollectionView<V>(this, VALUES);
    }

    /**
     * Returns a set view of the mappings contained in this map. Each
     * element in the returned set is a {@link Map.Entry}. The set is
     * backed by the map, so changes to the map are reflected in the
     * set, and vice-versa. It does not support the add or
     * <tt>addAll</tt> operations.
     * <p>
     * To change the value associated with an entry, use {@link #put}.
     * 
     * @return a set view of the mappings contained in this map.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return new OSTreeMapSetView<Map.Entry<K, V>>(this, ENTRIES);
    }

    public Set<Map.Entry<K, V>> entries() {
        return entrySet();
    }

    /**
     * Compares the specified Object with this Map for equality. Returns
     * <tt>true</tt> if the given Object is also a map and the two
     * Maps represent the same mappings. More formally, two maps t1 and
     * t2 represent the same mappings if
     * <tt>t1.keySet().equals(t2.keySet())</tt> and for every key k in
     * t1.keySet(),
     * 
     * <pre>
     * t1.get(k) == null ? t2.get(k) == null : t1.get(k).equals(t2.get(k))
     * </pre>
     * 
     * @param obj Object to be compared for equality with this Map.
     * @return <tt>true</tt> if the specified Object is equal to this
     *         Map.
     * 
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Map))
            return false;

        Map t = (Map) obj;
        Set ourKeys = keySet();
        Set theirKeys = t.keySet();
        // Once the key sets match, each value is compared. get is called up to twice per key on
        // this map, and each call converts the key again.
        if (!ourKeys.equals(theirKeys))
            return false;

        for (Iterator i = ourKeys.iterator(); i.hasNext();) {
            Object key = i.next();
            if (this.get(key) == null) {
                if (t.get(key) != null)
                    return false;
            } else {
                if (!(this.get(key).equals(t.get(key))))
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the hash code value for this map, the sum of the
     * hashCodes of each Entry in the map's entrySet().
     * 
     * @return the hash code value for this map.
     * @see Map.Entry#hashCode()
     * @see Object#hashCode()
     * @see Object#equals(Object)
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        int h = 0;
        try {
            for (Iterator i = entrySet().iterator(); i.hasNext();)
                h += i.next().hashCode();
            // Without a session the entries can't be read; if
            // com.zenvenix.debugHashCodes is set, the partial sum is returned.
        } catch (NoSessionException nse) {
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw nse;
        }
        return h;
    }

    // Abstract methods:
    /**
     * Convert a key of the appropriate type to a byte[].
     * 
     * @param key the key to convert.
     * @param bytes the destination byte array. If <code>null</code> a
     *        new byte array of appropriate size will be allocated.
     * @return the destination byte array.
     */
    public abstract byte[] keyToByteArray(Object key, byte[] bytes);

    /**
     * Convert a byte[] to a key of the appropriate type.
     * 
     * @param bytes the byte[] to convert to a key.
     * @return the key object corresponding to the byte[].
     */
    public abstract Object byteArrayToKey(byte[] bytes);

    // Implementation methods:

    /**
     * Answer whether this OSTreeMap contains an entry whose key
     * corresponds to given source byte array.
     * 
     * @param b the key to test.
     * @return <code>true</code> if there are any keys in the BTree
     *         corresponding to the param byte array.
     */
    protected final boolean _containsKey(byte[] b) {
        ObjectStore.fetch(this);
        return tree.containsKey(b);
    }

    /**
     * Retrieve the Object stored under a key.
     * 
     * @param b the key for which the value is to be retrieved.
     * @return the Object in the OSTreeMap corresponding to given key.
     *         Return <code>null</code> if the b-tree contains no
     *         such mapping.
     */
    protected final Object _get(byte[] b) {
        ObjectStore.fetch(this);
        // A missing key surfaces as BTreeEntryNotFoundException and is turned into null, so this
        // cannot tell an absent key from one mapped to null.
        try {
            return tree.get(b);
        } catch (BTreeEntryNotFoundException entryNotFoundException) {
            return null;
        }
    }

    /**
     * Store a value in OSTreeMap under a key.
     * 
     * @param b the key under which the value is to be stored.
     * @param value the value to store; must not be an Enum.
     * @return the Object that is being replaced, if any.
     */
    protected final Object _put(byte[] b, Object value) {
        // Enum values are refused before the map is even fetched.
        if (value != null && value instanceof Enum)
            throw new IllegalArgumentException("Enums cannot be stored in"
                    + " OSTreeMap classes.");
        ObjectStore.fetch(this);
        return tree.put(b, value);
    }

    /**
     * Remove an entry from the OSTreeMap.
     * 
     * @param b the key which identifies the entry to remove.
     * @return the Object that was removed from b-tree, or
     *         <code>null</code> if there was no such entry.
     */
    protected final Object _remove(byte[] b) {
        ObjectStore.fetch(this);
        try {
            return tree.remove(b);
        } catch (BTreeEntryNotFoundException entryNotFoundException) {
            return null;
        }
    }

    /**
     * package-level access to underlying b-tree's iterator. Used by
     * Map views.
     */
    BTreeIterator btreeIterator() {
        ObjectStore.fetch(this);
        return tree.iterator();
    }

    /**
     * Returns the key size of the underlying b-tree. Used
     * by Map views to get keys from b-tree's byte-level
     * representations.
     */
    final int getKeySize() {
        // Unlike the other accessors, this does not fetch this map first.
        return tree.getKeySize();
    }

    public BTree getBTree() {
        return tree;
    }

    // random externalization/internalization

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Stream layout: key size, fixed-size flag, entry count, then key and value pairs.
        // readObject reads them back in this order and expects exactly the count given.
        if (Persistent.hasReadBarrier(this))
            throw new ObjectStoreException(
                    "OSTreeMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
        os.writeInt(tree.getKeySize());
        os.writeBoolean(tree.hasFixedSizeKeys());
        os.writeInt(size());
        for (Iterator i = keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Byte array keys are written as a copy.
            if (key instanceof byte[])
                os.writeObject(((byte[]) key).clone());
            else
                os.writeObject(key);
            Object value = get(key);
            // The value is deep-fetched so its whole contents are present when written.
            ObjectStore.deepFetch(value);
            os.writeObject(value);
        }
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // A new tree is built in the serialization placement and the map is migrated there. The
        // pairs are then replayed through put, which converts each key back to bytes.
        Placement place = ObjectManager
                .getPlacementForSerialization(true);
        tree = BTree.create(place, is.readInt(), is.readBoolean() ? 1
                : 0);
        ObjectStore.migrate(this, place, false);
        for (int i = is.readInt(); i > 0; i--) {
            put((K) is.readObject(), (V) is.readObject());
        }
    }
}
