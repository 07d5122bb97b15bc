/*
 * Connects the object manager to a native storage engine through JNI. Initialization first works
 * out the platform, then loads that platform's native libraries, installs a schema manager and
 * object-access layer bound to this server, and opens the native session. After that, most public
 * methods take an ObjectReference apart into database, segment and cluster ids plus a location and
 * pass them to a private native method; the full lazy reference methods send cluster id -2 to
 * native code as -4. The validation paths catch DatabaseNotOpenException, open the database with
 * ObjectStore's auto-open mode (99 means disabled) and retry. Per-instance state is limited to the
 * reused results array and a one-entry cache of the last page checked by checkCachedObjectValid.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.LockTimeoutBlocker;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.Cluster;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.dbms.CountersReturnValue;
import com.zenvenix.imp.dbms.ObjectAccess24ByteObjRefFormat;
import com.zenvenix.imp.dbms.SchemaManager;
import com.zenvenix.jcpp.CPlusPlus;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Final subclass that supplies the native-backed server for this package. It builds this package's
 * Database, Transaction and GenericObject types, and answers the capability queries with fixed
 * values.
 */
final public class Server extends com.zenvenix.imp.dbms.Server {

    // Used for getting return values from getFullLazyReferenceInternal:
    private int [] results = new int[6];
    
    /**
     * Shared by initialize and initializeSE, with the extended flag choosing between them. Steps
     * run in a fixed order: base setup, library loading, schema manager and object access, native
     * session, then C++ interop. Any native method called before its library is loaded fails to
     * link.
     */
    private void _initialize(ObjectManager om,
                             String user, String password,
                             int offlineDbId, int offlineMode,
                             int dbid,
                             boolean useNative, Properties connectionProperties,
                             boolean extended) {

        // Base-class setup runs before any library is loaded and before any native call is made.
        super.initialize(om);
        
        String [] libs;
        // The com.zenvenix.ObjectStoreLibrary property replaces only the store library. The other names
        // in the list stay fixed for each platform.
        libs = librariesToLoad(om, om.getProperty("com.zenvenix.ObjectStoreLibrary", null));

        // Dynamically load the native interface here:
        for( int i=0;i<libs.length;i++)
	        System.loadLibrary(libs[i]);

        // Both objects are built with this server, so schema and object access go through the
        // natives of this class. They are installed after the libraries load and before the native
        // session exists.
        om.setSMandOA( new SchemaManager(this), new ObjectAccess24ByteObjRefFormat(this) );

        // Extended path, used by initializeSE: the three integers go through as offlineDbId,
        // offlineMode and baseDbId, and the session pointer passed is 0.
        if (extended) {
            initializeInternal(getUser(), getPassword(), getApplicationName(),
                               password, offlineDbId, offlineMode, dbid, useNative,
                               0, true);
        } else {
            // Non-extended path: offlineMode and baseDbId are sent as 0. The session pointer comes
            // from the session already bound to the calling thread, or is 0 when that thread has
            // none.
            long ptr = getThreadCppSession();
            initializeInternal(getUser(), getPassword(), getApplicationName(),
                               password, offlineDbId, 0, 0, useNative, ptr, false);
        }
        // C++ interop is initialized only after the native session call returns.
        CPlusPlus.initialize();
    }

    /**
     * Non-extended entry point. credentials takes the offlineDbId slot, and offlineMode and dbid
     * are both 0.
     */
    public void initialize(ObjectManager om,
                           String user, String password, int credentials,
                           boolean useNative, Properties connectionProperties) {
        _initialize(om, user, password, credentials, 0, 0, useNative,
                    connectionProperties, false);
    }

    /**
     * Empty body. Through this overload no library is loaded, setSMandOA is never called and no
     * native session is created.
     */
    public void initialize(ObjectManager om,
                           String dbName, boolean useCurrentCredentials,
                           Properties connectionProperties) {
    }

    /**
     * Extended entry point. s1, s2 and s3 map in order to offlineDbId, offlineMode and dbid, and
     * no thread session pointer is looked up.
     */
    public void initializeSE(ObjectManager om, String user, String password,
                             int s1, int s2, int s3,
                             boolean useNative, Properties connectionProperties) {
        _initialize(om, user, password, s1, s2, s3, useNative,
                    connectionProperties, true);
    }

