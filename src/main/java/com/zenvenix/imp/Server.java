package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Session;

import java.util.Hashtable;
import java.util.Properties;

/** Servers are responsible for fetching, buffering, caching and recovering
 * persistent objects on behalf of clients.
 */
public abstract class Server {
    /** A pointer to the enclosing ObjectManager. */
    public ObjectManager om;

    /** A table of open databases. */
    private SimpleHashtable databases = new SimpleHashtable(11);

    /** An additional table of open databases. */
    private Hashtable pathNamesToDatabaseMap = new Hashtable(11);
    
	/**
	 * Loads the named Server class, trying twice before giving up.
	 * If it can't find the class, it throws an exception.
	 */
	private static Class findClass(String className) {
		// Makes at most two load attempts. After both fail, callers get a FatalInternalException
		// with the installation message, never ClassNotFoundException.
		Class result = null;
		int retryCount = 0;
		
		// try twice, just in case we have to retry
		while(retryCount < 2) {
			try {
				result = Class.forName(className);
				return result;
			}
			catch (ClassNotFoundException e) {
				retryCount++;
			};
		}		
		throw new FatalInternalException(noImpFoundString);
	}
	
	/**
	 * A DatabaseIdAndMode kept for reuse.
	 */
	private DatabaseIdAndMode savedDatabaseIdAndMode = null;
	
	/**
	 * These constants are read through currentMajorVersion and currentMinorVersion, which always
	 * return them.
	 */
	protected static final short MAJOR_VERSION = 3;	
	protected static final short MINOR_VERSION = 0;
	
	/**
	 * Find the Server class for the configured product and set the
	 * ObjectManager's product: 1 for PSE, 2 for PSE Pro, or 3 for ObjectStore.
	 */
    private static Class getServerClass(ObjectManager om) {
		String env     = null;
		String engine	= null;
		Class result		= null;

		// first look for com.zenvenix.storageEngine
		engine = om.getProperty("com.zenvenix.storageEngine", null);
		// An empty com.zenvenix.storageEngine counts as unset, so ObjectStore falls back to the dmoi
		// engine below instead of rejecting "".
		if (engine != null && engine.length() == 0) {
			engine = null;
		}

		// lets see which environment we're in
		env = om.getProperty("com.zenvenix.product", null);
		// com.zenvenix.product wins over com.zenvenix.env; the second is read only when the first is absent.
		if (env == null)
			env = om.getProperty("com.zenvenix.env", null);

		if (env == null) {
			/* No environment was specified.  Let's try seeing if any of
			 * the implementations are in the classpath. */
			try {
				// The pro.ObjectTableWithRecovery class marks the PSE Pro installation, so it is
				// probed before the shared pro.Server class, which alone means plain PSE.
				Class.forName("com.zenvenix.imp.pro.ObjectTableWithRecovery");
				env = "PSEPro";
				result = Class.forName("com.zenvenix.imp.pro.Server");
			} catch (ClassNotFoundException e) {
				try {
					// PSE and PSE Pro load the same Server class and differ only in the product
					// number set below, which later picks the initialize overload.
					result = Class.forName("com.zenvenix.imp.pro.Server");					
					env = "PSE";
				} catch (ClassNotFoundException e1) {
					try {
						// Only when neither pro class loads is ObjectStore assumed, and the engine
						// is then forced to dmoi whatever com.zenvenix.storageEngine said.
						result = Class.forName("com.zenvenix.imp.dbms.dmoi.Server");	
						env = "ObjectStore";
						engine = "dmoi";
					} catch (ClassNotFoundException e2) {
						throw new FatalInternalException(noImpFoundString);
					}
				}
			}
		}
		// Names are matched ignoring case, so "psepro" and "PSEPro" are the same. This step also
		// sets om.product, which create and createSE read right after this method returns.
		if (env.equalsIgnoreCase("PSEPro")) {
			om.product  = 2;
			// The result is still null only when the product was named in properties; when it was
			// found by probing, the class is not loaded again.
			if (result == null) {
				result = findClass("com.zenvenix.imp.pro.Server");
			}
		} else if (env.equalsIgnoreCase("PSE")) {
			om.product  = 1;			
			if (result == null)
				result = findClass("com.zenvenix.imp.pro.Server");
		} else if (env.equalsIgnoreCase("ObjectStore")) {
			om.product  = 3;

			if (engine==null)
				engine = "dmoi";

			// if result hasn't already been found (above, in detecting whether the jar is in classpath
			if (result==null) {
				if (engine.equalsIgnoreCase("dmoi")) {
					result = findClass("com.zenvenix.imp.dbms.dmoi.Server");
				} else if (engine.equalsIgnoreCase("sp")) {
					result = findClass("com.zenvenix.imp.dbms.sp.Server");
				} else {
					throw new IllegalArgumentException("The com.zenvenix.storageEngine value \"" + engine + "\" is invalid.");
				}
			}
		} else {
			throw new IllegalArgumentException("The com.zenvenix.env value \"" + env + "\" was invalid.");
		}
		return result;	
    }
    
