package com.zenvenix.util;

/**
 * Marks a collection whose contains() is cheap (hashed or indexed), so a query may test
 * membership instead of scanning it.
 */
public interface FastContains {
}