    /**
     * A com.zenvenix.platform property wins and is returned unchecked, so an unknown value only fails
     * later in librariesToLoad. Windows matches by case-sensitive prefix so that any "Windows ..."
     * name qualifies. The other names must match exactly, ignoring case. Any other OS throws.
     */
    public static String getPlatform(ObjectManager om) {
	String platform = om.getProperty("com.zenvenix.platform", null);
	if (platform != null)
	    return platform;

	// javaVendor only goes into the error message for an unsupported OS.
	String javaVendor = System.getProperty("java.vendor","");
	String osName = System.getProperty("os.name","");
	
	if(osName.startsWith("Windows"))
	    platform = "Windows";
	else if(osName.equalsIgnoreCase("Solaris") ||
		osName.equalsIgnoreCase("SunOS"))
	    platform = "Solaris";
	else if (osName.equalsIgnoreCase("Linux"))
	    platform = "Linux";
	else if (osName.equalsIgnoreCase("HP-UX"))
	    platform = "HP-UX";
	else if (osName.equalsIgnoreCase("AIX"))
	    platform = "AIX";
	else if (osName.equalsIgnoreCase("OSF1") ||
		 osName.equalsIgnoreCase("Compaq's Digital UNIX") ||
                 osName.equalsIgnoreCase("Tru64 UNIX"))
	    platform = "Tru64";
	else if (osName.equalsIgnoreCase("Irix"))
	    platform = "IRIX64";
	else
	    throw new FatalApplicationException("Attempt to use the Java interface to ObjectStore while running a Java runtime supplied by " + javaVendor + " on operating system " + osName + ".\n" +  "This configuration is not supported." );

	return platform;
    }

    /**
     * Returns library names in the order System.loadLibrary must load them. A null storeLib picks
     * the platform default store library. The store library comes first on Solaris, Tru64, IRIX64,
     * HP-UX and Linux, but second on AIX and Windows. Matching ignores case, so a
     * com.zenvenix.platform value of "linux" works. Example: Linux with no override gives
     * {"osjisc", "osji"}.
     */
    private static String[] librariesToLoad(ObjectManager om, String storeLib) {
	String platform = getPlatform(om);

	// Solaris and Tru64 each load four libraries. Their lists differ only in the last name.
	if(platform.equalsIgnoreCase("Solaris")) {
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {store, "osdmasp", "osdmajcpp", "osdmaother"};
	    return libs;

	}
	else if(platform.equalsIgnoreCase("Tru64")) { 
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {store, "osdmasp", "osdmajcpp", "osdmajcoll"};
	    return libs;
	}
	else if(platform.equalsIgnoreCase("AIX")) {
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {"osji", store};
	    return libs;
	} 
	else if(platform.equalsIgnoreCase("IRIX64")) { 
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {store, "osji"};
	    return libs;
        }
	else if(platform.equalsIgnoreCase("Windows")) { 
	    // Windows is the only platform whose default store name differs from "osjisc". Its lists
	    // use "_jdk"-suffixed names.
	    String store = storeLib == null ? "o7osjisc_jdk" : storeLib;
	    String[] libs = {"o7osji_jdk", store};
	    return libs;
	}
        else if(platform.equalsIgnoreCase("HP-UX")) { 
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {store, "osji"};
	    return libs;
	}
        else if(platform.equalsIgnoreCase("Linux")) { 
	    String store = storeLib == null ? "osjisc" : storeLib;
	    String[] libs = {store, "osji"};
	    return libs;
	}
	else
	    throw new FatalApplicationException("Unrecognized value for the com.zenvenix.platform property: " + platform);
    }

    /**
     * Receives the inherited user, password and application name along with the caller's values.
     * The session argument is a native pointer, passed as 0 when there is none.
     */
    private native void initializeInternal(String user, String password, String applicationName,
                                           String dbName, int offlineDbId, int offlineMode,
                                           int baseDbId, boolean useNative, long session,
                                           boolean extended);

    /**
     * Shuts down the native ObjectStore session of this server.
     */
    public void serverShutdown(Session v) {
	shutdownInternal(nativeSessionPointer);
    }
    private native void shutdownInternal(long sv);

    /**
     * Same as serverShutdown, but goes through the SE native entry with this server's
     * nativeSessionPointer.
     */
    public void serverShutdownSE(Session v) {
	shutdownInternalSE(nativeSessionPointer);
    }
    private native void shutdownInternalSE(long sv);

    /**
     * Reads the Session bound to the current thread. The casts require it to be an ObjectManager
     * whose sv is this package's Server, otherwise ClassCastException is thrown. Returns 0 when
     * the thread has no session.
     */
    private long getThreadCppSession() {
	ObjectManager thisOm = (ObjectManager)Session.ofThread(Thread.currentThread());
	if (thisOm != null)
	    return ((Server)thisOm.sv).nativeSessionPointer;
	else
	    return 0;
    }

    /**
     * The first argument is built from the language interface name and protName joined by " to ".
     * For example, protName "X" yields "<interface> to X". protName and the three integers are
     * also passed on unchanged.
     */
    public void setStorageSystemInfo(String protName, int x, int y, int z) {
        om.setStorageSystemInfo(ObjectManager.languageInterfaceName() +
                                " to " + protName, protName, x, y, z);
    }

    /**
     * Id -3 is also the database id that serverAcquireLock rejects as a transient C++ object.
     */
    public com.zenvenix.imp.Database makeDatabase(int dbId, String name, int accessMode, ObjectManager om) {
        // database id -3 always uses access mode 7
        if (dbId == -3) {
            accessMode = 7;
        }
        return new Database(this, dbId, name, accessMode, om);
    }

    /**
     * Both factories bind the new object to this server and to the inherited om.
     */
    public com.zenvenix.imp.Transaction makeTransaction(int transType) {
        return new Transaction(this, transType, om);
    }

