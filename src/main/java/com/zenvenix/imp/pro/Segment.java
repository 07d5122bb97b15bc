package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.SegmentException;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;

import java.io.IOException;
import java.util.Properties;

/**  Pro segment: each database has a single segment holding a single
 *   default cluster.
 */


/* IN SERVER ONLY */
public final class Segment extends com.zenvenix.imp.Segment
{
  public final static int THE_SEGMENT_ID = 0;
  public Cluster theCluster;

  Server sv;					// shortcut

  public final void serverDestroy()
  {
    throw new SegmentException("Destroying a segment is not supported in the Pro version.");
  }

  public final long serverGetSizeInBytes()
  {
    return database.serverGetSizeInBytes();
  }


  /**
   * Gets the default (and only) cluster of this segment.
   */
  public com.zenvenix.Cluster getDefaultCluster()
  {
    // Runs under the monitor returned by om.checkCurrent().
    synchronized (om.checkCurrent()) {
	om.assureTransactionCompatible( 6 );
	((Database)database).assureRead("get default cluster");
	return theCluster;
    }
  }



  protected int[] serverGetClusters() {
    ((Database)database).assureOpen("get clusters");
    // The only cluster id is 0.
    final int [] cids = new int[1];
    cids[0] = 0;
    return cids;
  }

  /**
   * @return The identifier of the default cluster in this segment.
   */

  public int serverGetDefaultClusterId() {
    ((Database)database).assureOpen("get the default cluster");
    return 0;
  }


  /**
   * Only the default cluster 0 is supported in Pro.
   */
  public void serverSetDefaultClusterId(int newDefaultClusterId) {

    ((Database)database).assureOpen("set the default cluster");
    // 0 is accepted and changes nothing, since it is already the default.
    if (newDefaultClusterId != 0) {
      throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
    }
  }

  /**
   * Creating clusters is not supported in Pro.
   */
  public com.zenvenix.imp.Cluster serverCreateNewCluster()
  {
    throw new ClusterException("Creating a non-default cluster is not supported in the Pro version.");
  }



