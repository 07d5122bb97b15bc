package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

/**
 * This BTreeNode implementation supplies the behavior for a variant of the
 * {@link BTree} class with the following characteristics:
 * <UL>
 * <li>Keys are exactly 8 bytes.</li>
 * <li>The value of each key is a reference to exactly one object (not an array)</li>
 * </UL>
 * <P>
 * These characteristics imply a BTree that:
 * <OL>
 *     <li>Has leaf nodes that store local interobject references to values, unless the
 *         BTree uses full lazy references, in which case
 *         {@link BTreeNode8ByteKeyFullReferences} leaf nodes are used.</li>
 *     <li>(Currently) has internal keys that are 8 bytes</li>
 * </OL>
 */
public final class BTreeNode8ByteKey extends BTreeNode {

    /**
     * The values. Each element is either a local lazy reference to a value object
     * (in a leaf node) or a handle to a child node (in a non-leaf node); -1 means null.
     */
    private int[] values;

    /**
     * See {@link BTreeNode#computeMaxEntries}.
     */
    static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(8, 4096);
    /* Description of the persistent fields: the embedded keys and the
       embedded local lazy references to the values. */
    private static Field[] fields = new Field[] {
            Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 8),
             Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
    };
    /* The registered ClassInfo describing the persistent fields of this class. */

    private static final ClassInfo classInfo = ClassInfo.register( ClassInfo.getDynamic("com.zenvenix.util.BTreeNode8ByteKey", fields));

    /**
     *  Create an instance of the <code>BTreeNode8ByteKey</code>.
     *  This constructor allows for <code>BTreeNode8ByteKey</code> to be persisted by an <code>ObjectStore</code>.
     * @param ci       The {@link ClassInfo classInfo}.
     */
    public BTreeNode8ByteKey(ClassInfo ci) {
    }

    /**
     *  This is the constructor used by the {@link BTreeNode#newNode newNode} method
     *   to create an instance of the <code>BTreeNode8ByteKey</code>.
     */
    BTreeNode8ByteKey() {}

    /**
     * initializeContents is called automatically when a stored object is read in.
     * @param object                     The generic object holding the stored contents.
     */
    @Override
    public void initializeContents(GenericObject object) {
        super.initializeContents(object);
        setKeysInternal((byte[]) object.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * 8]));
        // Values are held in memory as one int per entry, with -1 meaning null. Field 2 is the
        // values field and field 1 the keys field.
        values = (int[])object.getEmbeddedLocalLazyRefArrayField(2, classInfo, new int[MAX_ENTRIES]);
        
    }

    /**
     * Write the in-memory contents back to the stored object.
     * @param map                   The generic object receiving the contents.
     */
    @Override
    public void flushContents(GenericObject map) {
        super.flushContents(map);
        map.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
        // Values are flushed along with the keys, because this class keeps them in a Java array
        // rather than in the stored object.
        map.setEmbeddedLocalLazyRefArrayField(2, values, classInfo);
    }

    /**
     * Release the in-memory values.
     */
    @Override
    public void clearContents() {
        super.clearContents();
        // The values array is dropped with the rest of the contents and is rebuilt by
        // initializeContents on the next read.
        values = null;
    }

    /**
     * Create a new node of the appropriate type (non-leaf or leaf) and initialize it.
     * @return The new node instance.
     */
    @Override
    protected BTreeNode newNode(BTreeImpl btree, boolean isLeaf, boolean isNewNode) {
        BTreeNode node;
        // The choice follows isCompatible. Non-leaf nodes, and leaves of a btree without full lazy
        // references, use this class; all other leaves use BTreeNode8ByteKeyFullReferences.
        if (isCompatible(btree, isLeaf)) {
            node = new BTreeNode8ByteKey();
        } else {
            node = new BTreeNode8ByteKeyFullReferences();
        }
        return node.init(btree, isLeaf, isNewNode);
    }

    /**
     * Return the class name of the BTreeNode to create.
     * @return The class name of the node instance.
     */
    @Override
    protected String newNodeClassName(BTreeImpl btree, boolean isLeaf) {
        // This must return the class that newNode creates for the same arguments.
        return isCompatible(btree, isLeaf)
                ? "com.zenvenix.util.BTreeNode8ByteKey"
                : "com.zenvenix.util.BTreeNode8ByteKeyFullReferences";
    }

    /**
     * Check if this node type, either a non-leaf or a leaf, is compatible with the BTree
     * parameters.  If not, a new node will be created by the newNode method when necessary.
     * @return True if this node is compatible with the BTree.
     */
    @Override
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        // It's compatible if it's not a leaf node or if it's a leaf node but doesn't
        // need to support full object references.
        return !isLeaf || !btree.usesFullLazyReferences();
    }

    /**
     * Initialize this node.
     * @param btree The BTreeImpl that references this node.
     * @param isLeaf True if the node is a leaf.
     * @param isNewNode True if the node is newly created.
     */
    @Override
    protected BTreeNode init(BTreeImpl btree, boolean isLeaf, boolean isNewNode) {
        super.init(btree, isLeaf, isNewNode);

        // The keys buffer holds MAX_ENTRIES keys of 8 bytes each. Entry i starts at byte i * 8.
        setKeysInternal(new byte[MAX_ENTRIES * 8]);
        // A new int array reads as 0, so every slot is set to -1, the null marker used by
        // nullValues, compareValue and setValue.
        values = new int[MAX_ENTRIES];
        // Initialize all values to null
        for (int i = 0; i < MAX_ENTRIES; ++i) values[i] = -1;

        return this;
    }

    /**
     * Copy values from one node to another.
     * @param btree                     The <code>BTreeImpl</code> btree.
     * @param from                      The from index in the values array of this node.
     * @param dest                      The destination node.
     * @param to                        The to index in the values array of the destination node.
     * @param nEntries                  The number of entries
     */
    @Override
    protected void copyValues(BTreeImpl btree, int from, BTreeNode dest, int to, int nEntries) {
        // The cast requires dest to be a BTreeNode8ByteKey. A full-reference leaf has no values
        // array to copy into.
        BTreeNode8ByteKey destNode = (BTreeNode8ByteKey) dest; 
        // System.arraycopy copies as if through a temporary array, so overlapping ranges within
        // the same node are moved correctly.
        System.arraycopy(values, from, destNode.values, to, nEntries); 
    }
    
    /**
     * Delete values starting from the specified values index.
     * @param btree                     The BTreeImpl btree.
     * @param from                      The from index in the values array.
     * @param nEntries                  The number of entries to delete or set to null value.
     */
    @Override
    protected void nullValues(BTreeImpl btree, int from, int nEntries) { 
        // count is an exclusive end: from 2 with nEntries 3 clears slots 2, 3 and 4.
        int count = from + nEntries;        
        // Nullify the values.
        for (int i = from; i < count; i++) {
            values[i] = -1;            
        }                            
    }

    /**
     * Compare the value at the given index with the value corresponding to the object reference
     * which id is given.
     * @param btree                     The BTreeImpl.
     * @param index                     The index within the keys array.
     * @param cmpRef                    The reference to the object to compare.
     */
    @Override
    protected boolean compareValue(BTreeImpl btree, int index, ObjectReference cmpRef) {
        // A null reference matches only an empty slot holding -1.
        if (ObjRefUtils.isNull(cmpRef)) {
            return (values[index] == -1);
        }
        
        // Otherwise the slot must hold the cluster offset of the reference's location, the same
        // encoding that setValue stores.
        return (values[index] == cmpRef.getPlacement().getClusterOffset(cmpRef.getLocation()));
    }
    
    /**
     * Return the lazy value handle for the linked non-leaf node.
     * The caller must ensure that this is in fact being called on a non-leaf node.
     */
    @Override
    protected int getNonLeafLazyValue(BTreeImpl btree, int index) {
        // There is no leaf check here; in a leaf the slot holds a value reference instead of a
        // child handle.
        return values[index];
    }

    /**
     * Return the object stored at the given index in the values array.
     * @param btree                     The btree containing this node.
     * @param index                     The index of the value.
     */
    @Override
    protected Object getValue(BTreeImpl btree, int index) {
        // Leaf slots resolve to value objects, while non-leaf slots resolve to child nodes.
        if (getIsLeaf()) return btree.resolveLazyRef(values[index]);
        else             return getChildNode(btree, index);
    }

    /**
     * Set the value corresponding to an object reference at the given index. 
     * @param btree                     The BTree.
     * @param index                     The index of the entry in the node
     * @param objectRef                 The object to set as value of entry.
     */
    @Override
    protected void setValue(BTreeImpl btree, int index, ObjectReference objectRef) {
        dirty();
        // A null reference is stored as -1; otherwise the slot stores the cluster offset of the
        // object's location. compareValue depends on this same encoding.
        values[index] = (ObjRefUtils.isNull(objectRef) ? -1
                : objectRef.getPlacement().getClusterOffset(objectRef.getLocation()));
    }
    
}
