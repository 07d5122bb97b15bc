package com.zenvenix.coll;

/**
 * A collection created with a fill element (CollectionOptions.getFill).
 */
public interface Array extends Collection {
}