  /**
   * Returns the single cluster of this segment; only cluster 0 exists in Pro.
   */
  public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId)
  {
    ((Database)database).assureOpen("create a cluster");
    if (clusterId != 0) {
      throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
    }
    return theCluster;
  }


  /**
   * Checks that the database is open, a transaction is in progress and
   * the cluster exists.
   */
  public void serverCheckCluster(int lookingFor)
  {
    ((Database)database).assureOpen("check a cluster");
    Transaction.assure("check a cluster");
    // Only cluster 0 exists; any other id is reported as not found.
    if (lookingFor != 0) {
      throw new ClusterNotFoundException("Cluster " + lookingFor + " was not found.");
    }
  }

  /**
   * @return True iff the segment contains a cluster with the given id
   */
  public boolean serverClusterExists(int id)
  {
    ((Database)database).assureOpen("check cluster exists");
    Transaction.assure("check cluster exists");
    if (id == 0)
      return true;
    return false;
  }

  /**
   * Low level operation used by the clients to retrieve the next object
   * after startingId.  The cluster argument is ignored, since there is
   * only one cluster.
   *
   * @param whichBuffer the buffer in which to place the returned object reference
   * @param cluster ignored
   * @param startingId the object already known about, or null to start
   *          at the beginning
   * @return 1 if an object reference was placed in whichBuffer, 0 if there
   *          are no more objects
   */
  public final int serverGetObjects(final byte [] whichBuffer,
		       final com.zenvenix.imp.Cluster cluster,
		       final ObjectReference startingId) {

    // Delegates; the cluster argument is not used.
    return serverGetObjects(whichBuffer, startingId);
  }

  public final int serverGetObjects(final byte [] whichBuffer,
		       final ObjectReference startingId) {

    Transaction.assure("get objects in segment");

    if (sv.currentDatabase==null) {
	throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
    }

    try {
	{ // begin one segment

	    // -1 asks nextValidOid for the first object.
	    int startingLoc = (startingId==null ? -1 :startingId.getLocation());

	    int nextValidOid = sv.objectTable.nextValidOid(startingLoc); // does checking
	    // -1 means no object remains after startingLoc.
	    if (nextValidOid == -1) // At end of this OT!

		return 0; // not found

	    ObjectReference objRef = sv.objectTable.getObjRef(nextValidOid,
							      sv.currentDatabase.theSegment.theCluster,
							      sv.om.objRefFactory.createMutating());
	    // The reference is always written at offset 0 of whichBuffer.
	    om.objectAccess.encodeObjRef(database.getDatabaseId(),
					 whichBuffer,
					 0,
					 objRef);
	}

	// _end one segment
    } catch(IOException e) {
	sv.IOFailure(e);
    }
    return 1;
  }

  /**
   * Low level operation used by the clients to retrieve the next object
   * after startingId that matches the given types.  The cluster argument
   * is ignored, since there is only one cluster.
   *
   * @param whichBuffer the buffer in which to place the returned object reference
   * @param cluster ignored
   * @param startingId the object already known about, or null to start
   *          at the beginning
   * @param typesMap  the types whose instances should be returned.
   * @param candidateOids  If not null, this may specify the set
   *          of OIDs to iterate over.
   * @param returnArrays  If true, arrays whose element types are in typesMap
   *          are returned instead of instances.
   * @return 1 if an object reference was placed in whichBuffer, 0 if there
   *          are no more objects
   */
  public final int serverGetObjects(final byte [] whichBuffer,
		       final com.zenvenix.imp.Cluster cluster,
		       final ObjectReference startingId,
		       final BitSet typesMap,
                       final int[] candidateOids,
		       final boolean returnArrays) {

    return serverGetObjects(whichBuffer, startingId, typesMap, candidateOids, returnArrays);
  }


  public final int serverGetObjects(final byte [] whichBuffer,
		       final ObjectReference startingId,
		       final BitSet typesMap,
		       final int[] candidateOids,
		       final boolean returnArrays) {

    Transaction.assure("get objects in segment");

    if (sv.currentDatabase==null) {
	throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
    }

    try { // _begin one segment

	ObjectReference lastRef = startingId;
	// Each skipped object becomes the new starting point, so the loop walks the table forward
	// until a match or the end.
	while (true) {
	    int startingLoc = (lastRef==null) ? -1 : lastRef.getLocation();

	    // Whether strings are wanted is read from the bit for the array-element form of the string
	    // type code.
	    final boolean wantStrings =
                typesMap.get(Utilities.arrayElementTypeCode(Utilities.
							    getStringTypeCode()));
	    final int nextValidOid;
	    // candidateOids narrows the scan only when neither arrays nor strings are wanted.
	    // Otherwise every valid OID is visited.
	    if (candidateOids != null && !returnArrays && !wantStrings)
		nextValidOid = sv.objectTable.nextValidOid(startingLoc, candidateOids); // does checking
	    else
		nextValidOid = sv.objectTable.nextValidOid(startingLoc); // does checking

	    if (nextValidOid == -1) // At end of this OT!

		return 0; // not found

	    ObjectReference objRef = sv.objectTable.getObjRef(nextValidOid,
							      sv.currentDatabase.theSegment.theCluster,
							      sv.om.objRefFactory.createMutating());
	    int atc = objRef.getAFTypeCode();

	    // Strings are handled before the array test, and with returnArrays they are skipped.
	    if ( wantStrings && Utilities.isStringTypeCode(atc) ) {
                //  Strings are returned when typesMap accepts them, but
                //  skipped when returning arrays.
		//
		if (returnArrays) {
		    lastRef = objRef;
		    continue;
		}

		om.objectAccess.encodeObjRef( database.getDatabaseId(), whichBuffer, 0, objRef );
		return 1;
	    }

	    if (returnArrays) {

		// With returnArrays, non-arrays are skipped and arrays are matched by their element type
		// code.
		if (!Utilities.isArrayTypeCode( atc )) {
		    lastRef = objRef;
		    continue;
		} else {
		    atc = Utilities.arrayElementTypeCode(atc);
		}
	    } else {

		// This object is not immediate, but it is an array.
		// If we don't want arrays it can't match, check here!
		if (Utilities.isArrayTypeCode( atc )) {
		    lastRef = objRef;
		    continue;
		}
	    }

	    // Type codes beyond the map's length cannot be in it, so they are skipped.
	    if (atc > typesMap.length()) {
		lastRef = objRef;
	    } else if (typesMap.get(atc)) {
		om.objectAccess.encodeObjRef( database.getDatabaseId(), whichBuffer, 0, objRef );
		return 1;
	    } else {
		lastRef = objRef;
            }
	}

	// _end one segment
    } catch(IOException e) {
	sv.IOFailure(e);
    }
    return 1;
  }

  public Properties serverGC(Properties pDbId)
  {
      return database.GC(pDbId);
  }

  public final void serverAcquireLock(int startOpCode, int endOpCode) {

    if (sv.currentDatabase==null)
	throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");

    // Op code 7 requires update access; every other code requires read access.
    if (startOpCode == 7)
	sv.currentDatabase.assureUpdate("acquire an update lock on a segment");
    else
	sv.currentDatabase.assureRead("acquire a lock on a segment");

  }


  Segment( Server s, Database db, int segmentId, ObjectManager m)
  {
    super(db, segmentId, m);
    sv = s;
    // Each segment owns exactly one cluster, created here.
    theCluster = new Cluster(this, m);
  }

  public final void getExportedObjectLocation( ObjectReference obj, int[] sid )
  {
    throw new SegmentException("Exported objects are not supported in the Pro version.");
  }

  public final int getExportedObjectId(ObjectReference sid)
  {
    throw new SegmentException("Exported objects are not supported in the Pro version.");
  }
}