	static Server create(ObjectManager om,
		                 String name, 
		                 String open_flags,
		                 int schemaRev,
		                 boolean evolve) {
		 // This must run before the switch, because getServerClass is what sets om.product.
		 Class serverClass = getServerClass(om);
		
        try {
            // The Server subclass needs an accessible no-argument constructor. Instantiation and
            // access failures are rethrown as FatalInternalException.
            Server server = (Server) serverClass.newInstance();
            switch (om.product) {
               // Products 1 and 2 use the keyword overload and differ only in the pro flag.
               // open_flags, schemaRev and evolve are used only for product 3.
               case 1:
                  server.initialize(om, name, false, om.plist);
			      return server;
               case 2:
                  server.initialize(om, name, true, om.plist);
                  return server;
               case 3:
                  server.initialize(om, name, open_flags, schemaRev, evolve, om.plist);
                  return server;
			   default: throw new FatalInternalException("Unrecognized product - " + om.product);                  
			}
          
      } catch (InstantiationException e) {
          throw new FatalInternalException("Couldn't create Server instance: " + e);
      } catch (IllegalAccessException  e) {
          throw new FatalInternalException("Couldn't create Server instance: " + e);
      }
	}	
	
	static Server createSE(ObjectManager om,
                           String       name, 
                           String       open_flags,
                           int          schemaRev,
                           int          schemaMajor, 
                           int          schemaMinor,
                           boolean      evolve) 
    {
		 // The class is resolved before the product check, because that check depends on
		 // om.product, which the resolution sets. A PSE class therefore loads and is then refused.
		 Class serverClass = getServerClass(om);
		 if (om.product != 3) {
			throw new ObjectStoreException("Schema evolution is supported only with ObjectStore.");
		 }
         
        try {
            Server server = (Server) serverClass.newInstance();
            server.initializeSE(om, name, open_flags, schemaRev, schemaMajor,
                              schemaMinor, evolve, om.plist);
            return server;
      } catch (InstantiationException e) {
          throw new FatalInternalException("Couldn't create Server instance: " + e);
      } catch (IllegalAccessException  e) {
          throw new FatalInternalException("Couldn't create Server instance: " + e);
      }
	}	

	/** Shutdown the server. */
    void shutdown(Session session) {
		serverShutdown(session);
	}

	void shutdownSE(Session session) {
		serverShutdownSE(session);
	}

	/** Allocate a DatabaseIdAndMode object. */
	private DatabaseIdAndMode allocateDatabaseIdAndMode() {
		// There is a single reusable instance. Allocation does not clear the slot, so calls must
		// not overlap: a second allocate before the matching free would hand out the same object.
		// Its fields still hold the previous call's values until the server call fills them.
		if (savedDatabaseIdAndMode != null)
			return savedDatabaseIdAndMode;
		else
			return new DatabaseIdAndMode();
	}

	/** Free a DatabaseIdAndMode object. */
	private void freeDatabaseIdAndMode(DatabaseIdAndMode dbidm) {
		// Every caller frees in a finally block, so the instance is returned even when the server
		// call throws.
		savedDatabaseIdAndMode = dbidm;
	}

