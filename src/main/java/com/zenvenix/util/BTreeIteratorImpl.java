package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Forward iterator over the leaf entries of a BTreeImpl. The position is a leaf node plus an index
 * that points at the entry last returned, so advance() steps first and reads second.
 */
public final class BTreeIteratorImpl<E>
  extends BTreeIterator<E>
{

  /**
   * Only set through setBtree and setNode, so that btreeRef and nodeRef always match these fields
   * for checkStale to re-resolve them.
   */
  private BTreeImpl btree;
  private ExternalReference btreeRef = new ExternalReference();
  private BTreeNode node;
  private ExternalReference nodeRef = new ExternalReference();
  /**
   * -1 means positioned before the first entry of node; the first advance() moves to entry 0.
   */
  private int index = -1;
  /**
   * Tree modification count seen at creation or at this iterator's last remove; checkStale throws
   * ConcurrentModificationException when it differs.
   */
  private int modifications;
  private boolean removed = false;
  private byte[] keyBuffer1;
  private byte[] keyBuffer2;
  private byte[] matchBuffer;
  private Transaction lastTransaction;
  private BTreeNode.KeyByteIterator currentKeyByteIterator;


  /******************************************************************************************/
  // public API
  /******************************************************************************************/

  /**
   * Returns true if the iteration has more elements. (In other words, 
   * returns true if next will not throw an exception. )
   * @return True if the iteration has more elements. (In other words, 
   * returns true if next will not throw an exception. )
   * @exception StaleEnumeratorException Underlying btree transaction is aborted or closed.
   */
  public boolean hasNext()
  {
    checkStale();
    return hasNextInternal();
  }

  /**
   * Returns the next element in the Enumeration.
   * @return The next element in the Enumeration.
   * @exception NoSuchElementException No more elements in Enumeration.
   * @exception ConcurrentModificationException Enumerated container changed during iteration.
   * @exception StaleEnumeratorException Underlying btree transaction is aborted or closed.
   */
  public E next()
  {
    advance();
    return (E) currentValue();
  }

  public byte[] currentKey(byte[] buffer)
  {
    checkValid();

    return node.getKey(btree, index, buffer);
  }

  public int compareKey(byte [] compareTo)
  {
    checkValid();

    return node.compareKey(btree, compareTo, index);
  }

  /**
   * One ByteIterator is reused and reset on each call, so an iterator returned earlier moves to
   * the current key too.
   */
  public ByteIterator currentKeyByteIterator()
  {
    checkValid();

    if (currentKeyByteIterator == null) {
      currentKeyByteIterator = node.keyByteIterator(btree, index);
    } else {
      currentKeyByteIterator.reset(node, index);
    }
    return currentKeyByteIterator;
  }

  public Object currentValue()
  {
    checkValid();

    return node.getValue(btree, index);
  }

  public void advance()
  {
    checkStale();

    if (node == null) {
      throw new java.util.NoSuchElementException ("No next element in iterator.");
    }

    index++;
    removed = false;

    if (index < node.getNumEntries()) {
      return;
    }

    // -1 marks the last leaf; moving to the next leaf restarts at entry 0.
    if (node.getNextLeafRef() != -1) {
      setNode(node.getNextLeaf(btree));
      index = 0;
    } else {
      throw new java.util.NoSuchElementException ("No next element in iterator.");
    }
  }

  public boolean advanceToSubstringMatch(String substring, boolean ignoreCase)
  {
    checkStale();

    char[] chars = substring.toCharArray();
    int numBytes = ObjectAccess.UTF8Length(chars, chars.length);

    // The buffer is reused across calls while it has exactly the encoded length, since
    // findSubstringMatch matches all of its bytes.
    if (matchBuffer == null || matchBuffer.length != numBytes) {
      matchBuffer = new byte[numBytes];
    }

    ObjectAccess.encodeString(matchBuffer, 0, chars, chars.length);

    BTreeNode node = this.node;
    int index = this.index;
    boolean found = false;

    removed = false;

    while (node != null && !found) {
      // Searching from index + 1 skips the current entry; the next leaf is searched from 0 because
      // index is set to -1.
      index = node.findSubstringMatch(btree, index + 1, matchBuffer, ignoreCase);
      if (index < node.getNumEntries()) {
        found = true;
      } else {
        node = node.getNextLeaf(btree);
        index = -1;
      }
    }

    // With no match node becomes null, so the iteration is exhausted and hasNext() returns false.
    setNode(node);
    this.index = index;

    return found;
  }

  /**
   * Removes the current entry. Because removal can reshape the tree, the next entry's key (and,
   * with duplicate keys, its value) is recorded first and the position is rebuilt afterwards with
   * reset.
   */
  public void remove()
  {
    checkValid();

    if (keyBuffer1 == null) {
      keyBuffer1 = new byte[btree.getKeySize()];
      keyBuffer2 = new byte[btree.getKeySize()];
    }
    byte[] key = node.getKey(btree, index, keyBuffer1);

    BTreeNode node = this.node;
    int index = this.index;
    ObjectReference ref = null;

    try {
      // In a duplicate-key tree the value reference picks which duplicate to remove. If the value
      // no longer exists, ref stays null and the slot is handled by key below.
      ref = (btree.getDuplicateKeys()) ? btree.om.getObjRef(node.getValue(btree, index), false) : null;
    } catch (ObjectNotFoundException e) {}

    int skippedDuplicates = 0;
    byte[] nextKey = null;
    Object nextObject = null;

    if (hasNextInternal()) {
      advance();
      nextKey = this.node.getKey(btree, this.index, keyBuffer2);
      if (btree.getDuplicateKeys()) {
        // The next value may no longer exist; then remember how many
        // duplicates precede the removed entry to restore the position.
        try {
          nextObject = this.node.getValue(btree, this.index);
        } catch (ObjectNotFoundException e) {
          // Only when the unfetchable next entry has the removed key: count the steps from just
          // before the first entry with that key to the removed entry; one step fewer after the
          // removal lands just before the next entry.
          if (compareKey(key) == 0) {
            reset(nextKey, false, null);

            while ((this.node != node || this.index != index)) {
              skippedDuplicates++;
              advance();
            }
          }
        }
      }
    }

    try {
      if (btree.getDuplicateKeys()) {
        if (ref == null) {
          // The slot is first overwritten with the tree's own reference, then removed by key and
          // that value.
          node.setValue(btree, index, btree.om.getObjRef(btree, false));
          btree.remove(key, btree);
        } else {
          btree.removeObjRef(key, ref);
        }
      } else {
        btree.removeNoReturn(key);
      }
    } catch (BTreeEntryNotFoundException e) {
      BTreeImpl.odiAssert(false, "Entry not found");
    }

    // Our own removal changed the counter; resyncing keeps the following calls from throwing
    // ConcurrentModificationException.
    modifications = btree.getModifications();

    if (nextKey == null) {
      // We deleted the last entry of the tree.
      setNode(null);
    } else {
      if (nextObject == null) {
        reset(nextKey, false, null);

        while (--skippedDuplicates > 0) {
          advance();
        }
      } else {
        // Matching the value lands exactly before the recorded next entry even among duplicates.
        reset(nextKey, btree.getDuplicateKeys(), nextObject);
      }
    }
    removed = true;

  }

  /******************************************************************************************/
  // local API
  /******************************************************************************************/

  BTreeIteratorImpl(BTreeImpl btree)
  {
    init(btree);

    // Descend through child 0 to the leftmost leaf; index stays -1.
    setNode(btree.getTop());

    while (!node.getIsLeaf()) {
      setNode(node.getChildNode(btree, 0));
    }
  }

  BTreeIteratorImpl(BTreeImpl btree, byte[] startKey)
  {
    init(btree);

    reset(startKey, false, null);
  }

  /******************************************************************************************/
  // private API
  /******************************************************************************************/

  private void init(BTreeImpl btree)
  {
    setBtree(btree);
    modifications = btree.getModifications();
    // checkStale compares against this transaction to detect an abort or an end.
    lastTransaction = Transaction.current();
  }

  private void checkStale()
  {
    // check for aborts or closes
    if (lastTransaction.isAborted()) {
      throw new StaleEnumeratorException();
    }

    // After a transaction that was not aborted has ended, rebind to the current transaction and
    // re-resolve btree and node through their external references.
    if (!lastTransaction.isActive()) {
        // this is OK as long as we didn't modify our iteration.
        // if we did, we'll throw ConcurrentModEx below.
        // ...so we have to reset to our ExternalRefs:
        lastTransaction = Transaction.current();
        btree = (BTreeImpl)btreeRef.getObject();
        node = (BTreeNode)nodeRef.getObject();
    }

    // Check (cached) modifications counter.
    if (btree.getModifications() != modifications) {
      throw new ConcurrentModificationException ("The associated collection was modified while iterating.");
    }
  }

  private void checkValid()
  {
    checkStale();

    // Not positioned on an entry: before the first advance(), just after remove(), or past the
    // last leaf.
    if (removed || (index < 0) || (node == null))
      throw new java.lang.IllegalStateException("The next method hasn't been called, or this element was removed");
  }

  private boolean hasNextInternal()
  {
    return (node != null && (((index + 1) < node.getNumEntries()) || node.getNextLeafRef() != -1));
  }

  private void reset(byte[] startKey, boolean matchValue, Object value)
  {
    setNode(btree.getTop());
    ObjectReference ref = matchValue ? btree.om.getObjRef(value, false) : null;

    while (!node.getIsLeaf()) {
      // Matching the value picks the child holding it when equal keys span several leaves.
      int nodeindex = node.find(btree, startKey, matchValue, ref, 1);
      // A negative result falls back to the leftmost child.
      if (nodeindex < 0) {
        nodeindex = 0;
      }
      setNode(node.getChildNode(btree, nodeindex));
    }

    index = node.find(btree, startKey, matchValue, ref, 3);

    // Among duplicates find may stop on any of them, and the first can sit in an earlier leaf.
    if (!matchValue && btree.getDuplicateKeys()) {
      // Skip back to the first matching key, across leaves if needed.
      while (true) {
        if (index != 0) {
          if (node.compareKey(btree, startKey, index - 1) == 0) {
            index--;
            continue;
          }
          break;
        }

        BTreeNode prev = node.getPrevLeaf(btree);

        if (prev == null) {
          break;
        }

        int prevIndex = prev.getNumEntries() - 1;

        if (prev.compareKey(btree, startKey, prevIndex) != 0) {
          break;
        }

        setNode(prev);
        index = prevIndex;
      }
    }

    // Go one back because advance() moves forward before returning
    index--;
  }

  private void setBtree(BTreeImpl btree)
  {
    this.btree = btree;
    ObjectManager.setExtRef(btree, btreeRef, true);
  }

  private void setNode(BTreeNode node)
  {
    this.node = node;
    ObjectManager.setExtRef(node, nodeRef, true);
  }
}
