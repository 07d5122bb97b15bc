package com.zenvenix.imp.dbms;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.Segment;
import com.zenvenix.UnexportedObjectsBecameStaleException;
import com.zenvenix.imp.ObjectManager;

/** Abstract class representing server components common to the
 * DMA server implementations. Subclasses fill in the
 * server-specific operations.
 * @exclude 
 */

public abstract class Server extends com.zenvenix.imp.Server 
{

  /**
   * The mask tests the sign bit and bit 0. With only the sign bit set, 0x80000004 is indirect.
   * With both set, 0x80000005 is exported.
   */
  protected static final int LOCATION_ID_NONLOCAL_MASK = 0x80000001;
  protected static final int LOCATION_ID_EXPORTED = 0x80000001;
  protected static final int LOCATION_ID_INDIRECT = 0x80000000;

  // Cache size in bytes.
  protected int cacheSize;

  // Pointer to native session info
  protected long nativeSessionPointer = 0;

  // Size of the address space for object placement
  protected long ASPartitionSizeInBytes = 0;

  /**
   * Only modes 3, 6 and 7 are accepted. Any other mode throws IllegalArgumentException.
   */
  public static void checkOpenMode(int openMode)
  {
    switch(openMode)
    {
      case 3:
      case 6:
      case 7:
        return;
    }
    throw new IllegalArgumentException("Invalid database open mode: " + openMode);
  }

  protected String getApplicationName(){
    return om.getProperty("com.zenvenix.applicationName", "");
  }

  protected String getPassword(){
    return om.getProperty("com.zenvenix.password", "");
  }

  /**
   * Lookup order is com.zenvenix.user, then user.name, then an empty string.
   */
  protected String getUser(){
    String user = om.getProperty("com.zenvenix.user", null);
    if (user == null) {
      user = om.getProperty("user.name", "");
    }
    return user;
	}

  public void initialize(ObjectManager om)
  {
    this.om = om;

    // om is assigned before this check, so it stays set even when the version mismatch throws.
    if(Server.currentMajorVersion() != 3) {
      throw new FatalApplicationException("Attempt to use the incorrect version of the OSJI classes." +
          "  Maybe there are inconsistent versions of the OSJI and PSE zip files in your CLASSPATH?" +
          "  The OSJI server class version was " + 3 +
          " and the base server class version was " + Server.currentMajorVersion() + ".");
    }

	// decimal, or hex with a 0x prefix
	String szCacheSize = om.getProperty("com.zenvenix.cacheSize", "-1");
	// Hex input works as in "0x1F" → 31. "0xFFFFFFFF" exceeds int and throws
	// NumberFormatException, as does any non-numeric text. If the property is absent, the result
	// is -1.
	if (szCacheSize.startsWith("0x") || szCacheSize.startsWith("0X")) {
		cacheSize = Integer.parseInt(szCacheSize.substring(2), 16);
	} else {
		cacheSize = Integer.parseInt(szCacheSize);
	}
	
	// decimal, or hex with a 0x prefix
  	String szASSize = om.getProperty("com.zenvenix.addressSpaceSize", "-1");
  	if ( szASSize.startsWith("0x") || szASSize.startsWith("0X")) {
	  	// The value is parsed as an int and widened to long, so accepted sizes stay within int
	  	// range.
	  	ASPartitionSizeInBytes = Integer.parseInt(szASSize.substring(2), 16);
  	} else {
  		ASPartitionSizeInBytes = Integer.parseInt(szASSize);
  	}
}

/**
  This method checks whether an object is indirect exported or not
  @param lExportLocation - Exported object location
  @return boolean - <code>true</code> if indirect, <code>false</code> otherwise
*/
  protected static boolean isIndirectLocation(int lExportLocation)
  {
    // If-only-we-had-an-unsigned-int-type
    return (lExportLocation & LOCATION_ID_NONLOCAL_MASK) == LOCATION_ID_INDIRECT;
  }

  /**
  This method checks whether a cluster is in the transient segment or not
  @param cluster - Cluster to check
  @return boolean - <code>true</code> if the cluster is within the transient segment,
    <code>false</code> otherwise
  */
  public static boolean isTransient(Cluster cluster) {
    // Segment id -3 marks the transient segment, the same value encodeObjRef tests.
    return cluster.getSegment().getSegmentId() == -3;
  }

  /**
  This method checks whether a database is the transient database or not
  @param database - Database to check
  @return boolean - <code>true</code> if the database is the transient database,
    <code>false</code> otherwise
  */
  public static boolean isTransient(Database database) {
    // Database id -3 marks the transient database.
    return ((com.zenvenix.imp.Database)database).getDatabaseId() ==
      -3;
  }

  /**
  This method checks whether a segment is the transient segment or not
  @param segment - Segment to check
  @return boolean - <code>true</code> if the segment is the transient segment,
    <code>false</code> otherwise
  */
  public static boolean isTransient(Segment segment) {
    return segment.getSegmentId() == -3;
  }

  /**
  This method alerts the client that objects have moved to another location
  in a segment.  Retained objects in the segment are forgotten.  If none were
  retained, and forcing is not requested through a property, then no
  exception is thrown.
  @param databaseId - database containing the segment whose objects have moved
  @param segmentId - segment whose objects have moved
  @exception UnexportedObjectsBecameStaleException - thrown if any retained
  objects in the segment were forgotten, or if forced by property
  */
  public static void objectsMoved(int databaseId, int segmentId) {
    // This uses the ObjectManager current for the calling thread.
    ObjectManager om = ObjectManager.assureCurrent();
    com.zenvenix.imp.Segment segment = (com.zenvenix.imp.Segment) om.sv.
        getDatabase(databaseId).getSegment(segmentId);
    int unlocked;

    // Retained objects are forgotten before the exception decision, so they are dropped even when
    // it throws.
    unlocked = om.forgetRetainedObjectsInSegment(segment);
    // The force property is matched case-insensitively against "true".
    if((unlocked != 0) || om.getProperty("com.zenvenix.forceSegmentChangesExceptions", "false").
        equalsIgnoreCase("true"))
      throw new UnexportedObjectsBecameStaleException(segment,"objects have moved");
  }


  /*
   * ==============================================================
   *                  ABSTRACT METHOD DEFINITIONS
   * ==============================================================
   */

	public abstract int serverAddClass(String encodedClass);
	public abstract int serverGetAVTypeCode(int afTypeCode);
	public abstract String serverGetGTSClassName(int afTypeCode);
	public abstract boolean serverIsEnumType(int afTypeCode);
	public abstract int[] serverGetMappingTable(int afTypeCode);
	public abstract int[] serverGetRefMappingTable(int afTypeCode);

}
