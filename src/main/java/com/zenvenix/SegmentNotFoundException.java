package com.zenvenix;

/**
 * Thrown when a segment has been destroyed or does not exist.
 */
public class SegmentNotFoundException extends SegmentException {
    public SegmentNotFoundException(String message) {
	super(message);
    }
    public SegmentNotFoundException(Database database, int segmentId) {
	super("Segment " + segmentId + " of the database \"" + database.getPath() + "\" was not found.");
    }
}
