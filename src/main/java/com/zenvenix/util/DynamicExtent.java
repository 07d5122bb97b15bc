package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.Placement;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The collection of the persistent objects of a type in a cluster or segment, read from the
 * placement each time it is iterated. A null type means all objects.
 */
public class DynamicExtent extends AbstractCollection {

    private final Placement placement;
    private final Class type;

    public DynamicExtent(Placement placement, Class type) {
	this.placement = placement;
	this.type = type;
    }

    public Iterator iterator() {
	if (placement instanceof Cluster) {
	    Cluster cluster = (Cluster) placement;
	    return type == null ? cluster.getObjects() : cluster.getObjects(type);
	}
	com.zenvenix.Segment segment = placement.getSegment();
	return type == null ? segment.getObjects() : segment.getObjects(type);
    }

    public int size() {
	int n = 0;
	for (Iterator i = iterator(); i.hasNext(); i.next()) {
	    n++;
	}
	return n;
    }
}
