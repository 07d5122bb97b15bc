/*
 * Abstract base for a session's storage back end: it chooses and builds the concrete subclass at
 * startup and keeps track of the databases the session has touched. The static create method reads
 * the product setting from the ObjectManager properties, or probes the classpath when none is set.
 * It then instantiates the matching subclass reflectively and calls one of the two initialize
 * overloads. The database methods call a subclass server primitive first, then register any new
 * Database in two shared tables, one keyed by database id and one by path. getOpenDatabase reads
 * those tables back and falls back to the server for the id.
 */
package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Session;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.List;
import com.zenvenix.odmg.Set;
import com.zenvenix.odmg.VArray;

import java.util.Hashtable;
import java.util.Properties;

public abstract class Server
{
    /**
     * Abstract definitions for this class that must be specialized in
     * concrete non-abstract classes that handle server-specific
     * functions for a specific client/server configuration.
     **/
    abstract public void serverShutdown(com.zenvenix.Session s);

    abstract public void serverSetAutoOpenMode(int newMode);
    abstract public int serverGetAutoOpenMode();

    /**
     * create calls this overload for both classpath-probed products, passing host as serverName.
     */
    abstract public void initialize(ObjectManager om,String serverName,
				    boolean fGlobal,Properties plist);
    
    /**
     * create calls this overload for the third product, passing host, hostAndPort, options and the
     * caller's fGlobal into these positions in order.
     */
    abstract public void initialize(ObjectManager om,
			   String username, String authentication,
			   int externalPort,
			   boolean shareObjectTables,
                           Properties plist);

    abstract public boolean supportsFullLazyReferences();
    abstract public boolean supportsObjectCaching();

    /**
     * Reads the objectAccess field of om, so om must already be non-null when this is called.
     */
    public ObjectAccess getObjectAccess() {
        return om.objectAccess;
    }

    abstract public void join();
    abstract public void leave();

    /**
     * Data members
     **/
    public ObjectManager om;
    /**
     * Keyed by int database id; every Database put here is also put into pathNamesToDatabaseMap
     * under its path, so the two tables stay in step.
     */
    private SimpleHashtable databases = new SimpleHashtable(11);
    // Maps Path to Database
    private Hashtable pathNamesToDatabaseMap = new Hashtable(11);
    /**
     * The returned id becomes the key under which createDatabase registers the Database.
     */
    abstract public int serverCreateDatabase(String pathname, int openMode,
				      int pageSize);
    /**
     * Fills idAndMode with the database id and open mode, and returns whether the database was
     * already open; openDatabase copies that flag into Database.alreadyOpen.
     */
    abstract public boolean serverOpenDatabase(String pathname, 
					int serverPort,
					DatabaseIdAndMode idAndMode);


    abstract public int serverOpenUpgrade(String pathName, boolean shared, int serverPort);

    abstract public List serverCreateList(com.zenvenix.odmg.Database db);
    abstract public Set serverCreateSet(com.zenvenix.odmg.Database db);
    abstract public Bag serverCreateBag(com.zenvenix.odmg.Database db);
    abstract public VArray serverCreateVArray(com.zenvenix.odmg.Database db);

    // Given a pathName return an database id.
    abstract public int serverGetDatabaseId(String pathName);

    // Given a database id return the database's pathName.
    abstract public String serverGetPathname(int databaseId);

    // Makes a GenericObject
    abstract public GenericObject makeGenericObject();

    // Makes a transaction
    abstract public Transaction makeTransaction(int id);

    // Elaborate a local lazy reference
    abstract public void elaborateLocalLazyReference(MutatingObjRef ref,
						     boolean onlyIfPersistent);
    // Get the storage offset of an objectRef
    //
    public int serverGetStorageOffset(ObjectReference or)
    {
        // Answered from the reference's own location, with no round trip to the server.
        return or.getLocation();
    }

    // Checks if an ScObj is in cache and still valid
    abstract public boolean checkCachedObjectValid(ObjectReference objRef,
					     long cacheTi);