    public com.zenvenix.imp.GenericObject makeGenericObject() {
        return new GenericObject(om);
    }

    /**
     * This method and the next three forward their argument unchanged to a native counterpart and
     * return its result as is.
     */
    public int serverGetAVTypeCode(int afTypeCode) {
        return getAVTypeCodeInternal(afTypeCode);
    }
    private native int getAVTypeCodeInternal(int afTypeCode);

    public String serverGetGTSClassName(int afTypeCode) {
        return getGTSClassNameInternal(afTypeCode);
    }
    private native String getGTSClassNameInternal(int afTypeCode);

    public boolean serverIsEnumType(int typeCode) {
        return isEnumTypeInternal(typeCode);
    }
    private native boolean isEnumTypeInternal(int typeCode);

    public int serverAddClass(String className) {
        return addClassInternal(className);
    }
    private native int addClassInternal(String className);
    
    /**
     * The default major and minor versions are stored on re before the native call, so they are
     * already set when native code receives re.
     */
    public int serverCreateDatabase(String dbName, int offlineBaseAccessMode,
                                    int pageSize, com.zenvenix.Database offlineBase,
                                    DatabaseIdAndMode re) {
        re.setVersion(Database.getDefaultMajorVersion(),Database.getDefaultMinorVersion());
        // -4 stands for having no offline base. Otherwise the base's own database id is sent.
        int offlineDbId = (offlineBase != null) ? ((Database)offlineBase).getDatabaseId() : -4;
        return createDatabaseInternal(dbName, offlineBaseAccessMode, pageSize, offlineDbId, re);
    }
    private native int createDatabaseInternal(String dbName, int offlineBaseAccessMode,
                                              int pageSize, int offlineDbId,
                                              DatabaseIdAndMode re);

    public boolean serverOpenDatabase(String dbName, int dbOpenMode, DatabaseIdAndMode re)
    {
        // open mode 8 is not checked here
        if (dbOpenMode != 8) {
            checkOpenMode(dbOpenMode);
        }

        // Mode 8 reaches native code without passing checkOpenMode. Every other mode is checked
        // first, and an invalid mode stops here.
        return openDatabaseInternal(dbName, dbOpenMode, re);
    }

    private native boolean openDatabaseInternal(String dbName, int dbOpenMode, DatabaseIdAndMode re);

    public int serverGetDatabaseId(String dbName) {
	return getDatabaseIdInternal(dbName);
    }
    private native int getDatabaseIdInternal(String dbName);

    /**
     * Any upgradeMode other than 6 throws before native code runs.
     */
    public int serverOpenUpgrade(String szDatabaseName, boolean open, int upgradeMode) {
        if (upgradeMode != 6)
            throw new ObjectStoreException("Only Upgrade.upgradeDatabaseR70() is supported by this version.");
        return openUpgradeInternal(szDatabaseName);
    }
    private native int openUpgradeInternal(String szDatabaseName);

    /**
     * Unlike writeLock and the lock and validate calls, the non-DMA string methods send a
     * cluster-relative offset from getClusterOffset, not the raw reference location. Here the ids
     * come straight from the IPlacement, while the next two methods get them through ObjRefUtils.
     */
    public String fetchNonDMAString(ObjectReference ref, int len) {
	IPlacement p = (IPlacement)ref.getPlacement();
	int databaseId = p.getJcppDatabaseId();
	int segmentId = p.getJcppSegmentId();
	int clusterId = p.getJcppClusterId();
	int location = ref.getPlacement().getClusterOffset(ref.getLocation());
        return fetchNonDMAStringInternal(databaseId, segmentId, clusterId, location, len);
    }
    private static native String fetchNonDMAStringInternal(int databaseId, int segmentId,
							   int clusterId, int location, int len);

