package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * <p>A reference to an object given by its database, segment id, cluster id and location.
 * It can be encoded as a string with {@link #toString()} and decoded with {@link #fromString(String)}.</p>
 */

public class ExternalReference implements Cloneable {

    /**
     * A null database together with -1 in all three numeric fields is the null value that isNull
     * tests for.
     */
    private static final int NULL_SEGMENTID = -1;
    private static final int NULL_CLUSTERID = -1;
    private static final int NULL_LOCATION = -1;

    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! Instance fields
    //-----------------------------------------------------------------------------------------------------------------------------------------


    private Database database;
    private int segmentId  = NULL_SEGMENTID;
    private int clusterId  = NULL_CLUSTERID;
    private int location   = NULL_LOCATION;


    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! Accessor methods for fields
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /**
     * Retrieves the database of this reference (this operation does not validate these values). 
     * Answers null if no database is specified.
     */
    public Database getDatabase() { return database; }

    /**
     * Retrieves the segment id of this reference (this operation does not validate these values). 
     */
    public int getSegmentId() { return segmentId; }

    /**
     * Retrieves the cluster id of this reference (this operation does not validate these values). 
     */
    public int getClusterId() { return clusterId; }

    /**
     * Retrieves the location of this reference (this operation does not validate these values). 
     */
    public int getLocation() { return location; }

    /**
     * Specifies the database of this reference.
     */
    public void setDatabase(Database newDatabase) { database = newDatabase; }

    /**
     * Specifies the segment id of this reference.
     */
    public void setSegmentId(int newSegmentId) { segmentId = newSegmentId; }

    /**
     * Specifies the cluster id of this reference.
     */
    public void setClusterId(int newClusterId) { clusterId = newClusterId; }

    /**
     * Specifies the location of this reference.
     */
    public void setLocation(int newLocation) { location = newLocation; }

    /**
     * ExternalReference comparison operator.
     * This is the same as comparing the database path, segmentId, clusterId and location.
     * @param obj The object to compare to this.
     * @return returns true if the external references are the same
     */
    @Override
    public boolean equals(Object obj) {
        // Equal when segment, cluster and location all match and the databases are the same object
        // or have equal paths. Two null databases also match through the identity test.
        if (obj != null && obj instanceof ExternalReference) {
            ExternalReference euri = (ExternalReference)obj;
            return (euri.segmentId == segmentId && euri.clusterId == clusterId && euri.location == location && (euri.database == database || (euri.database != null && database != null && euri.database.getPath().equals(database.getPath())))) ;
        } else {
            return false;
        }
    }

    /**
	 * Hashtable compatible hash method.
     */
    @Override
    public int hashCode() {
	// The cluster id is not mixed in, so references that differ only in cluster id share a hash.
	// The cast requires a non-null database to be a com.zenvenix.imp.Database.
	return (database == null ? 0 : ((com.zenvenix.imp.Database)database).getDatabaseId()) ^ segmentId ^ location;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! Constructors
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /** 
	Builds a null ExternalReference instance.
    */
    public ExternalReference() { setObject( null ); }

    /** 
	Builds an ExternalReference instance to point to the object, o.
    */
    public ExternalReference(Object o) { setObject( o ); }

    /** 
	Builds an ExternalReference instance from the given database, segment id, cluster id and location.
	@see #toString
    */
    public ExternalReference(Database db, int segmentId, int clusterId, int location) {
	// The values are stored as given, with no range check, including negative ones.
	this.database = db;
	this.segmentId = segmentId;
	this.clusterId = clusterId;
	this.location = location;
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! Get and set the object referenced by this external reference.
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /**
     * @return Returns the object referenced by an ExternalReference instance.
     */
    public Object getObject() { return ObjectManager.getExtRef( this ); }

    /**
     * Makes this reference point to an object. If the object is null, the ExternalReference instance is set to null first.
     * @param o The object to reference. 
     */
    public void setObject(Object o) {
	// A null object only resets all four fields to their null values; it needs no session.
	if (o == null) 
	    setNull();
	else
	    ObjectManager.setExtRef( o, this, false);
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! String encoding.
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /**
     * Returns the string encoding of the ExternalReference.
     * @see #fromString
     */
    @Override
    public String toString() {
        // A null database encodes as the literal NULL, which fromString turns back into a null
        // reference.
        if (database == null)
            return "NULL";
        String dbPath = database.getPath();
        // fromString splits at the first |, so a path containing one could not be decoded back.
        if (dbPath.indexOf('|') != -1)
            throw new ObjectStoreException("Cannot encode a pathname with a | in it: " + dbPath);
        // When segment and cluster are both 0, only the location follows the |, as in "db|128".
        // With cluster 0 the segment and location follow, as in "db|3 128"; with a nonzero
        // cluster all three numbers follow: segment 3, cluster 1, location 128 gives "db|3 1 128".
        if (clusterId == 0) {
            if (segmentId == 0)
                return dbPath + "|" + location;
            else
                return dbPath + "|" + segmentId + " " + location;
        }
        else
            return dbPath + "|" + segmentId + " " + clusterId + " " + location;
    }

    /** 
	Builds an ExternalReference instance from the given string encoding.  
	@see #toString
     */
    public static ExternalReference fromString(String str) {
        if (str.equals("NULL")) {
	    return new ExternalReference();
	} else {
            // The path runs up to the first |. Everything after it is numbers separated by single
            // spaces.
            int index = str.indexOf('|');
            if (index == -1)
                throw new java.lang.IllegalArgumentException("Invalid encoded ExternalReference (there is no |): " + str);
            String dbPath = str.substring(0, index);
            // Segment and cluster default to 0, so the short form "db|128" decodes with only the
            // location set.
            int segmentId = 0;
            int clusterId = 0;
            int location;

            int old = index + 1;
            int space = str.indexOf(' ', index + 1);
            // One space, as in "db|5 128", gives segment 5, location 128 and cluster 0. Two spaces
            // read all three fields in the order segment, cluster, location.
            if (space >= 0) {
                try {
                    segmentId = Integer.parseInt(str.substring(old, space));
                }
                catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid encoded ExternalReference (the segment id is not a number): " + str);
                }
            if (segmentId < 0)
                throw new IllegalArgumentException(segmentId + " is not a valid segment ID");
            old = space + 1;
            space = str.indexOf(' ', space + 1);
                if (space >= 0) {
                    try {
                        clusterId = Integer.parseInt(str.substring(old, space));
                    }
                    catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Invalid encoded ExternalReference (the cluster id is not a number): " + str);
                    }
                    // Negative cluster ids are rejected, except -4, which is let through.
                    if (clusterId < 0 && clusterId != -4)
                        throw new IllegalArgumentException(clusterId + " is not a valid cluster ID");
                    old = space + 1;
                }
            }
            try {
                // The location is the text after the last space read, or the whole remainder after
                // the | when there is no space.
                location = Integer.parseInt(str.substring(old));
            }
            catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): " + str);
            }
            // Decoding opens the database named by the path. The new reference holds the returned
            // handle.
            return new ExternalReference(Database.open(dbPath, 8), segmentId, clusterId, location);
        }
    }

    /**
	Returns true if this ExternalReference has the null value.
    */
    public boolean isNull() { return database == null && segmentId == NULL_SEGMENTID && clusterId == NULL_CLUSTERID && location == NULL_LOCATION; }

    /**
	Sets the value of the ExternalReference to the null value.
    */
    public void setNull() {
	// These are the same values the field initializers give, so a new reference and a cleared one
	// both satisfy isNull.
	database = null;
	segmentId = NULL_SEGMENTID;
	clusterId = NULL_CLUSTERID;
	location = NULL_LOCATION;
    }
}
