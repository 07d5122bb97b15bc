package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.Placement;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Base for storage-specific segments. Public methods take the object manager lock via checkCurrent
 * and check transaction compatibility before delegating to the abstract server* methods.
 */
public abstract class Segment extends com.zenvenix.Segment implements IPlacement {

  public static final int NULL_SEGMENT_ID = -4;
  public static final int TRANSIENT_SEGMENT_ID = -3;
  public static final int DEFAULT_SEGMENT_ID = -2;
  /**
   * This shares the value -4 with NULL_SEGMENT_ID, so the two ids compare equal.
   */
  public static final int MAPPED_SEGMENT_ID = -4;       // aka NULL segment
  public static final int INVALID_SEGMENT_ID = -1;
  protected final int segmentId;
  protected final Database database;
  protected final ObjectManager om;

  SimpleHashtable clusters = new SimpleHashtable(11);

  private boolean destroyed;
  private Transaction tx;
  
  /**
   * Destroy the segment, and the contents of all clusters in it.
   * @see             com.zenvenix.Segment#destroy
   */
  public void destroy() {
    synchronized (om.checkCurrent()) {
      // Mode 7 is required both of the transaction and of the database open mode.
      om.assureTransactionCompatible(7);

      if (database.getOpenMode() != 7)
        throw new
          UpdateReadOnlyException("Attempt to destroy a segment in a database " +
                                  "that was open read-only.");
      // Within the transaction that destroyed it, checkSegment throws SegmentNotFoundException, so
      // destroying the segment a second time fails here. Internal segments are refused.
      if (checkSegment())
        throw new SegmentException("Attempt to destroy an internal segment.");
      // Cached objects of this segment are dropped before the server removes its storage.
      om.forgetObjectsInSegment(this, true);
      serverDestroy();
      // Recording the flag together with the transaction lets isDestroyedInternal answer without
      // the server for the rest of this transaction.
      destroyed = true;
      tx = om.tx;
    }
  }

