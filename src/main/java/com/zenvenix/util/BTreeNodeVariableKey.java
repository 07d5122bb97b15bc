package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Field;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectAccess;

import java.util.NoSuchElementException;

/**
 * This class is a <code>BTreeNode</code> implementation that supports variable length keys.
 * The first part of each key, up to the BTree's key size, is stored in the node itself.
 * Keys longer than this store the remainder in a separate byte array object referenced
 * by a lazy reference from the node (an overflow key).
 *
 * @see BTreeNode
 */
public abstract class BTreeNodeVariableKey extends BTreeNode {

    /* Description of the persistent fields; this class adds none. */
    private static final Field[] fields = new Field[] {
    };
    /* The registered ClassInfo describing the persistent fields of this class. */
    private static final ClassInfo classInfo = ClassInfo.register( ClassInfo.getDynamic("com.zenvenix.util.BTreeNodeVariableKey", fields));

    // The key overflow references.
    private int[] overflowKeys;

    
    
    /**
     * Clean up the contents of this node.
     */
    @Override
    public void clearContents() {
        super.clearContents();
        // The overflow references are dropped along with the contents cleared by the superclass.
        overflowKeys = null;            
    }
    
    /**
     * Get the array of lazy references to the overflow parts of the keys;
     * an element is -1 where the key has no overflow part.
     */
    protected final int[] getOverflowKeysInternal() {
        return overflowKeys;
    }

    /**
     * This method allows derived classes to set the overflowKeys Array.
     * @param overflowKeys              The Array of overflow key references.
     */
    protected final void setOverflowKeysInternal(int[] overflowKeys) {
        this.overflowKeys = overflowKeys;
    }

    /**
     * For example, a key size of 8 on a 4096-byte page gives (4096 - 12) / 16 = 255, which is then
     * rounded down to 254.
     */
    protected static short computeMaxEntries(int keySize, int pageSize) {
        // 12 bytes of the page are reserved; each entry takes
        // n byte key + 4 byte value + 4 byte overflow key.
        int entries = (pageSize - 12) / (keySize + 4 + 4);
        // The assertion comes before the narrowing cast so that an oversized count cannot wrap
        // when cast to short.
        BTreeImpl.odiAssert(entries <= Short.MAX_VALUE, "Too many entries");
        return (short)((entries/2)*2);      // even number of entries
    }

    /**
     * Copy the input entries from one node to another.
     * @param btree                     The btree.
     * @param from                      The from index in this node.
     * @param dest                      The destination node.
     * @param to                        The index in the destination node (dest).
     * @param nEntries                  The number of entries to be copied.
     */
    @Override
    protected void copyEntries(BTreeImpl btree, int from, BTreeNode dest,
             int to, int nEntries) {
        super.copyEntries(btree, from, dest, to, nEntries);
        BTreeNodeVariableKey destNode = (BTreeNodeVariableKey)dest;

        // The overflow references move with their entries, so each key keeps its overflow part.
        // Only the int references are copied, not the overflow arrays.
        System.arraycopy(overflowKeys, from, destNode.overflowKeys, to, nEntries);
    }

    /**
     * Compare a search key with the key at an index in this node.
     * @param btree The btree.
     * @param searchKey The search key.
     * @param index The index within keys.
     * @return The comparison result: negative <, 0 ==, positive >.
     */
    @Override
    protected int compareKey(BTreeImpl btree, byte[] searchKey, int index)
    {
        // Indexes at or past the entry count have no overflow slot to consult.
        if (index >= getNumEntries()) return super.compareKey(btree, searchKey, index);
        int oKey = overflowKeys[index];
        // A key without an overflow part is compared by the base implementation.
        if (oKey == -1) return super.compareKey(btree, searchKey, index);
        int sizeOfKey = btree.getKeySize();
        int searchLength = BTreeImpl.keyLength(searchKey);
        // longerKey means the search key extends beyond the in-node part of a key.
        boolean longerKey = searchLength > sizeOfKey;
        // Only the in-node prefix is compared here. A shorter search key is compared over its own
        // length.
        int c = BTreeImpl.compareKeys(searchKey, 0,
                (longerKey ? sizeOfKey : searchLength), getKeysInternal(),
                index * sizeOfKey, sizeOfKey);
        if (c != 0) return c;

        // We have two keys with the same base characters. We aren't sure that
        // the lengths match.

        if (!longerKey) return -1; // the search key must be shorter.
        // This point is reached only when the search key is longer than the key size. With a key
        // size of 8 and a 12-byte search key, bytes 8 to 11 are compared with the whole overflow
        // array.
        byte[] oKeyVal;
        oKeyVal = (byte[])btree.resolveLazyRef(oKey);
        ObjectStore.fetch(oKeyVal);
        return BTreeImpl.compareKeys(searchKey, sizeOfKey, (searchLength -
                sizeOfKey), oKeyVal, 0, oKeyVal.length);
    }

