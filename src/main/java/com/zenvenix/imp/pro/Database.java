package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

// Database
//
// The database header holds the root table, the schema class count,
// the schema string and the enums OSHashtable.
//
// The top level container for roots is a java array holding an
// OSHashtable. The roots themselves are java references. The array and
// the root names are stored directly in segment 0, the only segment.

public final class Database
    extends com.zenvenix.imp.Database
{

    // Indexes of fields in the header record
    private static final int ROOT_TABLE_INDEX = 0;
    /**
     * Slots 0 to 3 are in use; the header is always allocated with HEADER_LENGTH elements, so new
     * fields can take slots 4 to 7 without changing the stored array size.
     */
    private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
    private static final int SCHEMA_STRING_INDEX = 2; // the schema string,
                                                      // held in a one-element
                                                      // java array
    private static final int ENUM_SCHEMA_INDEX = 3; // hashtable of enums
    /**
     * makeInUse rebuilds the header reference with this element count, so it must match the length
     * used in serverCreateDatabase.
     */
    private static final int HEADER_LENGTH = 8; // reserve some slots to leave
                                                // room for new things

    private Server sv;

    // The segment, of which there can be only one.
    final Segment theSegment;

    // The header is the record associated with the database holding the
    // root table, the schema class count, the schema string and the enums.
    private Object[] header = null;

    // The current open mode for this database.  0 for not open.
    private int openMode;


    /**
     * Never opens for upgrade; serverGC is the path that passes upgrade as true.
     */
    public boolean serverOpenDatabaseByID(int mode)
    {
        return openDatabaseByID(mode, false);
    }


    public int serverDatabaseOpenMode()
    {
        if (openMode == 0) {
            throw new DatabaseNotOpenException("Database is not open.");
        }
        return openMode;
    }

    public void serverClose()
    {
        Transaction.assureNone("close a database");
        assureOpen("close a database");
        try {
            sv.objectTable.closeDatabase();
        } catch (IOException ex) {
            sv.IOFailure(ex);
        }
        // Open state is cleared even if IOFailure returns instead of throwing.
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }


    public void serverDestroy()
    {
        Transaction.assureNone("destroy a database");
        assureOpenUpdate("destroy a database");
        try {
            sv.objectTable.destroyDatabase();
        } catch (IOException ex) {
            sv.IOFailure(ex);
        }
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }

    public long serverGetSizeInBytes()
    {
        assureRead("get the size of a database");
        return sv.objectTable.databaseGetSizeInBytes();
    }

    /**
     * Adds a new root and fails if the name exists; use serverSetRoot to change an existing one.
     */
    public void serverCreateRoot(String name,
				 byte[] ref)
    {
        assureUpdate("create a root");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        OSHashtable table = null;
        Object value = null;
        // The root table is created lazily on the first root. The header is dirtied before its
        // slot is replaced, and the holder array is placed in the only segment.
        if (topTable == null) {
            ObjectStore.dirty(header);
            table = new OSHashtable(23);
            topTable = new Object[1];
            topTable[0] = table;
            ObjectStore.migrate(topTable, theSegment, false);
            header[ROOT_TABLE_INDEX] = topTable;
        } else {
            ObjectStore.fetch(topTable);
            table = (OSHashtable) topTable[0];
        }
        if (table.containsKey(name)) {
            throw new DatabaseRootAlreadyExistsException("Database root "
                                                         + name
                                                         + " already exists.");
        }
        value = om.getJavaReference(databaseId, ref, 0);
        // The key is a fresh copy that is migrated, so the stored name is a distinct persistent
        // object. serverDestroyRoot destroys exactly this object.
        String root_name = new String(name);
        ObjectStore.migrate(root_name, theSegment, false);
        // A null root value is stored as the table itself
        table.put(root_name, (value == null) ? table : value);
    }

    public void serverDestroyRoot(String name)
    {
        assureUpdate("destroy a root");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (topTable != null) {
            ObjectStore.fetch(topTable);
            OSHashtable table = (OSHashtable) topTable[0];
            // Fetches the stored key object, not the caller's string, so that key can be destroyed
            // once the entry is removed.
            Object root_name = table.getKey(name, true);
            if (root_name != null) {
                table.remove(name);
                ObjectStore.destroy(root_name);
                return;
            }
        }
        throw new DatabaseRootNotFoundException("Database root "
                                                + name
                                                + " was not found.");
    }

    public byte[] serverGetRoot(String name)
    {
        assureRead("get a root");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (topTable != null) {
            ObjectStore.fetch(topTable);
            OSHashtable table = (OSHashtable) topTable[0];
            Object value = table.get(name, true);
            if (value != null) {
                // The table itself marks a root whose value is null. It maps back to a null
                // reference here.
                if (value == table) value = null;
		byte[] ref = new byte[om.objectAccess.referenceSize];
		om.putJavaReference(ref,
				     0,
				     value,
				     (Cluster) getDefaultSegment().
				                   getDefaultCluster(),
				     true);
		return ref;
            }
            // A present key with no value means the object the root pointed to was destroyed,
            // which differs from a root that never existed.
            if (table.containsKey(name, true)) {
                throw new ObjectNotFoundException("root refers to destroyed object");
            }
        }
        throw new DatabaseRootNotFoundException("Database root "
                                                + name
                                                + " was not found.");
    }

    public void serverSetRoot(String name, byte[] ref)
    {
        assureUpdate("set a root");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (topTable != null) {
            ObjectStore.fetch(topTable);
            OSHashtable table = (OSHashtable) topTable[0];
            // Only existing roots can be set, so no new key is migrated. A null value uses the
            // same table marker as serverCreateRoot.
            if (table.containsKey(name)) {
                Object value = om.getJavaReference(databaseId, ref, 0);
                table.put(name, (value == null) ? table : value);
                return;
            }
        }
        throw new DatabaseRootNotFoundException("Database root "
                                                + name
                                                + " was not found.");
     }

    public Enumeration serverGetRoots()
    {
        assureRead("get all roots");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        // Returns an empty enumeration when no root has ever been created, since getRoots wraps
        // the result. The clone keeps the enumeration independent of later root changes.
        if (topTable != null) {
            ObjectStore.fetch(topTable);
            OSHashtable table = (OSHashtable) topTable[0];
            table = (OSHashtable) table.clone();
            return table.keys();
        } else {
            return java.util.Collections.emptyEnumeration();
        }
    }

    public Enumeration serverGetRootValues()
    {
        assureRead("get all root values");
        ObjectStore.fetch(header);
        Object[] topTable = (Object[]) header[ROOT_TABLE_INDEX];
        // The values can include the table itself for roots created with a null value;
        // serverGetRoot maps that marker back to null, this enumeration does not.
        if (topTable != null) {
            ObjectStore.fetch(topTable);
            OSHashtable table = (OSHashtable) topTable[0];
	    table.get(name, true);
            table = (OSHashtable) table.clone();
            return table.elements();
        } else {
            return null;
        }
    }

    public com.zenvenix.imp.Segment serverCreateNewSegment()
    {
        // The update check runs first, so callers without an update transaction get that error
        // rather than the segment error.
        assureUpdate("create a segment");
      //--- Only one segment is allowed.
        throw new SegmentException("Creating multiple segments is not" +
                                   " supported in the Pro version.");
    }

    public com.zenvenix.Segment getDefaultSegment()
    {
      // Requires a transaction compatible with mode 6 and an open database. makeInUse relies on
      // this, which is why it begins a transaction before calling it.
      synchronized(om.checkCurrent()) {
	om.assureTransactionCompatible(6);
	assureRead("get default segment");
	return theSegment;
      }
    }

    public boolean serverCheckSegment(int num)
    {
        assureRead("check a segment");
        // Segment 0 is the only valid number. It returns false rather than true for that segment.
        if (num != 0) {
            throw new SegmentNotFoundException("Segment "
                                               + num
                                               + " was not found.");
        } else {
            return false;
        }
    }

    public com.zenvenix.imp.Segment serverCreateExistingSegment(int num)
    {
        if (num != 0) {
            throw new SegmentException("Using a non-default segment is " +
                                       "not supported in the Pro version.");
        }
        return theSegment;
    }

    public MutatingObjRef serverExportObject(ObjectReference ref,
					     int size)
    {
        throw new ObjectException("Exporting objects is not supported" +
                                  " in the Pro version.");
    }

    public void serverDestroyObject(ObjectReference ref,
				    boolean must_be_dead)
    {
        assureUpdate("destroy an object");
        try {
	    sv.objectTable.deleteObject(ref.getLocation(),
					ref.getAFTypeCode(),
					true,
					must_be_dead);
	} catch (IOException ex) {
	    sv.IOFailure(ex);
	}
    }

    // We can always assume 0, so we don't need to persistify these settings.
    public int serverGetDefaultSegmentId()
    {
      assureOpen("get the default segment");
      return 0;
    }

    public void serverSetDefaultSegmentId(int segId)
    {
        assureOpen("set the default segment");
    }

    public DatabaseSegmentEnumeration serverGetSegments()
    {
        assureRead("get all segments");
	int[] segNums = new int[] {0}; // segment 0 should always exist;
        return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, segNums);
    }

    public Properties serverGC(Properties params)
    {
	Object mt = null;
	com.zenvenix.Transaction trans = null;
	try {
	    // Opens for update with the upgrade flag and runs the collection in its own update
	    // transaction.
	    openDatabaseByID(7, true);
	    trans = Transaction.begin(7);
	    Properties result = sv.objectTable.GC(params);
	    trans.commit();
	    return result;
	}
	finally {
	    // Cleanup runs only when a session exists. It aborts a transaction left active and closes
	    // the database even when the work threw.
	    Session s = Session.getCurrent();
	    if (s != null) {
		if (trans != null && trans.isActive()) {
		    trans.abort();
		}
		if (isOpen()) {
		    close();
		}
	    }
	}
    }

    public void serverInstallTypes(int[] database_ids, int[] type_codes)
    {
        throw new ObjectStoreException("Database.installTypes() is not " +
                "supported in PSE or PSE Pro.");
    }

    public String[] serverGetSchemaClasses()
    {
      return sv.schemaManager.getAllClasses();
    }

    public int serverGetSchemaClassCount()
    {
      return sv.schemaManager.getClassCount();
    }


    public String serverGetSchemaString()
    {
      return sv.schemaManager.getCurrentSchemaString();
    }
    
    public String serverGetSchemaString(String hostName)
    {
      return sv.schemaManager.getCurrentSchemaString();
    }
    
    public void serverUpgradeSchema(String[] hostNames)
    {
      sv.schemaManager.upgradeSchema(hostNames);
    }

    public void serverAffiliate(int db_id,
				boolean do_affiliate)
    {
        throw new ObjectStoreException("Database.affiliate() is not supported in PSE or PSE Pro.");
    }

    public Iterator serverGetAffiliatedDatabases()
    {
        throw new ObjectStoreException("Database.getAffiliatedDatabases() is not supported in PSE or PSE Pro.");
    }

    /**
     * No lock is taken here. Mode 7 needs an update transaction, any other mode a read check, and
     * timeout is unused.
     */
    public void serverAcquireLock(int mode, int timeout)
    {
        if (mode == 7) {
            assureUpdate("acquire an update lock on a database");
        } else {
            assureRead("acquire a lock on a database");
        }
    }

    public void serverUpgrade(boolean incremental,
                              boolean update_refs,
			      int log_size)
    {
	super.serverUpgrade(incremental, update_refs, log_size);
	// The superclass step runs first. Only log_size 6 proceeds; any other value throws after that
	// step.
	if (log_size == 6) { // only this option is supported
	    try {
                sv.objectTable.upgradeToRelease70();
	    } catch (IOException ex) {
	        sv.IOFailure(ex);
	    }
        } else {
	    throw new ObjectStoreException(
                            "This version only support upgrade to the " +
                            "7.0 release.");
	}
    }

    public int serverGetNDeadObjects()
    {
        return sv.objectTable.getNDeadOTEs();
    }

    public void serverResync()
    {
       sv.objectTable.resync();
    }


    //--------------------------------------------------------------------
    // Create a database -- serverOp
    //--------------------------------------------------------------------
    static int serverCreateDatabase(Server sv,
                                    String name,
				    int hint,
				    ObjectManager om,
				    DatabaseIdAndMode idAndMode)
    {
        Database nd = null;

        Transaction.assureNone("create a database");

        // Create the database in the object table.
        try {
	    // The object table database is created before the transient record. A record already
	    // registered under this name is reused and set to update mode.
	    sv.objectTable.createDatabase(name);
	} catch (IOException ex) {
	    sv.IOFailure(ex);
	}

        // Get the record of the database from the name map, should it exist.
        // If it does not, create the transient part of the database.
        nd = (Database) sv.databasesByName.get(name);
        if (nd == null) {
            nd = new Database(sv, sv.nextDatabaseId++, name,
                              7, om);
        } else {
            nd.openMode = 7;
        }

        // Fill in information about the object table version in the idAndMode.
        idAndMode.setVersion(sv.objectTable.getMajorVersion(),
                             sv.objectTable.getMinorVersion());

        // Now open a transaction on the database and create the database
        // header.
        com.zenvenix.Transaction t = Transaction.begin(7);

        // Header layout: no root table yet, a class count of 0, an empty schema string in a
        // one-element array. The enum slot stays null until setEnums is called.
        nd.header = new Object[ HEADER_LENGTH ];
        nd.header[ ROOT_TABLE_INDEX ] = null;
	nd.header[ SCHEMA_CLASS_COUNT_INDEX ] = new Integer(0);
        String[] sa = new String[] {""};
        nd.header[ SCHEMA_STRING_INDEX ] = sa;
        ObjectStore.migrate(nd.header, nd.theSegment.theCluster, false);

	// Now we have created the database, need to note its
	// existence on the object table.
	ObjectReference osref = om.getObjRef(nd.header);
	sv.objectTable.databaseSetHeader(osref.getLocation());

	sv.schemaManager.beginTransaction(nd);

	// Set before commit so this becomes the only current database.
	sv.currentDatabase = nd;
	t.commit();
        return nd.getDatabaseId();
    }

    //--------------------------------------------------------------------
    // checkOpenMode -- internal -- static
    //
    // PSE does not support MVCC modes
    //--------------------------------------------------------------------
    private static void checkOpenMode(int mode)
    {
      // Only modes 4 to 7 are accepted. Modes 3 and 10 get their own messages.
      switch (mode) {
      case 3: 
        throw new IllegalArgumentException("PSE does not support the MVCC database open mode.");
      case 10:
        throw new IllegalArgumentException("PSE does not support the MULTI_DB_MVCC database open mode.");
      case 4:
      case 5:
      case 6:
      case 7:
	return;
      default:
	throw new IllegalArgumentException("Invalid database open "
					   + "mode: " + mode);
      }
    }

    //--------------------------------------------------------------------
    // Open a database -- serverOp
    //--------------------------------------------------------------------
    static boolean serverOpenDatabaseByName(Server sv,
                                            String name,
					    int mode,
					    ObjectManager om,
					    DatabaseIdAndMode idAndMode)
    {
      // Records are created with mode 0, so the open below does the real open.
      Database nd = (Database) sv.databasesByName.get(name);
      if (nd == null) {
          nd = new Database(sv, sv.nextDatabaseId++, name, 0, om);
      }
      // Note that the following call will set the current database and
      // the open mode in sv
      boolean alreadyOpen = nd.serverOpenDatabaseByID(mode);
      // and house-keeping information to be returned to the client
      idAndMode.set(nd.getDatabaseId(), mode);
      idAndMode.setVersion(sv.objectTable.getMajorVersion(),
                           sv.objectTable.getMinorVersion());
      return alreadyOpen;
    }

    //--------------------------------------------------------------------
    // openDatabaseForUpgrade -- serverOp
    //--------------------------------------------------------------------
    static int openDatabaseForUpgrade(Server sv,
				      String dbName,
				      ObjectManager om,
				      int numLogs)
    {
        Database db = (Database) sv.databasesByName.get(dbName);

        // Upgrade is permissible in the following limited cases

        // 1/ There is no current database, or the database is the current
        // database
        if (sv.currentDatabase != null && sv.currentDatabase != db) {
	  throw new DatabaseException("Opening multiple databases is" +
				      " not supported in the Pro version.");
	}

        // 2/ The database is not currently open
	if (db != null && db.isOpen()) {
	  throw new IncompatibleOpenModeException(
                      "An open database can not be opened for Upgrade");
        }
 

        try {
            // this method will turn upgrade 'on' on the obj table.
	    sv.objectTable.openDatabase(dbName, true, numLogs, true);
        } catch (IOException ex) {
            sv.IOFailure(ex);
        }

        // Upgrade always opens in update mode and then loads the header.
        int openMode = 7;
	if (db == null) {
	   db = new Database(sv, sv.nextDatabaseId++,
			     dbName, openMode, om);
        } else {
           db.openMode = openMode;
        }
        sv.currentDatabase = db;
	db.makeInUse();
        return db.getDatabaseId();
    }

    //--------------------------------------------------------------------
    // makeInUse -- internal
    //
    // Loads the database header from the object table and starts the
    // schema manager on this database.
    //--------------------------------------------------------------------
    void makeInUse()
    {
      com.zenvenix.Transaction t = null;
      try {
        // A read transaction is begun only if none is running, and only that one is aborted at the
        // end. A caller's transaction is left untouched.
        if (!Transaction.inTransaction()) {
          t = Transaction.begin(6);
        }
        // Now create an object reference for the header
        int loc = sv.objectTable.databaseGetHeader();
        // The header reference is built by hand from the stored location as an array of
        // HEADER_LENGTH elements. getDefaultSegment needs openMode already set, because it checks
        // that the database is open.
        MutatingObjRef ref = om.objRefFactory.createMutating();
        ref.setObjectId(getDefaultSegment(), loc);
        int type = Utilities.makeArrayTypeCode(1, 100);
        ref.AFTypeCode = type;
        ref.arrayElementCount = HEADER_LENGTH;
        byte[] aRef = new byte[om.objectAccess.referenceSize];
        om.objectAccess.encodeObjRef(databaseId, aRef, 0, ref);
        header = (Object[]) om.getJavaReference(databaseId, aRef, 0);

	sv.schemaManager.beginTransaction(this);
      } finally {
        if (t != null && t.isActive()) {
          t.abort();
        }
      }
    }

    //--------------------------------------------------------------------
    // Constructor -- internal -- static
    //
    // Get a database record from the name if there is one around.  If
    // not, create one (of given mode).
    //--------------------------------------------------------------------
    static Database get(Server sv, int id, String name,
                        int mode, ObjectManager om)
    {
        // If the id matches the current database, the current record is returned without a name
        // lookup.
        if (sv.currentDatabase == null ||
                              id != sv.currentDatabase.getDatabaseId()) {
            Database theDatabase = (Database) sv.databasesByName.get(name);
            if (theDatabase != null) {
                // A registered record must agree on id and mode. A new record is only made for the
                // not-open mode 0.
                odiAssert(id == theDatabase.databaseId &&
                              mode == theDatabase.openMode);
                return theDatabase;
            } else {
                odiAssert(mode == 0);
                return new Database(sv, id, name, mode, om);
            }
        } else {
            return sv.currentDatabase;
        }
    }

    //--------------------------------------------------------------------
    // getServer (overridden here)
    //--------------------------------------------------------------------

    protected com.zenvenix.imp.Server getServer()
    {
        return sv;
    }

    //--------------------------------------------------------------------
    // assureOpen -- internal
    //--------------------------------------------------------------------
    void assureOpen(String msg)
    {
      if (openMode == 0) {
	throw new DatabaseNotOpenException("Attempt to "
					   + msg
					   + " for database "
					   + name
					   + " which is not open.");
      }
    }

    //--------------------------------------------------------------------
    // assureRead -- internal
    //--------------------------------------------------------------------
    void assureRead(String msg)
    {
      Transaction.assure(msg);
      assureOpen(msg);
    }

    //--------------------------------------------------------------------
    // assureUpdate -- internal
    //--------------------------------------------------------------------
    void assureUpdate(String msg)
    {
        Transaction.assureUpdate(msg);
        assureOpenUpdate(msg);
    }

    //--------------------------------------------------------------------
    // assureOpenUpdate -- internal
    //
    // Make sure the database is open for update in the current
    // transaction.  Does not make sure that this is actually an update
    // transaction.
    //--------------------------------------------------------------------
    void assureOpenUpdate(String msg)
    {
      assureOpen(msg);
      // Modes 7 and 4 are the update modes; 5 and 6 are read-only.
      if (! ((openMode == 7) ||
             (openMode == 4))) {
	throw new UpdateReadOnlyException("Attempt to "
					   + msg
					   + " for database "
					   + name
					   + " which is not open for update.");
      }
    }

    //--------------------------------------------------------------------
    // getSchemaClassCount, setSchemaClassCount -- internal
    //
    // Getting and setting the number of classes in the current
    // encoded schema.
    //--------------------------------------------------------------------
    int getSchemaClassCount()
    {
        ObjectStore.fetch(header);
	return ((Integer) header[ SCHEMA_CLASS_COUNT_INDEX ]).intValue();
    }

    void setSchemaClassCount(int count)
    {
        // The Integer is replaced, not mutated, so the header must be dirtied.
        ObjectStore.dirty(header);
	header[ SCHEMA_CLASS_COUNT_INDEX ] = new Integer(count);
    }

    //--------------------------------------------------------------------
    // getSchemaString, setSchemaString -- internal
    //
    // The current schema string for the current schema in the
    // database (that is, the encoded set of class definitions.)
    //--------------------------------------------------------------------
    String getSchemaString()
    {
        ObjectStore.fetch(header);
        String[] sa = (String[]) header[ SCHEMA_STRING_INDEX ];
        ObjectStore.fetch(sa);
	return sa[0];
    }

    void setSchemaString(String str)
    {
        ObjectStore.fetch(header);
        String[] sa = (String[]) header[ SCHEMA_STRING_INDEX ];
        // Only the holder array changes, so the header itself is not dirtied. The previous string
        // is destroyed before it is replaced.
        ObjectStore.dirty(sa);
        ObjectStore.destroy(sa[0]);
	sa[0] = str;
    }

    //--------------------------------------------------------------------
    // getEnums, setEnums -- internal
    //
    // The current enumerated types that have been defined.
    //--------------------------------------------------------------------
    OSHashtable getEnums()
    {
        // Returns null when setEnums has never been called.
        ObjectStore.fetch(header);
        Object[] ha = (Object[]) header[ ENUM_SCHEMA_INDEX ];
	if (ha != null) {
	  ObjectStore.fetch(ha);
	  return (OSHashtable) ha[0];
	}
	return null;
    }

    void setEnums(OSHashtable h)
    {
        ObjectStore.fetch(header);
        Object[] ha = (Object[]) header[ ENUM_SCHEMA_INDEX ];
        // The holder array is created on first use. The header is dirtied only in that case,
        // because later calls change only the holder.
        if (ha == null) {
	  ha = new Object[1];
	  header[ ENUM_SCHEMA_INDEX ] = ha;
	  ObjectStore.dirty(header);
	}
        ObjectStore.dirty(ha);
	ha[0] = h;
    }

    //--------------------------------------------------------------------
    // Debugging
    //--------------------------------------------------------------------

    public ObjectTable debugGetObjectTable()
    {
        return sv.objectTable;
    }

    public boolean hasLock(Session s)
    {
        return sv.objectTable.hasLock(s);
    }


    //--------------------------------------------------------------------
    // Private constructor
    //--------------------------------------------------------------------
    private Database(Server sv, int db_id, String name,
            int mode, ObjectManager om)
    {
        super(db_id, name, om);
        this.sv = sv;
        // The constructor registers the record by name, so later lookups by name find it.
        openMode = mode;
        theSegment = new Segment(sv, this, 0, om);
        sv.databasesByName.put(name, this);
    }

    private static void odiAssert(boolean cond)
    {
      if (!cond) {
        throw new FatalInternalException("Assertion violated.");
      }
    }

    private void checkOpenModeCompatible(int openMode)
    {
	// Any different mode is rejected, even another read-only or update variant.
	if (openMode != this.openMode) {
	    throw new IncompatibleOpenModeException("Attempt to open database \""
		+ getPath()
		+ "\" with open mode "
		+ getOpenModeName(openMode)
		+ ", but it is already open with incompatible open mode "
		+ getOpenModeName(this.openMode) + ".");
	}
    }
    
    private static String getOpenModeName(int openMode)
    {
        switch (openMode) {
	case 3:					return "MVCC";
	case 10:			return "MULTI_DB_MVCC";
	case 6:			return "read-only";
	case 5:			return "read-only non-blocking";
	case 7:			return "update";
	case 4:			return "update non-blocking";
	default:							return "[unknown]";
	}
    }

    // ---- dbadmin interface ---------------------------------------------

    public String serverGetHostName()
    {
	return null;
    }

    public com.zenvenix.Database serverGetSchemaDatabase()
    {
	return this;
    }

    public void serverSetSchemaDatabase(com.zenvenix.Database db)
    {
	throw new DatabaseException("The setSchemaDatabase method is not" +
				    " supported in PSE Pro.");
    }



    // Actually does the open -- internal subroutine to serverOpenDatabaseByID
    // and serverOpenDatabaseByName.  The semantics are:
    //
    //    1/ if mode is the auto-open mode (8) and the database is
    //       already open, does nothing and returns true (that is,
    //       it is already open)
    //
    //    2/ if mode is the auto-open mode and server.autoOpenMode is 99,
    //       raises a database not open exception, otherwise continues
    //       with server.autoOpenMode as the mode
    //
    //    3/ if the database is already open in the same mode, returns
    //       true, the fact that it is already open.
    //
    //    4/ if the database is already open in an incompatible mode, throw
    //       an exception.
    //
    //    5/ otherwise it is not already open so try and open it in the
    //       given mode.  Return false.
    //
    private boolean openDatabaseByID(int mode, boolean upgrade)
    {
      if (mode == 8) {
	if (openMode != 0) {
	  return true; // just return if open.
	}
	mode = sv.autoOpenMode;
	if (mode == 99) {
	  assureOpen("open a database");
	  return false;
	}
      }
      // Already open: the same mode returns true, any other mode throws.
      if (openMode != 0) {
          checkOpenModeCompatible(mode);
	  return true;
      }
      checkOpenMode(mode);
      // Modes 7 and 4 open the object table for update.
      boolean forUpdate = (mode == 7 ||
			   mode == 4);
      try {
	sv.objectTable.openDatabase(this.name, forUpdate, 0, upgrade);
      } catch (IOException ex) {
	sv.IOFailure(ex);
      }

      sv.currentDatabase = this; //--- Warning: Only one database can be open
      // openMode must be set before makeInUse, whose open check would otherwise fail.
      sv.currentDatabase.openMode = mode;
      makeInUse();
      return false;
    }

}