	/** Create a Session's instance of the Database who's pathname is
	 * passed. */
	Database createDatabase(String pathname, int mode,
    								int pageSize, com.zenvenix.Database odiDb) {
		DatabaseIdAndMode dbidm = allocateDatabaseIdAndMode();
		Database db = null;
		try {
			int databaseId = serverCreateDatabase(
								pathname, mode, pageSize, odiDb, dbidm);
			// Instances are shared per databaseId, so each database has one Database object
			// however many sessions open it.
			db = (Database) databases.get(databaseId);
			if (db != null) {
				// This is possible, since the same database may be opened
				// by multiple sessions.  Reset the state of this instance
				// as fresh.
				db.setOpenModeInternal(7);
			} else {
				/* Create a core metabase, which resides in
				 * imp.Database. */
				db = makeDatabase(databaseId, pathname,
								  7, om);
				// Both tables are filled together. The path table is keyed by db.getPath(), which
				// need not equal the pathname passed in.
				databases.put(databaseId, db);
				pathNamesToDatabaseMap.put(db.getPath(), db);	                			
			}
			// The version from the server is applied on every call, including when an existing
			// instance is reused.
			db.setVersion(dbidm.getMajorVersion(), dbidm.getMinorVersion());
		} finally {
			freeDatabaseIdAndMode(dbidm);
		}
		return db;
	}

	/** Open a Session's instance of the Database who's pathname is passed. */
	Database openDatabase(String pathname, int mode) {
		DatabaseIdAndMode dbidm = allocateDatabaseIdAndMode();
		Database db = null;
		try {
			boolean alreadyOpen = serverOpenDatabase(pathname, mode, dbidm);
			// The mode from dbidm is used only when a new instance is made; an existing instance
			// keeps its current mode.
			db = getDatabase(dbidm.getDatabaseId(), pathname, dbidm.getOpenMode());
			// This is overwritten on every open, so it reflects only the most recent open call.
			db.alreadyOpen = alreadyOpen;
			db.setVersion(dbidm.getMajorVersion(), dbidm.getMinorVersion());
		} finally {
			freeDatabaseIdAndMode(dbidm);
		}
		return db;
	}

	Database lookupDatabase(int databaseId) {
		return (Database) databases.get(databaseId);
	}

	/** Map file name(path) to Database. */
	Database getOpenDatabase(String file) {
        // first look in the hashtable
        Database db = (Database) pathNamesToDatabaseMap.get(file);
        // This is a path-table miss, so the server is asked for the id and the id table is
        // checked.
        if (db == null) {
            // if we don't have it, we need to do a lookup
            int id = serverGetDatabaseId(file);
            // then map the id to the db
            db = (Database) databases.get(id);
		}
        // An unknown database and a closed one both raise DatabaseNotOpenException. A closed
        // instance is not removed from either table.
        if (db == null || !db.isOpen()) {
            throw new DatabaseNotOpenException("The database " + file + " is not open in session:" +
                                               Session.getCurrent().getName());           
        } else {
            // The entry is cached under the caller's string, so later lookups with the same
            // spelling skip the server call.
            pathNamesToDatabaseMap.put(file, db);
		    return db;
        }
	}

    Database openUpgrade(String pathname, boolean allowCrossDatabaseReferences, int upgradePriority) {
		// Like createDatabase, an instance made here starts in open mode 7.
		return getDatabase(serverOpenUpgrade(pathname, allowCrossDatabaseReferences, upgradePriority),
						   pathname, 7);
	}

	public abstract void upgradeDatabase(String upgradeDbName, String[] databaseNames);

	/** Return a Database instance for the passed databaseId, creating
	 * and registering one if necessary. */
	private Database getDatabase(int databaseId, String pathname, int openMode) {
		/* Have a look in the database table to see if that database exists -
		 * It's possible that the database was created by some other process,
		 * in which case we'll need to refer to it. */
		Database database = (Database) databases.get(databaseId);	
		// Both tables are filled together, so a database made here can later be found by id or by
		// path.
		if (database == null) {
			database = makeDatabase(databaseId, pathname, openMode, om);
			databases.put(databaseId, database);
			pathNamesToDatabaseMap.put(database.getPath(), database);
		}
		return database;
	}

