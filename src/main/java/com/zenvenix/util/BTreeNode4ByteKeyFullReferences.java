package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/**
 * This BTreeNode implementation supplies the leaf node behavior for a variant of
 * the {@link BTree} class with the following characteristics:
 * <UL>
 * <li>Keys are exactly 4 bytes.</li>
 * <li>The value of each key is a reference to exactly one object (not an array)</li>
 * </UL>
 * <P>
 * These characteristics imply a BTree that:
 * <OL>
 *     <li>Has leaf nodes that store full interobject references to values.</li>
 *     <li>Has non-leaf nodes of type {@link BTreeNode4ByteKey}.</li>
 * </OL>
 */
public final class BTreeNode4ByteKeyFullReferences extends BTreeNode {

    /**
     * See {@link BTreeNode#computeMaxEntries}.
     */
    static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(4, 4096);
    /* Description of the persistent fields: the embedded keys and the
       embedded full lazy references to the values. */
    private static Field[] fields = new Field[] {
            Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 4),
            Field.createFullLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES),
    };
    /* The registered ClassInfo describing the persistent fields of this class. */
    private static final ClassInfo classInfo = ClassInfo.register( ClassInfo.getDynamic("com.zenvenix.util.BTreeNode4ByteKeyFullReferences", fields));

    // Cache for values Field offset.
    private static int valuesOffset = -1;

    /**
     *  Create an instance of the <code>BTreeNode4ByteKeyFullReferences</code>.
     *  The constructor allows for instances of the <code>BTreeNode4ByteKeyFullReferences</code> to be
     *   persisted by an <code>ObjectStore</code>.
     * @param ci        The {@link ClassInfo classInfo}.
     */
    public BTreeNode4ByteKeyFullReferences(ClassInfo ci) {
    }

    /**
     *  This is the contructor used when using the {@link BTreeNode#newNode newNode} method
     *   to create an instance of the <code>BTreeNode4ByteKeyFullReferences</code>.
     */
    BTreeNode4ByteKeyFullReferences() {}

    /**
     * initializeContents is called automatically when a stored object is read in.
     * @param cache                     The generic object holding the stored contents.
     */
    @Override
    public void initializeContents(GenericObject cache) {
        // The superclass restores its own state before this class fills in the keys.
        super.initializeContents(cache);
        // Only the keys are held in memory. No values array is kept, because each value is read
        // and written by byte offset through the btree's ObjectManager. Field 1 is the keys field.
        setKeysInternal((byte[]) cache.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * 4]));
    }

    /**
     * Write the in-memory contents back to the stored object.
     * @param map                   The generic object receiving the contents.
     */
    @Override
    public void flushContents(GenericObject map) {
        super.flushContents(map);
        // Only the keys are flushed, since this class never holds the values in a Java array.
        map.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    }

    /**
     * Create a new node of the appropriate type (non-leaf or leaf) and initialize it.
     * @return The new node instance.
     */
    @Override
    protected BTreeNode newNode(BTreeImpl btree, boolean isLeaf, boolean isNewNode) {
        BTreeNode node;
        // This class serves only leaves, so a non-leaf node is always a BTreeNode4ByteKey.
        if (!isLeaf) {
            node = new BTreeNode4ByteKey();
        } else {
            node = new BTreeNode4ByteKeyFullReferences();
        }
        return node.init(btree, isLeaf, isNewNode);
    }

    /**
     * Return the class name of the BTreeNode to create.
     * @return The class name of the node instance.
     */
    @Override
    protected String newNodeClassName(BTreeImpl btree, boolean isLeaf) {
        // This must name the same class that newNode creates for the same isLeaf.
        return isLeaf
                ? "com.zenvenix.util.BTreeNode4ByteKeyFullReferences"
                : "com.zenvenix.util.BTreeNode4ByteKey";
    }

    /**
     * Check if this node type, either a non-leaf or a leaf, is compatible with the BTree
     * parameters.  If not, a new node will be created by the newNode method when necessary.
     * @return True if this node is compatible with the BTree.
     */
    @Override
    protected boolean isCompatible(BTreeImpl btree, boolean isLeaf) {
        // Any non-leaf request is incompatible, which sends the caller to newNode for a
        // BTreeNode4ByteKey.
        return isLeaf;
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

        // The keys buffer holds MAX_ENTRIES keys of 4 bytes each. Entry i starts at byte i * 4.
        setKeysInternal(new byte[MAX_ENTRIES * 4]);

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
        // Get the position of values offset.
        int valuesOffset = getValuesOffset();                        
        
        // Copy the full lazy references values.
        btree.om.copyFullLazyReferences(this, valuesOffset + (from * 4), dest, valuesOffset + (to * 4), nEntries); 
    }
    
    /**
     * Delete values starting from the specified values index.
     * @param btree                     The BTreeImpl btree.
     * @param from                      The from index in the values array.
     * @param nEntries                  The number of entries to delete or set to null value.
     */
    @Override
    protected void nullValues(BTreeImpl btree, int from, int nEntries) {   
        
        // Nullify the full lazy references values.
        btree.om.nullFullLazyReferences(this, getValuesOffset() + (from * 4), nEntries);        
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
        
        // Get the position of values offset.
        int off = getValuesOffset() + (index * 4);
        
        // Call the btree's object manager to do the actual comparison.
        return btree.om.compareFullLazyReference(this, off, cmpRef);
    }
    
    /**
     * Leaf nodes have no non-leaf lazy value; this always throws.
     */
    @Override
    protected int getNonLeafLazyValue(BTreeImpl btree, int index){
        // Non-leaf entries are never stored in this class, so reaching this is an internal error.
        throw new FatalInternalException("Leaf node");
    }

    /**
     * Return the object stored at the given index in the values array.
     * @param btree                     The btree containing this node.
     * @param index                     The index of the value.
     */
    @Override
    protected Object getValue(BTreeImpl btree, int index) {
        // The node is fetched before its stored reference is read at the computed offset.
        fetch();
        
        // Each reference slot is taken as 4 bytes past the start of the values field, so index 3
        // lies at valuesOffset + 12.
        int off = getValuesOffset() + (index * 4);
        
        // The last argument is true only when the btree does not contain peers.
        return btree.om.getFullLazyRef(this, off, !btree.getContainsPeers());
    }

    /**
     * Set the value corresponding to an object reference at the given index. 
     * @param btree                     The BTree.
     * @param index                     The index of the entry in the node
     * @param value                     The object to set as value of entry.
     */
    @Override
    protected void setValue(BTreeImpl btree, int index, ObjectReference value) {
        // The node is marked dirty before its stored reference changes, so the change counts as a
        // modification of this node.
        dirty();
        
        // Set the value.
        int off = getValuesOffset() + (index * 4);
        // The slot offset is computed the same way as in getValue and compareValue, so all three
        // address the same entry.
        btree.om.setFullLazyRef(this, off, value);        
    }
    
    // Compute the position of values offset.
    private int getValuesOffset() {
        // valuesOffset is static and shared by every instance. It is computed once, from the first
        // node that asks, and -1 means not yet computed. All instances are registered with the
        // same fields, so one offset serves them all.
        if (valuesOffset < 0) {
            valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
        }        
        
        return valuesOffset;
    }
    
}
