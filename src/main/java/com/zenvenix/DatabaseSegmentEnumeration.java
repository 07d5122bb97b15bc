package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the segments of a database.
 */
public abstract class DatabaseSegmentEnumeration implements Enumeration {
}