	/**
	 * Returns a Database instance for the specified
	 * databaseId.  If necessary, a new instance is created and
	 * added to the database table.  This table is provided
	 * in order to provide single-instance semantics for database
	 * objects.<p>
	 *
	 * This is here as part of the implementation that allows
	 * objects to be fully located using only their object ref.
	 * @param databaseId the databaseId of the Database instance to
	 * return.
	 * @return the Database instance having the specified
	 * databaseId.
	 */
	public Database getDatabase(int databaseId) {
		Database database = (Database) databases.get(databaseId);

		if (database == null) {
			// An instance made from an id alone gets its path from the server and open mode 0.
			database = makeDatabase(databaseId, serverGetPathname(databaseId), 0, om);
			// This is keyed by the id the new instance reports rather than the argument, so later
			// lookups succeed only if makeDatabase keeps the id.
			databases.put(database.getDatabaseId(), database);
			pathNamesToDatabaseMap.put(database.getPath(), database);
			
		}

		return database;
	}

	/**
	 * Returns the ObjectAccess object for this Server.<p>
	 *
	 * This is here as part of the implementation that allows
	 * objects to be fully located using only their object ref.
	 * @return the ObjectAccess object for this Server.
	 */
	public ObjectAccess getObjectAccess() {
		return om.objectAccess;
	}

	/** By default, returns false. */
	public boolean needObjectSizeForGetObjects() {
		return false;
	}

	/** Against which Major Version are we currently compiled? */
	protected static short currentMajorVersion() { return Server.MAJOR_VERSION; }
	
	/** Against which Minor Version are we currently compiled? */
	protected static short currentMinorVersion() { return Server.MINOR_VERSION; }

	/** Initialize the Server. */
	public abstract void initialize(ObjectManager om, String keywords,
									boolean pro, Properties properties);
	public abstract void initialize(ObjectManager om, String os_flags,
		      						String keywords, int schemaRev,
		      						boolean evolve, Properties properties);
    public abstract void initializeSE(ObjectManager om, 
                                String       os_flags,
		      					String keywords, int schemaRev,
		      					int schemaMajor, 
		      					int schemaMinor,
		      					boolean      evolve,
		      					Properties properties);
    
	public abstract void serverShutdown(Session session);
	public abstract void serverShutdownSE(Session session);

	/**
	 * Factory that returns an object that corresponds to that defined
	 * by String pathname, if there is no already corresponding
	 * odi.Database instance.
	 * @return the Database created.
	 * @param databaseId the database object id defined by pathname.
	 * @param pathname the name of the file in which
	 * this database resides.
	 * @param openMode one of the possible open modes.
	 * @param om a reference to the ObjectManager for this
	 * process.
	 */
	public abstract Database makeDatabase(int databaseId, String pathname,
										  int openMode, ObjectManager om);

	/** Factory that returns an object corresponding to the appropriate
	 * subclass of Transaction.<p> */
	public abstract Transaction makeTransaction(int transactionType);

	/** Factory that returns an object corresponding to the appropriate
	 * subclass of GenericObject.<p> */
	public abstract GenericObject makeGenericObject();

	/** Create a Database. */
	public abstract int serverCreateDatabase(String pathname, int mode,
											 int pageSize, com.zenvenix.Database odiDb,
											 DatabaseIdAndMode dbidm);
	/** Open a database's file; the id and mode are returned in dbidm. */
	public abstract boolean serverOpenDatabase(String pathname, int mode,
											   DatabaseIdAndMode dbidm);

	/** Retrieve a server-level databaseId given the file name of
	 * an open database. */
	public abstract int serverGetDatabaseId(String file);
	
	public abstract int serverOpenUpgrade(String pathname, boolean allowCrossDatabaseReferences, int transactionPriority);

	/**
	 * Allocate an empty object in the given cluster.
	 * @param cluster the Cluster in which to create.
	 * @param isGeneric a boolean indicating whether this is a
	 * GenericObject.
	 * @param javaClass the class of the new object.
	 * @param linearSize the size of the new object.
	 * @return an ObjectReference that refers to the new object.
	 */
	public abstract ObjectReference serverCreateEmptyObject(Cluster cluster,
													  boolean isGeneric,
													  Object javaClass,
													  int linearSize,
													  int arrayLength,
													  int componentLinearSize);

