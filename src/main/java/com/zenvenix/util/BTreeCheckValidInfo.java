package com.zenvenix.util;

import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * State carried through BTreeNode.checkValid while it walks the tree in key order. Failures are
 * printed to the stream (when there is one) and clear ok; the walk goes on to report more.
 */
final class BTreeCheckValidInfo {
    private final PrintStream ps;
    boolean ok = true;
    /** Leaf visited last, to check the leaf links. */
    BTreeNode prevLeaf;
    /** Leaf entries seen so far. */
    int nItems;
    /** Key of the entry visited last; starts as the empty key, which sorts first. */
    byte[] lastKey = BTreeImpl.nullKey;
    /** Values (by identity) of the current run of equal keys. */
    final Set<Object> lastKeyValues = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Set once the first leaf entry was seen. */
    boolean checkValue;

    BTreeCheckValidInfo(PrintStream ps) {
	this.ps = ps;
    }

    void assertFailure(String message) {
	ok = false;
	if (ps != null)
	    ps.println("BTree check failed: " + message);
    }

    void odiAssert(boolean cond, String message) {
	if (!cond)
	    assertFailure(message);
    }
}