    // Checks if an all ScObj's in cache are still valid
    abstract public boolean checkCachedObjectsValid();

    // Validate read locked memory objects.
    protected abstract void validate(ObjectReference or, boolean keepValid);

    // Validate read locked memory objects.
    protected abstract void validateFullLazyRef(ObjectReference objref,int slot);

    abstract public void serverRenameClass(String oldName, String newName);
    abstract public void serverDeleteClass(String className);
    abstract public void serverEvolveSchema(String outTag, String inTag);

    // Makes a database
    abstract public Database makeDatabase(int databaseId,
					  String pathName,int openMode,
					  ObjectManager om);
    // Given a databaseId, get its Database.
    Database lookupDatabase(int databaseId)
    {
        // Unlike getDatabase, an unknown id yields null here; nothing is created or registered.
        Database d = (Database) databases.get(databaseId);
        return d;
    }

    // Given a databaseId, get its Database.
    public Database getDatabase(int databaseId)
    {
        Database d = (Database) databases.get(databaseId);
        if (d==null) {
            // On a miss, the path comes from the server and the open mode is 0; the entry is keyed
            // by the id the new Database reports.
            d = makeDatabase(databaseId,serverGetPathname(databaseId),0,om);
            databases.put(d.getDatabaseId(), d);
            pathNamesToDatabaseMap.put(d.getPath(),d);
        }
        return d;
    }

    public com.zenvenix.Database getCurrentDatabase()
    {
        // This base class has no current database and always returns null.
        return null;
    }

    /**
     * Get a Database from this session.  If it's already in the table,
     * return that one, else create a new one.
     */
    private Database getDatabase(int databaseId,
				 String pathName,
				 int openMode) {
        // If the id is already registered, the existing Database is returned unchanged and the
        // pathName and openMode arguments are ignored.
        Database d = (Database) databases.get(databaseId);
        if (d==null) {
            d = makeDatabase(databaseId, pathName, openMode, om);
            databases.put(databaseId, d);
            pathNamesToDatabaseMap.put(d.getPath(),d);
        }
        return d;
    }

    // Creates the database on the server and registers it, or reopens
    // an already known one in mode 7.
    Database createDatabase(String pathName, int openMode, int pageSize)
    {
        // The server creates the database first; the returned id decides whether a known entry is
        // updated or a new one is made.
        int dbId = serverCreateDatabase(pathName, openMode, pageSize);
        Database d = (Database) databases.get(dbId);
        if (d != null) {
            // An entry already known under this id keeps its identity but is switched to mode 7.
            d.setOpenModeInternal(7);
        } else {
            d = makeDatabase(dbId, pathName, 7, om);
            databases.put(dbId, d);
            pathNamesToDatabaseMap.put(d.getPath(),d);
        }
        return d;
    }

    /**
     * Holds at most one DatabaseIdAndMode for reuse, so openDatabase does not need a fresh holder
     * on each call.
     */
    private DatabaseIdAndMode savedDatabaseIdAndMode=null;

    private DatabaseIdAndMode allocateDatabaseIdAndMode()
    {
	// The saved holder is handed out without clearing the field, so later calls get the same
	// object again.
	if (savedDatabaseIdAndMode!=null) {
	    return savedDatabaseIdAndMode;
	} else {
	    return new DatabaseIdAndMode();
	}
    }
    private void freeDatabaseIdAndMode(DatabaseIdAndMode id)
    {
	savedDatabaseIdAndMode = id;
    }

    Database openDatabase(String pathName, int serverPort)
    {
        DatabaseIdAndMode idAndMode = allocateDatabaseIdAndMode();
	Database d = null;
	try {
	    // The server fills idAndMode in place, and getDatabase then reads the id and mode back out
	    // of it.
	    boolean alreadyOpen = serverOpenDatabase(pathName, 
						     serverPort, 
						     idAndMode);
	    d = getDatabase(idAndMode.getDatabaseId(), pathName,
			    idAndMode.getOpenMode());
	    d.alreadyOpen = alreadyOpen;
	} finally {
	    // Runs whether or not the server call or the registration throws, so the holder is always
	    // stored for the next open.
	    freeDatabaseIdAndMode(idAndMode);
	}
        return d;
    }


