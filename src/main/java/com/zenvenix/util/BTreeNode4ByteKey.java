/*
 * Implements a B-tree node with fixed 4-byte keys and one int value per entry, both held in
 * embedded arrays of the node itself and with no overflow keys. initializeContents reads the keys
 * and values from a stored GenericObject, and flushContents writes them back at the same field
 * positions. newNode and newNodeClassName use isCompatible to choose this class or
 * BTreeNode4ByteKeyFullReferences. init fills every value slot with -1, the empty marker that
 * compareValue and setValue share.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode4ByteKey
  extends BTreeNode
{

  /**
   * MAX_ENTRIES is derived from the 4-byte key size and 4096, and the keys array gets MAX_ENTRIES
   * * 4 bytes.
   */
  static final int MAX_ENTRIES = computeMaxEntries(4, 4096);

  private static Field[] fields = {
                                    Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 4),
                                    Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
                                  };

  /**
   * One int per entry: -1 when empty, otherwise a cluster offset as written by setValue.
   */
  private int[] values;

  private static final ClassInfo classInfo = ClassInfo.register (ClassInfo.getDynamic("com.zenvenix.util.BTreeNode4ByteKey", fields));

  /********************************************************************************/

  public BTreeNode4ByteKey(ClassInfo info)
  {
  }

  BTreeNode4ByteKey()
  {
  }

  /**
   * Loads the embedded key and value arrays from the stored object.
   */
  public void initializeContents(GenericObject g)
  {
    super.initializeContents(g);

    setKeysInternal((byte[])g.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * 4]));
    // Positions 1 and 2 follow the keys, values order of fields, so reordering fields would break
    // loading and flushing.
    values = (int[])g.getEmbeddedLocalLazyRefArrayField(2, classInfo, new int[MAX_ENTRIES]);
  }

  public void flushContents(GenericObject g)
  {
    super.flushContents(g);

    g.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    g.setEmbeddedLocalLazyRefArrayField(2, values, classInfo);
  }

  public void clearContents()
  {
    super.clearContents();
    values = null;
  }

  /******************************************************************************************/
  // package local init API
  /******************************************************************************************/

  protected BTreeNode newNode(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    BTreeNode result;

    if (isCompatible(btree, usesFullLazyRefs)) {
      result = new BTreeNode4ByteKey();
    } else {
      result = new BTreeNode4ByteKeyFullReferences();	
    }

    return result.init(btree, usesFullLazyRefs, isLeaf);
  }
  
  protected String newNodeClassName(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    if (isCompatible(btree, usesFullLazyRefs)) {
      return "com.zenvenix.util.BTreeNode4ByteKey";
    } else {
      return "com.zenvenix.util.BTreeNode4ByteKeyFullReferences";	
    }
  }
  
  protected boolean isCompatible(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    // False only when both the requested setting and the tree's own use full lazy references.
    // (true, true) gives the full-references class, and any call with usesFullLazyRefs false gives
    // this one.
    return (!usesFullLazyRefs || !btree.usesFullLazyReferences());
  }

  protected BTreeNode init(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    super.init(btree, usesFullLazyRefs, isLeaf);

    setKeysInternal(new byte[MAX_ENTRIES * 4]);
    values = new int[MAX_ENTRIES];
    for (int i = 0; i < MAX_ENTRIES; i++) {
      // -1 is the empty value that compareValue matches against a null reference.
      values[i] = -1;
    }

    return this;
  }

  /******************************************************************************************/
  // package local public API
  /******************************************************************************************/

  protected void copyValues(BTreeImpl btree, int srcIndex, BTreeNode dst, int dstIndex, int count)
  {
    // dst must be a BTreeNode4ByteKey, or the cast throws before any value is copied.
    System.arraycopy(values, srcIndex, ((BTreeNode4ByteKey) dst).values, dstIndex, count);
  }

  protected void nullValues(BTreeImpl btree, int start, int n)
  {
    int end = start + n;
    // Clears slots start through start + n - 1, so start + n must not exceed MAX_ENTRIES.
    for (int i = start; i < end; i++) {
      values[i] = -1;
    }
  }

  protected boolean compareValue(BTreeImpl btree, int index, ObjectReference ref)
  {
    if (ObjRefUtils.isNull(ref)) {
      return (values[index] == -1);
    } else {
      // Matches only when the slot holds the same cluster offset that setValue would store for
      // ref.
      return (values[index] == ref.getPlacement().getClusterOffset(ref.getLocation()));
    }
  }

  protected int getNonLeafLazyValue(BTreeImpl btree, int index)
  {
    return values[index];
  }

  protected Object getValue(BTreeImpl btree, int index)
  {
    if (getIsLeaf()) {
      // Leaf slots are resolved to objects by the tree; inner nodes yield the child node at that
      // index instead.
      return btree.resolveLazyRef(values[index]);
    } else {
      return getChildNode(btree, index);
    }
  }

  protected void setValue(BTreeImpl btree, int index, ObjectReference value)
  {
    dirty();
    // The node is marked dirty before the slot changes; a null reference is stored as -1.
    values[index] = (ObjRefUtils.isNull(value)) ? -1 : value.getPlacement().getClusterOffset(value.getLocation());
  }

}
