package com.zenvenix.imp;

import java.util.Enumeration;

/**
 * Enumerates root names as the server hands them over.
 */
public class DatabaseRootEnumeration extends com.zenvenix.DatabaseRootEnumeration {
    private final Enumeration names;

    public DatabaseRootEnumeration(Enumeration names) {
	this.names = names;
    }

    public boolean hasMoreElements() {
	return names.hasMoreElements();
    }

    public Object nextElement() {
	return names.nextElement();
    }
}