    Database openUpgrade(String pathName, boolean shared, int serverPort)
    {
        int dbId = serverOpenUpgrade(pathName, shared, serverPort);
        // A database that is not yet registered gets mode 7; one that is already registered keeps
        // its current mode.
        return getDatabase(dbId,pathName,7);
    }

    Database getOpenDatabase(String pathName)
    {

	// The path table is checked first; on a miss, the server maps the path to an id and the id
	// table is tried.
	Database db = (Database) pathNamesToDatabaseMap.get(pathName);
	if (db==null) {
	    int dbid = serverGetDatabaseId(pathName);

	    db = (Database) databases.get(dbid);
	}
	
	// A Database found but not open is treated the same as one not found.
	if (db != null && db.isOpen()) {
	    // Re-remember the PathName.
	    pathNamesToDatabaseMap.put(pathName,db);
	    return db;
	}

	// The message names the session returned by Session.getCurrent().
	throw new DatabaseNotOpenException("The database "+pathName+
					   " is not open in session:"+
					   Session.getCurrent().getName());
    }

    public int getLocalLazyReference(ObjectReference or)
    {
        // Only local-form references are accepted; an exported-form reference fails with
        // FatalInternalException instead of returning a location.
        if (ObjRefUtils.isExportedForm(or)) {
            throw new FatalInternalException("Shouldn't be exported.");
        }
        return or.getLocation();
    }

    abstract public boolean objectValid(ObjectReference or);

    abstract public void copyFullLazyReferences(ObjectReference src,int srcStart,
				 ObjectReference dst, int dstStart,
				 int len);

    abstract public void nullFullLazyReferences(ObjectReference start,
						int offset,
						int len);

    abstract public void getFullLazyReference(ObjectReference objRef, int offset,
				    boolean readLock, boolean writeLock,
				    MutatingObjRef out);
    abstract public void setFullLazyReference(ObjectReference objRef, int offset,
			     ObjectReference newRef);

    abstract public boolean compareFullLazyReference(ObjectReference objRef,
					int i, ObjectReference keyTag);

    /**
     * Locking methods.
     **/
    abstract public void serverAcquireLock(ObjectReference objRef,
				int timeout, int op);
    abstract public void serverWriteLock(ObjectReference objRef);
    abstract public int getLockTimeout();
    abstract public void setLockTimeout(int newTimeout);

    /**
     * Methods dealing with class support.
     */

    abstract public void serverClassBecome(Hashtable map);

    abstract public void serverInstanceBecome(ObjectReference oldObject,
				ObjectReference newObject);

    /**
     * Message for FatalInternalException when no implementation class can be loaded.
     */
    private static String noImpFoundString = 
        "\nObjectStore for Java is unable to locate a complete set of\n"+
        "class files for either the PSE, PSE Pro, or ObjectStore products.\n"+
        "Perhaps some of the .class files have been deleted or there is a\n"+
        "problem with your installation.";

    private static Class findClass(String name)
    {
        // Class.forName is tried twice; if both attempts fail, FatalInternalException is thrown.
        for (int i=0; i<2; i++) {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
		// tried once more before giving up
            }
	}

