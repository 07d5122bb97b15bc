package com.zenvenix.coll;

/**
 * A collection without duplicates.
 */
public interface Set extends Collection {
}
