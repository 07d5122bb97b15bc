/*
 * Indexes persistent values by a key that the Path derives from each value: keyToByteArray encodes
 * the key according to keyType, and the encoded bytes are stored in the BTree with the value,
 * while byteArrayToKey reverses the encoding for iteration. Only tree, path, isOrdered and
 * hasDuplicates are persisted through flushContents and initializeContents; keyType, objectManager
 * and cluster are rebuilt by the constructors or postInitializeContents. Nearly every method calls
 * ObjectStore.fetch(this) before reading fields. For LocationHashCodeKey indexes the stored bytes
 * are only a hash code, so equal keys may belong to different objects and lookups scan all entries
 * sharing that hash.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * BTreeIndex is an index over values, keyed by a {@link com.zenvenix.util.Path Path} 
 * applied to each value and backed by a {@link com.zenvenix.util.BTree BTree}. 
 * An index may be ordered or unordered, and may or may not allow duplicate keys.
 * <p> 
 * In the rare case you must store keys and value that cannot be keyed from the 
 * values directly, you can work directly with the underlying BTree class, which 
 * stores keys and values in the form of byte arrays and java.lang.Objects.
 * <p>
 * Modifications to the BTreeIndex during an iteration will cause a 
 * ConcurrentModificationException to be thrown on the next iterator call. 
 * @see com.zenvenix.util.IndexMap
 * @see com.zenvenix.util.BTree
 * @see com.zenvenix.util.BTreeIterator
 */

public class BTreeIndex implements IPersistent, IPersistentHooks, Cloneable, IndexMap, Serializable {

	static final long serialVersionUID = -2560325264740659334L;

	private static final ClassInfo classinfo = ClassInfo.register(ClassInfo
			.getDynamic("com.zenvenix.util.BTreeIndex"));

	/**
	 * One of the MapKeys type codes, derived from the Path's key class; it selects the encoding in
	 * keyToByteArray and byteArrayToKey.
	 */
	private transient int keyType;

	private transient ObjectManager objectManager;

	private transient Cluster cluster;

	private BTree tree;

	private Path path;

	private boolean isOrdered;

	private boolean hasDuplicates;

	/**
	 * The field numbers 1 to 4 must match those used in flushContents, or persisted fields are
	 * read into the wrong members.
	 */
	@Override
	public void initializeContents(GenericObject _odi_go) {
		tree = (BTree) _odi_go.getClassField(1, classinfo);
		path = (Path) _odi_go.getClassField(2, classinfo);
		isOrdered = _odi_go.getBooleanField(3, classinfo);
		hasDuplicates = _odi_go.getBooleanField(4, classinfo);
	}

	@Override
	public void flushContents(GenericObject _odi_go) {
		_odi_go.setClassField(1, tree, classinfo);
		_odi_go.setClassField(2, path, classinfo);
		_odi_go.setBooleanField(3, isOrdered, classinfo);
		_odi_go.setBooleanField(4, hasDuplicates, classinfo);
	}

	@Override
	public void clearContents() {
		tree = null;
		path = null;
		isOrdered = false;
		hasDuplicates = false;
	}

	/**
	 * Fetching first loads tree and path, which clearContents sets to null, so the owned tree and
	 * path are destroyed along with this index.
	 */
	@Override
	public void preDestroyPersistent(DestroyOptions _options) {
		ObjectStore.fetch(this);
		ObjectStore.destroy(tree, _options);
		ObjectStore.destroy(path, _options);
	}

	/**
	 * Rebuilds the transient state that is not persisted; cluster must be set first because the
	 * session and the LocationKey encoding depend on it.
	 */
	@Override
	public void postInitializeContents() {
		cluster = Cluster.of(this);
		objectManager = (ObjectManager) cluster.getSession();
		keyType = MapKeys.keyType(path.getKeyType(), objectManager);
		MapKeys.keySize(keyType);
	}

	public void preFlushContents() {
	}

	public void preClearContents() {
	}

	public void postPersisted() {
	}

	private transient ObjectReference ref;

	public final ObjectReference ODIgetRef() {
		return ref;
	}

	public final void ODIsetRef(ObjectReference _ref) {
		ref = _ref;
	}

