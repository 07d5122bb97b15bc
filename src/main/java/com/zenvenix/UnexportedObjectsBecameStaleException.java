package com.zenvenix;

/**
 * Thrown when objects of a segment that were not exported became stale.
 */
public class UnexportedObjectsBecameStaleException extends SegmentException {
    public UnexportedObjectsBecameStaleException(Segment segment, String reason) {
	super("Unexported objects of a segment became stale: " + reason);
    }
}