        throw new FatalInternalException(noImpFoundString);
    }

    abstract public boolean leaveBarriersDownAcrossTransactions();

    protected abstract int serverGetTransactionPriority();
    protected abstract void serverSetTransactionPriority(int newPriority);

    static Server create(ObjectManager om,
			 String host,String hostAndPort,
			 int options,boolean fGlobal
			 )
    {
	Server s = null;
        Class imp = null;

        // Determine the product from com.zenvenix.product or com.zenvenix.env.
        // If neither is set, probe the classpath for PSEPro, then PSE,
        // then ObjectStore.
        String productStr = om.getProperty("com.zenvenix.product", null);
        // com.zenvenix.product takes precedence over com.zenvenix.env.
        if (productStr == null)
            productStr = om.getProperty("com.zenvenix.env", null);

        Class objectStoreNew = null;

        // Probe order: if both the recovery class and pro.Server load, the product is PSEPro. If
        // either fails to load, pro.Server is tried alone and the product is PSE. Failing that,
        // the dbms.sp class is tried, and if it is also missing the call is fatal.
        if (productStr == null) {
	    try {
		Class.forName("com.zenvenix.imp.pro.ObjectTableWithRecovery");
		productStr = "PSEPro";
		imp = Class.forName("com.zenvenix.imp.pro.Server");
	    } catch (ClassNotFoundException cnf1) {
		try {
		    imp = Class.forName("com.zenvenix.imp.pro.Server");
		    productStr = "PSE";
		} catch (ClassNotFoundException cnf2) {
		    try {
			objectStoreNew = Class.forName("com.zenvenix.imp.dbms.sp.Server");
			productStr = "ObjectStore";
		    } catch (ClassNotFoundException cnf3) {
			throw new FatalInternalException(noImpFoundString);
		    }
		}
	    }
	}
        try {
            // Names are matched ignoring case. The first two branches both instantiate
            // com.zenvenix.imp.pro.Server and differ only in om.product and the fGlobal argument to
            // initialize. Any other value raises IllegalArgumentException.
            if ( productStr.equalsIgnoreCase("PSEPro") ) {
                om.product = 2;
                // imp is already loaded when probing chose this product; it is only looked up here
                // when the product came from a property.
                if (imp == null) imp = findClass("com.zenvenix.imp.pro.Server");
		s = (Server)imp.newInstance();

                // The caller's fGlobal is not used in this branch; only the third branch passes it
                // on.
                s.initialize(om,host,true,om.plist);
            } else if ( productStr.equalsIgnoreCase("PSE") ) {
                om.product = 1;
		if (imp == null) imp = findClass("com.zenvenix.imp.pro.Server");
		s = (Server)imp.newInstance();
                s.initialize(om,host,false,om.plist);
            } else if ( productStr.equalsIgnoreCase("ObjectStore") ) {
                om.product = 3;
		if (objectStoreNew == null) {
                    objectStoreNew = findClass("com.zenvenix.imp.dbms.sp.Server");
		}
		// This cast is not inside the catch blocks below, so a ClassCastException from a wrong
		// class propagates as is.
		s = (Server)objectStoreNew.newInstance();
                s.initialize(om,host,hostAndPort,options,fGlobal,om.plist);
            } else {
                throw new IllegalArgumentException("The com.zenvenix.env value \""+
                                                   productStr+
                                                   "\" was invalid.");
            }
            return s;
        } catch (InstantiationException ex) {
	    throw new FatalInternalException("Couldn't create Server instance: "+ex);
        } catch (IllegalAccessException ex) {
	    throw new FatalInternalException("Couldn't create Server instance: "+ex);
        }
    }


    void shutdown(Session s) {
        serverShutdown(s);
    }

    // Server implementations whose getObjects deals sensibly with size
    // arguments return true here, so the iterator reads multiple objects
    // on each round trip.
    public boolean needObjectSizeForGetObjects() {
        // Default for servers that do not use size arguments; the iterator then reads one object
        // per round trip.
        return false;
    }

    abstract public int getCacheSize();

    abstract public ObjectReference serverCreateEmptyObject(Cluster cluster, 
							   Object impl,
							   int typeCode,
							   int flags,
							   int arrayElementCount);

    /**
     * Returned by currentMajorVersion and currentMinorVersion, which together report version 3.0.
     */
    protected static final short MAJOR_VERSION = 3;
    protected static final short MINOR_VERSION = 0;

    protected static short currentMajorVersion() {
        return MAJOR_VERSION;
    }

    protected static short currentMinorVersion() {
        return MINOR_VERSION;
    }

    abstract protected void serverGetCounters(Properties p, boolean keysOnly);

    abstract public byte[] serverGetExtRef(int dbID, int clusterNumber, int pageNumber,int slotNumber);

}
