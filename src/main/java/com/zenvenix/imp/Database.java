package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.WrongSessionException;
import com.zenvenix.util.query.Query;
import com.galletro.dataxtend.ostore.imp.EntityExtentManager;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/** This is the com.zenvenix.imp implementation for the com.zenvenix Database class.
 *  
 *  <p> The client-side protocol operations are implemented here and delegate
 *  to abstract server-side operations, which subclasses provide.  A database
 *  is identified by an integer id.
 *  
 *  @see com.zenvenix.Database @imp.use */
public abstract class Database extends com.zenvenix.Database implements IPlacement
{
  /** A null database id used by the system */
  public static final int NULL_DATABASE_ID = -4; // 0xfffffffc;

  /**
   * Id of the transient database. getJcppSegmentId and getJcppClusterId give it its own values.
   */
  public static final int TRANSIENT_DATABASE_ID = -3; // 0xfffffffd; 

  /** Database id used for mapped objects. */
  public final static int MAPPED_DATABASE_ID = -6; // 0xfffffffa;

  /** Previously selected open modes, no longer supported.  Any attempt to specify
   *  these modes (via Database.open) is mapped to the current update and read-only
   *  modes instead, respectively. */
  private static final int OLD_OPEN_UPDATE   = 1;
  private static final int OLD_OPEN_READONLY = 2;

  protected int databaseId;
  
  protected String name;  /** client */

  private int openMode;  /** client */

  /** The transaction in which the open mode was cached */
  private Transaction tx;

  /**
   * Set by open(int) from the server's answer. It stays false when the Database comes straight
   * from the server's openDatabase.
   */
  boolean alreadyOpen = false;

  /** The om for sessions which have this database open */
  protected ObjectManager om;

  /** The segment objects currently associated with this database. */
  SimpleHashtable segments;

  // Version information for the database.
  protected short majorVersion;

  protected short minorVersion;

  static final String toolNotAvailable = " is not available in ObjectStore PSE for Java.\n" +
                                         "You must upgrade to ObjectStore PSE Pro for Java.";

  
  protected Database( int did, String name, ObjectManager om)
  { 
    // Segment cache keyed by segment id, starting with capacity 11.
    this.segments    = new SimpleHashtable(11);

    // Construction of any database fails once the current time is past Version.expires.
    if( System.currentTimeMillis() > Version.expires )
      throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");

    databaseId = did;
    this.name = name;
    this.om = om;
  }