	// For Persistent state management
	public transient byte objectState;

	public final byte ODIgetState() {
		return objectState;
	}

	public final void ODIsetState(byte _state) {
		objectState = _state;
	}

	public BTreeIndex(ClassInfo ci) {
	}

	/**
	 * Location-based key types may only back an unordered index, and any other key type is always
	 * ordered whatever the ordered argument says. DUPLICATE_KEYS is also set for hash-code keys,
	 * because two distinct objects can share a hash code; for example a fixed-size hash-code index
	 * gets flags 1 | 2 = 3. The index is migrated before Cluster.of(this) is called, since the
	 * cluster is only known once the object is persistent.
	 */
	BTreeIndex(Path p, boolean ordered, boolean duplicates, Placement location,
			final boolean isExported) {
		this.hasDuplicates = duplicates;

		this.path = p;
		Class keyType = this.path.getKeyType();
		objectManager = (ObjectManager) location.getSession();
		this.keyType = MapKeys.keyType(keyType, objectManager);
		if ((this.keyType == MapKeys.LocationKey)
				|| (this.keyType == MapKeys.LocationHashCodeKey)) {
			if (ordered) {
				throw new IndexException(keyType.getName()
						+ " cannot be used as an "
						+ "index key in an ordered index");
			} else {
				this.isOrdered = false;
			}
		} else {
			this.isOrdered = true;
		}

		int btreeKeySize = MapKeys.keySize(this.keyType);
		final boolean btreeHasFixedKeySize = MapKeys
				.fixedSizeKeys(this.keyType);
		int btreeFlags = 0;
		if (btreeHasFixedKeySize)
			btreeFlags |= BTree.FIXED_SIZE_KEYS;
		if (duplicates || (this.keyType == MapKeys.LocationHashCodeKey))
			btreeFlags |= BTree.DUPLICATE_KEYS;
		this.tree = BTree.create(location, btreeKeySize, btreeFlags);
		this.tree.maintainSize(false);
		ObjectStore.migrate(this, location, isExported);
		this.cluster = Cluster.of(this);
	}

	/**
	 * Copies another index into a different cluster of the same segment; any other target cluster
	 * throws IllegalArgumentException. The key type and ordering are copied instead of recomputed,
	 * and the tree is built by copying the other index's BTreeImpl.
	 */
	BTreeIndex(BTreeIndex other, Path newPath, Cluster location) {
		ObjectStore.fetch(other);
		Segment segG = other.cluster.getSegment();
		Segment segL = location.getSegment();
		if (segL == segG && location != other.cluster) {
			BTreeImpl.odiAssert(other.path.equals(newPath), "paths are different");
			this.hasDuplicates = other.hasDuplicates;
			this.path = newPath;
			this.objectManager = (ObjectManager) location.getSession();
			this.keyType = other.keyType;
			this.isOrdered = other.isOrdered;
			final boolean btreeHasFixedKeySize = MapKeys
					.fixedSizeKeys(this.keyType);
			int btreeFlags = 0;
			if (btreeHasFixedKeySize)
				btreeFlags |= BTree.FIXED_SIZE_KEYS;
			if (this.hasDuplicates || (this.keyType == MapKeys.LocationHashCodeKey))
				btreeFlags |= BTree.DUPLICATE_KEYS;
			this.tree = new BTreeImpl((BTreeImpl) other.tree, location);
			this.tree.maintainSize(false);
			ObjectStore.migrate(this, location,
					ObjectStore.isExported(other));
			this.cluster = location;
		} else {
			throw new IllegalArgumentException("Invalid cluster specified.");
		}
	}

	public boolean ordered() {
		ObjectStore.fetch(this);
		return isOrdered;
	}

	public boolean duplicates() {
		ObjectStore.fetch(this);
		return hasDuplicates;
	}

	/** 
	 * Returns the Path associated with the BTreeIndex
	 * 
	 * @see com.zenvenix.util.Path
	 * @return path associated with the BTreeIndex
	 * */
	public Path getPath() {
		ObjectStore.fetch(this);
		return path;
	}

	public int size() {
		ObjectStore.fetch(this);
		return tree.size();
	}
	