    public byte[] createDMAHeader(ObjectReference ref, Object odiClass) {
        // The non-DMA operations throw unless a subclass overrides them. isNonDMAString returning
        // false keeps callers off these paths by default.
        throw new ObjectStoreException("non DMA operations are not supported by this engine");
    }

    public String fetchNonDMAString(ObjectReference ref, int length) {
        throw new ObjectStoreException("non DMA strings are not supported");
    }

    public ObjectReference serverCreateNonDMAString(Placement placement, String str) {
        throw new ObjectStoreException("non DMA strings are not supported");
    }

    public void destroyNonDMAString(ObjectReference ref) {
        throw new ObjectStoreException("non DMA strings are not supported");
    }

    public boolean isNonDMAString(ObjectReference ref) { 
        return false; 
    }

	/** Upgrades the given object from read lock to write lock. */
	public abstract void serverWriteLock(ObjectReference objRef);

	/** Returns the object's offset within its cluster. */
	public int serverGetStorageOffset(ObjectReference objRef) {
		return objRef.getPlacement().getClusterOffset(objRef.getLocation());
	}

	/** Retrieve the pathname of a database. */
	public abstract String serverGetPathname(int databaseId);

	/**
	 * Retrieve external reference to an object within a database.
	 * @return the extRef as a byte array. */
	public abstract byte[] serverGetExtRef(int pathnameAddress,
										   int pathnameLength,
										   int databaseId,
										   int extRefAddress);

	public abstract int serverGetAutoOpenMode();
	public abstract void serverSetAutoOpenMode(int mode);
	public abstract void serverAcquireLock(ObjectReference objRef,
										   int lockType,
										   int howToWait);

	protected abstract void validate(ObjectReference objRef, boolean isInModifyTable);
	
	protected abstract void validateFullLazyRef(ObjectReference objectRef, int offsetFromObjRef);

	protected abstract void validateLongImmediateString(ObjectReference objectRef, int offsetFromObjRef);

	/**
	 * Maintains that location in the target database associated
	 * with the given localLazyRef in the source database, and replaces
	 * that value in localLazyRef.
	 */
	public abstract void elaborateLocalLazyReference(MutatingObjRef localLazyRef, boolean doUpdates);


	public int getLocalLazyReference(ObjectReference localLazyOrFullRef) {
		// Only server-level references are accepted here; an exported (session-level) form throws
		// FatalInternalException.
		if (ObjRefUtils.isExportedForm(localLazyOrFullRef)) {
			// Should not be possible on Server
			throw new FatalInternalException("Shouldn't be exported.");
		} 
		// This computes the same cluster offset as serverGetStorageOffset.
		return localLazyOrFullRef.getPlacement().getClusterOffset(localLazyOrFullRef.getLocation());
	}

	/** By default does not support long immediate strings */
	public boolean supportsLongImmediateStrings() {
		return false;
	}
	
	/** Does this Server support full lazy references? */
	public abstract boolean supportsFullLazyReferences();
	public abstract void getFullLazyReference(ObjectReference instance, int offset, boolean loadObject, boolean makeDurable, MutatingObjRef value);
	public abstract void setFullLazyReference(ObjectReference instance, int offset, ObjectReference value);
	public abstract void copyFullLazyReferences(ObjectReference src, int srcOffset, ObjectReference dest, int destOffset, int elements);
	public abstract boolean compareFullLazyReference(ObjectReference instance, int offset, ObjectReference value);
	public abstract void nullFullLazyReferences(ObjectReference instance, int offset, int elements);	
	
	/** Are barriers left down across transactions? */
	public abstract boolean leaveBarriersDownAcrossTransactions();

	public abstract boolean objectValid(ObjectReference object);
    
    /** Does this Server support the notion of object caching across
     * transactions?  If so, they must be checked using checkCachedObjectValid */
	public abstract boolean supportsObjectCaching();
    
	/**
     * Checks whether objects cached from the previous transaction are
     * still valid.
     *
     * @return true if at least one object was cached and successfully checked.
     */
	public abstract boolean checkCachedObjectsValid();

	public abstract  boolean checkCachedObjectValid(ObjectReference object, long sizeOrZero);

