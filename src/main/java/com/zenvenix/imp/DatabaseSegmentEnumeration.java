/*
 * Walks a fixed array of segment numbers in order. Each number becomes its segment object only
 * when asked, with the lookup locked on whatever the manager's checkCurrent returns.
 */
package com.zenvenix.imp;

import java.util.NoSuchElementException;

/**
 * Enumerates the segments of a database by their numbers.
 */
public class DatabaseSegmentEnumeration extends com.zenvenix.DatabaseSegmentEnumeration {
    private final ObjectManager om;
    private final Database database;
    private final int[] segmentIds;
    /**
     * Index of the next id, starting at 0; three ids are used up once it reaches 3.
     */
    private int next;

    public DatabaseSegmentEnumeration(ObjectManager om, Database database, int[] segmentIds) {
	this.om = om;
	this.database = database;
	this.segmentIds = segmentIds;
    }

    public boolean hasMoreElements() {
	return next < segmentIds.length;
    }

    public Object nextElement() {
	if (next >= segmentIds.length)
	    throw new NoSuchElementException();
	synchronized (om.checkCurrent()) {
	    return database.getSegmentObject(segmentIds[next++]);
	}
    }
}