	/**
	 * Tests whether the index is empty. 
	 * 
	 * @return true if the index is empty, false otherwise 
	 */ 
	public boolean isEmpty() {
		return size() == 0; 
	}

	/**
	 * A null encoding means a LocationKey object that is not persistent, which therefore cannot
	 * have been indexed.
	 */
	public boolean containsKey(Object key) {
		ObjectStore.fetch(this);
		if (keyType == MapKeys.LocationHashCodeKey) {
			return getLocationHashCodeKey(key) != null;
		} else {
			byte[] k = keyToByteArray(key, false);
			return (k == null ? false : tree.containsKey(k));
		}
	}

	/**
	 * Returns false when the value is not of the indexed type. Entries under k are checked in
	 * stages: tree.contains for key types other than hash code, then the first value stored under
	 * k, then every later entry until the iterator reaches a key different from k.
	 */
	boolean contains(Object value) {
		ObjectStore.fetch(this);
		Object key = null;
		try {
			key = path.getKey(value);
		} catch (ClassCastException cce) {
			return false;
		}
		byte[] k = keyToByteArray(key, false);
		if (k == null) {
			return false;
		} else {
			if ((keyType != MapKeys.LocationHashCodeKey) && (tree.contains(k, value))) {
				return true;
			} else {
				Object other = null;
				try {
					other = tree.get(k);
				} catch (BTreeEntryNotFoundException e) {
					return false;
				}
				if (value.equals(other)) {
					return true;
				} else {
					int keyLen = k.length; 
					byte[] nodeKey = new byte[keyLen]; 
					BTreeIterator iter = tree.iterator(k); 
					while (iter.hasNext()) {
						iter.advance();
						nodeKey = iter.currentKey(nodeKey);
						if (BTree.compareKeys(k, 0, keyLen, nodeKey, 0,
								nodeKey.length) != 0)
							return false;
						other = iter.currentValue();
						if (value.equals(other))
							return true;
					}
					return false;
				}
			}
		}
	}

	/**
	 * Returns null both for a missing entry and for a key that cannot be encoded.
	 */
	public Object get(Object key) {
		ObjectStore.fetch(this);
		if (keyType == MapKeys.LocationHashCodeKey)
			return getLocationHashCodeKey(key);
		else {
			try {
				byte[] k = keyToByteArray(key, false);
				return (k == null ? null : tree.get(k));
			} catch (BTreeEntryNotFoundException btre) {
				return null;
			}
		}
	}

	/**
	 * Because many objects can share a hash code, each entry under the hash is compared by
	 * identity of the key recomputed from its value; a key that is equal but is a different object
	 * does not match. The scan stops at the first entry whose stored key differs from k.
	 */
	private Object getLocationHashCodeKey(Object key) {
		byte[] k = keyToByteArray(key, true);
		if (!tree.containsKey(k)) {
			return null; // no matches
		} else {
			int keyLen = k.length; 
			byte[] nodeKey = new byte[keyLen]; 
			BTreeIterator iter = tree.iterator(k); 
			while (iter.hasNext()) {
				iter.advance();
				nodeKey = iter.currentKey(nodeKey);
				if (BTree.compareKeys(k, 0, keyLen, nodeKey, 0,
						nodeKey.length) != 0)
					return null;
				Object value = iter.currentValue();
				Object realKey = path.getKey(value);
				if (key == realKey)
					return value;
			}
			return null;
		}
	}

	/**
	 * Throws on a null value. With duplicates allowed the pair is inserted without any lookup.
	 * Otherwise an existing value under the key raises DuplicateKeyException, unless it is the
	 * very same object being put again.
	 */
	public void put(Object key, Object newValue) {
		if (null == newValue)
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
		Object oldValue;
		if (this.duplicates()) {
			byte[] k = keyToByteArray(key, true);
			tree.insertKnownNewValue(k, newValue);
		} else {
			oldValue = putInternal(key, newValue);
			if (oldValue != null && oldValue != newValue) {
				throw new DuplicateKeyException("Duplicate key " + key
						+ " on index path " + getPath().getPathString());
			}
		}
	}

