package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.dbms.Server;

import java.io.PrintStream;

/**
 * This class maps byte string keys (instances of <tt>byte[]</tt>) to object
 * references. It uses a balanced B+Tree algorithm.
 * <p>
 * A B-tree consists of nodes, which are divided into <i>leaf</i> nodes and
 * <i>non-leaf</i> nodes. The entries of a non-leaf node refer to child
 * nodes, the entries of a leaf node refer to the objects that are organized
 * with the B-Tree. Leaf nodes are linked to their neighbours through lazy
 * references.
 * <p>
 * This class implements the <tt>BTree</tt>.
 * @see BTree
 */
public final class BTreeImpl extends BTree implements IPersistent, IPersistentHooks {

    /**
     * Byte array key of zero length.
     */
    final static byte[] nullKey = new byte[0];

    /**
     * Default page size.
     */
    final static short DEFAULT_PAGE_SIZE = 4096;

    /**
     * Key buffer; also marks that the transient fields are set.
     */
    private transient byte[] keyBuffer;

    /**
     * Reference to cluster.
     */
    private transient Cluster cluster;

    /**
     * Cached reference to session.
     */
    public transient ObjectManager om;

    /**
     * Cached AF typecode of leaf nodes
     */
    private transient int leafNodeAFTypecode;

    /**
     * Cached AF typecode of non-leaf nodes
     */
    private transient int nonLeafNodeAFTypecode;

    /**
     * True if the VM uses full lazy references
     */
    private transient boolean usesFullLazyReferences;

    /**
     * Set by the recursive put when an existing leaf entry was found.
     */
    private transient boolean putFoundEntry;

    /**
     * Value of the existing entry found by the recursive put.
     */
    private transient Object valueBeforePut;

    /**
     * Not yet persistent value of insertUniqueKey, migrated only when the
     * key is inserted.
     */
    private transient Object keyObject;

    /**
     * Transient Object ID.
     */
    private transient ObjectReference ref;

    /**
     * Transient state.
     */
    public transient byte objectState;

