/*
 * Enumerates object references in a segment, or one cluster, optionally filtered by class, without
 * converting them to Java objects. Batches are fetched into a byte buffer, and position and length
 * are byte offsets into it. Unlike the Java-object iterator it takes no lock, checks no
 * transaction and skips no deleted objects.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.util.BitSet;

import java.util.NoSuchElementException;

public class SegmentObjectReferenceEnumeration
{
  private Segment segment;
  private Cluster cluster;
  private int refSize;
  private byte[] buffer;
  private int position;
  private int length;
  /**
   * The reference most recently returned, passed to the server so the next batch resumes after it.
   */
  private MutatingObjRef last = null;
  private BitSet AFTs = null;
  private int [] sizes = null;
  private Class ofType = null;
  private boolean isUserDefinedType;
  private boolean hasAdvanced;
  private int schemaClassCount;

  public SegmentObjectReferenceEnumeration(Segment segment)
  {
    this(segment, null, null);
  }

  public SegmentObjectReferenceEnumeration(Segment segment, Cluster cluster)
  {
    this(segment, cluster, null);
  }

  public SegmentObjectReferenceEnumeration(Segment segment, Class ofType)
  {
    this(segment, null, ofType);
  }

  public SegmentObjectReferenceEnumeration(Segment segment,
                                            Cluster cluster, Class ofType)
  {
    // getDatabase throws DatabaseNotOpenException when the database is closed, so construction
    // fails then.
    Database database = (Database) segment.getDatabase();
    this.segment = segment;
    this.cluster = cluster;
    if (cluster != null && cluster.getSegment() != segment)
      throw new FatalInternalException("The specified cluster does not belong " +
                                        "to the specified segment.");

    if (ofType != null)
    {
      this.ofType = ofType;
      isUserDefinedType = Utilities.isUserDefinedType(ofType);
      AFTs = segment.om.schemaManager.getAFTSubClasses(ofType, database);
      schemaClassCount = database.serverGetSchemaClassCount();
      if (!ofType.isArray() &&
          ofType != String.class)
        sizes = segment.om.schemaManager.getAFTSizes(AFTs);
    }
    refSize = segment.om.objectAccess.referenceSize;
    buffer = new byte[segment.serverGetObjectsBufferSize() * refSize];
    // Starting one reference before zero lets the first advance land on offset 0, then find length
    // 0 and fetch.
    position=-refSize;
    hasAdvanced=false;
  }

  /*
   * Iteration interface
   */
  public boolean hasMoreElements()
  {
    // The first batch is fetched lazily on the first hasMoreElements call.
    if (!hasAdvanced){
      advance();
      hasAdvanced=true;
      }
    return (buffer!=null);
  }

  public ObjectReference nextElement()
  {
    if (!hasMoreElements())
      throw new NoSuchElementException("No more objects.");
    int dbId = segment.getJcppDatabaseId();
    // Built from the bytes at position before advancing, since advance may refill the buffer.
    last = segment.om.objRefFactory.createMutating(dbId, buffer, position);
    advance();
    return last;
  }

  private void advance()
  {
    if (ofType != null && isUserDefinedType)
    {
      Database database = (Database) segment.getDatabase();
      int newCount = database.serverGetSchemaClassCount();
      if (schemaClassCount != newCount)
      {
        segment.om.schemaManager.extendAFTSubClasses(ofType, AFTs, database);
        schemaClassCount = newCount;
        if (!ofType.isArray() &&
            ofType != String.class)
          sizes = segment.om.schemaManager.getAFTSizes(AFTs);
      }
    }
    // For example with refSize 8 and 3 references, length is 24; offsets 0, 8 and 16 are read,
    // then 24 triggers the next fetch after last.
    position += refSize;
    if (position < length){
      return;
    }

    int nObjects;
    if (ofType == null)
    {
      nObjects = segment.serverGetObjects(buffer, cluster, last);
    }
    else
    {
      nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes,
                                          ofType.isArray());
    }

    // A null buffer marks the end, and hasMoreElements then returns false.
    if (nObjects==0){
      buffer=null;
      return;
    }

    length=nObjects * refSize;
    position=0;
  }

}
