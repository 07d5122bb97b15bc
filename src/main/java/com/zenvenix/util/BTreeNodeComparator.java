package com.zenvenix.util;

import java.util.Comparator;

/**
 * A  <code>BTreeNodeComparator</code>  orders BTree nodes by their
 * first keys.
 */
class BTreeNodeComparator<T extends BTreeNode> implements Comparator<T> {

    private BTreeImpl btree;

     /**
      * Create a <code>BTreeNodeComparator</code>.
      */
    BTreeNodeComparator(BTreeImpl btree) {
        this.btree = btree;
    }

     /**
      * Compare the first keys of the two nodes.
      * @param node                     The node
      * @param node2                    The second node to be compared to the first.
      * @return                         Negative if less than, positive if greater than and
                                        0 if equal.
      */
    public int compare(T node, T node2) {
        // Nodes are ordered by the key at index 0 only. Two nodes with equal first keys compare as
        // 0 even if their later keys differ.
        return node.compareKey(btree, 0, node2, 0);
    }
}