  /** Check the database name and file mode for Database.create. */
  private static void checkCreateArgs( String name, int fileMode )
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "create", "name");
    // fileMode is read as octal permission bits. For example, 0644 passes; 01777 fails as larger
    // than 0777, and 0444 fails for lack of the 0200 owner-write bit.
    if (fileMode > 0777)
      throw new IllegalArgumentException("Incorrect \"fileMode\" argument: "+
					 Integer.toString(fileMode,8)+" supplied to Database.create().");
    // Check the create file mode permissions.
    if ((fileMode & 0200) == 0)
      throw new IllegalArgumentException("The file mode needs to include owner write permission.");
  }
      
  /* protocol */
  public static com.zenvenix.Database create( String name, int fileMode )
  {
    checkCreateArgs(name, fileMode);
    Transaction.assureNoTransaction();
    ObjectManager om = ObjectManager.assureCurrent();

    synchronized (om) {
      return om.sv.createDatabase(name, fileMode, 2, null);
    }
  }
  
    /**
     * Create a new Database with the given name and file mode, installing
     * the schema as selected by schemaInstallMode (1 or 2).  If the parameter
     * schemaDatabase is not null, it must belong to the current session.
     * @param name The pathname of the new Database.
     * @param fileMode The file mode of the created database.
     * @param schemaInstallMode How the schema is installed for this database.
     * @param schemaDatabase The schema database for the new database, or null.
     * @throws ObjectStoreException in the PSE and PSE Pro editions.
     */
  public static com.zenvenix.Database create( String name, int fileMode,
                       int schemaInstallMode, com.zenvenix.Database schemaDatabase )
  {
    int pe = ObjectStore.edition();
    // Editions 1 and 2 reject an explicit schema install mode before any argument is checked.
    if ((pe == 1) || (pe == 2)) {
        throw new ObjectStoreException("Specifying schema installation mode is not supported in PSE and PSE Pro");
    }
    
    checkCreateArgs(name, fileMode);

    // Only install modes 1 and 2 are accepted. The two-argument create always passes 2.
    if ((schemaInstallMode != 1) &&
        (schemaInstallMode != 2)) {
      throw new IllegalArgumentException("Incorrect \"schemaInstallMode\" argument: "+
                           schemaInstallMode + " supplied to Database.create().");
    }

    Transaction.assureNoTransaction();

    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      if (schemaDatabase != null) {
        Database schemaDB = (Database)schemaDatabase;
        // The schema database must share this session's object manager.
        if (schemaDB.om != om) {
          throw new IllegalArgumentException("The schema database does not belong to this session.");
        }
        // Called for its side effect: it throws if the schema database is not open in this
        // session, before any database is created.
        schemaDB.getOpenModeInternal();
      }
      return om.sv.createDatabase(name, fileMode,
                            schemaInstallMode, schemaDatabase);
    }
  }

  /**
   * Open a database in the named file.  Access the database via the
   * returned Database object until it is closed.
   *
   * @param name The name of the file containing the database.
   * @param mode The open mode of the database.
   */
  /* protocol */
  public static com.zenvenix.Database open(String name, int mode)
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "open", "name");
    
      // backwards compatibility.
    if (mode == OLD_OPEN_READONLY) 
	  mode = 6;
    else if (mode == OLD_OPEN_UPDATE) 
	  mode = 7;
      
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {

      // The server either opens the database or returns it if it is already open.
      Database db = om.sv.openDatabase(name, mode);

      /* If the database was not already open in this session, reclaim the
         exported references to its objects. */
      if (!db.alreadyOpen)
	om.localizeExportedObjectReferences(db);
      return db;

    }
  }
  
  /* protocol */
  public com.zenvenix.Database open(int mode)
  {
    // backwards compatibility.
    if (mode == OLD_OPEN_READONLY) 
	  mode = 6;
    else if (mode == OLD_OPEN_UPDATE) 
	  mode = 7;
      
    synchronized (om.checkCurrent())  {

      // Records whether the database was already open; open(String, int) reads this flag on the
      // database it gets back.
      alreadyOpen = serverOpenDatabaseByID(mode);

      /* If the database was not already open in this session, reclaim the
         exported references to its objects. */
      if (!alreadyOpen) om.localizeExportedObjectReferences(this);
      return this;
    }
  }

  /**
   * Open routine for upgrading databases.
   */
  public static Database openUpgrade(String name, boolean readOnly, int openMode) {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized (om) {
      return om.sv.openUpgrade(name, readOnly, openMode);
    }
  }
  
  /* protocol */
  public boolean isOpen()
  {
    synchronized (om.checkCurrent()) {
      try {
	  getOpenModeInternal();
	return true;
      } catch (DatabaseNotOpenException dnoe) {
	return false;
      }
    }
  }
  
  /* client */
  private int getOpenModeInternal()
  {
    /* The open mode is cached locally (in this object):
       it is invalidated by changes in either the current transaction, or the
       fact that the database has been closed (in which case, openMode = 0)
       */
    
    Transaction db_tx = om.tx;
    
    // The cached mode is used only within the same transaction and only while it is nonzero. A new
    // transaction or a close (which sets openMode to 0) forces a server query.
    if ((tx != null) && (tx == db_tx) && (openMode != 0)) return openMode;
    
    // The cache is cleared and the transaction recorded before asking the server. If
    // serverDatabaseOpenMode throws (isOpen relies on DatabaseNotOpenException here), openMode
    // stays 0 and the next call asks again.
    openMode = 0;
    tx = db_tx;
    
    /* Refresh the cache from the server */
    openMode = serverDatabaseOpenMode();
    
    return openMode;
  }

  /* client */
  void setOpenModeInternal(int openMode) {
    this.openMode = openMode;
  }

  /* protocol */
  public void close()
  {
    close(false);
  }

  /* protocol */
  public void close(boolean retain)
  {
    synchronized (om.checkCurrent()) {
      Transaction.assureNoTransaction();
      om.checkDatabaseCloseRetainArgument(retain);

      // The server is closed before objects of this database are forgotten. Resetting the cached
      // mode afterwards makes the next open-mode query go to the server.
      serverClose();
      
      om.forgetObjectsInDatabase(this, false, retain);
    
      openMode = 0; // No longer cached.
    }
  }
  
  /* protocol */
  public void destroy()
  {
    synchronized (om.checkCurrent()) {
      Transaction.assureNoTransaction();

      serverDestroy();
    
      // true marks the objects as belonging to a destroyed database, and retain is always false
      // here.
      om.forgetObjectsInDatabase(this, true, false);

      openMode = 0; // No longer cached.
    }
  }
  
  /* client */
  public String getPath() { return name; }
  
  /* protocol */
  public long getSizeInBytes() 
  {
    synchronized (om.checkCurrent()) {
      // The size can only be read inside a transaction.
      Transaction.assureTransaction();
      return serverGetSizeInBytes();
    }
  }

  /* protocol */
  public int getOpenMode()
  {
    synchronized (om.checkCurrent()) {
      return getOpenModeInternal();
    }
  }

  
