package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown by a BTree when the key, or the key/value pair, asked for is not in the tree.
 */
public class BTreeEntryNotFoundException extends ObjectStoreException {
    public BTreeEntryNotFoundException() {
	super("The entry was not found in the BTree.");
    }
}