	/**
	 * Returns the value already stored under the key, or null when the new value was inserted.
	 * Hash-code keys cannot rely on insertUniqueKey, since the tree holds duplicate hash entries,
	 * so uniqueness is checked by identity through get.
	 */
	Object putInternal(Object key, Object newValue) {
		byte[] k = keyToByteArray(key, true);
		if (keyType != MapKeys.LocationHashCodeKey) {
			return tree.insertUniqueKey(k, newValue);
		} else {
			Object oldValue = get(key);
			if (oldValue == null) {
				tree.insertKnownNewValue(k, newValue);
			}
			return oldValue;
		}
	}

	/**
	 * A value whose key the Path cannot extract (ClassCastException or NullPointerException) is
	 * silently left out of the index.
	 */
	public void put(Object newValue) {
		if (null == newValue)
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
		ObjectStore.fetch(this);
		Object key = null;
		try {
			key = path.getKey(newValue); 
		} catch (ClassCastException cce) {
			return;
		} catch (NullPointerException npe) {
			return;
		}
		put(key, newValue);
	}

	/**
	 * Every failure (a LocationKey object that is not persistent, a missing pair, a
	 * NullPointerException) is reported as NoSuchElementException.
	 */
	public void remove(Object key, Object value) {
		ObjectStore.fetch(this);
		try {
			byte[] k = keyToByteArray(key, false);
			if (k == null) {
				throw new java.util.NoSuchElementException();
			} else
				tree.remove(k, value);
		} catch (BTreeEntryNotFoundException btre) {
			throw new java.util.NoSuchElementException();
		} catch (NullPointerException npe) {
			throw new java.util.NoSuchElementException();
		}
	}

	/**
	 * The key is recomputed from the value, so it must still yield the key the value had when it
	 * was indexed.
	 */
	public void remove(Object value) {
		ObjectStore.fetch(this);
		if (null == value)
			Utilities.throwNullArgumentException("BTreeIndex", "remove",
					"value");
		try {
			remove(path.getKey(value), value);
		} catch (ClassCastException e) {
			throw new java.util.NoSuchElementException();
		} catch (NullPointerException e) {
			throw new java.util.NoSuchElementException();
		}
	}

	public void clear() {
		ObjectStore.fetch(this);
		tree.clear();
	}