// Roots ///////////////////////////////////////////////////////////////////////
  
  /* protocol */
  public void createRoot(String name, Object value)
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "createRoot", "name");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(7);

      try {
	// Probe for an existing root. Success means the name is taken. Either not-found exception
	// means the name is free and creation proceeds.
	getRoot(name);
	throw new DatabaseRootAlreadyExistsException("Database root " + name + " already exists.");
      } catch (DatabaseRootNotFoundException e) {
      } catch (ObjectNotFoundException e) { }
      serverCreateRoot(name, verifyRootSetValue(name, value));
    }
  }
  
  /* protocol */
  public void destroyRoot(String name)
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "destroyRoot", "name");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(7);
      serverDestroyRoot(name);
    }
  }

  /** Check for a semantically valid root value, and return an encoded reference to it.
   *  A valid root value may not be an enum, it may be null, it may be immediate, or it
   *  may be persistent and in the same database as this Database.  A transient value
   *  is migrated into this database first. @client  */
  protected byte[] verifyRootSetValue ( String name, Object value ) 
  {
    om.assureTransactionCompatible(7);

    if (value instanceof Enum)
      throw new IllegalArgumentException(value + " is an enum.  Enums cannot " +
                                         "be set as root value.");
    
    if (value != null) {
      firstCheck:
      {
        boolean persistentObject = om.isPersistentObject(value);
        // A transient non-immediate value is migrated into this database before the database-id
        // check below, so that check passes for it. An immediate value that is persistent is
        // evicted first and still goes through the check.
        if (!om.isImmediateObject(value, true)) {
          if (!persistentObject) {
            ObjectStore.migrate(value, this, false);
            persistentObject = true;
          }
        } else if (persistentObject) {
          ObjectStore.evict(value, 3);
        }
        if (!persistentObject) break firstCheck;
        
        ObjectReference objRef = om.getObjRef(value);
        
        if (this.databaseId != ObjRefUtils.getDatabaseId(objRef))
          throw new DatabaseException("Attempt to associate an object with a database " +
                                      "root in a different database.\n" +
                                      "The object of type " +
                                      ObjRefUtils.typeString(objRef) + " in database \"" +
                                      com.zenvenix.Database.of(value).getPath() +
                                      "\", segment " + Segment.of(value).getSegmentId() +
                                      ", cluster " + com.zenvenix.Cluster.of(value).getClusterId() +
                                      ", location " + objRef.getLocation() +
                                      ", was being associated with the database root named " +
                                      "\"" + name + "\" in database \"" +
                                      getPath() + "\".");
        
        // Only when om.product is 3 is the object also exported, with -1 as the option.
        if (om.product == 3) 
          om.exportObject(value, -1);
      }
    }

    // The root is stored as an encoded reference of referenceSize bytes. It is built against the
    // default cluster of the default segment, and a null value is encoded too.
    byte[] val = new byte[om.objectAccess.referenceSize];
    om.putJavaReference(val, 0, value, (Cluster)getDefaultSegment().getDefaultCluster(), true);
    return val;
  }

  /* protocol */
  public Object getRoot(String name)
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "getRoot", "name");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return om.getJavaReference(databaseId, serverGetRoot(name), 0);
    }
  }

  /* protocol */
  public void setRoot(String name, Object value)
  {
    if (name == null) Utilities.throwNullArgumentException("Database", "setRoot", "name");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(7);
      try {
        // Fetch the current value first; a missing object is ignored.
        getRoot(name);
      } catch (ObjectNotFoundException e) { }
      serverSetRoot(name, verifyRootSetValue(name, value));
    }
  }

  /* protocol */
  public com.zenvenix.DatabaseRootEnumeration getRoots()
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return new DatabaseRootEnumeration(serverGetRoots());
    }
  }