    /**
     * Compare a key in this node with a key in another node.
     * @param btree The btree.
     * @param searchStart From index in this node.
     * @param nextNode The next node to compare to.
     * @param nextStart From index in the next node.
     * @return The comparison result: negative <, 0 ==, positive >.
     */
    @Override
    protected int compareKey(BTreeImpl btree, int searchStart, BTreeNode nextNode, int nextStart)
    {
        // The overflow parts are consulted only when the in-node parts tie.
        int c = super.compareKey(btree, searchStart, nextNode, nextStart);
        if (c != 0) return c;

        int key1 = overflowKeys[searchStart];
        // The other node is fetched before its overflow array is read.
        ObjectStore.fetch(nextNode);
        int key2 = ((BTreeNodeVariableKey)nextNode).getOverflowKeysInternal()[nextStart];

        // Equal references, including both being -1, mean the keys are equal.
        if (key1 == key2) return 0;

        // When the prefixes are equal, a key without an overflow part sorts before one that has
        // it.
        if (key1 == -1) return -1;
        if (key2 == -1) return 1;
        // We have two long keys with the same base characters. We'll have to compare them.

        byte[] val1, val2;
        // Both keys have overflow parts, so those parts are compared in full.
        val1 = (byte[])btree.resolveLazyRef(key1);
        ObjectStore.fetch(val1);
        val2 = (byte[])btree.resolveLazyRef(key2);
        ObjectStore.fetch(val2);
        return BTreeImpl.compareKeys(val1, 0, val1.length, val2, 0, val2.length);
    }

    // Convert one ASCII char to lowercase. Bytes outside 'A'..'Z' are
    // returned unchanged.
    private byte toLowerASCII(byte c)
    {
        // Only 'A' to 'Z' are shifted. Any other byte is returned unchanged.
        if (c >= (byte)'A' && c <= (byte)'Z') c += (byte)('a' - 'A');
        return c;
    }
    
    // This method checks that a string of UTF-8 data is purely ASCII so
    // that it's possible to do an efficient 7bit case insensitive comparison.
    // Full UTF-8 or UTF-16 comparison needs the slower decoding path.
    private boolean allASCII(int stPos1, byte[] key2, int searchLength)
    {
        byte[] keyData = getKeysInternal();
        // The first firstPart bytes come from the node, and the rest come from the overflow array.
        // A 12-byte key with a 4-byte overflow part reads 8 bytes from the node.
        int firstPart = searchLength - (key2 == null ? 0 : key2.length);
        for (int i = 0; i < searchLength; i++)
        {
            byte chr = (i < firstPart ? keyData[stPos1+i] : key2[i - firstPart]);
            if (chr < 0) return false;
        }
        return true;
    }
    
    /**
     * Only the stored key is lowercased, as in the byte path of findSubstringMatch. When ignoring
     * case, the search key therefore matches only if it is already lowercase.
     */
    boolean caseInsensitiveUTF8Substring(byte[] keyData, int stPos1, byte[] key2, int keyLen, int searchLength, byte[] anotherSrchKey)
    {
        byte[] wholeKey = new byte[searchLength];
        char[] tempbuf = new char[searchLength];
        // keyLen bytes come from the node, and the overflow bytes follow them in wholeKey.
        System.arraycopy(keyData, stPos1, wholeKey, 0, key2 == null ? searchLength : keyLen);
        if (key2 != null) System.arraycopy(key2, 0, wholeKey, keyLen, key2.length);
        String wholeKeyString = MapKeys.byteArrayToString(wholeKey,tempbuf);
        char[] tempbuf2 = new char[anotherSrchKey.length];
        String anotherSrchKeyString = ObjectAccess.decodeString(anotherSrchKey,0, anotherSrchKey.length, tempbuf2);
        int position2 = wholeKeyString.toLowerCase().indexOf(anotherSrchKeyString);
        if (position2 >= 0) return true;
        return false;
    }