    /**
     * ClassInfo for this class
     */
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic(
            "com.zenvenix.util.BTreeImpl"));

    /**
     * The number of entries in the tree.
     */
    @SuppressWarnings("unused")
    private int size;

    /**
     * Modification counter.
     */
    @SuppressWarnings("unused")
    private int modifications;

    /**
     * The reference to the top node.
     */
    private BTreeNode top;

    /**
     * Deallocated node kept for reuse.
     */
    @SuppressWarnings("unused")
    private BTreeNode freeNode;

    /**
     * Data page size.  Used during migration of B-Tree nodes.
     */
    private short pageSize;

    /**
     * Maximum number of entries per B-Tree node, computed by the top node.
     */
    private short maxNodeEntries;

    /**
     * The maximum number of bytes in each key.
     */
    private byte keySize;

    /**
     * Only keys of length <tt>keySize</tt> are allowed in the tree.
     */
    private boolean fixedSizeKeys;

    /**
     * Duplicate keys allowed.
     */
    private boolean duplicateKeys;

    /**
     * One byte of reserved space.
     */
    @SuppressWarnings("unused")
    private byte extraByte;

    /**
     * Contains-peers flag.
     */
    private static final int CONTAINS_PEERS = 0x0001;

    /**
     * The <i>size</i> field doesn't have to be maintained.
     */
    private static final int DONT_MAINTAIN_SIZE = 0x0002;

    /**
     * This value is initially 0.
     */
    private int extraInt1;

    /**
     * This value is initially 0.
     */
    @SuppressWarnings("unused")
    private int extraInt2;

    /**
     * This value is initially null.
     */
    @SuppressWarnings("unused")
    private Object extraObject1;

    /**
     * This value is initially null.
     */
    @SuppressWarnings("unused")
    private Object extraObject2;

    // Performance metering variables.
    private int inserts;
    private int overflows;
    private int nodesAllocated;
    private int nodesAllocatedFromCache;
    private int heightIncreases;
    private int removes;
    private int underflows;
    private int nodesReturned;
    private int heightDecreases;
    private int keyOverflows;

    /**
     * Map a key to a value.
     * @param key the key
     * @return the value
     * @exception BTreeEntryNotFoundException if the entry is not found
     * @see BTree#get
     */
    public Object get(byte[] key) throws BTreeEntryNotFoundException {
        fetch();
        checkPersistent();
        // Only fixed size keys are length-checked. Variable size keys are not checked here.
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        for (BTreeNode node = top;;) {
            // At a non-leaf node a negative index ends the search, unlike put and remove, which go
            // on into the first child.
            int index = node.find(this, key, false, null, node.getIsLeaf() ? 2 : 1);
            if (index < 0) {
                throw new BTreeEntryNotFoundException();
            }
            Object temp = node.getValue(this, index);
            if (node.getIsLeaf()) {
                return temp;
            }
            node = (BTreeNode)temp;
        }
    }

    /**
     * Determine if a key is in the tree.
     * @param key the key
     * @return <tt>true</tt> if the key is in the tree
     * @see BTree#containsKey
     */
    public boolean containsKey(byte[] key) {
        fetch();
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        for (BTreeNode node = top;;) {
            int index = node.find(this, key, false, null, node.getIsLeaf() ? 2 : 1);
            if (index < 0) {
                return false;
            }
            if (node.getIsLeaf()) {
                return true;
            }
            node = node.getChildNode(this, index);
        }
    }

    /**
     * Determine if a key is mapped to a value.
     * @param key the key
     * @param value the value
     * @return <tt>true</tt> if the key is mapped to the value
     * @see BTree#contains
     */
    public boolean contains(byte[] key, Object value) {
        fetch();
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        ObjectReference ref;
        if (value == null) {
            // A null value is stored as the null object reference, so it is looked up like any
            // other value.
            ref = om.objRefFactory.getNull();
        } else {
            ref = om.findObjRef(value, false);
            // A value without an object reference cannot be in the tree.
            if (ref == null) {
                return false;
            }
        }
        for (BTreeNode node = top;;) {
            int index = node.find(this, key, true, ref, node.getIsLeaf() ? 2 : 1);
            if (index < 0) {
                return false;
            }
            if (node.getIsLeaf()) {
                return true;
            }
            node = node.getChildNode(this, index);
        }
    }

    /**
     * Map the specified key to a value.
     * @param key the key
     * @param value the value
     * @return the value that was previously associated with the key
     * (replacement was performed) or null
     * @see BTree#put
     */
    public Object put(byte[] key, Object value) {
        fetch();
        // With duplicate keys an entry matches only by key and value, so a new value adds an
        // entry. Otherwise an existing value is replaced and returned.
        return put(key, value, duplicateKeys, true, false);
    }

    /**
     * Insert a known new value.
     * @param key the key
     * @param value the value
     * @see BTree#insertKnownNewValue
     */
    public void insertKnownNewValue(byte[] key, Object value) {
        fetch();
        put(key, value, duplicateKeys, false, true);
    }

    /**
     * Insert the specified key to a value if it doesn't already exist.
     * @param key the key
     * @param value the value
     * @return null if the key does not exist, otherwise a reference to
     * the existing value
     * @see BTree#insertUniqueKey
     */
    public Object insertUniqueKey(byte[] key, Object value) {
        fetch();
        // This call allows no duplicates and no replacement. An existing entry is kept and its
        // value returned, and a value that is not yet persistent is migrated only if the key is
        // new.
        return put(key, value, false, false, false);
    }

    /**
     * Returns the number of entries in the B-Tree.
     * @see BTree#size
     */
    public int size() {
        fetch();
        checkPersistent();
        // While the size is not maintained, each call walks the whole leaf level.
        if (!isSizeMaintainedInternal()) {
            computeSize();
        }
        return size;
    }

    /**
     * Returns the stored number of entries without recomputing it.
     * @see BTree#sizeEstimate
     */
    public int sizeEstimate() {
        fetch();
        checkPersistent();
        // This value may be stale while the size is not maintained.
        return size;
    }

    /**
     * Determine if the size of the tree is maintained.
     * @see BTree#isSizeMaintained
     */
    public boolean isSizeMaintained() {
        fetch();
        checkPersistent();
        return isSizeMaintainedInternal();
    }

    /**
     * Specify if the trees size should be maintained.
     * @param maintainSize if true, maintain size and recompute the current
     * size if it was not maintained before; if false, stop maintaining it
     * @see BTree#maintainSize
     */
    public void maintainSize(boolean maintainSize) {
        ObjectStore.dirty(this);
        checkPersistent();
        // Turning maintenance off keeps the last stored size. Turning it back on recomputes the
        // size, since inserts and removes did not update it meanwhile.
        if (! maintainSize) {
            extraInt1 |= DONT_MAINTAIN_SIZE;
        }
        else if ((extraInt1 & DONT_MAINTAIN_SIZE) != 0) {
            extraInt1 &= ~DONT_MAINTAIN_SIZE;
            computeSize();
        }
    }

    /**
     * Removes a key from the tree.
     * @param key the key
     * @exception BTreeEntryNotFoundException if the key was not found
     * @return the value that was removed
     * @see BTree#remove
     */
    public Object remove(byte[] key) throws BTreeEntryNotFoundException {
        fetch();
        checkPersistent();
        odiAssert(! fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        Object value = remove(null, 0, top, key, false, null, true);
        // The counters, including modifications, change only while the size is maintained. They
        // are skipped when the remove throws.
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            ++modifications;
            ++removes;
            --size;
        }
        return value;
    }

    /**
     * Removes a key from the tree if the mapping exists.
     * @param key the key
     * @param value the value
     * @exception BTreeEntryNotFoundException if the mapping was not found
     * @see BTree#remove
     */
    public void remove(byte[] key, Object value) throws BTreeEntryNotFoundException {
        fetch();
        checkPersistent();
        ObjectReference ref;
        if (value == null) {
            ref = om.objRefFactory.getNull();
        } else {
            // Enum values are rejected outright, as put does, rather than reported as not found.
            if (value instanceof Enum) {
                throw new FatalInternalException("Enums are not supported as top level objects in BTrees.");
            }
            ref = om.findObjRef(value, false);
            if (ref == null) {
                throw new BTreeEntryNotFoundException();
            }
        }
        removeObjRef(key, ref);
    }

    /**
     * Remove all entries in the B-Tree.
     */
    public void clear() {
        ObjectStore.dirty(this);
        checkPersistent();
        clear(top);
        // clear(top) empties every level and deallocates every node but the top. A non-leaf top is
        // then swapped for an empty leaf node.
        if (!top.getIsLeaf()) {
            BTreeNode temp = top;
            // The new top is allocated before the old one is deallocated, since allocateNode asks
            // top for a new node.
            top = allocateNode(true, false);
            deallocateNode(temp);
        }
        // Unlike the other updates, modifications and size change here whether or not the size is
        // maintained.
        ++modifications;
        size = 0;
    }

    /**
     * Returns an object for sequential access to all the values in this
     * B-Tree.
     */
    public BTreeIterator iterator() {
        checkPersistent();
        return new BTreeIteratorImpl(this);
    }

    /**
     * Returns an object for sequential access to the values in this
     * B-Tree, positioned by the given key.
     */
    public BTreeIterator iterator(byte[] key) {
        checkPersistent();
        return new BTreeIteratorImpl(this, key);
    }

    /**
     * Return the size of the B-Tree keys.
     */
    public int getKeySize() {
        fetch();
        return (int)keySize;
    }

    /**
     * Returns if the B-Trees has only fixed size keys.
     */
    public boolean hasFixedSizeKeys() {
        ObjectStore.fetch(this);
        return fixedSizeKeys;
    }

    /**
     * Returns true if a value inserted into the tree was an ODI peer.
     */
    public boolean getContainsPeers() {
        fetch();
        return (extraInt1 & CONTAINS_PEERS) != 0;
    }

    /**
     * Performs low level B-Tree integrity check.
     * @param out can be used to print error messages
     * @return if the B-Tree is valid
     */
    public boolean checkValid(PrintStream out) {
        fetch();
        checkPersistent();
        return top.checkValid(this, out, null);
    }

    /**
     * Displays B-Tree statistics.
     */
    public void printStats(PrintStream out) {
        fetch();
        checkPersistent();
        out.println("Size:                        " + size + "\n"
                + "Modifications:               " + modifications + "\n"
                + "Page size:                   " + pageSize + "\n"
                + "Max node entries:            " + maxNodeEntries + "\n"
                + "Key size:                    " + keySize + "\n"
                + "Fixed size keys:             " + fixedSizeKeys + "\n"
                + "Duplicate keys:              " + duplicateKeys + "\n"
                + "Inserts:                     " + inserts + "\n"
                + "Overflows:                   " + overflows + "\n"
                + "Nodes allocated:             " + nodesAllocated + "\n"
                + "Nodes allocated from cache:  " + nodesAllocatedFromCache + "\n"
                + "Height increases:            " + heightIncreases + "\n"
                + "Removes:                     " + removes + "\n"
                + "Underflows:                  " + underflows + "\n"
                + "Nodes returned:              " + nodesReturned + "\n"
                + "Height decreases:            " + heightDecreases + "\n"
                + "Key overflows:               " + keyOverflows + "\n"
                + "Contains peers:              " + getContainsPeers() + "\n"
                + "Is size maintained:          " + isSizeMaintainedInternal());
    }

    /**
     * Contents dump.
     */
    public void printContents(PrintStream out) {
        fetch();
        checkPersistent();
        top.printContents(this, out, 0);
    }

    // IPersistentHooks methods

    public void initializeContents(GenericObject obj) {
        // The field numbers 1 to 24 must match flushContents one for one. Transient fields are not
        // stored and are rebuilt in postInitializeContents.
        this.size = obj.getIntField(1, classInfo);
        this.modifications = obj.getIntField(2, classInfo);
        this.top = (BTreeNode)obj.getClassField(3, classInfo);
        this.freeNode = (BTreeNode)obj.getClassField(4, classInfo);
        this.pageSize = obj.getShortField(5, classInfo);
        this.maxNodeEntries = obj.getShortField(6, classInfo);
        this.keySize = obj.getByteField(7, classInfo);
        this.fixedSizeKeys = obj.getBooleanField(8, classInfo);
        this.duplicateKeys = obj.getBooleanField(9, classInfo);
        this.extraByte = obj.getByteField(10, classInfo);
        this.extraInt1 = obj.getIntField(11, classInfo);
        this.extraInt2 = obj.getIntField(12, classInfo);
        this.extraObject1 = obj.getClassField(13, classInfo);
        this.extraObject2 = obj.getClassField(14, classInfo);
        this.inserts = obj.getIntField(15, classInfo);
        this.overflows = obj.getIntField(16, classInfo);
        this.nodesAllocated = obj.getIntField(17, classInfo);
        this.nodesAllocatedFromCache = obj.getIntField(18, classInfo);
        this.heightIncreases = obj.getIntField(19, classInfo);
        this.removes = obj.getIntField(20, classInfo);
        this.underflows = obj.getIntField(21, classInfo);
        this.nodesReturned = obj.getIntField(22, classInfo);
        this.heightDecreases = obj.getIntField(23, classInfo);
        this.keyOverflows = obj.getIntField(24, classInfo);
    }

    public void flushContents(GenericObject obj) {
        obj.setIntField(1, this.size, classInfo);
        obj.setIntField(2, this.modifications, classInfo);
        obj.setClassField(3, this.top, classInfo);
        obj.setClassField(4, this.freeNode, classInfo);
        obj.setShortField(5, this.pageSize, classInfo);
        obj.setShortField(6, this.maxNodeEntries, classInfo);
        obj.setByteField(7, this.keySize, classInfo);
        obj.setBooleanField(8, this.fixedSizeKeys, classInfo);
        obj.setBooleanField(9, this.duplicateKeys, classInfo);
        obj.setByteField(10, this.extraByte, classInfo);
        obj.setIntField(11, this.extraInt1, classInfo);
        obj.setIntField(12, this.extraInt2, classInfo);
        obj.setClassField(13, this.extraObject1, classInfo);
        obj.setClassField(14, this.extraObject2, classInfo);
        obj.setIntField(15, this.inserts, classInfo);
        obj.setIntField(16, this.overflows, classInfo);
        obj.setIntField(17, this.nodesAllocated, classInfo);
        obj.setIntField(18, this.nodesAllocatedFromCache, classInfo);
        obj.setIntField(19, this.heightIncreases, classInfo);
        obj.setIntField(20, this.removes, classInfo);
        obj.setIntField(21, this.underflows, classInfo);
        obj.setIntField(22, this.nodesReturned, classInfo);
        obj.setIntField(23, this.heightDecreases, classInfo);
        obj.setIntField(24, this.keyOverflows, classInfo);
    }

    public void clearContents() {
        this.size = 0;
        this.modifications = 0;
        this.top = null;
        this.freeNode = null;
        this.pageSize = 0;
        this.maxNodeEntries = 0;
        this.keySize = 0;
        this.fixedSizeKeys = false;
        this.duplicateKeys = false;
        this.extraByte = 0;
        this.extraInt1 = 0;
        this.extraInt2 = 0;
        this.extraObject1 = null;
        this.extraObject2 = null;
        this.inserts = 0;
        this.overflows = 0;
        this.nodesAllocated = 0;
        this.nodesAllocatedFromCache = 0;
        this.heightIncreases = 0;
        this.removes = 0;
        this.underflows = 0;
        this.nodesReturned = 0;
        this.heightDecreases = 0;
        this.keyOverflows = 0;
    }

    public void preFlushContents() { }

    public void preClearContents() { }

    public void postPersisted() { }

    public void postInitializeContents() {
        // This runs after the contents are loaded, because building the transient fields needs
        // keySize and top.
        maybeSetTransientFields();
    }

    public void preDestroyPersistent(DestroyOptions options) {
        // clear() runs first because it may leave a deallocated node in freeNode. freeNode is
        // destroyed after it, together with the remaining top.
        clear();
        ObjectStore.destroy(top, options);
        ObjectStore.destroy(freeNode, options);
    }

    // IPersistent methods

    public BTreeImpl(ClassInfo ci) {

        // Do nothing here, contents will be supplied by an initializeContents() callback.
    }

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte newState) {
        objectState = newState;
    }

    /**
     * Fetches the persistent contents if they are not yet available.
     */
    private void fetch() {
        // A negative state means the persistent contents are not loaded yet.
        if (objectState < 0) {
            ObjectManager.fetch(this);
        }
    }

    // Remaining public methods

    /**
     * Constructor.
     * @param placement the placement for the new B-Tree
     * @param keySize the maximum key size in bytes
     * @param flags 1 if fixed size keys, 2 if duplicate keys allowed,
     * 3 if both
     */
    public BTreeImpl(Placement placement, int keySize, int flags) {
        this(placement, keySize, flags, DEFAULT_PAGE_SIZE);
    }

    /**
     * Constructor.
     * @param placement the placement for the new B-Tree
     * @param keySize the maximum key size in bytes
     * @param flags 1 if fixed size keys, 2 if duplicate keys allowed,
     * 3 if both
     * @param pageSize use this page size instead of the default 4096 bytes
     */
    public BTreeImpl(Placement placement, int keySize, int flags, int pageSize) {
        // These checks come before the narrowing casts. pageSize must fit a short and keySize a
        // byte, so keys are at most 127 bytes.
        odiAssert(pageSize <= Short.MAX_VALUE, "Page size too big");
        this.pageSize = (short)pageSize;
        odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;
        // Only bits 1 and 2 of flags are read.
        this.fixedSizeKeys = (flags & 1) != 0;
        this.duplicateKeys = (flags & 2) != 0;
        ObjectStore.migrate(this, placement, false);
        BTreeNode.initTopNode(this);
    }

    /**
     * Constructor. Used to do a binary copy of a B-Tree.
     * @param orig the B-Tree to copy
     * @param cluster the cluster where the copy will go
     */
    BTreeImpl(BTreeImpl orig, Cluster cluster) {
        // Only the configuration and the size are copied here. The counters, maxNodeEntries and
        // the extraInt1 flags are not, so the copy starts with size maintained and the peer flag
        // unset.
        ObjectStore.fetch(orig);
        size = orig.size();
        pageSize = orig.pageSize;
        keySize = orig.keySize;
        fixedSizeKeys = orig.fixedSizeKeys;
        duplicateKeys = orig.duplicateKeys;
        ObjectStore.migrate(this, cluster, false);
        top = BTreeNode.duplicateNodes(orig, orig.top, this, cluster, pageSize);
    }

    /**
     * Returns the top node of this B-Tree.
     */
    public BTreeNode getTop() {
        fetch();
        return top;
    }

    /**
     * Deallocates a B-Tree node, keeping it for reuse if no node is kept yet.
     */
    void deallocateNode(BTreeNode node) {
        boolean isSizeMaintained = isSizeMaintainedInternal();
        if (isSizeMaintained) {
            ObjectStore.dirty(this);
            ++nodesReturned;
        }
        // A deallocated node is marked with -1000 entries and no neighbours. -1 is the end marker
        // of the leaf chain, as computeSize reads it.
        node.setNumEntries((short)-1000);
        node.setNextLeafRef(-1);
        node.setPrevLeafRef(-1);
        // At most one node is kept for reuse, and only while the size is maintained. Every other
        // node is destroyed, which asserts that nothing still refers to it.
        if (freeNode == null && isSizeMaintained) {
            freeNode = node;
        }
        else {
            ObjectStore.destroy(node, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
        }
    }

    /**
     * Initializes the B-Tree.
     * @param top the top node of the B-Tree
     * @param fixedSizeKeys if the keys are fixed size
     * @param keySize maximum key size in bytes
     */
    void init(BTreeNode top, boolean fixedSizeKeys, int keySize) {
        // top and keySize are set before maybeSetTransientFields, which sizes keyBuffer from
        // keySize and asks top for node class names. The migration uses pageSize and the tree's
        // own cluster, so the tree must already be persistent.
        this.top = top;
        this.fixedSizeKeys = fixedSizeKeys;
        odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;
        ObjectManager.migrate(top, Cluster.of(this), false, pageSize);
        maybeSetTransientFields();
        // maxNodeEntries is computed once, from the top node, and bounds every node of the tree in
        // the split, rebalance and underflow steps.
        maxNodeEntries = top.computeMaxEntries(this);
        top.init(this, true, false);
    }

    /**
     * Resolves a lazy reference having the specified lazy key.
     * @param key the lazy key
     * @return the referenced object
     */
    public Object resolveLazyRef(int key) {
        fetch();
        // Lazy references are resolved only inside a transaction.
        if (!om.inTransaction()) {
            throw new NoTransactionInProgressException();
        }
        return om.resolveLocalLazyRef(cluster, key, !getContainsPeers());
    }

    /**
     * Performs special resolution of B-Tree nodes using the cached
     * AF typecodes of leaf and non leaf nodes.
     */
    BTreeNode resolveBTreeNodeLazyRef(int lazyRef, boolean isLeaf) {
        fetch();
        return (BTreeNode)om.resolveLocalLazyRef(cluster, lazyRef, isLeaf ? leafNodeAFTypecode : nonLeafNodeAFTypecode, 0, true);
    }

    /**
     * Returns a lazy reference for the given object.
     * @param object the object to get the lazy reference of
     * @return the lazy reference
     */
    public int getLazyRef(Object object) {
        fetch();
        return om.getLocalLazyRef(object);
    }

    /**
     * Removes a key from the tree without returning the removed value.
     */
    void removeNoReturn(byte[] key) throws BTreeEntryNotFoundException {
        fetch();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        remove(null, 0, top, key, false, null, false);
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            ++modifications;
            ++removes;
            --size;
        }
    }

    /**
     * Removes the specified key/value pair from the B-Tree.
     * @param key the key
     * @param ref the object reference
     * @exception BTreeEntryNotFoundException if the key was not found
     */
    void removeObjRef(byte[] key, ObjectReference ref) throws BTreeEntryNotFoundException {
        fetch();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        remove(null, 0, top, key, true, ref, false);
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            ++modifications;
            ++removes;
            --size;
        }
    }

    /**
     * @return true if duplicate keys are allowed
     */
    boolean getDuplicateKeys() {
        fetch();
        return duplicateKeys;
    }

    /**
     * Gets the modifications field.
     */
    int getModifications() {
        fetch();
        return modifications;
    }

    /**
     * Gets the data page size of this B-Tree.
     */
    int getPageSize() {
        fetch();
        return pageSize;
    }

    /**
     * Returns if the B-Trees has only fixed size keys.
     */
    boolean getFixedSizeKeys() {
        fetch();
        return fixedSizeKeys;
    }

    /**
     * Sets the top node of this B-Tree.
     */
    void setTop(BTreeNode top) {
        ObjectStore.dirty(this);
        this.top = top;
    }

    /**
     * Maximum number of entries allowed per B-Tree node.
     */
    int getMaxNodeEntries() {
        fetch();
        return maxNodeEntries;
    }

    /**
     * Increases the key overflow performance metric.
     */
    void incrKeyOverflows() {
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            ++keyOverflows;
        }
    }

    /**
     * Returns if the implementation uses full lazy references.
     */
    final boolean usesFullLazyReferences() {
        return usesFullLazyReferences;
    }

    /**
     * Returns the maximum size of keys.
     */
    final int getKeySizeInternal() {
        return (int)keySize;
    }

    // BTree put and remove methods.

    /**
     * Map the specified key to a value.
     * @param key the key
     * @param value the object.
     * @param allowDuplicates isDuplicateKeys
     * @param allowRemove replace the value of an existing entry
     * @param isInsertKnownNewValue the entry is known to be new
     * @return the value that was previously associated with the key
     * (replacement was performed) or null
     */
    private Object put(byte[] key, Object value, boolean allowDuplicates, boolean allowRemove, boolean isInsertKnownNewValue) {
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        Object returnValue = null;
        try {
            ObjectReference keyObjRef;
            if (value == null) {
                keyObjRef = om.objRefFactory.getNull();
            } else {
                if (value instanceof Enum) {
                    throw new FatalInternalException("Enums are not supported as top level objects in BTrees.");
                }
                keyObjRef = om.findObjRef(value, true);
                if (keyObjRef != null) {
                    if (value instanceof String) {
                        if (om.getMigrateUnexportedStrings() &&
                                ObjRefUtils.getSegment(keyObjRef) != cluster.getSegment() &&
                                ! om.isExportedObject(value, keyObjRef)) {
                            // Copy the string because it is not exported and lives in another segment.
                            value = new String((String)value);
                            // From here value is the copy, so the identity test against the
                            // previous value and the peer check below use the copy.
                            ObjectStore.migrate(value, cluster, false);
                            keyObjRef = om.getObjRef(value);
                        } else if (keyObjRef.isNonDMA()) {
                            // Read the non-DMA string into a local Java string.
                            byte[] nonDMAHeader = ((Server)(Object)om.sv).createDMAHeader(keyObjRef, value);
                            Placement placement = om.getPlacement(om.objectAccess.decodeObjRefDatabaseId(nonDMAHeader, 0), om.objectAccess.decodeObjRefSegmentId(nonDMAHeader, 0), om.objectAccess.decodeObjRefClusterId(nonDMAHeader, 0), om.objectAccess.decodeObjRefLocation(nonDMAHeader, 0));
                            keyObjRef = om.objRefFactory.createMutating(
                                ((IPlacement)placement).getJcppDatabaseId(),
                                nonDMAHeader, 0);
                            // Decode the string data of the generic object.
                            com.zenvenix.imp.GenericObject go = com.zenvenix.imp.GenericObject.allocate(om, keyObjRef);
                            go.fetch();
                            int arrayElementCount = keyObjRef.getArrayElementCount();
                            char[] tempCharArray = new char[arrayElementCount];
                            // From here value is the decoded local string, and keyObjRef is the
                            // reference built from the header.
                            value = ObjectAccess.decodeString(go.getData(), 0, arrayElementCount, tempCharArray);
                            go.deallocate();
                        }
                    }
                } else {
                    // Not yet persistent: insertUniqueKey migrates the value only when the key turns out to be new.
                    if (! allowRemove && ! allowDuplicates && ! isInsertKnownNewValue) {
                        this.keyObject = value;
                        // keyObjRef stays null until the recursive put migrates keyObject at the
                        // leaf. If the key already exists, the value is never made persistent.
                        keyObjRef = null;
                    } else {
                        ObjectStore.migrate(value, cluster, false);
                        keyObjRef = om.getObjRef(value);
                    }
                }
            }
            // putFoundEntry and valueBeforePut carry the result out of the recursion. They are
            // reset for each call, so one put must not run inside another put on the same tree.
            this.putFoundEntry = false;
            BTreeNode temp = put(null, 0, top, key, keyObjRef, allowDuplicates, allowRemove, isInsertKnownNewValue);
            returnValue = valueBeforePut;
            // A found entry that was kept, or replaced by the same object, changes no counter and
            // skips the peer flag below. A replacement by a different value counts as a
            // modification and an insert but leaves size unchanged.
            if (putFoundEntry && (! allowRemove || value == returnValue)) {
                // Existing entry kept, or replaced by the same value.
                return returnValue;
            }
            if (isSizeMaintainedInternal()) {
                ObjectStore.dirty(this);
                ++modifications;
                ++inserts;
                if (! putFoundEntry) {
                    ++size;
                }
            }
            // See if we have overflowed to adding a level at the top node.
            if (temp != null) {
                ObjectStore.dirty(this);
                BTreeNode oldTop = top;
                // The new top is a non-leaf whose children are leaves exactly when the old top was
                // a leaf.
                top = allocateNode(false, oldTop.getIsLeaf());
                ++heightIncreases;
                // Add new top node.
                odiAssert(top.insert(this, nullKey, om.findObjRef(oldTop, true), 0), "Insert failed");
                top.updateKey(this, 0, oldTop);
                // Insert split extra child node.
                odiAssert(top.insert(this, nullKey, om.findObjRef(temp, true), 1), "Insert failed");
                top.updateKey(this, 1, temp);
            }
        } finally {
            // These are cleared even when the put throws, so the tree holds no reference to the
            // caller's value or the replaced value afterwards.
            this.keyObject = null;
            this.valueBeforePut = null;
        }
        // This check is outside the finally block, so an exception leaves the flag unset. clear()
        // does not reset the flag.
        if (value instanceof ICPlusPlus && ! getContainsPeers()) {
            ObjectStore.dirty(this);
            setContainsPeers();
        }
        return returnValue;
    }

    /**
     * Performs a recursive put operation.
     * @param parent the parent of this node
     * @param parentIndex where this node is in the parent
     * @param node the node to insert into
     * @param key the key
     * @param ref the object reference
     * @param allowDuplicates set if duplicate keys are allowed
     * @param allowRemove allow replacing existing values
     * @param isInsertKnownNewValue do not check for existing entry
     * @return a pointer to a new node if an insert split was performed
     */
    private BTreeNode put(BTreeNode parent, int parentIndex, BTreeNode node, byte[] key, ObjectReference ref, boolean allowDuplicates, boolean allowRemove, boolean isInsertKnownNewValue) {
        // Compute insert position.
        int index = node.find(this, key, (allowDuplicates && ! isInsertKnownNewValue), ref, node.getIsLeaf() ? 3 : 1);
        // Descend recursively.
        if (node.getIsLeaf()) {
            // Compare leaf entry if the value to insert is already present.
            boolean foundAndSameValue = (! allowDuplicates || ! isInsertKnownNewValue) && node.compareLeafEntry(this, key, allowDuplicates, ref, index);
            // The check above is skipped only when duplicates are allowed and the entry is known
            // to be new. insertKnownNewValue on a tree without duplicate keys still detects an
            // existing entry and leaves it unchanged.
            if (foundAndSameValue) {
                putFoundEntry = true;
                valueBeforePut = node.getValue(this, index);
                if (allowRemove) {
                    node.setValue(this, index, ref);
                }
                return null;
            }
            else if (this.keyObject != null) {
                // This is reached only for insertUniqueKey with a value that was not yet
                // persistent. The value is migrated once the key proved new, and its reference
                // replaces the null reference passed down.
                ObjectStore.migrate(this.keyObject, cluster, false);
                ref = om.getObjRef(this.keyObject);
            }
        } else {
            if (index < 0) {
                // The key is before the first entry: descend into the first child.
                index = 0;
            }
            BTreeNode childNode = node.getChildNode(this, index);
            BTreeNode temp = put(node, index, childNode, key, ref, allowDuplicates, allowRemove, isInsertKnownNewValue);
            // update 0th entry if need be
            if (index == 0 && node.compareKey(this, key, 0) <= 0) {
                node.updateKey(this, 0, childNode);
            }
            if (temp == null) {
                return null;
            } else {
                // A child node was split: insert the new node after it.
                key = temp.getKey(this, 0, null);
                ref = om.findObjRef(temp, true);
                ++index;
            }
        }
        // Insert and see what happens at this level.
        if (node.insert(this, key, ref, index)) {
            return null;
        }
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            ++overflows;
        }
        // The top node has no siblings, so it can only split. Any other node tries rebalancing
        // first.
        if (parent != null) {
            if (insertRebalance(parent, parentIndex, node, key, ref, index)) {
                return null;
            }
        }
        // Split node in two and return the new node to the parent.
        return insertSplit(parent, parentIndex, node, key, ref, index);
    }

    /**
     * Tries to do an insert rebalancing among the three nodes
     */
    private boolean insertRebalance(BTreeNode parent, int parentIndex, BTreeNode node, byte[] key, ObjectReference ref, int index) {
        ObjectStore.dirty(this);
        // Check to see if we can rebalance with one of the siblings.
        BTreeNode leftNode = null;
        // A missing sibling counts as full, so it is never picked as the target.
        int leftCount = maxNodeEntries;
        if (parentIndex != 0) {
            leftNode = parent.getChildNode(this, parentIndex - 1);
            leftCount = leftNode.getNumEntries();
        }
        BTreeNode rightNode = null;
        int rightCount = maxNodeEntries;
        if (parentIndex != parent.getNumEntries() - 1) {
            rightNode = parent.getChildNode(this, parentIndex + 1);
            rightCount = rightNode.getNumEntries();
        }
        // Return false if neither sibling has enough space to insert a new entry.
        if (leftCount == maxNodeEntries && rightCount == maxNodeEntries) {
            return false;
        }
        // Otherwise determine which sibling to give the overflow to.
        BTreeNode targetNode = leftCount < rightCount ? leftNode : rightNode;
        // Move half of the free space of the target node, counting the new entry.
        int splitSize = maxNodeEntries + 1 - targetNode.getNumEntries();
        // Divide and round down.
        int numToMove = (splitSize) / 2;
        // The target is always below maxNodeEntries, so at least one entry moves. With
        // maxNodeEntries 10 and a target holding 6 entries, splitSize is 5 and 2 entries move.
        // numToMove is 1 only when the target holds 8 or 9 entries, and the emptier sibling takes
        // the overflow, the right one on a tie.
        if (numToMove == 1 && targetNode == rightNode && index == maxNodeEntries) {
            // Normally we would shift a single entry to the right node, but
            // the new value would be that entry.
            // Switch to inserting into the right node.
            node = rightNode;
            ++parentIndex;
            index = 0;
        }
        else if (numToMove == 1 && targetNode == leftNode && index == 0) {
            // Normally we would shift a single entry to the left node, but
            // the new value would be that entry.
            // Switch to inserting into the left node.
            node = leftNode;
            --parentIndex;
            index = leftNode.getNumEntries();
        }
        else if (targetNode == leftNode) {
            // Move entries from the node being balanced to the left node.
            node.moveEntries(this, 0, leftNode, leftNode.getNumEntries(), numToMove);
            // Update parent and insert into the target leaf node.
            parent.updateKey(this, parentIndex, node);
            // Positions in this node drop by the number of entries moved away. With numToMove 2,
            // index 1 becomes -1. If the left node now holds 8 entries, that maps to index 7
            // there, between the moved entries.
            index -= numToMove;
            if (index < 0) {
                // Target index is now in the left node.
                node = leftNode;
                --parentIndex;
                index += leftNode.getNumEntries();
            }
        }
        else {
            // Move entries from the node being balanced to the right node.
            node.moveEntries(this, node.getNumEntries() - numToMove, rightNode, 0, numToMove);
            // Update parent and insert into the target leaf node.
            parent.updateKey(this, parentIndex + 1, rightNode);
            // This node keeps maxNodeEntries - numToMove entries. With 10 and 2 it keeps 8, so
            // index 8 appends here and index 9 becomes index 1 in the right node.
            if (index > maxNodeEntries - numToMove) {
                // Target index is now in the right node.
                node = rightNode;
                ++parentIndex;
                index = index + numToMove - maxNodeEntries;
            }
        }
        odiAssert(index >= 0, "Bad index");
        odiAssert(node.insert(this, key, ref, index), "Insert failed");
        // An entry inserted at position 0 becomes the node's smallest key, so the parent's key for
        // the node is refreshed.
        if (index == 0) {
            parent.updateKey(this, parentIndex, node);
        }
        return true;
    }

    /**
     * Splits a full node by moving its upper half into a newly allocated
     * node, then inserts the entry into the proper one of the two nodes.
     */
    private BTreeNode insertSplit(BTreeNode parent, int parentIndex, BTreeNode node, byte[] key, ObjectReference ref, int index) {
        ObjectStore.dirty(this);
        boolean isLeaf = node.getIsLeaf();
        // A split leaf yields a leaf. A split non-leaf yields a non-leaf whose children are of the
        // same kind as this node's first child.
        BTreeNode newNode = allocateNode(isLeaf, isLeaf ? false : node.getChildNode(this, 0).getIsLeaf());
        // Move the upper half of the entries, rounded down, to the new node.
        int numToMove = maxNodeEntries / 2;
        // The node keeps maxNodeEntries - maxNodeEntries / 2 entries, so with 9 it keeps 5 and the
        // new node gets 4. An index equal to the kept count is an append and goes to position 0 of
        // the new node.
        node.moveEntries(this, maxNodeEntries - numToMove, newNode, 0, numToMove);
        int newSize = node.getNumEntries();
        if (index >= newSize) {
            // Compute insert node and index if we are adding to the new node.
            node = newNode;
            ++parentIndex;
            index -= newSize;
        }
        odiAssert(index >= 0, "Bad index");
        odiAssert(node.insert(this, key, ref, index), "Insert failed");
        // Check if we have now inserted to the 0th entry, and need to update the parent
        if (parent != null) {
            // The new node's key is not set in the parent here. The caller inserts it into the
            // parent by its first key, or builds a new top for it.
            if (index == 0 && node != newNode) {
                parent.updateKey(this, parentIndex, node);
            }
        }
        return newNode;
    }

    /**
     * Performs a recursive remove operation.
     * @param parent the parent of this node
     * @param parentIndex where this node is in the parent
     * @param node the node to remove from
     * @param key the key
     * @param allowDuplicates also match the object reference
     * @param ref the object reference
     * @param returnValue return the removed value
     * @exception BTreeEntryNotFoundException if the key was not found
     * @return the removed value, or null if not requested
     */
    private Object remove(BTreeNode parent, int parentIndex, BTreeNode node, byte[] key, boolean allowDuplicates, ObjectReference ref, boolean returnValue) throws BTreeEntryNotFoundException {
        // Compute delete position.
        int index = node.find(this, key, allowDuplicates, ref, node.getIsLeaf() ? 2 : 1);
        if (index < 0) {
            if (node.getIsLeaf()) {
                throw new BTreeEntryNotFoundException();
            } else {
                // The key is before the first entry: try the first child, which
                // throws if the key is not there.
                index = 0;
            }
        }
        Object result = null;
        if (node.getIsLeaf()) {
            if (returnValue) {
                result = node.getValue(this, index);
            }
        } else {
            BTreeNode childNode = node.getChildNode(this, index);
            // Remember whether the key sorts at or before this entry's key,
            // in which case the entry's key is updated after the removal.
            int temp = node.compareKey(this, key, index);
            // The comparison is made before descending, because the recursive call may rewrite
            // this entry's key through updateKey. A key at or before this entry may have been the
            // child's first key.
            boolean updateKey = (temp <= 0);
            // Descend recursively.
            result = remove(node, index, childNode, key, allowDuplicates, ref, returnValue);
            if (updateKey) {
                node.updateKey(this, index, childNode);
            }
            // A child must keep at least maxNodeEntries / 2 entries. With 10, a child left with 4
            // entries underflows and one with 5 does not.
            if (childNode.getNumEntries() >= maxNodeEntries / 2) {
                return result;
            }
            if (isSizeMaintainedInternal()) {
                ObjectStore.dirty(this);
                ++underflows;
            }
            int underflowIndex = underflowRebalance(node, index, childNode);
            if (underflowIndex < 0) {
                // Nodes were rebalanced: no further work needed.
                return result;
            }
            // Nodes are to be merged.
            BTreeNode sibling = node.getChildNode(this, underflowIndex);
            // A left sibling takes the entries at its end. A right sibling takes them at its
            // start, which changes its first key, so its key in the parent is refreshed.
            boolean newLoc = (underflowIndex < index);
            // Move all entries of the child to the end of a left sibling or
            // the start of a right sibling.
            childNode.moveEntries(this, 0, sibling, newLoc ? sibling.getNumEntries() : 0, childNode.getNumEntries());
            // Update parent re new entry in merged child node.
            if (!newLoc) {
                node.updateKey(this, underflowIndex, sibling);
            }
        }
        // This is reached for a leaf entry or, after a merge, for the entry of the emptied child.
        // A rebalance has already returned.
        node.remove(this, index);
        // If the 0th entry was removed, the parent's key for this node must be updated.
        if (parent != null) {
            if (index == 0) {
                parent.updateKey(this, parentIndex, node);
            }
        }
        // A non-leaf top node with a single child is replaced by that child.
        if (parent == null && node.getNumEntries() == 1 && ! node.getIsLeaf()) {
            ObjectStore.dirty(this);
            ++heightDecreases;
            BTreeNode temp = node.getChildNode(this, 0);
            // deallocateNode(top) acts on this node before top is replaced by its only child.
            // heightDecreases is counted even when the size is not maintained.
            deallocateNode(top);
            top = temp;
        }
        return result;
    }

    /**
     * Performs rebalancing among the three nodes. The number of moved
     * BTree entries is rounded up to nearest integer. The dirty method
     * is performed on necessary objects before they may be updated.
     * @param parent the parent node
     * @param branchIndex the index of the child node that had underflow
     * @param node the node to rebalance
     * @return possible node to merge with, -1 if nodes were rebalanced
     * @see #insertRebalance
     */
    private int underflowRebalance(BTreeNode parent, int branchIndex, BTreeNode node) {
        ObjectStore.dirty(this);
        // Check to see if we can rebalance with one of the siblings.
        BTreeNode leftNode = null;
        // A missing sibling counts as 0 entries. It therefore can neither give entries nor be
        // picked for a merge while the other sibling exists.
        int leftCount = 0;
        if (branchIndex != 0) {
            leftNode = parent.getChildNode(this, branchIndex - 1);
            leftCount = leftNode.getNumEntries();
        }
        BTreeNode rightNode = null;
        int rightCount = 0;
        if (branchIndex != parent.getNumEntries() - 1) {
            rightNode = parent.getChildNode(this, branchIndex + 1);
            rightCount = rightNode.getNumEntries();
        }
        // Rebalance if any sibling has more than the minimum number of entries.
        int minNodeEntries = maxNodeEntries / 2;
        if (leftCount > minNodeEntries || rightCount > minNodeEntries) {
            // The sibling with more entries gives, and the right one wins a tie. The count moved
            // is half the difference, rounded up. With maxNodeEntries 10, a node left with 4
            // entries and a left sibling with 8 gives (1 + 8 - 4) / 2 = 2, leaving both with 6.
            BTreeNode targetNode = leftCount > rightCount ? leftNode : rightNode;
            // Move half of the difference in entry counts, rounded up.
            int combinedEntries = (1 + targetNode.getNumEntries() - node.getNumEntries());
            int numToMove = (combinedEntries) / 2;
            // Move entries from the target node to the leaf node being balanced.
            // There are two cases to consider depending of which sibling is the
            // target node.
            if (targetNode == leftNode) {
                // Move to the beginning of the node being balanced.
                leftNode.moveEntries(this, leftNode.getNumEntries() - numToMove, node, 0, numToMove);
                // Update parent and insert into the target leaf node.
                parent.updateKey(this, branchIndex, node);
            } else {
                // Move to the end of node being balanced.
                rightNode.moveEntries(this, 0, node, node.getNumEntries(), numToMove);
                // Update parent and insert into the target leaf node.
                parent.updateKey(this, branchIndex + 1, rightNode);
            }
        } else {
            // Every node below the top has a sibling. remove replaces a non-leaf top that is left
            // with a single child by that child, and this assertion relies on it.
            odiAssert(rightCount != 0 || leftCount != 0, "No siblings");
            // Select node to merge with.
            if (rightCount == 0) {
                return branchIndex - 1;
            }
            if (leftCount == 0) {
                return branchIndex + 1;
            }
            // Merging with the smaller sibling keeps the merged node within maxNodeEntries. The
            // underflowing node has fewer than maxNodeEntries / 2 entries and neither sibling has
            // more than that. With 10 the merged node holds at most 4 + 5 = 9 entries. On a tie
            // the right sibling is used.
            return leftCount < rightCount ? branchIndex - 1 : branchIndex + 1;
        }
        return -1;
    }

    /**
     * Removes all entries from the node and deallocates its child nodes.
     * The objects referenced from the entries are <i>not</i> deleted.
     */
    private void clear(BTreeNode node) {
        ObjectStore.dirty(this);
        if (!node.getIsLeaf()) {
            for (int i = 0; i < node.getNumEntries(); ++i) {
                BTreeNode child = node.getChildNode(this, i);
                clear(child);
                deallocateNode(child);
            }
        }
        node.clear(this);
    }

    /**
     * Gets a new or reused node for the tree.
     */
    private BTreeNode allocateNode(boolean parentLeavesAreOnlyChildren, boolean isLeaf) {
        boolean isSizeMaintained = isSizeMaintainedInternal();
        if (isSizeMaintained) {
            ObjectStore.dirty(this);
            ++nodesAllocated;
        }
        // The kept node is reused only while the size is maintained and when isCompatible accepts
        // it. It is reset to zero entries before use.
        if (freeNode != null && isSizeMaintained && freeNode.isCompatible(this, parentLeavesAreOnlyChildren)) {
            BTreeNode node = freeNode;
            freeNode = null;
            node.setNumEntries((short)0);
            node.setChildrenAreLeaves(this, isLeaf);
            ++nodesAllocatedFromCache;
            return node;
        } else {
            // top.newNode needs a live top node, so code that replaces the top must allocate
            // before deallocating the old one.
            BTreeNode node = top.newNode(this, parentLeavesAreOnlyChildren, isLeaf);
            ObjectManager.migrate(node, cluster, false, pageSize);
            return node;
        }
    }

    /**
     * Initializes transient fields
     */
    private void maybeSetTransientFields() {
        if (keyBuffer != null) {
            return;
        }
        // keyBuffer doubles as the done marker, so this runs once per instance. The cached
        // typecodes come from top, which must already be set.
        keyBuffer = new byte[keySize];
        cluster = Cluster.of(this);
        om = (ObjectManager)cluster.getSession();
        usesFullLazyReferences = om.supportsFullLazyReferences();
        leafNodeAFTypecode = om.getClassAFTypeCode(top.newNodeClassName(this, true));
        nonLeafNodeAFTypecode = om.getClassAFTypeCode(top.newNodeClassName(this, false));
    }

    private void checkPersistent() {
        if (!ObjectStore.isPersistent(this)) {
            throw new ObjectNotFoundException("Attempt to use a B-tree that was created in an "
                    + "aborted transaction or after the database containing it was "
                    + "closed with retainAsTransient set to true.");
        }
    }

    /**
     * Marks the B-Tree as containing ODI peers.
     */
    private void setContainsPeers() {
        extraInt1 |= CONTAINS_PEERS;
    }

    /**
     * Returns true unless maintaining the size was turned off.
     */
    private boolean isSizeMaintainedInternal() {
        return (extraInt1 & DONT_MAINTAIN_SIZE) == 0;
    }

    /**
     * Walks the leaf level of the B-Tree to compute the size, evicting
     * leaves that were not fetched before.
     */
    private void computeSize() {
        BTreeNode child = top;
        // The walk follows the first child down to the leftmost leaf, then the leaf chain until
        // the next reference is -1.
        while (!child.getIsLeaf()) {
            child = child.getChildNode(this, 0);
        }
        size = 0;
        while (true) {
            // The state is read before getNumEntries loads the node. A negative state means this
            // walk loaded the leaf, and such leaves are evicted once counted. The last leaf stays
            // loaded because the loop breaks before the eviction.
            boolean touched = child.ODIgetState() < 0;
            size += child.getNumEntries();
            int next = child.getNextLeafRef();
            if (next == -1) {
                break;
            }
            if (touched) {
                ObjectStore.evict(child, 2);
            }
            child = resolveBTreeNodeLazyRef(next, true);
        }
    }

}