	public void putAll(Collection c) {
		ObjectStore.fetch(this);
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object value = it.next();
			// Null or unkeyable values are skipped; put rejects a duplicate key unless the index
			// permits duplicates.
			if (value == null)
				continue;
			Object key = null;
			try {
				key = path.getKey(value);
			} catch (ClassCastException cce) {
				continue;
			} catch (NullPointerException npe) {
				continue;
			}
			// A DuplicateKeyException stops the loop, and values put before it stay in the index.
			put(key, value);
		}
	}

	public IndexIterator iterator() {
		ObjectStore.fetch(this);
		return new BTreeIndexIterator(this, tree.iterator(), MapKeys
				.keySize(keyType));
	}

	/**
	 * A begin key that cannot be encoded starts the iteration at the first entry.
	 */
	public IndexIterator iterator(Object beginKey) {
		ObjectStore.fetch(this);
		byte[] key = keyToByteArray(beginKey, false);
		return new BTreeIndexIterator(this,
				(key == null ? tree.iterator() : tree.iterator(key)), MapKeys
						.keySize(keyType));
	}

	/**
	 * The insert flag matters only for LocationKey: when inserting, a non-persistent key object is
	 * migrated into this index's cluster so it gets a local reference, and when looking up, null
	 * is returned instead. A null key encodes as -1 for location, hash-code and enum keys.
	 * Byte-array keys are used as given, without copying.
	 */
	byte[] keyToByteArray(final Object key, boolean insert) {
		ObjectStore.fetch(this);
		switch (keyType) {
		case MapKeys.BooleanKey:
			return MapKeys.intToByteArray(((Boolean) key).booleanValue() ? 1
					: 0, null);
		case MapKeys.CharacterKey:
			return MapKeys.intToByteArray(((Character) key).charValue(), null);
		case MapKeys.IntegerKey:
			return MapKeys.intToByteArray(((Number) key).intValue(), null);
		case MapKeys.FloatKey:
			return MapKeys.floatToByteArray(((Number) key).floatValue(), null);
		case MapKeys.LongKey:
			return MapKeys.longToByteArray(((Number) key).longValue(), null);
		case MapKeys.DoubleKey:
			return MapKeys.doubleToByteArray(((Number) key).doubleValue(), null);
		case MapKeys.StringKey: {
			String s = (String) key;
			int len = (s == null ? 0 : s.length());
			char cs[] = getChars(s, len);
			return MapKeys.stringToByteArray(cs, len, null);
		}
		case MapKeys.ByteArrayKey:
			return (byte[]) key;
		case MapKeys.LocationKey:
			if (key == null) {
				return MapKeys.intToByteArray(-1, null);
			}
			if (!ObjectStore.isPersistent(key)) {
				if (insert) {
					ObjectStore.migrate(key, cluster, false);
				} else {
					return null;
				}
			}
			return MapKeys.intToByteArray(
					objectManager.getLocalLazyRef(key), null);
		case MapKeys.LocationHashCodeKey:
			return MapKeys.intToByteArray(key == null ? -1
					: Utilities.persistentHashcode(key), null);
		case MapKeys.EnumKey:
			return MapKeys.intToByteArray(key == null ? -1 : ((Enum) key)
					.ordinal(), null);
		default:
			throw new IndexException("keytype encoding parameter not recognized: keymap error " + keyType);
		}
	}

	/**
	 * Hash-code and enum keys decode only to the stored Integer (hash code or ordinal), not to the
	 * original object. A LocationKey of -1 decodes to null, matching how keyToByteArray encodes a
	 * null key. For string keys the char buffer is sized to the byte count.
	 */
	Object byteArrayToKey(byte[] key) {
		ObjectStore.fetch(this);
		switch (keyType) {
		case MapKeys.BooleanKey:
			return new Boolean(MapKeys.byteArrayToInt(key) != 0);
		case MapKeys.CharacterKey:
			return new Character((char) MapKeys.byteArrayToInt(key));
		case MapKeys.IntegerKey:
			return new Integer(MapKeys.byteArrayToInt(key));
		case MapKeys.FloatKey:
			return new Float(MapKeys.byteArrayToFloat(key));
		case MapKeys.LongKey:
			return new Long(MapKeys.byteArrayToLong(key));
		case MapKeys.DoubleKey:
			return new Double(MapKeys.byteArrayToDouble(key));
		case MapKeys.StringKey: {
			char cs[] = new char[key.length];
			return MapKeys.byteArrayToString(key, cs);
		}
		case MapKeys.ByteArrayKey:
			return key;
		case MapKeys.LocationKey: {
			int ref = MapKeys.byteArrayToInt(key);
			if (ref == -1)
				return null;
			else
				return objectManager.resolveLocalLazyRef(cluster, ref,
						!tree.getContainsPeers());
		}
		case MapKeys.LocationHashCodeKey:
			return new Integer(MapKeys.byteArrayToInt(key));
		case MapKeys.EnumKey:
			return new Integer(MapKeys.byteArrayToInt(key));
		default:
			throw new IndexException("keytype decoding parameter not recognized: keymap error " + keyType);
		}
	}

	public BTree getBTree() {
		return tree;
	}

	/**
	 * A null string yields a null array, and len is then 0.
	 */
	private char[] getChars(final String s, final int len) {
		if (s == null) {
			return null;
		} else {
			char[] chars = new char[len];
			s.getChars(0, len, chars, 0);
			return chars;
		}
	}

	int sizeEstimate() {
		ObjectStore.fetch(this);
		return tree.sizeEstimate();
	}

	boolean isSizeMaintained() {
		ObjectStore.fetch(this);
		return tree.isSizeMaintained();
	}

	void maintainSize(boolean maintainSize) {
		ObjectStore.fetch(this);
		tree.maintainSize(maintainSize);
	}

	int getKeyType() {
		ObjectStore.fetch(this);
		return keyType;
	}

	/**
	 * BTreeIndexIterator records this count when created and compares it on every call to detect
	 * changes made while iterating.
	 */
	int getModifications() {
		ObjectStore.fetch(this);
		return tree.getModifications();
	}
}