    /**
     * @return The index of the first entry at or after fromIndex whose key contains
     * the search key, or numEntries if none of this node contains a match.
     */
    @Override
    int findSubstringMatch(BTreeImpl btree, int fromIndex, byte[] searchKey, boolean ignoreCase) {

        int numEntries = getNumEntries();
        byte[] keyData = getKeysInternal();
        int sizeOfKey = btree.getKeySize();
        int searchLength = searchKey.length;

        // This is the byte offset of fromIndex's key within the keys buffer.
        int stPos1 = (fromIndex * sizeOfKey);

        int nextIndex1 = fromIndex;
        for (; nextIndex1 < numEntries; nextIndex1++, stPos1 += sizeOfKey) {
            byte[] key2 = null;
            int oKey = overflowKeys[nextIndex1];
            if (oKey != -1) {
                key2 = (byte[])btree.resolveLazyRef(oKey);
                ObjectStore.fetch(key2);
            }
            
            int keySize;
            if (key2 == null) {
                // Without an overflow part, the key length is the slot length minus its trailing
                // zero padding.
                keySize = keyLength(keyData, stPos1, sizeOfKey);
            }
            else {
                // With an overflow part, the whole in-node slot is used, followed by every
                // overflow byte.
                keySize = sizeOfKey + key2.length;
            }
            
            // This is the last start position for a match. A 10-byte key and a 3-byte search key
            // allow starts 0 to 7. If the search key is longer than the key, the value is negative
            // and the scan is skipped.
            int allowedMatchingRangeNeeded = (keySize - searchLength); // No match possible if we use up the data this early.

            // When case is ignored, non-ASCII keys take the decoded string path instead of the
            // byte scan.
            if (ignoreCase && !allASCII(stPos1, key2, keySize)) {
                if (caseInsensitiveUTF8Substring(keyData, stPos1, key2, sizeOfKey, keySize, searchKey)) return nextIndex1;
                continue;
            }
            for (int nextIndex2 = 0; nextIndex2 <= allowedMatchingRangeNeeded; nextIndex2++) {
                boolean match = true;
                for (int i = 0; i < searchLength; i++) {
                    // Positions at or beyond sizeOfKey are read from the overflow array.
                    byte c = (nextIndex2+i < sizeOfKey ? keyData[stPos1 + nextIndex2+i] : key2[nextIndex2+i-sizeOfKey]);
                    // A byte matches exactly or, when ignoring case, after the stored byte is
                    // lowered.
                    if (c != searchKey[i] && (!ignoreCase || toLowerASCII(c) != searchKey[i])) {
                        match = false;
                        break;
                    }
                }
                if (match) return nextIndex1;
            }
        }
        // This equals numEntries when no entry from fromIndex onward matched.
        return nextIndex1;
    }
    
    // Return the keyLength without overflow.
    private static int keyLength(byte[] data, int off, int size){

        // The scan looks backward for the last nonzero byte. A size-8 slot holding two bytes
        // followed by six zeros gives 2, and an all-zero slot gives 0.
        for (int pos = off + size - 1; pos >= off; --pos) {
            if (data[pos] != (byte)0) return pos - off + 1;
        }
        return 0;
    }

    /**
     * Get the key at this index, including any overflow part.
     * @param btree The btree interface.
     * @param index The index within this node.
     * @param std An optional destination array, passed on for keys without
     * an overflow part.
     */
    @Override
    protected byte[] getKey(BTreeImpl btree, int index, byte[] std) {
        fetch();
        int oKey = overflowKeys[index];
        // A key without an overflow part is returned by the base implementation, which is the only
        // path that receives std.
        if (oKey == -1) return super.getKey(btree, index, std);
        BTreeImpl.odiAssert(index < getNumEntries(), "Bad index");

        byte[] oKeyVal = (byte[])btree.resolveLazyRef(oKey);
        ObjectStore.fetch(oKeyVal);
        int keyLen = btree.getKeySize();
        // The result is a new array holding the in-node part followed by the overflow part. A key
        // size of 8 with a 5-byte overflow part gives 13 bytes.
        byte[] dup = new byte[keyLen + oKeyVal.length];
        System.arraycopy(getKeysInternal(), keyLen * index, dup, 0, keyLen);
        System.arraycopy(oKeyVal, 0, dup, keyLen, oKeyVal.length);
        return dup;
    }

    /**
     * Set one node's key at an index in the node from the input node's first key.
     * @param btree                     The btree containing the nodes.
     * @param index                     The index within this node.
     * @param node                      The node containing the key to update from.
     */
    @Override
    protected void updateKey(BTreeImpl btree, int index, BTreeNode node) {
        super.updateKey(btree, index, node);
        // Only the overflow reference is copied, so both nodes refer to the same overflow object.
        overflowKeys[index] = ((BTreeNodeVariableKey)node).overflowKeys[0];
    }


