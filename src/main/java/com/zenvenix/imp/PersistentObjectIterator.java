/*
 * Walks the persistent objects of a segment, or of one cluster in it, optionally keeping only
 * those of a class and its schema subclasses, and returns them as Java objects through both
 * Iterator and Enumeration. References are fetched from the segment in batches into a byte buffer,
 * each batch resuming after the last object handed out. The object manager then turns them into
 * Java objects. Public calls lock what om.checkCurrent() returns and first compare the current
 * transaction with the captured one. Objects deleted since their batch was fetched are skipped,
 * and a null objects array marks the end.
 */
package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PersistentObjectIterator implements Iterator, Enumeration
{
  private Segment segment;
  private Cluster cluster;
  private ObjectManager om;
  private Transaction txn;
  private long txnId; // id of the current transaction
  private byte[] buffer;
  /**
   * Java objects of the current batch; only indexes below nObjects hold live entries, and null
   * means the walk is exhausted.
   */
  private Object[] objects;
  /**
   * Stays -1 until the first fetch, which checkTransaction and hasMoreElementsInternal use to tell
   * an unstarted walk.
   */
  private int position = -1;
  private int nObjects = 0;
  /**
   * Reference of the object most recently returned; the server starts each new batch after it, and
   * null starts from the beginning.
   */
  private ObjectReference last = null;
  private BitSet AFTs = null;
  private int [] sizes = null;
  private Class ofType = null;
  private boolean isUserDefinedType;
  private int schemaClassCount;

  PersistentObjectIterator(Segment segment)
  {
    this(segment, null, null);
  }

  PersistentObjectIterator(Segment segment, Class ofType)
  {
    this(segment, null, ofType);
  }

  PersistentObjectIterator(Cluster cluster)
  {
    this((Segment) cluster.getSegment(), cluster, null);
  }

  PersistentObjectIterator(Cluster cluster, Class ofType)
  {
    this((Segment) cluster.getSegment(), cluster, ofType);
  }

  /**
   * Fails at once if the segment or cluster is already destroyed, and records the transaction and
   * its id for checkTransaction. With a type, it also records the schema class count so advance
   * can notice classes added later.
   */
  PersistentObjectIterator(Segment segment, Cluster cluster, Class ofType)
  {
    Database database = (Database) segment.getDatabase();
    if (segment.isDestroyed())
      throw new SegmentNotFoundException(database, segment.getSegmentId());
    if (cluster != null && cluster.isDestroyed())
      throw new ClusterNotFoundException(database, segment.getSegmentId(),
                                          cluster.getClusterId());
    this.segment = segment;
    this.cluster = cluster;
    om = segment.om;
    om.checkCurrent();
    txn = (Transaction) Transaction.current();
    txnId = txn.getCurrentTransactionId();
    if (ofType != null)
    {
      this.ofType = ofType;
      isUserDefinedType = Utilities.isUserDefinedType(ofType);
      AFTs = om.schemaManager.getAFTSubClasses(ofType, database);
      schemaClassCount = database.serverGetSchemaClassCount();
      if (!ofType.isArray() &&
          ofType != String.class)
        sizes = om.schemaManager.getAFTSizes(AFTs);
    }
    int bufferSize = segment.serverGetObjectsBufferSize();
    // Holds bufferSize references end to end; for example 4 references of 8 bytes give a 32-byte
    // buffer and 4 object slots.
    buffer = new byte[bufferSize * om.objectAccess.referenceSize];
    objects = new Object[bufferSize];
  }

  /*
   * Iteration interface
   */
  public boolean hasMoreElements ()
  {
    synchronized (om.checkCurrent()) {
      checkTransaction();
      return hasMoreElementsInternal();
    }
  }
  public Object nextElement ()
  {
    synchronized (om.checkCurrent()) {
      checkTransaction();
      if (!hasMoreElementsInternal())
        throw new NoSuchElementException("No more objects.");
      Object ref = objects[position];
      // The reference is saved before advancing so the next server fetch resumes just after this
      // object.
      last = om.findObjRef(ref, true);
      advance();
      return ref;
    }
  }
  public boolean hasNext()
  {
    return hasMoreElements();
  }
  public Object next()
  {
    return nextElement();
  }
  public void remove()
  {
    throw new UnsupportedOperationException(
      "Iterator.remove() on a PersistentObjectIterator is not supported");
  }

  // Verify that the current transaction is the same as the one used when this
  // iterator was constructed.  If the previous transaction was aborted, the
  // iterator is stale.  Otherwise, when a different transaction is current,
  // the iterator is reset to the beginning.
  private void checkTransaction()
  {
    Transaction transaction = (Transaction) Transaction.current();
    if (txn != transaction || txnId != transaction.getCurrentTransactionId()) {
      if (txn.isAborted())
        throw new StaleIteratorException("PersistentObjectIterator");
      txn  = transaction;
      txnId = transaction.getCurrentTransactionId();
      // An unstarted iterator needs no reset, since its first hasMoreElements fetches anyway.
      if (this.position >= 0)
      {
        position = -1;
        nObjects = 0;
        last = null;
        advance();
      }
    }
  }
    
  private boolean hasMoreElementsInternal ()
  {
    // The first call performs the initial fetch.
    if (position < 0)
      advance();
    // we may be behind this segment, so first check to make sure
    // it still exists.
    // This assures that the following check of 'objects==null' 
    // is valid.
    if (segment.isDestroyedInternal())
      throw new SegmentNotFoundException(segment.getDatabase(),
                                         segment.getSegmentId());

    if (cluster != null && cluster.isDestroyed())
      throw new ClusterNotFoundException(segment.getDatabase(),
                                         segment.getSegmentId(),
                                         cluster.getClusterId());
    if (objects == null)          // no more objects
      return false;
    // The current object may have been deleted since its batch was fetched; advance then skips it
    // and any later deleted ones.
    if (checkCurrent())
      return true;
    advance();
    return objects != null;
  }

  private boolean checkCurrent()
  {
    try
    {
      om.findObjRef(objects[position], true);
      return true;
    }
    catch (ObjectNotFoundException e)
    {
      return false;
    }
  }

  private void advance()
  {
    // If classes were added to the schema since the filter was built, the subclass set is widened
    // so new subclasses also match, and sizes are recomputed for it.
    if (ofType != null && isUserDefinedType)
    {
      Database database = (Database) segment.getDatabase();
      int newCount = database.serverGetSchemaClassCount();
      if (schemaClassCount != newCount)
      {
        om.schemaManager.extendAFTSubClasses(ofType, AFTs, database);
        schemaClassCount = newCount;
        if (!ofType.isArray() &&
            ofType != String.class)
          sizes = om.schemaManager.getAFTSizes(AFTs);
      }
    }
    position++;
    // Use the rest of the current batch before asking the server for more.
    while (position < nObjects) 
    {
      if (checkCurrent())
        return ;
      position++;
    }
    // Batch used up: fetch the next one after last, filtered by type when one was given.
    if (ofType == null)
    {
      if (cluster == null)
        nObjects = segment.serverGetObjects(buffer, last);
      else
        nObjects = segment.serverGetObjects(buffer, cluster, last);
    }
    else
    {
      if (cluster == null)
        nObjects = segment.serverGetObjects(buffer, last, AFTs, sizes,
                                            ofType.isArray());
      else
        nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes,
                                            ofType.isArray());
    }
    // Zero references ends the walk; hasMoreElementsInternal then reports false.
    if (nObjects == 0)
    {
      objects = null;
      return ;
    }
    // With assertions enabled, the caller must hold the object manager's monitor while references
    // are converted.
    assert Thread.holdsLock(om);
    // Needed when checkTransaction restarts a walk that had already run out and nulled the array.
    if (objects == null)
      objects = new Object[buffer.length / om.objectAccess.referenceSize];
    position = 0;
    int refSize = om.objectAccess.referenceSize;
    int bufPos = 0;
    int dbId = ((Database) segment.getDatabase()).getDatabaseId();
    for (int i = 0; i < nObjects; i++)
    {
      objects[i] = om.getJavaReference(dbId, buffer, bufPos);
      bufPos += refSize;
    }
    // Clearing the slots past this batch stops objects from a larger earlier batch from staying
    // reachable.
    for (int i = nObjects; i < objects.length; i++)
      objects[i] = null;
  }

  private boolean isUserDefinedType ()
  {
    if (ofType == String.class)
      return false;
    Class type = ofType;
    if (ofType.isArray()) {
      type = Utilities.getArrayClassElementType(type);
    }
    if (type.isInterface())
      return true;

    return
      Utilities.getPrimitiveOrWrapperTypeCode(type) == 0;
  }
}
