package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the names of the roots of a database.
 */
public abstract class DatabaseRootEnumeration implements Enumeration {
}