    /**
     * Set the key at a given index. If the key is longer than the
     * key size, the remainder is stored as a separate overflow key object.
     * @param btree                     The indexing interface.
     * @param index                     The index within this node.
     * @param key                       The key to set.
     */
    @Override
    protected void setKey(BTreeImpl btree, int index, byte[] key) {
        dirty();
        int sizeOfKey = btree.getKeySize();
        int nextKeyLen = BTreeImpl.keyLength(key);

        // A key that fits is stored entirely in the node, and its slot is marked as having no
        // overflow part.
        if (nextKeyLen <= sizeOfKey)
        {
            overflowKeys[index] = -1;
            super.setKey(btree, index, key);
            return;
        }

        // The first sizeOfKey bytes of the key stay in the node.
        BTreeImpl.copyKey(key, 0, sizeOfKey, getKeysInternal(), index * sizeOfKey, sizeOfKey);
        // The remaining bytes, from sizeOfKey to the key length, go into a separate array.
        byte[] oKeyVal = BTreeImpl.dupKey(key, sizeOfKey, (nextKeyLen - sizeOfKey), (byte[])null);
        // The overflow array is placed in this node's cluster before its lazy reference is taken.
        ObjectStore.migrate(oKeyVal, Cluster.of(this), false);
        overflowKeys[index] = btree.getLazyRef(oKeyVal);
        btree.incrKeyOverflows();
    }

    /**
     * Return the maximum number of index entries based upon the pagesize and
     * the size of the key.
     * @param btree                     The indexing interface.
     * @return                          The maximum number of index entries.
     */
    @Override
    protected short computeMaxEntries(BTreeImpl btree) {
        return computeMaxEntries(btree.getKeySize(), btree.getPageSize());
    }

    /**
     * Remove an index entry.
     * @param btree                     The indexing BTree interface.
     * @param at                        The index entry to remove.
     */
    @Override
    protected void remove(BTreeImpl btree, int at) {
        dirty();
        // The reference is read before super.remove, so the removed entry's overflow object is
        // still known afterward.
        int lazyOverflowKey = overflowKeys[at];
        super.remove(btree, at);
        // Overflow objects are destroyed only from leaves. Non-leaf keys share overflow objects
        // through updateKey, and moving entries must not destroy them.
        if (getIsLeaf() && lazyOverflowKey != -1) {
            // actually delete the key here. When nodes are moved around
            // we don't want to delete it.
            ObjectStore.destroy(btree.resolveLazyRef(lazyOverflowKey));
        }
    }

    // Returns a byte iterator over the key at the given start, including
    // its overflow part.
    @Override
    protected KeyByteIterator keyByteIterator(BTreeImpl btree, int keyStart) {

        return new VariableKeyByteIterator(btree, this, keyStart);
    }

    /**
     * The iterator yields the in-node bytes first and then the overflow bytes, loading the
     * overflow part only when it is first needed.
     */
    static class VariableKeyByteIterator extends KeyByteIterator {

        // Overflow key length; -1 until fetched.
        private int overflowLength;

        //Overflow key.
        private byte[] overflowKey;

        private BTreeImpl btree;


        VariableKeyByteIterator(BTreeImpl btree, BTreeNode node, int keyStart) {
            super(btree, node, keyStart);
            this.btree = btree;
        }

        @Override
        public boolean hasNext() {
            // Positions below keySize are served from the node.
            if (pos < keySize) return true;
            return (pos-keySize) < getOverflowLength();
        }

        @Override
        public byte next() {
            if (pos < keySize) return node.getKeysInternal()[startOffset + pos++];
            int opos = pos - keySize;
            if (opos >= getOverflowLength()) throw new NoSuchElementException();
            pos++;
            return overflowKey[opos];
        }

        @Override
        protected void reset(BTreeNode newNode, int newKeyStart) {
            super.reset(newNode, newKeyStart);
            // The overflow state is cleared so that the new key's overflow part is loaded on
            // demand.
            overflowLength = -1;
            overflowKey = null;
        }

        // Fetch the current overflow key and set the length
        private int getOverflowLength() {
            if (overflowLength != -1) return overflowLength;
            // The entry index is the byte offset divided by the key size. With a key size of 8,
            // startOffset 24 is entry 3.
            int keyIndex = ((BTreeNodeVariableKey)node).getOverflowKeysInternal()[startOffset/keySize];
            if (keyIndex == -1) {
                // A length of 0 is cached, so a key without an overflow part is looked up only
                // once.
                overflowLength = 0;
                return 0;
            }
            overflowKey = (byte[])btree.resolveLazyRef(keyIndex);
            ObjectStore.fetch(overflowKey);
            overflowLength = overflowKey.length;
            return overflowLength;
        }
    }
}
