package com.zenvenix.coll;

/**
 * A collection that counts duplicates.
 */
public interface Bag extends Collection {
}