// Segments ////////////////////////////////////////////////////////////////////
  
  /* protocol */
  public com.zenvenix.Segment createSegment()
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(7);
      Segment segment = serverCreateNewSegment();
      // The new segment is registered so later getSegmentObject calls return this same object.
      segments.put(segment.segmentId, segment);
      return segment;
    }
  }

  /* client */
  public com.zenvenix.Segment getSegment(int segid)
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);

      // Negative ids are rejected only here. getSegmentInternal, used for the default segment,
      // does not check the sign.
      if (segid < 0) throw new SegmentNotFoundException("Segment " + segid +
                                                        " in database \"" + getPath() +
                                                        "\" was not found.");
      return getSegmentInternal(segid);
    }
  }

  public com.zenvenix.Segment getSegmentInternal(int segid)
  {
    // The server check runs before any Segment object is created or taken from the cache.
    serverCheckSegment(segid);
    return getSegmentObject(segid);
  }

  public com.zenvenix.Segment getSegmentObject(int segid)
  {
    synchronized (om) {
      // One Segment object is kept per id, so repeated lookups return the same instance. This
      // locks om itself because it can be reached without checkCurrent.
      Segment s = (Segment)segments.get(segid);
      if (s == null) {
        s = serverCreateExistingSegment(segid);
        segments.put(segid, s);
      }
      return s;
    }
  }
  
  /* protocol */
  public com.zenvenix.Segment getDefaultSegment()
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return getSegmentInternal(serverGetDefaultSegmentId());
    }
  }
    
  /* protocol */
  public void setDefaultSegment(com.zenvenix.Segment s)
  {
    if (s == null) Utilities.throwNullArgumentException("Database", "setDefaultSegment", "segment");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);

      // The segment must belong to this very Database object, not just to the same file.
      if (s.getDatabase() != this)
	throw new IllegalArgumentException("Attempt to set the default segment of database "+name+" to a segment in a different database.");

      serverSetDefaultSegmentId(s.getSegmentId());
    }
  }

  

  // Utilities //////////////////////////////////////////////////////////////////

  public com.zenvenix.Database  getDatabase() { return this; }
  public com.zenvenix.Segment   getSegment() { return getDefaultSegment(); }
  public com.zenvenix.Cluster   getCluster() { return getDefaultSegment().getDefaultCluster(); }

  /** Get the session of this database, or null if it is not active. */
  public Session getSession() {
    synchronized (om) {
      // An inactive session is reported as null rather than returned.
      if (om.isActive()) {
        return om;
      }
    }
    return null;
  }

// Schema Evolution //////////////////////////////////////////////////////////////////
  /**
    * Evolve the schema of the named databases to include all the types
    * specified in 'summary', using the given work database.
    * <p>
    * Unlike other methods in this interface, this method is a static method.
    *
    * @param summary the types to be installed.
    * @exception com.zenvenix.ObjectStoreException in the PSE and PSE Pro editions
    */
  public static void evolveSchema(String[] dbNames,
                                  String workdbName,
                                  PersistentTypeSummary summary) {
    // Get the current object manager
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized(om) {
        // The PE editions do not support schema evolution
        int pe = ObjectStore.edition();
        // The edition is checked before the arguments. Only the first database name is checked for
        // null.
        if ((pe == 1) || (pe == 2))
            throw new ObjectStoreException("Schema evolution is not supported in PSE and PSE Pro");

        // Check for nulls
        if ((dbNames == null) || (dbNames.length < 1) || (dbNames[0] == null))
            Utilities.throwNullArgumentException("Database", "evolveSchema",
                                                 "dbName");
        if (workdbName == null)
            Utilities.throwNullArgumentException("Database", "evolveSchema",
                                                 "workdbName");
        if (summary == null)
            Utilities.throwNullArgumentException("Database", "evolveSchema",
                                                 "summary");

        // Be sure there is no transaction currently in progress
        Transaction.assureNoTransaction();

        // Build a closure and get the type names
        String[] names = SchemaManager.closeOverTypeSummary(summary);
        
        // Make sure all types are known to the schema
        int max = names.length;
        // Every type in the closure must resolve to a type code before the server is asked to
        // evolve anything. An unknown type fails here with nothing changed.
        for (int i = 0; i < max; i++) {
            om.schemaManager.getClassAFTypeCode(names[i]); 
        }

        // Ask the server for evolution of the databases, using the work database.
        om.sv.serverEvolveSchema(dbNames, workdbName);
    }
  }