  /**
   * Is this segment destroyed?.
   * @return boolean result - true if segment is destroyed, false otherwise
   * @see             com.zenvenix.Segment#isDestroyed
   */
  public boolean isDestroyed()
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      try {
        checkSegment();
      } catch (SegmentNotFoundException e) {
        return true;
      }
      return false;
    }
  }

  /**
   * This is a fast path. Inside the transaction that last checked or destroyed the segment, the
   * cached flag is used. Otherwise it falls back to the full check, which takes the lock and asks
   * the server.
   */
  boolean isDestroyedInternal() {
    if (om.tx == tx && tx != null)
      return destroyed;
    else
      return isDestroyed();
  }
      

  /**
   * Is this segment transient?.
   * <p>
   * @return boolean result - true if segment is transient, false otherwise
   */
  public boolean isTransient()
  {
    return segmentId == TRANSIENT_SEGMENT_ID;
  }

  /**
   *  Get the id of this segment.
   * @return the segment id
   * @see com.zenvenix.Segment#getSegmentId
   * @see Database#getSegment
   */
  public int getSegmentId() { return segmentId; }

  public int getJcppDatabaseId() {
    return getDatabaseInternal().getDatabaseId();
  }
  public int getJcppSegmentId() {
    return segmentId;
  }
  public int getJcppClusterId () {
    return
      segmentId == TRANSIENT_SEGMENT_ID ? 0 : -2;
  }

  /**
   * Does this segment belong to this database?.
   * @return the database associated with this segment.
   * @throws DatabaseNotOpenException if the database
   * is not open.
   * <p><em>ObjectStore Exceptions</em>
   * <ul>
   * <li>{@link DatabaseNotOpenException DatabaseNotOpenException}
   * </ul>
   * @see com.zenvenix.Segment#getDatabase
   */
  public com.zenvenix.Database getDatabase()
  {
    // This throws when the database is closed. Internal callers that must not throw use
    // getDatabaseInternal.
    if (database.isOpen() == false)
      throw new DatabaseNotOpenException(database);
    return database;
  }
  Database getDatabaseInternal()
  {
    return database;
  }


  /**
   * Returns the combined size in bytes of the contents of all of the clusters in the segment.
   * @return The size in bytes of the segment contents.
   * @see com.zenvenix.Segment#getSizeInBytes
   */
  public long getSizeInBytes() {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return serverGetSizeInBytes();
    }
  }

  public boolean isInternal() {
    synchronized (om.checkCurrent()) {
      return checkSegment();
    }
  }

  /**
   * Returns the server's answer on whether this segment is internal. The destroyed flag is trusted
   * only in the transaction that set it. In any other transaction it is cleared and the server is
   * asked again.
   */
  private boolean checkSegment() {
    if (destroyed) {
      if (om.tx == tx && tx != null) {
        // We are in the same txn
        throw new SegmentNotFoundException("The segment is destroyed.");
      } else {
        // We have switched transactions, so we will have to check again to be
        // sure
        destroyed = false;
      }
    }
    // The transaction is recorded before the server call, so a not-found result below is tied to
    // this transaction.
    tx = om.tx;
    try {
      return database.serverCheckSegment(segmentId);
    } catch ( SegmentNotFoundException e ) {
      // The flag is set before rethrowing, so later calls in this transaction throw without a
      // server round trip.
      destroyed = true;
      throw e;
    }
  }

  protected Segment(Database database, int segmentId, ObjectManager om) {
    this.database = database;
    this.segmentId = segmentId;
    this.om = om;
  }

  public com.zenvenix.Segment getSegment() { return this; }

  public com.zenvenix.Cluster getCluster() { return getDefaultCluster(); }

  /**
   *  Create a new cluster.
   * @return the newly created cluster
   * @see com.zenvenix.Segment#createCluster
   */
  public com.zenvenix.Cluster createCluster() {
    Cluster c;
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(7);
      c = serverCreateNewCluster();
      // Registering the cluster makes later lookups by this id return the same Cluster object.
      clusters.put(c.clusterId, c);
    }
    return c;
  }

  /**
   *  Get the default cluster for this segment<br><br>
   * @return The default cluster for this segment.
   * @see com.zenvenix.Segment#getDefaultCluster
   */
  public com.zenvenix.Cluster getDefaultCluster() {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      int clusterId = serverGetDefaultClusterId();
      // The clusters table keeps one Cluster object per id for this segment. An entry is created
      // on first use.
      Cluster cluster = (Cluster) clusters.get(clusterId);
      if (cluster == null) {
        cluster = serverCreateExistingCluster(clusterId);
        clusters.put(clusterId, cluster);
      }
      return cluster;
    }
  }

  /**
   * Set the default cluster of this segment.
   * @param cluster The cluster to be made the default cluster. The cluster
   * must be a member of this segment with which the operation is called.
   * @see com.zenvenix.Segment#setDefaultCluster
   * @see Segment#getDefaultCluster
   */
  public void setDefaultCluster(com.zenvenix.Cluster cluster) {
    if (cluster == null)
      Utilities.throwNullArgumentException("Segment", "setDefaultCluster", "cluster");

    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      // Ownership is tested by identity of the segment object.
      if (cluster.getSegment() != this)
        throw new IllegalArgumentException("Attempt to set the default cluster of segment:"
                                           + getSegmentId() +
                                           " to a cluster in segment:"
                                           + cluster.getSegment().getSegmentId());
      serverSetDefaultClusterId(cluster.getClusterId());
    }
  }

  /**
   *  Get a cluster from this segment by id<br><br>
   *  @param id The id value of the cluster to be returned.
   * @return cluster in this segment with specified id
   * @see com.zenvenix.Segment#getCluster(id)
   */
  public com.zenvenix.Cluster getCluster(int clusterId) {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return getClusterInternal(clusterId);
    }
  }

  public com.zenvenix.Cluster getClusterInternal(int id) {
    // Validation comes before lookup, so no Cluster object is created and cached for an id that
    // fails the check.
    serverCheckCluster(id);
    return getClusterObject(id);
  }

  public com.zenvenix.Cluster getClusterObject(int id) {
    // This locks om directly rather than through checkCurrent, so it adds no current-session
    // check.
    synchronized (om) {
      Cluster cluster = (Cluster) clusters.get(id);
      if (cluster == null) {
        cluster = serverCreateExistingCluster(id);
        clusters.put(id, cluster);
      }
      return cluster;
    }
  }

  /**
   * Get an iterator over the clusters in this segment.
   * @return An iterator over the clusters in the segment.
   * @see com.zenvenix.Segment#getClusters
   */
  public Iterator getClusters () {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return new ClusterIterator(om, this, serverGetClusters());
    }
  }

  public boolean clusterExists(int id) {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return serverClusterExists(id);
    }
  }

  /**
   * Find out which session this segment belongs to.
   * @return The session that, that this database belongs to, if this session
   * is the active session. Otherwise, null is returned.
   * @see com.zenvenix.Segment#getSession
   */
  public Session getSession() {
    synchronized (om) {
      return om.isActive() ? om : null;
    }
  }

  /*
    this (check) function performs a consistency check on a segment,
    printing any problems to the given stream.
  */
  public boolean check(PrintStream fp) {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible(6);

      SegmentObjectReferenceEnumeration orEnum =
        new SegmentObjectReferenceEnumeration(this);
      boolean status = true;
      while(orEnum.hasMoreElements()) {
        ObjectReference orptr = orEnum.nextElement();
        GenericObject op = GenericObject.allocate(om, orptr);

        if ((op.mappingTable == null) || 
            (op.mappingTable.length > 1))
          {
            op.fetch();
          }
        if (!op.check(fp)) { status = false; }
        op.deallocate();
      }
      return status;
    }
  }

  /**
   * Print information about the indicated segment onto the given stream.
   * @param fp The stream to print to.
   */
  public void showSeg(PrintStream fp, int clusterId,
                      boolean header, boolean showSize, Query cursor) {
    synchronized (om.checkCurrent()) {
      Cluster cluster = null;
      // A clusterId of -1 selects the whole segment. Any other id must name an existing cluster.
      if (clusterId != -1)
        cluster = (Cluster) getClusterInternal(clusterId);

      om.assureTransactionCompatible(6);

      Accumulator accumulator = new Accumulator();

      long sz = getSizeInBytes();
      fp.println("Segment: " + segmentId +
                  "\nSize: " + sz + " (" + ((sz + 1023) / 1024) + " Kbytes)");

      if (header) {
        fp.println("\n                                     Total");
        fp.println("OID        Data Offset  Elements     Bytes  Type\n");
      }

      if (cursor != null) {
        // The query runs over the given cluster if there is one, otherwise over the whole segment.
        Placement placement =
          cluster == null ? (Placement) this : (Placement) cluster;
        Iterator iter =
          cursor.iterator(new DynamicExtent(placement, cursor.getElementType()));
        while (iter.hasNext()) {
          showObj(om.findObjRef(iter.next()), fp, true, showSize, accumulator);
        }
      } else {
        SegmentObjectReferenceEnumeration orEnum =
          new SegmentObjectReferenceEnumeration(this, cluster);
        while(orEnum.hasMoreElements()) {
          showObj(orEnum.nextElement(), fp, header, showSize, accumulator);
        }
      }
      accumulator.dump(fp);
      fp.println("");
    }
  }

  private void showObj(ObjectReference orptr, PrintStream fp,
                         boolean header, boolean showSize,
                         Accumulator accumulator) {
    GenericObject op = GenericObject.allocate(om, orptr);

    if ((op.mappingTable == null) || 
        (op.mappingTable.length > 1))
      {
        op.fetch();
      }

    op.showObj(orptr, fp, accumulator, header, showSize);
    op.deallocate();
  }


  /**
   * Iterate over all persistent objects in this segment.
   * @see Segment#getObjects
   */

  public Iterator getObjects()
  {
    return new PersistentObjectIterator(this);
  }

  public Iterator getObjects(Class ofType)
  {
    if (ofType == null)
      Utilities.throwNullArgumentException("Segment", "getObjects", "ofType");
    return new PersistentObjectIterator(this, ofType);
  }
  /**
   * Runs a garbage collection over the contents of this segment and reclaims
   * unreferenced space.
   * @see com.zenvenix.Segment#GC
   */
  public Properties GC()
  {
    return GC(new Properties());
  }

  /**
   * Runs a garbage collection over the contents of this segment and reclaims
   * unreferenced space.
   * @see com.zenvenix.Segment#GC
   */
  public Properties GC(Properties params)
  {
    synchronized (om.checkCurrent()) {
      if (ObjectManager.whichProduct() == 1)
        throw new FatalApplicationException("\n"+
                                            "com.zenvenix.Segment.GC is not available in ObjectStore PSE for Java.\n" +
                                            "You must upgrade to ObjectStore PSE Pro for Java.");

      // GC needs no active transaction and a closed database.
      Transaction.assureNoTransaction();
      if (database.isOpen())
        throw new DatabaseOpenException(getDatabase());

      return serverGC(params);
    }
  }

  /**
   * Lock a segment for read or update
   * @see com.zenvenix.Segment#acquireLock
   */
  public void acquireLock(int lockMode, int waitMode)
  {
    // Arguments are validated before the lock is taken.
    om.checkAcquireLockArguments(lockMode, waitMode, "Segment");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(lockMode);
      serverAcquireLock(lockMode, waitMode);
    }
  }

  public abstract void serverDestroy();

  public abstract long serverGetSizeInBytes();

  public abstract int serverGetDefaultClusterId();

  public abstract void serverSetDefaultClusterId(int clusterId);

  public abstract Cluster serverCreateNewCluster();

  public abstract Cluster serverCreateExistingCluster(int clusterId);

  public abstract void serverCheckCluster(int clusterId);

  public abstract boolean serverClusterExists(int clusterId);

  protected abstract int[] serverGetClusters();

  public abstract int serverGetObjects(byte[] buffer, Cluster cluster,
                                       ObjectReference moreToFollowRef);
  public abstract int serverGetObjects(byte[] buffer, Cluster cluster,
                                       ObjectReference moreToFollowRef,
                                       BitSet AFTs, int[] sizes,
                                       boolean isArrays);
  public abstract int serverGetObjects(byte[] buffer,
                                       ObjectReference moreToFollowRef);
  public abstract int serverGetObjects(byte[] buffer,
                                       ObjectReference moreToFollowRef,
                                       BitSet AFTs, int[] sizes,
                                       boolean isArrays);
  /**
   * Both iterators size their buffers from this value. A batch of 1 means one server call per
   * object.
   */
  public int serverGetObjectsBufferSize()
  {
    // number of object references fetched per call; must be >= 1
    return 1;
  }
  public abstract Properties serverGC(Properties params);
  public abstract void serverAcquireLock(int lockMode, int waitMode);

  public abstract void getExportedObjectLocation (ObjectReference xref,
                                                  int[] into);

  public abstract int getExportedObjectId (ObjectReference xref);

  /**
   * Iterates over a snapshot of cluster ids taken at creation. Ids whose cluster no longer exists
   * are skipped. The iterator is bound to the transaction current when it was created.
   */
  static class ClusterIterator implements Iterator {
    private ObjectManager om;
    private Segment segment;
    private int[] cluids;
    private int current;
    private Transaction txn;
    private com.zenvenix.Cluster clu;
    public ClusterIterator(ObjectManager om, Segment seg, int[] cluids) {
      this.om = om;
      this.segment = seg;
      this.cluids = cluids;
      current = 0;
      txn = (Transaction) Transaction.current();
    }
    public boolean hasNext() {
      synchronized (om.checkCurrent()) {
        // Any other current transaction, including a later one, makes the iterator stale.
        if (Transaction.current() != txn)
          throw new StaleIteratorException("Segment.getClusters");
        while (true) {
          if (current < cluids.length) {
            try {
              // hasNext does not move past the found cluster. Repeated calls resolve the same id
              // until next() advances.
              clu = segment.getCluster(cluids[current]);
              return true;
            } catch (ClusterNotFoundException e) {
              current++;
            }
          } else {
            return false;
          }
        }
      }
    }
    public Object next() {
      if (hasNext()) {
        // This moves past the cluster that hasNext just resolved into clu.
        current++;
        return clu;
      } else {
        throw new NoSuchElementException("No next cluster in Segment.getClusters.");
      }
    }
    public void remove() {
      throw new java.lang.UnsupportedOperationException
        ("Cannot remove clusters with Segment.getClusters().remove()");
    }
  }
}
