/*
 * Implements the 28-byte-key B-tree node variant whose per-entry values are full lazy references
 * handled by the object manager rather than held in a Java int array. Only the keys and overflow
 * keys pass through initializeContents and flushContents. Every value access goes through btree.om
 * at a byte offset: the cached start of the values field plus four bytes per entry. newNode and
 * newNodeClassName choose this class only when usesFullLazyRefs is true, and otherwise the
 * local-reference BTreeNode28ByteVariableKey. init marks every overflow-key slot with -1.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKeyFullReferences
  extends com.zenvenix.util.BTreeNodeVariableKey
{

  static final int MAX_ENTRIES = computeMaxEntries(28, 4096);

  private static Field[] fields = {
                                    Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 28),
                                    Field.createFullLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES),
                                    Field.createLocalLazyRefArray("overflowKeys", 1).makeEmbedded(MAX_ENTRIES)
                                  };

  /**
   * Values are declared as a full lazy reference array, which is why this class has no values
   * field of its own.
   */
  private static final ClassInfo classInfo = ClassInfo.register (ClassInfo.getDynamic("com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences", fields));

  /********************************************************************************/

  public BTreeNode28ByteVariableKeyFullReferences(ClassInfo info)
  {
  }

  BTreeNode28ByteVariableKeyFullReferences()
  {
  }

  /**
   * Loads the embedded key and overflow key arrays from the stored object.
   */
  public void initializeContents(GenericObject g)
  {
    super.initializeContents(g);

    setKeysInternal((byte[])g.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * 28]));
    // Field position 2, the values, is skipped because the object manager reads those references
    // in place through offsets.
    setOverflowKeysInternal((int[])g.getEmbeddedLocalLazyRefArrayField(3, classInfo, new int[MAX_ENTRIES]));
  }

  public void flushContents(GenericObject g)
  {
    super.flushContents(g);

    g.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    g.setEmbeddedLocalLazyRefArrayField(3, getOverflowKeysInternal(), classInfo);
  }

  /******************************************************************************************/
  // package local init API
  /******************************************************************************************/

  protected BTreeNode newNode(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    BTreeNode result;

    if (isCompatible(btree, usesFullLazyRefs)) {
      result = new BTreeNode28ByteVariableKeyFullReferences();
    } else {
      result = new BTreeNode28ByteVariableKey();
    }

    return result.init(btree, usesFullLazyRefs, isLeaf);
  }

  protected String newNodeClassName(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    if (isCompatible(btree, usesFullLazyRefs)) {
      return "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences";
    } else {
      return "com.zenvenix.util.BTreeNode28ByteVariableKey";
    }
  }

  protected boolean isCompatible(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    // Unlike the local variant, this ignores the tree's own setting: usesFullLazyRefs false always
    // yields the local-reference class.
    return usesFullLazyRefs;
  }

  protected BTreeNode init(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    super.init(btree, usesFullLazyRefs, isLeaf);

    setKeysInternal(new byte[MAX_ENTRIES * 28]);
    int[] keys = new int[MAX_ENTRIES];
    for (int i = 0; i < MAX_ENTRIES; i++) {
      keys[i] = -1;
    }
    setOverflowKeysInternal(keys);

    return this;
  }

  /******************************************************************************************/
  // package local public API
  /******************************************************************************************/

  protected void copyValues(BTreeImpl btree, int srcIndex, BTreeNode dst, int dstIndex, int count)
  {
    int offset = getValuesOffset();
    // Each value slot is four bytes wide, so copying from srcIndex 2 starts at offset + 8 in this
    // node, and the destination uses the same base offset plus dstIndex * 4.
    btree.om.copyFullLazyReferences(this, offset + srcIndex * 4, dst, offset + dstIndex * 4, count);
  }

  protected void nullValues(BTreeImpl btree, int start, int n)
  {
    int offset = getValuesOffset();
    // The n slots from start are cleared through the object manager instead of by writing -1 as
    // the local variants do.
    btree.om.nullFullLazyReferences(this, offset + start * 4, n);
  }

  protected boolean compareValue(BTreeImpl btree, int index, ObjectReference ref)
  {
    int offset = getValuesOffset() + index * 4;
    // Comparison is left to the object manager, which reads the stored reference at offset + index
    // * 4 and matches it against ref.
    return btree.om.compareFullLazyReference(this, offset, ref);
  }

  protected int getNonLeafLazyValue(BTreeImpl btree, int index)
  {
    // Throws on every call, so callers must never ask this node type for a raw lazy value.
    throw new FatalInternalException("Leaf node");
  }

  protected Object getValue(BTreeImpl btree, int index)
  {
    // fetch runs first so that the node's stored contents are present before the reference at the
    // computed offset is read.
    fetch();

    int offset = getValuesOffset() + index * 4;

    // The last argument is true exactly when the tree does not contain peers.
    return btree.om.getFullLazyRef(this, offset, !btree.getContainsPeers());
  }

  protected void setValue(BTreeImpl btree, int index, ObjectReference value)
  {
    dirty();

    int offset = getValuesOffset() + index * 4;
    btree.om.setFullLazyRef(this, offset, value);
  }

  /******************************************************************************************/
  // private local API
  /******************************************************************************************/

  private static int valuesOffset = -1;

  // Computes the offset of the values array once and caches it for all instances.
  private int getValuesOffset()
  {
    if (valuesOffset < 0) {
      // A negative value means not yet computed. The offset of element 0 of the full lazy
      // reference array is taken from whichever instance asks first and then reused unchanged by
      // every other instance.
      valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
    }
    return valuesOffset;
  }

}