    /**
     * Addressed the same way as fetchNonDMAString: ids plus a cluster-relative offset.
     */
    public void destroyNonDMAString(ObjectReference ref) {
        destroyNonDMAStringInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                                    ObjRefUtils.getClusterId(ref), ref.getPlacement().getClusterOffset(ref.getLocation()));
    }
    private static native void destroyNonDMAStringInternal(int databaseId, int segmentId,
                                                           int clusterId, int location);
                                                           
    /**
     * Uses the same addressing as destroyNonDMAString and returns the native answer.
     */
    public boolean isNonDMAString(ObjectReference ref) {
        return isNonDMAStringInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                                      ObjRefUtils.getClusterId(ref), ref.getPlacement().getClusterOffset(ref.getLocation()));
    }
    private static native boolean isNonDMAStringInternal(int databaseId, int segmentId,
                                                         int clusterId, int location);

    /**
     * Create a new empty object in the given cluster.
     */
    public ObjectReference serverCreateEmptyObject(Cluster cluster, boolean nativeDMA, Object obj,
                                                   int afTypeCode, int length, int reserved)
    {
        // The native call receives both the AF type code and the default AV type code that the
        // schema manager derives from it. It returns the new object's location within the cluster.
        int location = createEmptyObjectInternal(cluster.getJcppDatabaseId(), cluster.getJcppSegmentId(),
                                         cluster.getJcppClusterId(), nativeDMA,
                                         om.schemaManager.getDefaultAVTypeCode(afTypeCode),
                                         afTypeCode, length, reserved);
        ObjectReference ref;
        // create the ref or mutating objref with proper references
        if (obj == null) {
            // With no Java object to bind, a mutating reference is made. Otherwise the reference
            // is tied to obj. Both record the same cluster, location, type code and length.
            ref = om.objRefFactory.createMutating(cluster, location, afTypeCode, length);
        } else {
            ref = om.objRefFactory.create(obj, cluster, location, afTypeCode, length);
        }
        return ref;
    }
    private static native int createEmptyObjectInternal(int databaseId, int segmentId, int clusterId, boolean nativeDMA,
                                                        int avTypeCode, int afTypeCode, int length, int reserved);

    /**
     * Sends the raw ref.getLocation(), not a cluster offset.
     */
    public void serverWriteLock(ObjectReference ref) {
        writeLockInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                          ObjRefUtils.getClusterId(ref), ref.getLocation());
    }
    public static native void writeLockInternal(int databaseId, int segmentId, int clusterId, int location);

    public String serverGetPathname(int dbId) {
        return getPathnameInternal(dbId);
    }
    private native String getPathnameInternal(int dbId);

    /**
     * The returned byte array is whatever native code produces for these coordinates.
     */
    public byte[] serverGetExtRef(int databaseId, int segmentId, int clusterId, int location) {
        return getExtRefInternal(databaseId, segmentId, clusterId, location);
    }
    private native byte[] getExtRefInternal(int databaseId, int segmentId,
                                            int clusterId, int location);

    public void serverSetAutoOpenMode(int autoOpenMode) {
        setAutoOpenModeInternal(autoOpenMode);
    }
    private native void setAutoOpenModeInternal(int autoOpenMode);

    public int serverGetAutoOpenMode() {
        return getAutoOpenModeInternal();
    }
    private native int getAutoOpenModeInternal();

    /**
     * The native call returns the exception object instead of throwing it. A null return means the
     * lock was acquired, and a non-null one is thrown from Java. Type code and element count go
     * along with the coordinates, and waitSeconds becomes the native timeout.
     */
    public void serverAcquireLock(ObjectReference ref, int lockMode, int waitSeconds) {
        // Database id -3 is refused before any native call. makeDatabase gives this same id a
        // forced access mode of 7.
        if (ObjRefUtils.getDatabaseId(ref) == -3) {
            throw new ObjectException("Attempt to acquire a lock on a transient C++ object.");
        }

        LockTimeoutException ltex = 
            acquireLockInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                                ObjRefUtils.getClusterId(ref), ref.getLocation(),
                                ref.getAFTypeCode(), ref.getArrayElementCount(), lockMode,
                                waitSeconds);

        if (ltex != null) {
            throw ltex;
        }
    }
    private static native LockTimeoutException acquireLockInternal(int databaseId, int segmentId,
								    int clusterId, int location,
								    int typecode, int numElements,
								    int lockMode, int timeout);

    /**
     * The int arrays here and in serverGetRefMappingTable come straight from native code for the
     * given database id.
     */
    public int[] serverGetMappingTable(int databaseId) {
	return getMappingTableInternal(databaseId);
    }

    public int[] serverGetRefMappingTable(int databaseId) {
        return getRefMappingTableInternal(databaseId);
    }
    private native int[] getMappingTableInternal(int databaseId);
    private native int[] getRefMappingTableInternal(int databaseId);

    protected static native void validateLongImmediateInternal(int location, int length);
    
    /**
     * Only the location and length reach native code, with no database, segment or cluster id.
     */
    protected void validateLongImmediateString(ObjectReference ref, int length) {
        validateLongImmediateInternal(ref.getLocation(), length);        
    }

    /**
     * Validates the given reference. If its database is closed, the database
     * is auto-opened and the validation is repeated.
     */
    protected void validate(ObjectReference ref, boolean isAOS) {
        // AOS references count as empty when their location is -1. Other references are checked
        // with ObjRefUtils.isNull. Either kind of empty reference returns without any native call.
        if (isAOS) {
            if (ref.getLocation() == -1)
                return;
            // fall through.
        } else {
            if (ObjRefUtils.isNull(ref))
                return;
            // fall through.
        }

        // If the first attempt fails because the database is closed, the database is opened and
        // validation is tried exactly once more. The retry sits outside the try, so a second
        // DatabaseNotOpenException, or any other failure, reaches the caller.
        try {
            validateInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                             ObjRefUtils.getClusterId(ref), ref.getLocation(),
                             ref.getAFTypeCode(), ref.getArrayElementCount(), isAOS);
        }
        // automatically open the database and try again
        catch (DatabaseNotOpenException e) {
            com.zenvenix.Database db = getDatabase(ObjRefUtils.getDatabaseId(ref));
            int autoOpenMode = ObjectStore.getAutoOpenMode();
            // Auto-open mode 99 turns off auto-opening. The failure is then reported as
            // ObjectNotFoundException with the database path.
            if (autoOpenMode == 99) {
                throw new ObjectNotFoundException("the database \"" + db.getPath() + "\" which contains the object" +
                                                  " was closed and auto-opens were disabled.");
            }
            // A missing database file is also reported as ObjectNotFoundException, so callers of
            // validate see one exception type for both cases.
            try {
                db.open(autoOpenMode);
            } catch (DatabaseNotFoundException e2) {
                throw new ObjectNotFoundException("the database \"" + db.getPath() + "\" which contains the object" +
                                                  " was not found.");
            }
            
            // try again
            validateInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                             ObjRefUtils.getClusterId(ref), ref.getLocation(),
                             ref.getAFTypeCode(), ref.getArrayElementCount(), isAOS);
        }
    }
    
    /**
     * Opens a database only when auto-opens are enabled. Unlike validate, it throws
     * DatabaseNotOpenException when auto-opens are disabled, and it lets DatabaseNotFoundException
     * from open pass through unchanged.
     */
    void autoOpenDatabase(int dbId) {
        com.zenvenix.Database db = getDatabase(dbId);
        int autoOpenMode = ObjectStore.getAutoOpenMode();
        if (autoOpenMode == 99) {
            throw new DatabaseNotOpenException("Database \"" + db.getPath() + "\" was closed " +
                                               "and auto-opens are disabled.");
        }
        db.open(autoOpenMode);
    }
    
    private static native void validateInternal(int databaseId, int segmentId,
						int clusterId, int location,
						int typecode, int numElements,
						boolean isAOS);    

    /**
     * Same recovery as validate, written as a two-pass loop with the native index of the full lazy
     * reference added.
     */
    protected void validateFullLazyRef(ObjectReference ref, int index) {
        // The database is auto-opened at most once; the second failure is rethrown.
        for (int i=0; i < 2; i++) {
            
            try {
                validateFullLazyRefInternal(ObjRefUtils.getDatabaseId(ref), ObjRefUtils.getSegmentId(ref),
                                            ObjRefUtils.getClusterId(ref), ref.getLocation(), index);
            }
            // If the database cannot be opened, throw an exception 
            catch (DatabaseNotOpenException e) {
                // On the second pass the database has already been opened once, so the exception
                // is rethrown unchanged instead of opening again.
                if (i>0)
                    throw e;
        
                com.zenvenix.Database db = getDatabase(ObjRefUtils.getDatabaseId(ref));
                int autoOpenMode = ObjectStore.getAutoOpenMode();
                if (autoOpenMode == 99) {
                    throw new ObjectNotFoundException("the database \"" + db.getPath() + "\" which contains the object" +
                                                      " was closed and auto-opens were disabled.");
                }
                try {
                    db.open(autoOpenMode);
                } catch (DatabaseNotFoundException e2) {
                    throw new ObjectNotFoundException("the database \"" + db.getPath() + "\" which contains the object" +
                                                      " was not found.");
                }
            }
        }
    }
    private static native void validateFullLazyRefInternal(int databaseId, int segmentId,
                                                           int clusterId, int location,
                                                           int fullLazyIndex);

    /**
     * Passes both mor's coordinates and type code and the mor object itself to native code.
     * doThrow is passed through.
     */
    public void elaborateLocalLazyReference(MutatingObjRef mor, boolean doThrow) {
        elaborateLocalLazyReferenceInternal(ObjRefUtils.getDatabaseId(mor), ObjRefUtils.getSegmentId(mor),
                                            ObjRefUtils.getClusterId(mor), mor.getLocation(),
                                            mor.getAFTypeCode(), mor, doThrow);
    }
    private static native void elaborateLocalLazyReferenceInternal(int databaseId, int segmentId,
                                                                   int clusterId, int location,
                                                                   int afTypeCode, MutatingObjRef mor,
                                                                   boolean doThrow);

    /**
     * Fixed capability answer for this engine, like the constant flags further down.
     */
    public boolean supportsFullLazyReferences() {
        return true;
    }

    /**
     * The native call writes six ints into the shared results array. They are copied into mor
     * through setAttributes in slot order 0 to 5, so mor reflects that call. doResize and doThrow
     * go through unchanged.
     */
    public void getFullLazyReference(ObjectReference ref, int index,
                                     boolean doResize, boolean doThrow,
                                     MutatingObjRef mor) {
        IPlacement place = (IPlacement)ref.getPlacement();
        int databaseId = place.getJcppDatabaseId();
        int segmentId = place.getJcppSegmentId();
        int clusterId = place.getJcppClusterId();
        if (clusterId == -2) // cluster id -2 is passed to native code as -4
            clusterId = -4;
        int location = ref.getLocation();
        getFullLazyReferenceInternal(databaseId, segmentId, clusterId, location,
                                     index, doResize, doThrow, results);
        mor.setAttributes(results[0], results[1], results[2], results[3],
                          results[4], results[5]);
    }
    private static native void getFullLazyReferenceInternal(int databaseId, int segmentId,
                                                            int clusterId, int location,
                                                            int index, boolean doResize,
                                                            boolean doThrow, int[] results);

    /**
     * The source reference must have a placement. newRef may have none, in which case -1, 0 and 0
     * are sent as its database, segment and cluster ids. Its location, type code and element count
     * are sent either way.
     */
    public void setFullLazyReference(ObjectReference ref, int index, ObjectReference newRef) {
        IPlacement place = (IPlacement)ref.getPlacement();
        int databaseId = place.getJcppDatabaseId();
        int segmentId = place.getJcppSegmentId();
        int clusterId = place.getJcppClusterId();
        if (clusterId == -2) // cluster id -2 is passed to native code as -4
            clusterId = -4;
        int currDatabaseId = -1;
        int currSegmentId = 0;
        int currClusterId = 0;
        IPlacement currPlace = (IPlacement)newRef.getPlacement();
        if (currPlace != null) {
            currDatabaseId = currPlace.getJcppDatabaseId();
            currSegmentId = currPlace.getJcppSegmentId();
            currClusterId = currPlace.getJcppClusterId();
            if (currClusterId == -2) // cluster id -2 is passed to native code as -4
                currClusterId = -4;
        }
	setFullLazyReferenceInternal(databaseId, segmentId, clusterId, ref.getLocation(),
                                     index, currDatabaseId, currSegmentId, currClusterId, newRef.getLocation(),
                                     newRef.getAFTypeCode(), newRef.getArrayElementCount());
    }
    private static native void setFullLazyReferenceInternal(int databaseId, int segmentId,
                                                            int clusterId, int location,
                                                            int index, int currDatabaseId, int currSegmentId,
                                                            int currClusterId, int currLocation,
                                                            int currAvTypeCode, int currNumEls);

    /**
     * Both references must have a placement, because each one is cast and read without a null
     * check. mIndex belongs to ref, oIndex to otherRef, and n is passed through as the count.
     */
    public void copyFullLazyReferences(ObjectReference ref, int mIndex,
                                       ObjectReference otherRef, int oIndex,
                                       int n) {
        IPlacement currPlace = (IPlacement)ref.getPlacement();
        int currDatabaseId = currPlace.getJcppDatabaseId();
        int currSegmentId = currPlace.getJcppSegmentId();
        int currClusterId = currPlace.getJcppClusterId();
        if (currClusterId == -2) // cluster id -2 is passed to native code as -4
            currClusterId = -4;

        IPlacement newPlace = (IPlacement)otherRef.getPlacement();
        int newDatabaseId = newPlace.getJcppDatabaseId();
        int newSegmentId = newPlace.getJcppSegmentId();
        int newClusterId = newPlace.getJcppClusterId();
        if (newClusterId == -2) // cluster id -2 is passed to native code as -4
            newClusterId = -4;

        copyFullLazyReferencesInternal(currDatabaseId, currSegmentId, currClusterId, ref.getLocation(),
                                       mIndex, newDatabaseId, newSegmentId, newClusterId, otherRef.getLocation(), oIndex, n);
    }
    private static native void copyFullLazyReferencesInternal(int currDatabaseId, int currSegmentId, int currClusterId, int currLocation,
                                                              int mIndex, int newDatabaseId, int newSegmentId, int newClusterId,
                                                              int newLocation, int oIndex, int n);

    /**
     * Gathers arguments the same way as setFullLazyReference, with the same -1, 0, 0 defaults when
     * newRef has no placement. Returns the native comparison result.
     */
    public boolean compareFullLazyReference(ObjectReference ref, int index,
                                            ObjectReference newRef) {
        IPlacement currPlace = (IPlacement)ref.getPlacement();
        int currDatabaseId = currPlace.getJcppDatabaseId();
        int currSegmentId = currPlace.getJcppSegmentId();
        int currClusterId = currPlace.getJcppClusterId();
        if (currClusterId == -2) // cluster id -2 is passed to native code as -4
            currClusterId = -4;

        int newDatabaseId = -1;
        int newSegmentId = 0;
        int newClusterId = 0;
        IPlacement newPlace = (IPlacement)newRef.getPlacement();
        if (newPlace != null) {
            newDatabaseId = newPlace.getJcppDatabaseId();
            newSegmentId = newPlace.getJcppSegmentId();
            newClusterId = newPlace.getJcppClusterId();
            if (newClusterId == -2) // cluster id -2 is passed to native code as -4
                newClusterId = -4;
        }

        return
          compareFullLazyReferenceInternal(currDatabaseId, currSegmentId, currClusterId, ref.getLocation(),
                                           index, newDatabaseId, newSegmentId, newClusterId, newRef.getLocation(),
                                           newRef.getAFTypeCode(), newRef.getArrayElementCount());
    }
    private static native boolean compareFullLazyReferenceInternal(int currDatabaseId, int currSegmentId, int currClusterId, int currLocation,
                                                                   int index, int newDatabaseId, int newSegmentId, int newClusterId, int newLocation,
                                                                   int newAvTypeCode, int newNumEls);

    /**
     * Sends the start index and numElements for native code to clear from that index.
     */
    public void nullFullLazyReferences(ObjectReference ref, int index,
                                       int numElements) {
        IPlacement place = (IPlacement)ref.getPlacement();
        int databaseId = place.getJcppDatabaseId();
        int segmentId = place.getJcppSegmentId();
        int clusterId = place.getJcppClusterId();
        if (clusterId == -2) // cluster id -2 is passed to native code as -4
            clusterId = -4;
        nullFullLazyReferencesInternal(databaseId, segmentId, clusterId, ref.getLocation(),
                                       index, numElements);
    }
    private static native void nullFullLazyReferencesInternal(int databaseId, int segmentId,
							      int clusterId, int location,
							      int index, int numElements);

    /**
     * Fixed answers: barriers are not kept across transactions and objectValid always reports
     * false. Object caching is supported, and cached objects are to be checked.
     */
    public boolean leaveBarriersDownAcrossTransactions() {
        return false;
    }

    public boolean objectValid(ObjectReference ref) {
        return false;
    }

    public boolean supportsObjectCaching() {
        return true;
    }

    public boolean checkCachedObjectsValid() {
        return true;
    }

    // Cache the last page/session checked.
    long lastTransaction = -1;
    int lastDbId;
    int lastSegId;
    int lastClustId;
    int lastLoc;

    /**
     * PAGE_MASK is -4096, which clears the low 12 bits. PAGE_OFFSET_MASK is 4095, which keeps
     * them. Example: location 5000 lies in the page starting at 4096, at offset 904. This fixed
     * size is used no matter what getPageSize reports.
     */
    static final int PAGE_SIZE = 4096;
    static final int PAGE_MASK = (-PAGE_SIZE);
    static final int PAGE_OFFSET_MASK = PAGE_SIZE - 1;
    /**
     * Checks and updates in one step: it compares against the stored values and then always
     * overwrites them with the current ones. Example: locations 5000 and 6000 in the same ids and
     * transaction match, because both mask to 4096. Location 8200 masks to 8192 and does not
     * match.
     */
    private boolean samePageAsLastCheck(int dbId, int segId, int clustId, int loc, long txnRef) {
        boolean answer;

        answer = ((loc & PAGE_MASK) == (lastLoc & PAGE_MASK))
          && clustId == lastClustId
          && segId == lastSegId
          && dbId == lastDbId
          && txnRef == lastTransaction;

        lastLoc = loc;
        lastClustId = clustId;
        lastSegId = segId;
        lastDbId = dbId;
        lastTransaction = txnRef;

        return answer;
    }

    /**
     * The last native answer stored by checkCachedObjectValid. Multipage checks never write it.
     */
    boolean lastResult;

    /**
     * Answers from the cached result only for a single-page, non-array object on the same page,
     * ids and transaction as the previous check. Otherwise it asks native code, passing txnRef as
     * a high and a low int; for example 0x0000000100000002 becomes 1 and 2.
     */
    public boolean checkCachedObjectValid(ObjectReference ref, long txnRef) {
        IPlacement place = (IPlacement)ref.getPlacement();
        int dbId = place.getJcppDatabaseId();
        int segId = place.getJcppSegmentId();
        int clustId = place.getJcppClusterId();
        int loc = ref.getLocation();
        boolean multipage;

        // Exported-form refs, and objects whose first 8 bytes cross a page, count as multipage:
        multipage = (ObjRefUtils.isExportedForm(ref))
                    || ( (loc & PAGE_OFFSET_MASK) + 8 >= PAGE_SIZE);

        // Arrays are never answered from the cached result.
        if(!multipage && samePageAsLastCheck(dbId, segId, clustId, loc, txnRef)
          && !ObjRefUtils.isArray(ref)) {
            return lastResult;
        }
                
        // The transaction is passed to native code as two ints:
        boolean result = checkCachedObjectValidInternal(dbId, segId, clustId, loc, (int)(txnRef>>>32), (int)txnRef);
	// Offset 4087 gives 4087 + 8 = 4095, which is single page. Offset 4088 reaches 4096 and counts
	// as multipage. Array results are still stored here, and samePageAsLastCheck has already
	// updated the cached coordinates for them, because only multipage objects skip that step.
	if (!multipage)
            lastResult = result;
        return result;
    }
	
    private static native boolean checkCachedObjectValidInternal(int databaseId, int segmentId, int clusterId, int location, int txnRefHigh, int txnRefLow);

    /**
     * Forwards the upgrade list and schema name unchanged to native code.
     */
    public void serverEvolveSchema(String[] upgradeArray, String schemaName) {
        serverEvolveSchemaInternal(upgradeArray, schemaName);
    }

    private static native void serverEvolveSchemaInternal(String[] upgradeArray, String schemaName);

    /**
     * Both priority methods forward to native code with no checks in Java.
     */
    protected int serverGetTransactionPriority() {
	return getTransactionPriorityInternal();
    }

    private native int getTransactionPriorityInternal();

    protected void serverSetTransactionPriority(int pri) {
	setTransactionPriorityInternal(pri);
    }

    private native void setTransactionPriorityInternal(int pri);

    /**
     * This operation and the three after it always throw ObjectStoreException without calling
     * native code.
     */
    public void serverInstanceBecome(ObjectReference fm, ObjectReference to) {
        throw new ObjectStoreException("Cannot call ObjectStore._instanceBecome() from OSJI");
    }
    public void serverClassBecome(Hashtable map) {
        throw new ObjectStoreException("Cannot call ObjectStore._classBecome() from OSJI");
    }
    public void serverRenameClass(String oldName, String newName) {
        throw new ObjectStoreException("Cannot call ObjectStore._renameClass() from OSJI");
    }
    public void serverDeleteClass(String name) {
        throw new ObjectStoreException("Cannot call ObjectStore._deleteClass() from OSJI");
    }

    /**
     * Native code fills a fresh CountersReturnValue, which is then merged into the caller's
     * Properties. resetCounters is passed through.
     */
    protected void serverGetCounters(Properties counters, boolean resetCounters) {
        CountersReturnValue cr = new CountersReturnValue();
        getCountersInternal(cr, resetCounters);
        cr.addToProperties(counters);
    }
    private native void getCountersInternal(CountersReturnValue cr, boolean resetCounters);

    /**
     * Rethrows its argument unchanged. Because it declares Throwable, checked exceptions pass
     * through as well.
     */
    public static void doThrow(java.lang.Throwable t) throws java.lang.Throwable {
        throw t;
    }

    /**
     * The array and the string array below are allocated with every element null. getNull always
     * returns null.
     */
    public static LockTimeoutBlocker[] createLockTimeoutBlockerArray(int length) {
        return new LockTimeoutBlocker[length];
    }

    public static String[] allocateStringArray(int size) {
        return new String[size];
    }

    public static Object getNull() {
        return null;
    }

    /**
     * Nothing happens when nativeSessionPointer is 0. leave makes no such check.
     */
    public void join() {
	if(nativeSessionPointer != 0)
	    joinInternal(nativeSessionPointer);
    }
    private native void joinInternal(long sv);

    public void leave() {
	leaveInternal();
    }
    private native void leaveInternal();

    public int getCacheSize() {
        return getCacheSizeInternal();
    }
    private native int getCacheSizeInternal();

    public void setLockTimeout(int timeout) {
        setLockTimeoutInternal(timeout);
    }
    private native void setLockTimeoutInternal(int timeout);

    public int getLockTimeout() {
 	return getLockTimeoutInternal();
    }
    private native int getLockTimeoutInternal();

    /**
     * Native page size. It is separate from the fixed PAGE_SIZE constant that the cached-object
     * checks use.
     */
    public int getPageSize() {
        return getPageSizeInternal();
    }

    public long getDefaultClusterSize() {
        return getDefaultClusterSizeInternal();
    }
    private native long getDefaultClusterSizeInternal();

    public void setDefaultClusterSize(long size) {
        setDefaultClusterSizeInternal(size);
    }
    private native void setDefaultClusterSizeInternal(long size);

 private native int getPageSizeInternal();

 /**
  * Fixed engine code 2.
  */
 public int getStorageEngine() {
     return 2;
 }

    /**
     * Both enum methods always throw FatalApplicationException.
     */
    public String getEnumConstant(int nClassId, int value, int length) {
        throw new FatalApplicationException("Enums are not yet supported in the sp engine");
    }

    public int getEnumIndex(int nClassId, Enum e, int length) {
        throw new FatalApplicationException("Enums are not yet supported in the sp engine");
    }

 /**
  * Runs in three steps: a native first phase with Utilities.getOsjiADB(), then a schema lookup of
  * eight BTree node class names whose results are thrown away, then the native upgrade of the
  * named database.
  */
 public void upgradeDatabase(String databaseName, String[] singleNamespaceClasses) {
     upgradeDatabasePart1Internal(Utilities.getOsjiADB());
     // Look up the BTree node classes in the schema:
     String[] mandatories = {
       "com.zenvenix.util.BTreeNode",
       "com.zenvenix.util.BTreeNode4ByteKey",
       "com.zenvenix.util.BTreeNode4ByteKeyFullReferences",
       "com.zenvenix.util.BTreeNode8ByteKey",
       "com.zenvenix.util.BTreeNode8ByteKeyFullReferences",
       "com.zenvenix.util.BTreeNodeVariableKey",
       "com.zenvenix.util.BTreeNode28ByteVariableKey",
       "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences"
     };
     for (int i = 0; i < mandatories.length; i++) {
         om.schemaManager.getClassAFTypeCode(mandatories[i]);
     }
     upgradeDatabaseInternal(databaseName, singleNamespaceClasses);
 }
 private native void upgradeDatabasePart1Internal(String s);
 private native void upgradeDatabaseInternal(String databaseName, String[] singleNamespaceClasses);
}