// Other Databases ////////////////////////////////////////////////////////////

  private int[] convertIntegerVector(Vector list) {
    // Each element must be an Integer; an empty vector gives an empty array.
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
        result[i] = ((Integer) list.elementAt(i)).intValue();
    }
    return result;
  }

  public void installTypes(com.zenvenix.PersistentTypeSummary  summary) {
    synchronized(om.checkCurrent()) {
      // The PE editions do not support forced type installation
      int pe = ObjectStore.edition();
      if ((pe == 1) || (pe == 2))
            throw new ObjectStoreException("Forced type installation is not supported in PSE and PSE Pro");

      om.assureTransactionCompatible(7);
        om.assureDatabaseCompatible(this, 7);

        // build a closure and get the type names
        String[] names = SchemaManager.closeOverTypeSummary(summary);
        
        // now build the vectors describing what is to be installed
        int[] typeCodes = new int[names.length];
        Vector avTypeCodes = new Vector();
        int max = typeCodes.length;
        for (int i=0; i<max; i++) {

          typeCodes[i] = om.schemaManager.getClassAFTypeCode(names[i]); 
          
          ClassInfo classInfo = om.schemaManager.getClassInfo(typeCodes[i]);
          Class javaClass = null;
          // A class that cannot be loaded aborts the whole install as a SchemaException, unlike
          // loadTypes, which skips it.
          try {
            javaClass =classInfo.getClassDescriptor();
          } catch (ClassNotFoundException cnfe) {
            throw new SchemaException(cnfe.getMessage());
          }
          
          // Interfaces get a type code but no default AV type code. So three names, one of them an
          // interface, give three type codes and two AV codes.
          if (!javaClass.isInterface()) {
            avTypeCodes.addElement(new Integer(om.schemaManager.getDefaultAVTypeCode(typeCodes[i])));
          }
        }
      
      // we can now request that the server install these types
      serverInstallTypes(typeCodes, convertIntegerVector(avTypeCodes));
    }
  }
  
  /**
    * Similar to the {@link com.zenvenix.Database#installTypes(com.zenvenix.PersistentTypeSummary)}
    * method but takes class names rather than class objects as argument.
    * No attempt is made to close over these names.  Classes that cannot be
    * found are skipped, with a warning if requested.
    */
  public void loadTypes(String[] names, boolean warn) {
    synchronized(om.checkCurrent()) {
        // The PE editions do not support forced type installation
        int pe = ObjectStore.edition();
        if ((pe == 1) || (pe == 2))
            throw new ObjectStoreException("Forced type installation is not supported in PSE and PSE Pro");

      om.assureTransactionCompatible(7);
        om.assureDatabaseCompatible(this, 7);

        // now build the vectors describing what is to be installed
        int[] typeCodes = new int[names.length];
        Vector avTypeCodes = new Vector();
        int i,j;
        for (i=0,j=-1; i<typeCodes.length; i++) {
          // A null name is fatal and is not covered by the warn-and-skip handling below.
          if (names[i] == null) {
            throw new FatalApplicationException("Null entry find in class list -- dump/load internal error");
          }
          try {
            int typeCode = om.schemaManager.getClassAFTypeCode(names[i]);
            // j is bumped only once the type code is known. If getClassInfo or getClassDescriptor
            // then throws, the code stays in typeCodes but gets no entry in avTypeCodes, so the
            // two arrays can differ in length.
            typeCodes[++j] = typeCode;

            ClassInfo classInfo = om.schemaManager.getClassInfo(typeCodes[j]);
            Class javaClass =null;
            javaClass = classInfo.getClassDescriptor();

            // A null class descriptor is treated like a class and still gets a default AV type
            // code.
            if (javaClass!=null && javaClass.isInterface()) {
            }
            else {
              avTypeCodes.addElement(new Integer(om.schemaManager.getDefaultAVTypeCode(typeCodes[j])));
            }
          } catch (Exception e)   {
            if  (warn) {
                System.err.println("Warning: Unable to find class " + names[i] + " due to " + e);
                System.err.println("If this is a java class it must be post-processed or manually enhanced "
                                        + " and be accessible in the classpath");
                System.err.println("If it a C++ peer class it must be accessible in the database schema");
                System.err.println();
            }
          }

        }
      
      // we can now request that the server install these types
      int[] avCodes = convertIntegerVector(avTypeCodes);
      // j is the index of the last stored type code, so j + 1 codes are sent. It advances only
      // after getClassAFTypeCode succeeds. For example, with four names where the second lookup
      // fails, j ends at 2 and three codes are sent. If every lookup fails, j stays at -1 and an
      // empty array is sent.
      int[] tCodes = new int[j + 1];// j is the index of the last type code found
      for (int z = 0; z < tCodes.length; z++) {
          tCodes[z] = typeCodes[z];
      }
      serverInstallTypes(tCodes, avCodes);
    }
  }


  /* protocol */
  public com.zenvenix.DatabaseSegmentEnumeration getSegments()
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return serverGetSegments();
    }
  }
  
