package com.zenvenix.imp.pro;

import com.zenvenix.AbortException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;
import com.zenvenix.license.License;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Server for this package. It owns the object table and the schema manager and tracks the one
 * current database. When initialized with forJava false, only one instance may be live at a time
 * in this class loader.
 */
public final class
Server extends com.zenvenix.imp.Server {
    public ObjectTable objectTable;
    SchemaManager schemaManager;
    Hashtable databasesByName = new Hashtable();  // tracks all databases open
    Database currentDatabase = null;
    int nextDatabaseId = 1;
    /**
     * The auto-open mode starts at 7 until serverSetAutoOpenMode changes it.
     */
    int autoOpenMode = 7;

    // license stuff, need to validate license
    static {
	// This runs when the class loads. A failed license check calls System.exit(1), so just loading
	// this class can end the VM.
	validateObjectStoreLicense();
    }

   private static boolean 
   isWindows(){
       String os = System.getProperty("os.name","");
       // The empty default means os.name is never null here.
       return os.startsWith("Windows");
    }

    // get license file location
    // subtlety - LicenseFile location is merged into the System
    // property table

    private static String 
    locateObjectStoreLicense(){
	// An explicit com.zenvenix.OStoreLicenseFile setting wins. Otherwise the path is derived from the
	// jar holding this package and written back into that system property. The caller ignores the
	// return value, so the property is the only result that reaches anyone.
	String licenseFile = System.getProperty("com.zenvenix.OStoreLicenseFile");
	
	if (licenseFile == null)
	    {
		// If com.zenvenix.OStoreLicenseFile wasn't set, try to figure it out from the
		// location of the jar holding this package
		try {
		    // This class file is used only to find the jar it was loaded from.
		    final String OSLicenseFileFullName = "com/zenvenix/imp/pro/ObjectTable.class";	
		    
		    // For a class inside a jar, getFile() looks like
		    // "file:/opt/x/lib/a.jar!/com/zenvenix/imp/pro/ObjectTable.class". Loaded from a plain
		    // directory, it has no "file:" prefix and nothing is derived. A missing resource
		    // throws here and ends in the catch below.
		    String fileJar = ClassLoader.getSystemResource(OSLicenseFileFullName).getFile();
		    
		    if (!fileJar.startsWith("file:")){
			return null;
		    }
		    if (!fileJar.endsWith(OSLicenseFileFullName))
			return null;
		    
		    // Since the string starts with "file:", the index is at least 5, so the two lookbacks
		    // below stay in range.
		    int indexToName = fileJar.lastIndexOf(OSLicenseFileFullName);
		    
		    // make sure expected character is there just before file name ('/')
		    if (('/' != fileJar.charAt(indexToName-1)))
			return null;
		    // Together with the check above, this requires the "!/" separator between the jar path
		    // and the entry name.
		    if ('!' != fileJar.charAt(indexToName-2))
			return null;
		    
		    // For "file:/opt/x/lib/a.jar!/..." the jar path is "/opt/x/lib/a.jar". A Windows URL
		    // has the form "file:/C:/x/a.jar", so one more character is skipped to get
		    // "C:/x/a.jar".
		    int startIndex = 5;  // platform independent portion of url for jars
		    if (isWindows())
			startIndex = 6;  // compensate for extra slash in url in this case
		    
		    // Opening this name below is only an existence check. A missing jar throws and no
		    // property is set.
		    String fileName = fileJar.substring(startIndex, indexToName - 2);
		    
		    // try to open the jar file so that a bad file name
		    // signals an exception
		    
		    BufferedReader tryCreatingFileReader = new BufferedReader(new FileReader(fileName));
		    
		    // if we are still here, then the file really exists, let's modify the 
		    // file name to branch just above the directory holding the jar and add
		    // /etc/license.txt
		    
		    // string 1 is directory up from where jar file is sitting
		    String string1 = fileName.substring(0,fileName.lastIndexOf("/",fileName.lastIndexOf("/")-1));
		    
		    // For "/opt/x/lib/a.jar" the base is "/opt/x", giving "/opt/x/etc/license.txt". A jar
		    // path with a single slash makes the substring above throw, and the method returns
		    // null.
		    string1 += "/etc/license.txt";
		    System.setProperty("com.zenvenix.OStoreLicenseFile",string1);
		    licenseFile = string1;
		} catch (Exception e){
		    // licenseFile is assigned only after setProperty succeeds, so it is still null
		    // whenever this catch runs.
		    return licenseFile;  // could be null at this point
		}
	    }	       
	return licenseFile;
    }

    // check to see if license is OK

    private static int
	validateObjectStoreLicense(){
	// The result is ignored here; the License object is expected to see the path through the
	// system property.
	locateObjectStoreLicense();  
	License la = new License();

	// Expiry is checked only when parsing and key validation both returned 0. Expiry is then
	// mapped to 5, which the switch reports as an expired license.
	int result = 0;
	
	// attempt to parse, then attempt to validate

	if (((result = la.parseLicenseFile()) == 0) 
	    && ((result = la.validateLicenseKey()) == 0)
	    && ( la.isExpired() ))
	    {
		result = 5;
	    }

	if (result != 0)
	    {
		switch (result)
		    {
		    case 2:
			System.err.println("Missing license file");
			break;
		    case 3:
			System.err.println("Error parsing license file");
			break;
		    case 4:
			System.err.println("License key not valid");
			break;
		    case 5:
			System.err.println("License expired");
			break;
		    default:
			System.err.println("Unknown error occured when validating license file");
		    }
		
		// Any nonzero result ends the VM, so this method can only return 0.
		System.exit(1);
	 }
	return result;
     }

    /**
     * Set only by an instance initialized with forJava false; serverShutdown uses it to release
     * the single-instance flag.
     */
    private boolean isPSE = false;
    /**
     * Stays true until initialize reads the property.
     */
    private boolean disableCrossTransactionCaching = true;

    // initializes the various components according to the form factor
    // and the PSE object manager set up

    public void
	initialize(ObjectManager theObjectManager, String associatedMachine,
		   boolean forJava, 
		   Properties properties)
	{
	    String productName = forJava ? "PSE Pro" : "PSE";
	    // The flag is static and is cleared only by serverShutdown on the instance that set it.
	    if (!forJava) {
		if (oneExists) {
		    throw new FatalApplicationException("PSE allows only one object manager at a time");    
		}
		else oneExists = true;
		isPSE = true;
	    }

	    om = theObjectManager;
	    schemaManager = new SchemaManager(this);
	    ObjectAccess8ByteObjRefFormat objectAccess = new ObjectAccess8ByteObjRefFormat(this);
	    // objectAccess has no object table yet; it gets one through setObjectTable below, after
	    // the table is initialized.
	    om.setSMandOA(schemaManager, objectAccess);

	    // only the major versions of the server classes have to match

	    int PSEServerClassVersion = 3;
	    // Only the major version is compared, and it must be exactly 3.
	    int VMSpecificPSESpecificServerClassVersion = currentMajorVersion();
	    if (PSEServerClassVersion != VMSpecificPSESpecificServerClassVersion) {
		throw new FatalApplicationException("Attempt to use the incorrect version of the " +
						    productName + " classes.  "+
						    "Maybe there are inconsistent versions of the OSJI and " +
						    productName + " zip files in your CLASSPATH?  "+
						    "The " + productName + " server class version was " +
						    PSEServerClassVersion +
						    " and the base server class version was " +
						    VMSpecificPSESpecificServerClassVersion + ".");
	    }

	    if ( !Utilities.usingJDK12StringHashcode() ){
		throw new FatalApplicationException("PSE Pro can be used only with JDK "+
				    "1.2 or later VM.");
	    }

	    try {
		// forJava selects the recovery subclass. All three reflection failures become the same
		// fatal error.
		objectTable = 
		    (com.zenvenix.imp.pro.ObjectTable) Utilities.findClass(forJava ?
		     "com.zenvenix.imp.pro.ObjectTableWithRecovery":
		       "com.zenvenix.imp.pro.ObjectTable").newInstance();
	    } catch (ClassNotFoundException ex) {
		throw new com.zenvenix.FatalInternalException("Couldn't create ObjectTable" +
							   " instance: " + ex);
	    } catch (InstantiationException ex) { 
		throw new com.zenvenix.FatalInternalException("Couldn't create ObjectTable" +
							   " instance: " + ex);
	    } catch (IllegalAccessException ex) { 
		throw new com.zenvenix.FatalInternalException("Couldn't create ObjectTable" +
							   " instance: " + ex);
	    }
	    objectTable.init(schemaManager, objectAccess, properties);
	    objectAccess.setObjectTable(objectTable);
	    
	    // set storage system strings, mode flag, version fields

	    String storageSystemInfo = "ObjectStore " + productName + " for Java " +
		Version.name + " (" + Version.build + ")";

	    om.setStorageSystemInfo(storageSystemInfo, storageSystemInfo,
				    7,
				    1,  0);
	    
	    properties.put("com.zenvenix.product", forJava ? "PSEPro" : "PSE");
	    // The effective value is copied into the caller's properties. Any value other than "true"
	    // (case ignored) enables caching across transactions.
	    String disableCaching = om.getProperty("com.zenvenix.disableCrossTransactionCaching", "true");
	    properties.put("com.zenvenix.disableCrossTransactionCaching", disableCaching);
	    disableCrossTransactionCaching = Boolean.valueOf(disableCaching).booleanValue();
	    
	    // This class only records the value; it does not act on it.
	    String isCheckOnString = om.getProperty("com.zenvenix.useImmediateStrings", "true");
	    
	    properties.put("com.zenvenix.useImmediateStrings", isCheckOnString);
	}

    public void
     initializeSE(ObjectManager theObjectManager, String associatedMachine,
            String pathname, int databaseId, int pageSize,
            int cacheSize, boolean forJava, Properties properties)
	{
	throw new ObjectStoreException("com.zenvenix.imp.pro.Server.initializeSE() not yet implemented");
	}

    public void
    initialize(ObjectManager theObjectManager, String associatedMachine,
               String pathname, int databaseId,
               boolean forJava, Properties properties) {
       // not used by PSE
    }

    // translation functions
    
    public boolean
	supportsLongImmediateStrings()
	{
	    return false;
	}
    
    /**
     * Left empty because supportsLongImmediateStrings returns false.
     */
    protected void
    validateLongImmediateString(ObjectReference string, int expectedLength) {
	// will be ignored if supportsLongImmediateStrings() returns false,
	// else called internally to validate the long immediate string
	// implementation
    }
    
    /**
     * Null references are not checked. I/O errors abort the transaction through IOFailure.
     */
    protected void
        validate(ObjectReference ref, boolean releasing)
	{
	    // Validate a vanilla reference.
	    
	    if (ObjRefUtils.isNull(ref))
		return;
	    
	    try {
		objectTable.validate(ref.getLocation(), ref.getAFTypeCode());
	    } 
	    catch (IOException ex) {
		IOFailure(ex);
	    }
	}
    
    // full lazy references are not supported by PSE
  
    protected void
        validateFullLazyRef(ObjectReference pom, int index) 
    { 
	throw new com.zenvenix.FatalInternalException("This server does not support" 
						 + " com.zenvenix.imp.Server." + 
						 "validateFullLazyRef().");
    }
    
    public void  
	elaborateLocalLazyReference(MutatingObjRef pom, boolean validate) {
	try {
	    objectTable.getObjRef(pom.location, pom.place, pom);
	}
	catch (IOException ex) { 
	    IOFailure(ex);
	}
    }

    public boolean
	supportsFullLazyReferences()
	{
	    return false;
	}

    public void
	getFullLazyReference(ObjectReference pom, int catOffset, boolean vardata,
			     boolean indirect, MutatingObjRef dest)
	{
	    throw new com.zenvenix.FatalInternalException("This server does not support com.zenvenix.imp.Server.getFullLazyReference.");
	}

    public void
	setFullLazyReference(ObjectReference pom, int offset,
			     ObjectReference ref) {
            throw new com.zenvenix.FatalInternalException("This server does not support com.zenvenix.imp.Server.setFullLazyReference().");
	}

    // copy "length" lazy references
    
    public void
	copyFullLazyReferences(ObjectReference pomFrom, int offsetFrom, 
			       ObjectReference pomTo, int offsetTo, int length) {
	throw new com.zenvenix.FatalInternalException("This server does not support com.zenvenix.imp.Server.copyFullLazyReferences().");
    }

    // compare a full lazy reference
    
    public boolean
	compareFullLazyReference(ObjectReference x, int offset, 
				 ObjectReference ref) {
	    throw new com.zenvenix.FatalInternalException("This server does not support com.zenvenix.imp.Server.compareFullLazyReference().");
	}

    public void
        nullFullLazyReferences(ObjectReference pom, int offset, int length) {
	throw new com.zenvenix.FatalInternalException("This server does not support com.zenvenix.Server.nullFullLazyReferences().");
    }

    /**
     * catOffset is not used; lookup is by type code alone.
     */
    public String
	getEnumConstant(int catOffset, int typeCode, int value)
	{
	return schemaManager.getEnumConstant(typeCode, value);
	}

    public int
	getEnumIndex(int catOffset, Enum enumObj, int typeCode)
	{
	    return schemaManager.getEnumIndex(typeCode, enumObj);
	}

    // capture the stack trace of the I/O exception and throw an AbortException

    void IOFailure(IOException ex) {
	ByteArrayOutputStream byteArray1 = new ByteArrayOutputStream();
	PrintWriter printWriter1 = new PrintWriter(byteArray1);
	ex.printStackTrace(printWriter1);
	// The PrintWriter buffers, so without this flush the captured trace can be empty.
	printWriter1.flush();
	throw new AbortException("An I/O exception occurred.\n" +
                                "Stack trace at point of original failure:\n" +
				"*****************************************\n" +
                                byteArray1 + "" + 
				"*****************************************\n", ex);
    }

    // integral database operations
    
    public void
    serverEvolveSchema(String[] classVersions, String pathname) {
	throw new ObjectStoreException("com.zenvenix.imp.pro.Server.serverEvolveSchema() not yet implemented");
        }

    public void
    upgradeDatabase(String pathname, String[] classVersions) {
    }
    
    // interface for DebugTools
    public SchemaManager
	debugGetSchemaManager()
	{
	return schemaManager;
	}

    // caching

    public boolean 
        leaveBarriersDownAcrossTransactions()         
	{
	// Both this and objectValid follow com.zenvenix.disableCrossTransactionCaching; objectValid ignores
	// its reference.
	return !disableCrossTransactionCaching;
	}

    public boolean 
        objectValid(ObjectReference ref) {
        return !disableCrossTransactionCaching;
    }

    public boolean 
        supportsObjectCaching() {
        return false;
    }

    public boolean 
        checkCachedObjectsValid() {
        return false;
    }
    public boolean 
        checkCachedObjectValid(ObjectReference ref, long timestamp) {
        return false;
    }
    
    public boolean 
        needObjectSizeForGetObjects() {
        return true;
    }

    // transaction priorities are not supported

    protected void
	serverSetTransactionPriority(int priority)
	{
	}

    protected int
	serverGetTransactionPriority()
	{
	return 0;
	}

    // methods for schema fixup ops

    public void
	serverInstanceBecome(ObjectReference indirection, ObjectReference replacement)
	{
	// Each schema fixup checks for update access before changing anything.
	currentDatabase.assureUpdate("ObjectStore._instanceBecome()");
	objectTable.doInstanceBecome(indirection.getLocation(),
				     replacement.getLocation());
	}
	

    public void
	serverClassBecome(Hashtable dataList)
	{
	currentDatabase.assureUpdate("ObjectStore._classBecome()");

	schemaManager.doClassBecome(dataList);
	}

    public void
	serverRenameClass(String oldQualifiedName, String newQualifiedName)
	{
	currentDatabase.assureUpdate("ObjectStore._renameClass()");

	schemaManager.doRenameClass(oldQualifiedName, newQualifiedName);
	}

    public void
	serverDeleteClass(String qualifiedName)
	{
	currentDatabase.assureUpdate("ObjectStore._deleteClass()");

	schemaManager.doDeleteClass(qualifiedName);
	}

    protected void
	serverGetCounters(Properties p, boolean reset)
	{
	// Counters are left untouched when no database is current.
	if (currentDatabase != null)
	    objectTable.getCounters(p, reset);
	}

    // factory methods

    public com.zenvenix.imp.Database
	makeDatabase(int databaseId, String pathname,
		     int mode, ObjectManager om)
	{
	return
            Database.get(this, databaseId, pathname, mode, om);
	}
    
    public com.zenvenix.imp.Transaction
	makeTransaction(int theType)
	{
            return new com.zenvenix.imp.pro.Transaction(this,
                                                   theType,
                                                   om);
	}
    
    public com.zenvenix.imp.GenericObject
	makeGenericObject()
	{
	return new
	    com.zenvenix.imp.pro.GenericObject(om);
	}
    
  // database operations

    public int
    serverCreateDatabase(String pathname, int databaseId, int flags,
                         com.zenvenix.Database dbObj, DatabaseIdAndMode result) {
        return Database.serverCreateDatabase(this, pathname, databaseId,
                                     om, result);
    }
    
    public boolean
    serverOpenDatabase(String pathname, int mode, DatabaseIdAndMode result) {
        return Database.serverOpenDatabaseByName(this, pathname, mode, om,
                                         result);
    }
    
    public com.zenvenix.Database
	getCurrentDatabase()
	{
	return currentDatabase;
	}

    public int
	serverGetDatabaseId(String pathname)
	{
	try {
	    // Only the current database can match. An exact path match is tried first, then canonical
	    // paths. An IOException while canonicalizing is reported as not open.
	    if (currentDatabase != null &&
		    (pathname.equals(currentDatabase.getPath()) ||
		     new File(currentDatabase.getPath()).
			getCanonicalPath().
				equals(new File(pathname).
					       getCanonicalPath())))
		return currentDatabase.getDatabaseId();
	} catch (IOException ioe) {
	}
	
	throw new DatabaseNotOpenException("The database " + pathname +
					   " is not open.");
	}

    public int
	serverOpenUpgrade(String pathname, boolean schemaEvolution, int id)
	{
	return Database.openDatabaseForUpgrade(this,pathname,om, id);
	}

    public ObjectReference
    serverCreateEmptyObject(com.zenvenix.imp.Cluster theCluster, 
                            boolean delayAFImage, Object nameObject, int typeCode, int size24, 
                            int additionalSpace) 
    {
        int classSize = schemaManager.linearRepSize(typeCode, size24);

        int addrAFImg = 0;
        try {
            addrAFImg = objectTable.allocateObject(classSize, typeCode, additionalSpace);

        } catch (IOException ex) {
            IOFailure(ex);
        }

        // A null nameObject yields a mutating reference; otherwise the reference is created for
        // that name object.
        if (nameObject == null) {
            return om.objRefFactory.createMutating(theCluster, addrAFImg, 
                                                    typeCode, size24);
        } 
        else {
            return om.objRefFactory.create(nameObject, theCluster, addrAFImg,
                                            typeCode, size24);
        }
    }

    // Try for an update lock on the instance.

    public void 
        serverWriteLock(ObjectReference ref) {
	// No per-object lock is taken; this only requires an update transaction.
	currentDatabase.assureUpdate("write lock an object");
	}
    
    // storage offset of the referenced object

    public int
        serverGetStorageOffset(ObjectReference ref) {
                return objectTable.getStorageOffset(ref.getLocation());
    }

    // external reference to real addressed (pointer) reference
    
    public byte[] 
         serverGetExtRef(int storageOffset, int segmentId, int clusterId, int databaseOffset) {
        if (currentDatabase == null)
            throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment" +
                " when database is not open.");
        // Only segment 0 and cluster 0 are accepted, matching the single segment and cluster
        // reached through currentDatabase.theSegment.theCluster below.
        if (segmentId != 0)          
            throw new ObjectNotFoundException("The segment id " + segmentId + " is illegal.");
        
        if (clusterId != 0)
            throw new ObjectNotFoundException("The cluster id " + clusterId + " is illegal.");
        
	currentDatabase.assureRead("get an external reference");
        // The buffer is sized to the reference format in use.
        byte [] extRef = new byte [om.objectAccess.referenceSize];
       
        try {
                ObjectReference mutating = objectTable.
                    getObjRef(databaseOffset,
                        currentDatabase.theSegment.theCluster, om.objRefFactory.createMutating());
        
                om.objectAccess.encodeObjRef(storageOffset, extRef, 0, mutating);

        } catch (IOException ioe) { IOFailure(ioe); }
        
        return extRef;
    }

    // even in PSE, we get a pathname for a database, but may not use it

   public String
       serverGetPathname(int databaseId)
       {
                 if (databaseId == currentDatabase.getDatabaseId())
                         return currentDatabase.getPath();
                 else
                         throw new FatalInternalException("Getting a pathname for a closed database ID.");
       }
 
    // auto open mode management
    
    public int
	serverGetAutoOpenMode()
        {
	return autoOpenMode;
	}

    public void
	serverSetAutoOpenMode(int newMode)
	{
	autoOpenMode = newMode;
	}

    // transaction method

    public void 
        serverAcquireLock(ObjectReference ref, int lockerType, int lockerDuration) {
        // Locker type 7 requires an update transaction, and any other type requires only a read.
        // The object must then be live.
        if (lockerType == 7)
            currentDatabase.assureUpdate("acquire an update lock on an object");
        else
            currentDatabase.assureRead("acquire a lock on an object");
        
        objectTable.checkLive(ref.getLocation());
    }

    // server operations

   public void
       serverShutdown(Session session)
       {
       if (oneExists && isPSE)
	   oneExists = false;
       // objectTable is null after an earlier shutdown, so a repeated shutdown skips the close.
       try {
           if (objectTable != null)
               objectTable.closeDatabase(session);
       } catch (IOException ioe) { IOFailure(ioe); }
       
       databasesByName.clear();
       objectTable = null;
       }

    public void 
        serverShutdownSE(Session session) {
        throw new ObjectStoreException("com.zenvenix.imp.pro.Server.serverShutdownSE() " +
                "not yet implemented");
    }

    // not useful in PSE
    
    public void join() {}

    public void leave() {}
    
	/**
	 * -1 is returned where this server has no such setting.
	 */
	public int getCacheSize() {	return -1; }
    
	public void setLockTimeout(int timeout) {}
  
	public int getLockTimeout() { return -1; } 
  
    public int getPageSize() {
	throw new ObjectStoreException("getPageSize is not implemented " +
					"in PSE/PSE-PRO; no concept of pages");
    }
      
    /**
     * Clusters have no size limit to apply, so the int maximum is returned as a long.
     */
    public long getDefaultClusterSize() { return Integer.MAX_VALUE; }
    
    public void setDefaultClusterSize(long size) {}

	public int getStorageEngine () { return 1; }

    /**
     * This is shared by all instances in the class loader.
     */
    private static boolean oneExists = false;     // PSE allows at most one object manager

    /* server unique ID generator */

    private long nextTransactionId = 1;     

    /**
     * Ids start at 1 and grow by one for each transaction begun, including each one restarted
     * after a checkpoint.
     */
    long allocateTransactionId() {
        return nextTransactionId++;
    }                                                                 
}
