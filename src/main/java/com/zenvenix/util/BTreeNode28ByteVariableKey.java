/*
 * Implements a B-tree node whose entries have 28-byte key slots, one int value each and one int
 * overflow-key slot each, all held in embedded arrays of the node itself. initializeContents
 * copies the three arrays out of a stored GenericObject, and flushContents writes them back at the
 * same field positions, so both must stay in step with the fields table. newNode and
 * newNodeClassName use isCompatible to pick this class or
 * BTreeNode28ByteVariableKeyFullReferences. init then fills every value and overflow slot with -1,
 * the empty marker that compareValue and setValue also use.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKey
  extends BTreeNodeVariableKey
{

  /**
   * Key storage is MAX_ENTRIES slots of 28 bytes each; the same product sizes the arrays in
   * fields, initializeContents and init.
   */
  static final int MAX_ENTRIES = computeMaxEntries(28, 4096);

  private static Field[] fields = {
                                    Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * 28),
                                    Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES),
                                    Field.createLocalLazyRefArray("overflowKeys", 1).makeEmbedded(MAX_ENTRIES)
                                  };

  /**
   * One int per entry: -1 when there is no value, otherwise the referenced object's cluster
   * offset.
   */
  private int[] values;

  private static final ClassInfo classInfo = ClassInfo.register (ClassInfo.getDynamic("com.zenvenix.util.BTreeNode28ByteVariableKey", fields));

  /********************************************************************************/

  public BTreeNode28ByteVariableKey(ClassInfo info)
  {
  }

  BTreeNode28ByteVariableKey()
  {
  }

  /**
   * Loads the embedded key, value and overflow key arrays from the stored object.
   */
  public void initializeContents(GenericObject g)
  {
    super.initializeContents(g);

    setKeysInternal((byte[])g.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * 28]));
    // Field positions 1, 2 and 3 follow the keys, values and overflowKeys order of fields, and the
    // fresh arrays passed in give the expected lengths.
    values = (int[])g.getEmbeddedLocalLazyRefArrayField(2, classInfo, new int[MAX_ENTRIES]);
    setOverflowKeysInternal((int[])g.getEmbeddedLocalLazyRefArrayField(3, classInfo, new int[MAX_ENTRIES]));
  }

  public void flushContents(GenericObject g)
  {
    super.flushContents(g);

    g.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    g.setEmbeddedLocalLazyRefArrayField(2, values, classInfo);
    g.setEmbeddedLocalLazyRefArrayField(3, getOverflowKeysInternal(), classInfo);
  }

  public void clearContents()
  {
    super.clearContents();
    // Of the three arrays, values is the only one this class holds in its own field, so it is
    // released here.
    values = null;
  }

  /******************************************************************************************/
  // package local init API
  /******************************************************************************************/

  protected BTreeNode newNode(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    BTreeNode result;

    if (isCompatible(btree, usesFullLazyRefs)) {
      result = new BTreeNode28ByteVariableKey();
    } else {
      result = new BTreeNode28ByteVariableKeyFullReferences();
    }

    return result.init(btree, usesFullLazyRefs, isLeaf);
  }

  protected String newNodeClassName(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    if (isCompatible(btree, usesFullLazyRefs)) {
      return "com.zenvenix.util.BTreeNode28ByteVariableKey";
    } else {
      return "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences";
    }
  }

  protected boolean isCompatible(BTreeImpl btree, boolean usesFullLazyRefs)
  {
    // False only when usesFullLazyRefs and the tree's own setting are both true. For example,
    // (true, true) sends newNode to the full-references class, while usesFullLazyRefs false keeps
    // this class whatever the tree uses.
    return (!usesFullLazyRefs || !btree.usesFullLazyReferences());
  }

  protected BTreeNode init(BTreeImpl btree, boolean usesFullLazyRefs, boolean isLeaf)
  {
    super.init(btree, usesFullLazyRefs, isLeaf);

    setKeysInternal(new byte[MAX_ENTRIES * 28]);
    int[] keys = new int[MAX_ENTRIES];
    for (int i = 0; i < MAX_ENTRIES; i++) {
      // -1 marks an unused overflow-key slot, the same marker init writes into values below.
      keys[i] = -1;
    }
    setOverflowKeysInternal(keys);
    values = new int[MAX_ENTRIES];
    for (int i = 0; i < MAX_ENTRIES; i++) {
      values[i] = -1;
    }

    return this;
  }

  /******************************************************************************************/
  // package local public API
  /******************************************************************************************/

  protected void copyValues(BTreeImpl btree, int srcIndex, BTreeNode dst, int dstIndex, int count)
  {
    // The cast requires dst to be this same class, so both nodes share the int value layout.
    System.arraycopy(values, srcIndex, ((BTreeNode28ByteVariableKey) dst).values, dstIndex, count);
  }

  protected void nullValues(BTreeImpl btree, int start, int n)
  {
    int end = start + n;
    for (int i = start; i < end; i++) {
      values[i] = -1;
    }
  }

  protected boolean compareValue(BTreeImpl btree, int index, ObjectReference ref)
  {
    if (ObjRefUtils.isNull(ref)) {
      return (values[index] == -1);
    } else {
      // A stored value matches only when its int equals the reference's cluster offset, computed
      // the same way setValue computes it.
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
      // Leaf slots hold object references that are resolved through the tree; inner nodes return
      // the child node at that index instead.
      return btree.resolveLazyRef(values[index]);
    } else {
      return getChildNode(btree, index);
    }
  }

  protected void setValue(BTreeImpl btree, int index, ObjectReference value)
  {
    // The node is marked changed before its value slot is overwritten.
    dirty();
    values[index] = (ObjRefUtils.isNull(value)) ? -1 : value.getPlacement().getClusterOffset(value.getLocation());
  }

}