// Identifiers /////////////////////////////////////////////////////////////////

  public void checkCurrent() { om.checkCurrent(); }
  
  /* client */
  public int getDatabaseId() { return databaseId; }

  /* client */
  public int getJcppDatabaseId() { return databaseId; }
  
  /* client */
  /* The transient database maps to its own id, any other database to -2. */
  public int getJcppSegmentId() { return (databaseId == TRANSIENT_DATABASE_ID) ? TRANSIENT_DATABASE_ID: -2; }

  /* client */
  /* The transient database maps to cluster 0, any other database to -2. */
  public int getJcppClusterId() { return (databaseId == TRANSIENT_DATABASE_ID) ? 0 : -2; }

// Locking and affiliation /////////////////////////////////////////////////////

  /* protocol */
  public void acquireLock(int lockType, int timeout)
  {
    // Arguments are checked before taking the session lock. The lock type then doubles as the
    // transaction compatibility mode.
    ObjectManager.checkAcquireLockArguments(lockType, timeout, "Database");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(lockType);
      serverAcquireLock(lockType, timeout);
    }
  }

  /* protocol */
  public void affiliate(com.zenvenix.Database targetDatabase, boolean affiliate)
  {
    if (targetDatabase == null) Utilities.throwNullArgumentException("Database", "affiliate", "targetDatabase");
    synchronized (om.checkCurrent()) {
      Database target = (Database)targetDatabase;
      // The target database must share this session's object manager.
      if (om != target.om)
        throw new IllegalArgumentException("Attempt to affiliate this database with a target database object from another session.");
      serverAffiliate(target.getDatabaseId(), affiliate);
    }
  }

  /* protocol */
  public Iterator getAffiliatedDatabases()
  {
    synchronized (om.checkCurrent()) {
      return serverGetAffiliatedDatabases();
    }
  }

// Tools ///////////////////////////////////////////////////////////////////////

  /* protocol */
  public boolean check(PrintStream out)
  {
    if (out == null) Utilities.throwNullArgumentException("Database", "check", "out");
    synchronized (om.checkCurrent()) {
      // Product 1 does not provide this tool.
      if (ObjectManager.whichProduct() == 1)
        throw new FatalApplicationException("\ncom.odi.Database.check" + toolNotAvailable);

      // Objects are evicted with option 3 before checking. Every segment is checked, even after
      // one fails, and the result is false if any failed.
      ObjectStore.evictAll(3);
      com.zenvenix.DatabaseSegmentEnumeration segs = getSegments();
      boolean ok = true;
      while (segs.hasMoreElements()) {
        if (!((Segment)segs.nextElement()).check(out))
          ok = false;
      }
      out.flush();
      return ok;
    }
  }

  /** Print the names and types of all roots of this database. */
  void showRoots(PrintStream out)
  {
    // Roots are enumerated twice: first to count them for the heading, then to print each one.
    com.zenvenix.DatabaseRootEnumeration roots = getRoots();
    int count = 0;
    while (roots.hasMoreElements()) {
      roots.nextElement();
      count++;
    }
    switch (count) {
      case 0:
        out.println("There are no roots.\n");
        return;
      case 1:
        out.println("There is one root:\n");
        break;
      default:
        out.println("There are " + count + " roots:\n");
        break;
    }
    com.zenvenix.DatabaseRootEnumeration allRoots = getRoots();
    while (allRoots.hasMoreElements()) {
      String rootName = (String)allRoots.nextElement();
      boolean found = true;
      Object value = null;
      try {
        value = getRoot(rootName);
      } catch (ObjectNotFoundException e) {
        found = false;
      }
      out.print(" Name: " + rootName + "   Type: ");
      if (!found)
        out.println("(not found)");
      else if (value == null)
        out.println("(null)");
      else if (value instanceof com.zenvenix.UnregisteredType)
        out.println(((com.zenvenix.UnregisteredType)value).getTypeName());
      else
        out.println(Utilities.userClassName(value.getClass().getName()));
    }
    out.println("");
  }

  /* protocol */
  public void show(PrintStream out, boolean showObjects, boolean showDetails, Query query)
  {
    show(out, -1, -1, showObjects, showDetails, query);
  }

  /* protocol */
  public void show(PrintStream out, int segmentId, int clusterId,
                   boolean showObjects, boolean showDetails, Query query)
  {
    if (out == null) Utilities.throwNullArgumentException("Database", "show", "out");
    synchronized (om.checkCurrent()) {
      Transaction.assureTransaction();
      if (ObjectManager.whichProduct() == 1)
        throw new FatalApplicationException("\ncom.odi.Database.show" + toolNotAvailable);
      if (!isOpen())
        throw new DatabaseNotOpenException(this);

      out.println("Name: " + getPath() + "\n");
      ObjectStore.evictAll(3);
      showRoots(out);

      int nDeadObjects = serverGetNDeadObjects();
      // A negative count means the server cannot report it; the default serverGetNDeadObjects
      // returns -1.
      if (nDeadObjects >= 0)
        out.println("\nDestroyed Objects: " + nDeadObjects + "\n");

      com.zenvenix.DatabaseSegmentEnumeration segs = getSegments();
      if (!segs.hasMoreElements()) {
        out.println("There are no segments.\n");
        return;
      }
      // Asking for details implies listing objects.
      if (showDetails) showObjects = true;

      // A segment id of -1 selects all segments.
      boolean matched = false;
      while (segs.hasMoreElements()) {
        Segment seg = (Segment)segs.nextElement();
        // A segment id of -1 selects every segment. The clusterId is passed through to each
        // segment unchanged.
        if (segmentId != -1 && seg.getSegmentId() != segmentId)
          continue;
        seg.showSeg(out, clusterId, showObjects, showDetails, query);
        matched = true;
      }
      if (!matched) {
        out.println("There are no matching segments.");
        return;
      }
      out.flush();
    }
  }

  /* protocol */
  public Properties GC()
  {
    return GC(new Properties());
  }

  /* protocol */
  public Properties GC(Properties properties)
  {
    synchronized (om.checkCurrent()) {
      if (ObjectManager.whichProduct() == 1)
        throw new FatalApplicationException("\ncom.odi.Database.GC" + toolNotAvailable);
      Transaction.assureNoTransaction();
      // Garbage collection requires no transaction and the database to be closed in this session.
      if (isOpen())
        throw new DatabaseOpenException(this);
      return serverGC(properties);
    }
  }

  /* protocol */
  public void resync()
  {
    synchronized (om.checkCurrent()) {
      Transaction.assureNoTransaction();
      // Resync requires no transaction and the database to be open.
      if (!isOpen())
        throw new DatabaseNotOpenException(this);
      serverResync();
    }
  }


