package com.zenvenix.util;

import java.io.Serializable;

/**
 * Describes one index of an indexed collection: element class, path, and whether it is ordered
 * and permits duplicate keys.
 */
public class IndexDescriptor implements Serializable {
    private final Class elementClass;
    private final String pathString;
    private final boolean ordered;
    private final boolean duplicates;

    public IndexDescriptor(Path path, boolean ordered, boolean duplicates) {
	this.elementClass = path.getElementType();
	this.pathString = path.getPathString();
	this.ordered = ordered;
	this.duplicates = duplicates;
    }

    public Class elementClass() {
	return elementClass;
    }

    public String pathString() {
	return pathString;
    }

    public boolean ordered() {
	return ordered;
    }

    public boolean duplicates() {
	return duplicates;
    }

    /**
     * True if an index so described serves every use of the other: same element class and path,
     * ordered if the other is, and permitting duplicates if the other does.
     */
    public boolean isSupersetOf(IndexDescriptor other) {
	return elementClass == other.elementClass && pathString.equals(other.pathString)
	    && (ordered || !other.ordered) && (duplicates || !other.duplicates);
    }

    public boolean equals(Object o) {
	if (!(o instanceof IndexDescriptor))
	    return false;
	IndexDescriptor d = (IndexDescriptor) o;
	return elementClass == d.elementClass && pathString.equals(d.pathString)
	    && ordered == d.ordered && duplicates == d.duplicates;
    }

    public int hashCode() {
	return elementClass.getName().hashCode() + pathString.hashCode();
    }
}