	/** Attempt to evolve the schema in a variety of Databases.
	 *
	 * @param pathnames An Array of Strings indicating which Databases
	 * @param upgraderDatabaseName the name of the upgrader Database.
	 */
	public abstract void serverEvolveSchema(String[] pathnames, String upgraderDatabaseName);
    
    protected abstract int serverGetTransactionPriority();
    protected abstract void serverSetTransactionPriority(int priority);

	/** Do a persistent-memory become in this Server */
	public abstract void     serverInstanceBecome(ObjectReference object1,
                                             ObjectReference object2);
    public abstract void     serverClassBecome(Hashtable targetToSourceMap);
    public abstract void     serverRenameClass(String origClassName, String newClassName);
   	public abstract void     serverDeleteClass(String odiClassName);
    
    /** Tell this Server to participate in joins */
	public abstract void join();

    /** Tell this Server to forget that it participates in joins */
	public abstract void leave();

	protected abstract void serverGetCounters(Properties properties, boolean reset);

    public com.zenvenix.Database getCurrentDatabase()
    {
        // Returns null unless a subclass overrides it.
        return null;
    }


    /**
     * Returns the cache size.
     *
     * @return the cache size.
     */
    public abstract int  getCacheSize();

    /**
     * Returns the lock timeout, the time allocated for a lock to be acquired.
     *
     * @return the lock timeout, the time allocated for a lock to be acquired.
     */
    public abstract int  getLockTimeout();

    /**
     * Specifies lockTimeout, the time allocated for a lock to be acquired.
     *
     * @param lockTimeout the time allocated for a lock to be acquired.
     */
    public abstract void setLockTimeout(int lockTimeout);

    /**
     * Returns the pagesize.
     *
     * @return the pagesize.
     */
    public abstract int  getPageSize();

    /**
     * Returns the DefaultClusterSize, the default size given to newly
     * created clusters.
     *
     * @return the DefaultClusterSize.
     */
    public abstract long getDefaultClusterSize();

    /**
     * Specifies the DefaultClusterSize, the default size given to newly
     * created clusters.
     *
     * @param defaultClusterSize the DefaultClusterSize.
     */
    public abstract void setDefaultClusterSize(long defaultClusterSize);

	/**
	 * Returns the Placement object.
	 * Must be overridden by subclasses that support it.
	 */
	public Placement getPlacement(int loc) {
		// Subclasses that support placements must override this; the base version always throws.
		throw new FatalInternalException("Wrong Server.getPlacement() called");
	}


	/**
	 * Return the actual location that the given array field is to be stored at.
     * By default this is the index passed.
     *
     * @param index the index from the beginning of the array of the
     * actual element.
     *
     * @return the actual location that the given field is to be stored at.
	 */
	public int getArrayFieldLocation(int index) {
		// By default array elements are stored at their own index, for example index 5 maps to
		// location 5.
		return index;
	}

	/** Return the storage size necessary to hold the given primitive
	 * odi type. */
	public int primitiveLinearRepSize(int primitiveType) {
		return Utilities.primitiveLinearRepSize(primitiveType);
	}
	
	private static String noImpFoundString =
"\nObjectStore for Java is unable to locate a complete set of\n" +
"class files for either the PSE, PSE Pro, or ObjectStore products.\n" +
"Perhaps some of the .class files have been deleted or there is a\n" +
"problem with your installation.";

	/**
	 * Given a server-level object reference, get/create an equivalent
	 * product-independent (Session) object reference from the
	 * ObjectManager's object table.
	 */
	public ObjectReference getExportedObjRef(ObjectReference objRef, Object odiClass) {
		return om.getExportedObjectRefFromOT(objRef,  odiClass);
	}
	
	public abstract int getStorageEngine();
	
	protected ObjectTable getObjectTable() {
		return ObjectTable.create(om);
	}
	
	public void disablePersistentMemoryChanges() {
		// nothing needs to be done
	}
	
	public boolean topLevelFetch() {
		// This is false unless a subclass overrides it.
		return false;
	}
	
	public void enablePersistentMemoryChanges(boolean populateODIBit) {
		// nothing needs to be done
	}

	public abstract int getEnumIndex(int databaseId, Enum theEnum, int desiredMode);
	public abstract String getEnumConstant(int databaseId, int odiType, int index);
}