/* database specific server operations for com.zenvenix.imp.Database methods */  

  /** Database.open(mode) protocol.
   * @param mode The open mode.
   * @return    True if the database was already open in this session.
   * @see Database#open
   * @imp.server
   */
  public abstract boolean serverOpenDatabaseByID(int mode);
  
  /** serverDatabaseOpenMode protocol
    * @return The open mode of the database.
    * @see Database#getOpenMode
    * @imp.server
    */
  public abstract int serverDatabaseOpenMode();
  
  /** serverClose protocol.
   * @see Database#close
   * @imp.server
   */
  public abstract void serverClose();
  
  /** serverDestroy protocol.
   * @see Database#destroy
   * @imp.server
   */
  public abstract void serverDestroy();
  
  /** serverGetSizeInBytes protocol.
   * @see Database#getSizeInBytes
   * @imp.server
   */
  public abstract long serverGetSizeInBytes();

  
// Roots ///////////////////////////////////////////////////////////////////////

  /** Create a root with the given name and value. */
  public abstract void serverCreateRoot(String name, byte[] value);
  
  /** Destroy a root with the given name. */
  public abstract void serverDestroyRoot(String name);

  /** Get the encoded reference stored in the root with the given name. */
  public abstract byte[] serverGetRoot(String name);

  /** Reset the value of the root with the given name. */
  public abstract void serverSetRoot(String name, byte[] value);

  /** Get an enumeration that returns the names of all the roots of a Java database. */
  public abstract Enumeration serverGetRoots();
  
  /** Get an enumeration that returns the values of all the roots of a Java database. */
  public abstract Enumeration serverGetRootValues();
  
  
  // Segments ////////////////////////////////////////////////////////////////////
  
  /** Create a new segment with an unused number. */ 
  public abstract Segment serverCreateNewSegment();
  
  /** Check that a segment exists. */
  public abstract boolean serverCheckSegment(int segid);
  
  /** Create the segment object for an existing segment. */
  public abstract Segment serverCreateExistingSegment(int segid);


  
  // Utilities //////////////////////////////////////////////////////////////////
  
  /** Export an object reference. */
  public abstract MutatingObjRef serverExportObject(ObjectReference objRef, int option);

  /** Destroy an object. */
  public abstract void serverDestroyObject(ObjectReference objRef, boolean dbCopy);
  /**
   * By default long immediates are unsupported, and any call fails.
   */
  public void serverDestroyLongImmediate(ObjectReference objRef) {
    throw new FatalApplicationException("This version of ObjectStore does not support long immediates.\n");
  }
  /** Get the default segment id of the database. */
  public abstract int serverGetDefaultSegmentId();
  
  /** Set the default segment id of the database. */
  public abstract void serverSetDefaultSegmentId(int segid);
  
  /** Get an enumeration of all the segments of the database. */
  public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();

  /** Install classes into a database schema. */
  public abstract void serverInstallTypes(int[] typeCodes, int[] defaultAVTypeCodes);
  
  /** Notify server of affiliation between two databases. */
  public abstract void serverAffiliate(int targetDatabaseId, boolean affiliate);
  
  /** Get an iterator over all the databases affiliated with a database. */
  public abstract java.util.Iterator serverGetAffiliatedDatabases();
  
  /** Acquire a lock of the given type on the database, with the given timeout. */
  public abstract void serverAcquireLock(int lockType, int timeout);
  
  /**
    * Return a reference to the server associated with this database.
    */
  protected abstract Server getServer();

  /**
    * Invoke the garbage collector for a database.
    */
  abstract public java.util.Properties serverGC(Properties actions);

  /**
   *Get an array of strings containing the names of all the concrete classes in this DB.
   */
  abstract public String[] serverGetSchemaClasses();
  
  /**
   *Return the number of schema classes in this DB.
   */
  abstract public int serverGetSchemaClassCount();

  /**
   *Return a Stringified summary of the database schema.
   */
  abstract public String serverGetSchemaString();

  /**
   *Return a Stringified summary of the class schema.
   */
  abstract public String serverGetSchemaString(String className);

  // Schema Upgrading
  // Does nothing by default.
  public void serverUpgrade(boolean deadlocks, boolean updateStrings, int completionState) {}
  
  // Not supported by default.
  protected void upgradeStrings() {
    // By default string upgrading is unsupported, and any call fails.
    throw new FatalApplicationException("Database.upgradeStrings is not supported in this storage engine.");
  }

  /**
    * Returns the number of destroyed objects in a database, or -1 if
    * this is not available.
    */
  public int serverGetNDeadObjects() {return -1;}

  /* Resynchronize this database with the server. */
  public abstract void serverResync();

  /**
    * Returns the hostname of the server that controls this database.
    */
  public String getHostName() {
    synchronized(om.checkCurrent()) {
      // Needs an active transaction.
      Transaction.assureTransaction();
      return serverGetHostName();
    }
  }

  public abstract String serverGetHostName();
  
  /**
    * Return the schema database of this database.
    */
  public com.zenvenix.Database getSchemaDatabase() {
    synchronized(om.checkCurrent()) {
      // Needs an active transaction.
      Transaction.assureTransaction();
      return serverGetSchemaDatabase();
    }
  }

  public abstract com.zenvenix.Database serverGetSchemaDatabase();

  /**
    * Set the schema database for this database.
    *
    * @param schemaDb the database whose schema will be used for schema
    *                 checking and evolution for this database.
    *
    * @exception com.zenvenix.WrongSessionException if schemaDb is not in the
    *                 same session as this database.
    */
  public void setSchemaDatabase(com.zenvenix.Database schemaDb) {
    if (schemaDb == null)
      Utilities.throwNullArgumentException("Database", "setSchemaDatabase",
                                           "schemaDb");
    synchronized(om.checkCurrent()) {
      // The session match is checked before the transaction state.
      if (this.om != ((Database) schemaDb).om)
        throw new WrongSessionException("The schema database does not belong to the same session as this database.");

      // Changing the schema database needs no transaction in progress.
      Transaction.assureNoTransaction();
      serverSetSchemaDatabase(schemaDb);
    }
  }

  public abstract void serverSetSchemaDatabase(com.zenvenix.Database schemaDb);

  void setVersion(short majorVersion, short minorVersion)
  {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  public short getMajorVersion()
  {
    return majorVersion;
  }

  public short getMinorVersion()
  {
    return minorVersion;
  }

  private EntityExtentManager entityExtentManager = null;
  
  /**
  * returns entity extent manager for this database
  * @param create if the parameter is set to true then entityExtentManager will
  * be created, else getEntityExtentManager will create entityExtentManager only if
  * extent is registered otherwise it will return null
  */
  public synchronized EntityExtentManager getEntityExtentManager(boolean create)
  {
    // The manager may be used only from the session this database belongs to. This method locks
    // this Database, not om.
    if (this.getSession() != Session.getCurrent())
    {
        throw new WrongSessionException("Unable to create EntityExtentManager because it is being used within a wrong Session");
    }
    if (entityExtentManager != null)
    {
      return entityExtentManager;
    }

    if (create)
    {
      entityExtentManager = new EntityExtentManager(this);
    }
    else
    {
      // This may return null when no extent is registered. The field then stays null, so a later
      // call tries again.
      entityExtentManager = EntityExtentManager.createIfExtentsExist(this);
    }
    return entityExtentManager;
  }
}
