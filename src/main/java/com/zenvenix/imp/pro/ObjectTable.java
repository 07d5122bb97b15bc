package com.zenvenix.imp.pro;

import com.zenvenix.AbortException;
import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseFormatException;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.Pool;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
  The ObjectTable maps OIDs to object table entries (OTEs) and stores
  the objects themselves in a separate data file.  A third file, the
  freemap, records which regions of the data file are allocated.
  All three files share the pathname of the data file and differ in
  their extension (.odb, .odt and .odf).
  <p>
  The ObjectTable writes objects which have already been translated into
  raw bytes, and reads them back as byte arrays.  Committing, aborting
  and the on-disk formats are private to this class.
  <p>
  <h4>Object Table File Header</h4>
  Offset                  Description <p>
  0, 18                   Verifier bytes <p>
  18                      Major Version <p>
  20                      Minor Version <p>
  22                      DatabaseID <p>
  26                      Commit State <p>
  27                      PSE/PRO state <p>
  28                      Last Transaction Committed <p>
  32                      Object Table Length (number of OTEs) <p>
  36                      Data File Size <p>
  40                      Cleanup State <p>
  44                      Cleanup Pointer <p>
  48                      Database Header OID <p>
  52                      Number of Dead OTEs <p>
  56                      OTE Free List <p>
  <p>
  <h4>OTE Format</h4>
  Each OTE occupies 16 bytes at offset 512 + 16 * OID. <p>
  Offset, Size      Description <p>
  0 (2 bits)        OTE Type (0x1:LiveObject, 0x2:DeadObject, 0x3:UnusedOTE) <p>
  0 (bit 4)         Reference Seen <p>
  0 (bit 5)         Swept <p>
  1, 3              size <p>
  4, 4              DF Offset (0xFFFFFFFE if unallocated; free list link for unused OTEs) <p>
  8, 4              Transaction Number <p>
  12, 4             PDF Offset, or the AFT code shifted left by one with the low bit set <p>
 */ 
public class ObjectTable {

    /**
      the schemaManager is used to obtain the class specific
      object references enumerations, which are used to find
      the references inside stored objects.
     */
    private SchemaManager schemaManager;

    /**
      the objectAccess is used to extract fields from byte arrays.
      
      @see ObjectAccess8ByteObjRefFormat
     */
    private ObjectAccess8ByteObjRefFormat objectAccess;

    /**
      The handle for reading and writing to the object table file.
     */
    protected CachedObjectTable OTFile;


    /**
      The pathname (filename) for the associated object table file
     */
    protected String OTFilePathname;


    /**
      The handle for reading and writing to the data file
     */
    protected CachedRandomAccessFile dataFile;


    /**
      The pathname (filename) for the associated data file
     */
    protected String dataFilePathname;
        

    /**
      The handle for reading and writing to the freemap file
     */
    protected CachedFreemap freemap;


    /**
      The pathname (filename) for the associated freemap file
     */
    protected String freemapPathname;


    /**
      Saves the dataFilePathname for resync()
     */
    private String saveDFP;

    /**
      Saves the openForWrite for resync()
     */
    private boolean saveOFW;

    /**
      The length of the object table including the entries
      allocated in the current transaction.
      */
    int newObjectTableLength = 0;


    /**
      Modified sectors of the object table.
     */
    BitSet modifiedSectors = new BitSet();
    protected int nModifiedSectors = 0;


    /**
      The set of deferred frees, which is
      maintained in memory and applied to the freemap at commit
      time.
     */
    private SparseIntVector deferredFreeList = new SparseIntVector();


    /**
      Buffer used when writing header information.
     */
    ByteArrayDataOutputStream   buffer = new ByteArrayDataOutputStream(512);


    /**
      Buffer used by the OTGC.
     */
    private byte    OTGCBuffer[];


    /**
      Saved cleanup pointer.
      Saved when the cleanup pointer is moved, and restored at abort.
     */
    private int savedCleanupPointer = -1;


    /**
      The total amount of IO we have done since commit.
     */
    private int IOCost = 0;


    /**
      Indicates that we are writing out the ObjectTable as part of the
      commit sequence.
     */
    private boolean commitWritingOT = false;


    /** Indicates that we are running as PSE Pro.
      */
    protected boolean imAPro = false;


    /**
      A global table of shared open files, keyed by canonical path.
     */
    static Hashtable scrafTable = new Hashtable(3);

  // Debug variables
    // used to check accounting
    private int countWriteObject  = 0;
    private int countReadObject   = 0;
    private int countDeleteObject = 0;
    private int countCreateObject = 0;

    public int debugStartGC = 0;
    public int debugMarkStart = 0;
    public int debugMarkStep = 0;
    public int debugMarkEnd = 0;
    public int debugMarkOID = 0;
    public int debugMarkSetRS = 0;
    public int debugSweepStart = 0;
    public int debugSweepStep = 0;
    public int debugSweepDead = 0;
    public int debugSweepUnuse = 0;
    public int debugSweepRefSeen = 0;
    public int debugSweepIgnore = 0;
    public int debugSweepSwept = 0;
    public int debugSweepEnd = 0;
    
    public int debugWorkThreshold = Integer.getInteger("com.zenvenix.OTGCWorkThreshold", -1).intValue();
    public int debugForceGC = Integer.getInteger("com.zenvenix.OTGCForceGC", -1).intValue();
    public boolean gcDisabled = Boolean.getBoolean("com.zenvenix.disableOTGC");
    public boolean debugVerboseGC = Boolean.getBoolean("com.zenvenix.OTGCVerboseGC");


    // default byte limit of the GC buffer pool
    static final int defaultPoolLimit = 512*1024;
    static final int defaultMaxGCStackDepth = 1000;
    private int maxGCStackDepth = defaultMaxGCStackDepth;


//----------------------------------------------------------------------------------
// Constant definitions
//----------------------------------------------------------------------------------
    static boolean compareBytes(byte[] array1, byte[] array2) {
	// Compares array1.length bytes, so array2 must be at least as long as array1.
	for (int i=0; i<array1.length; i++) {
	    if (array1[i] != array2[i]) {
		return false;
	    }
	}
	return true;
    }

    private void odiAssert(boolean x) {
	if (!x) 
	    throw new FatalInternalException("An assertion was violated");
    }

    //
    // Marker Bytes that we write to the OT header
    //
    private static final byte OT_VERIFIER_BYTES[] = { 0x0, 0x10, 
	    'O',  'T',  'P',  'r',    'O',  'o',  'B',  'j',    'E',  'c',  'T',  's',    'T',  'o',  'R',  'e' };
    private static final short JDK_11_STRING_HASHCODE_MAJOR_VERSION = (short) 6;
    private static final short UPGRADE_IN_PROGRESS_MAJOR_VERSION = (short) 7;
    private static final short JDK_12_STRING_HASHCODE_MAJOR_VERSION = (short) 8;
    private static final short RELEASE_612_MAJOR_VERSION = (short) 9;
    private static final short RELEASE_70_MAJOR_VERSION = (short) 10;
    private static final short CURRENT_MAJOR_VERSION = RELEASE_70_MAJOR_VERSION;
    static final short CURRENT_MINOR_VERSION = Utilities.usingJDK12StringHashcode() ? (short)0 : (short)1;
    private static final short UPGRADE_STRING_HASHCODE_MINOR_VERSION = (short) 0;
    private static final short UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION = (short) 1;
    private static final short UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION = (short) 2;
    // CS_QUIESCENT: the files are consistent with the last commit;
    // CS_NEEDS_RECOVERY: changes have been written since the last commit
    protected static final byte CS_QUIESCENT      = (byte) 0x01;
    protected static final byte CS_NEEDS_RECOVERY = (byte) 0x02;
    protected static final byte PP_PSE            = (byte) 0x01;
    protected static final byte PP_PRO            = (byte) 0x02;

    // Cleanup States
    static final int CL_QUIESCENT = 1;
    static final int CL_MARKING = 2;
    static final int CL_SWEEPING = 3;

    //
    // Marker Bytes that we write to the Data header
    //
    private static final byte DATA_VERIFIER_BYTES[] = { 0x0, 0x10,
	    'D',  'F',  'p',  'R',    'o',  'O',  'b',  'J',    'e',  'C',  't',  'S',    't',  'O',  'r',  'E' };
    static final int DATA_HEADER_SIZE                 = 0x80;


    //
    // Allocation Data
    //
    static final int DEFAULT_CHUNK_SIZE          = 8;


    //
    // Marker Bytes that we write to the freemap header
    //
    static final byte FREEMAP_VERIFIER_BYTES[] = { 0x0, 0x10,
	'F',  'M',  'p',  'R',    'o',  'O',  'b',  'J',    'e',  'C',  't',  'S',    't',  'O',  'r',  'E' };




    // Indicates that this ObjectTable's contents are being upgraded (0: no upgrade).
    private int upgradeType = 0;

  //-----------------------------------------------------------------------
  // OTH fields (these are written to disk in writeOTFileHeader())
  //-----------------------------------------------------------------------
    private short majorVersion;             // major version number
    private short minorVersion;             // minor version number
    int databaseID;             // an opaque ID assigned at db creation and checked
                                // to ensure that the files belong together
    protected byte commitState;             // commit states are described above
    protected byte proOrPSE;		    // set if this db is owned by PSE Pro
    private int lastTransactionCommitted;   // incremented on commit
    int objectTableLength;
    private int dataFileSize;
    private int cleanupState;
    private int cleanupPointer;
    private int databaseHeaderOID;          // OID of the database header object
    private int nDeadOTEs;
    private int OTEFreeList;




    // OID range that must be rescanned by the full GC
    private int gcLowerLimit = Integer.MAX_VALUE;
    private int gcUpperLimit = 0;




  //-----------------------------------------------------------------------
  // Other configurable parameters set by init()
  //-----------------------------------------------------------------------
    boolean useDatabaseLocking;
    protected boolean useFsync;
    protected boolean enableRecovery = true;



//----------------------------------------------------------------------------------
// OTE Layout
//----------------------------------------------------------------------------------
    static final int SECTOR_SIZE = 512;
    static final int SECTOR_MASK = SECTOR_SIZE - 1;
    static final int BITS_PER_BYTE = 8;

    // Layout of the OTE  ---  All OTEs are 16 bytes in length
		     static final int OTE_START = 512;  // OTE Start is start of first OTE
		     static final int   OTE_SIZE = 16;              
		     static final int  OTE_WIDTH = 4;               
		     static final int OTES_PER_SECTOR = 32;             
		     static final int OTE_SECTOR_GROWTH = 4;        

  // OTE Type field(s)
    static final int OTE_TYPE_BYTE = 0;
    static final int OTE_TYPE_SHIFT = 0;
    static final int OTE_TYPE_MASK = 0x03;
  // OTE Reference Seen field(s)
    static final int REFERENCE_SEEN_BYTE = 0;
    static final int REFERENCE_SEEN_SHIFT = 4;
    static final int REFERENCE_SEEN_MASK = 0x01;
  // OTE Swept field
    static final int SWEPT_BYTE = 0;
    static final int SWEPT_SHIFT = 5;
    static final int SWEPT_MASK = 0x01;

  // Size field(s)
    static final int SIZE_BYTE = 1;

  // DF Offset field
    static final int DATA_FILE_OFFSET_BYTE = 4;
    static final int DATA_OFFSET_UNALLOCATED = 0xFFFFFFFE;

  // Transaction Number field(s)
    static final int TRANSACTION_NUMBER_BYTE = 8;


  // PDF Offset field(s)
    static final int PREVIOUS_DATA_FILE_OFFSET_BYTE = 12;

    // OTE Types
    static final int OT_LIVE_OBJECT = 0x01;                 // Live Object
    static final int OT_DEAD_OBJECT = 0x02;                 // Dead object
    static final int OT_UNUSED = 0x03;                      // Unused (free) entry

  // largest legal OID value 
    private static final int MAX_OID_VALUE   = 0x00FFFFFC; 

    // objects in the data file begin with an int which stores the type code value
    static final int OBJECT_HEADER_SIZE =                   4;

    // buffer pool
    private com.zenvenix.imp.Pool theGCBufferPool = null;



    //
    // 
    //
    protected
    ObjectTable() {
	// Refuse to run once this release has expired.
	long now = System.currentTimeMillis();
	if (now > Version.expires) {
	    throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
	}
	imAPro = false;
    }


    /** ObjectTable init method.
      */
    protected void
    init(SchemaManager schemaManager,
	 ObjectAccess8ByteObjRefFormat objectAccess,
	 Properties properties) 
    {
      // initialize
	this.schemaManager = schemaManager;
	this.objectAccess = objectAccess;

	useDatabaseLocking = Utilities.getProperty(properties, "com.zenvenix.useDatabaseLocking",true);
	useFsync = Utilities.getProperty(properties, "com.zenvenix.useFsync",true);
	enableRecovery = Utilities.getProperty(properties, "com.zenvenix.enableRecovery",true);
	// For a Pro table the work threshold defaults to Integer.MAX_VALUE, and the incremental OTGC
	// is turned off below.
	debugWorkThreshold = Integer.getInteger("com.zenvenix.gcWorkThreshold", imAPro ? Integer.MAX_VALUE : -1).intValue();
	
	if (imAPro) 
	    gcDisabled = true;
    }

    private String versionString(int majorVersion, int minorVersion) {
	if (majorVersion == 1) {
	    return "Release 1.0 Beta 1";
	} else if (majorVersion == 2) {
	    return "Release 1.0 Beta 2";
	} else if (majorVersion == 3) {
	    return "Release 1.0 Beta 4";
	} else if (majorVersion == 4) {
	    return "Release 1.0 GA";
	} else if (majorVersion == 5) {
	    return "Release 1.2 GA";
	} else if (majorVersion == 6) {
	    if (minorVersion == 0) {
	      return "Release 2.0 GA";
	    }
	    return "Release 3.0 GA, JDK 1.1";
	} else if (majorVersion == 7) {
	  return "Release 3.0 GA, upgrade in progress";
	} else if (majorVersion == 8) {
	  return "Release 3.0 GA, JDK 1.2";
	} else if (majorVersion == 9){
	  return "Release 6.1 SP 2";
	} else if (majorVersion == 10){
	  return "Release 6.4";
	} else {
	    return "Unknown version (" + majorVersion +"." + minorVersion +")";
	}
    }

    short getMajorVersion() {
      return majorVersion;
    }

    short getMinorVersion() {
      return minorVersion;
    }

    /** Return the offset within the data file where the object
        is located.
      */
    public int
    getStorageOffset(int oid) 
    {
	checkLive(oid);
	return OTFile.getOTEDataFileOffset(oid);
    }

    /** Become for two objects.  Swap their data file offsets and sizes,
        then delete the second OID.
      */
    void
    doInstanceBecome(int oid, int _oid)
    {
      // swap the OTE data file offsets
	int offset1 = OTFile.getOTEDataFileOffset(oid);
	int size1 = OTFile.getOTESize(oid);
	int offset2 = OTFile.getOTEDataFileOffset(_oid);
	int size2 = OTFile.getOTESize(_oid);
	OTFile.setOTEDataFileOffset(oid,offset2);
	OTFile.setOTESize(oid,size2);
	OTFile.setOTEDataFileOffset(_oid,offset1);
	OTFile.setOTESize(_oid,size1);
      // delete the old one
	try {
	    // After the swap, deleting _oid releases the storage originally owned by oid, while oid
	    // now holds the contents of _oid.
	    deleteObject(_oid,17,true, false);
	} catch ( IOException e ) {
	    throw new FatalInternalException("IOException deleting old OID: " + e);
	}
    }



//----------------------------------------------------------------------------------
// Data and OT File Reading and Opening
//----------------------------------------------------------------------------------

  //-----------------------------------------------------------------------
  /**	Read in the contents of the header from the object table file.
	*/
    private void
    readOTFileHeader( String pathname )
	throws IOException
    {
	// The whole header is read under the shared file's lock, so no other wrapper can move the file
	// pointer between the reads.
	synchronized(OTFile.getSCRAF()) {
	    try {
		OTFile.seek( 0 );
		byte[] buffer = new byte[OT_VERIFIER_BYTES.length];
		if ( OTFile.read(buffer) != OT_VERIFIER_BYTES.length || !compareBytes(buffer, OT_VERIFIER_BYTES) ) {
		    throw new DatabaseFormatException("The file "+pathname+" is not a valid object table file");
		}
		majorVersion   = OTFile.readShort();
		minorVersion   = OTFile.readShort();
		databaseID     = OTFile.readInt();
		commitState = OTFile.readByte();
		proOrPSE = OTFile.readByte();
		lastTransactionCommitted    = OTFile.readInt();
		// Recorded on the shared file so that begin() in every session can compare it with its own
		// copy.
		OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
		objectTableLength    = OTFile.readInt();
		dataFileSize           = OTFile.readInt();
		cleanupState           = OTFile.readInt();
		cleanupPointer         = OTFile.readInt();
		databaseHeaderOID      = OTFile.readInt();
		nDeadOTEs		= OTFile.readInt();
		OTEFreeList		= OTFile.readInt();
		// Without an upgrade, only major version 10 opens. During an upgrade, major versions 8 and 9
		// are accepted, the ones upgradeToRelease70 upgrades.
		if (!upgradeInProgress()) {
		    if (majorVersion != 10) {
			throw new DatabaseFormatException("The version of database " + dataFilePathname + " is "+versionString(majorVersion,minorVersion)+".  Expected version "+versionString(CURRENT_MAJOR_VERSION,CURRENT_MINOR_VERSION));
		    }
		} else {
		    if (majorVersion != 8 && majorVersion != 9) {
			throw new DatabaseFormatException("The version of database " + dataFilePathname + " is "+versionString(majorVersion,minorVersion)+", which was not recognized for upgrade.");
		    }
		}
	    } catch (EOFException e) {
		throw new DatabaseFormatException("The file "+pathname+" is not a valid object table file");
	    }
	}
    }

  //-----------------------------------------------------------------------
  /**	Check that the commit state, PSE/PRO state and last transaction
	in the object table file header still match our copy.
	*/
    private void
    checkOTFileHeader()
	throws IOException
    {
	synchronized(OTFile.getSCRAF()) {
	    OTFile.seek( 0 );
	    // The verifier bytes begin with 0x00 0x10, a length prefix of 16 followed by 16 one-byte
	    // characters. readUTF therefore consumes exactly the 18 verifier bytes.
	    OTFile.readUTF();  // skip verifier bytes
	    OTFile.readShort();          // skip major version
	    OTFile.readShort();          // skip minor version
	    OTFile.readInt();     // skip database ID
	    byte   commitStateWhenRead = OTFile.readByte();
	    byte   proOrPSEWhenRead = OTFile.readByte();
	    int lastTransactionWhenRead = OTFile.readInt();
	    if (   (commitStateWhenRead != commitState)
		|| (lastTransactionWhenRead != lastTransactionCommitted) 
		|| (proOrPSEWhenRead != proOrPSE)) 
	    {
		throw new DatabaseException("The database has been modified by another process.");
	    }
	}
    }

  //-----------------------------------------------------------------------
  /**	Write out the contents of the header to the object table file.
	@param pad	Pad the contents of the header to an even sector size
			This is used when creating the OT.
	*/
    protected void
    writeOTFileHeader( boolean  pad )
	throws IOException
    {
	buffer.reset();
	buffer.write(OT_VERIFIER_BYTES);
	// Major version 7 is only kept while an upgrade runs. Otherwise it is written as 6 for minor
	// 1, 8 for minor 2, and 10 for any other minor.
	short writeVersion = majorVersion;
	if (!upgradeInProgress() && (majorVersion == 7)) {
	    if (minorVersion == 1) {
		writeVersion = (short) 6;
	    } else  if (minorVersion == 2) {
		writeVersion = (short)8;
	    }else {
		writeVersion = (short) 10;
	    }
	}
	buffer.writeShort(writeVersion);
	// Outside an upgrade the minor version always becomes the one for the running string hash.
	short writeMinorVersion = upgradeInProgress() ? minorVersion : CURRENT_MINOR_VERSION;
	buffer.writeShort(writeMinorVersion);
	buffer.writeInt(databaseID);
	buffer.writeByte(commitState);
	buffer.writeByte(proOrPSE);
	buffer.writeInt(lastTransactionCommitted);
	// Publishing the number on the shared file lets begin() in other sessions sharing it see that
	// a commit happened.
	OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
	buffer.writeInt(objectTableLength);
        buffer.writeInt(dataFileSize);
        buffer.writeInt(cleanupState);
        buffer.writeInt(cleanupPointer);
        buffer.writeInt(databaseHeaderOID);
        buffer.writeInt(nDeadOTEs);
        buffer.writeInt(OTEFreeList);

	// The header fields take 60 bytes (18+2+2+4+1+1+8*4). Padding therefore adds 452 zero bytes so
	// that OTE 0 starts at 512.
	if ( pad ) {
	    for ( long zero = OTE_START - buffer.size(); zero-- > 0; )
		buffer.writeByte(0);
	}
	OTFile.seek( 0 );
	write(OTFile,buffer.getBytes(),0,buffer.size());
	OTFile.forceOutput();
    }



  //-----------------------------------------------------------------------
  /**	Read in the contents of the header from the binary data file.
	@returns true if the data file needs recovery
	*/
    private boolean
    readDataFileHeader( String pathname )
	throws IOException
    {
	// An EOFException means the file is too short to be a data file.
	// On a UTFDataFormatException we check whether the file is an
	// ObjectStore database.
	synchronized(dataFile.getSCRAF()) {
	    try {
		dataFile.seek( 0 );
		try {
		    byte[] buffer = new byte[DATA_VERIFIER_BYTES.length];
		    if ( read(dataFile,buffer) != DATA_VERIFIER_BYTES.length || !compareBytes(buffer, DATA_VERIFIER_BYTES) ) {
			throw new DatabaseFormatException("The file "+pathname+" is not a valid data file.");
		    }
		} catch (UTFDataFormatException e) {
		    String swapped = "OdIoBjEcTsToRe"; 
		    int llen = swapped.length();
		    byte[] lbuffer = new byte[llen];
		    dataFile.seek( 0 );
		    dataFile.read(lbuffer,0,llen); 
		    if (new String(lbuffer).equals(swapped)) {
			throw new DatabaseFormatException(
			    "\nThe file\n   "+pathname+"\n"+
			    "appears to be an ObjectStore database which can not be\n"+
			    "opened with ObjectStore PSE.");
		    } else {
			throw new DatabaseFormatException("The file "+pathname+" is not a valid data file.");
		    }
		}
		if ( readInt(dataFile) != databaseID ) {
		    throw new DatabaseFormatException("Object header file and datafile do not go together.");
		}
		// Equal numbers mean the last commit finished. A data file one ahead means the crash came
		// after the data file header was written but before the final OT header. Any other
		// difference means the two files do not share one history.
		int lastTransactionInFile = readInt(dataFile);
		if ( lastTransactionInFile == lastTransactionCommitted ) {
		    return false;
		} else if ( lastTransactionInFile - 1 != lastTransactionCommitted ) {
		    throw new DatabaseException("Incompatible last transaction numbers.\n"+
						"Read from file: "+lastTransactionInFile+"\n"+
						"lastTransactionCommitted: "+lastTransactionCommitted);
		}
		return true;	// Need Recovery
	    } catch (EOFException e) {
		throw new DatabaseFormatException("The file "+pathname+" is not a valid data file");
	    }
	}
    }


  //-----------------------------------------------------------------------
  /**	Write out the contents of the header to the binary data file.
	@param pad	Pad the contents of the header to its full size
			This is used when creating the database.
	*/
    protected void
    writeDataFileHeader( boolean  pad )
	throws IOException
    {
	buffer.reset();
	buffer.write(DATA_VERIFIER_BYTES);
	buffer.writeInt(databaseID);
	buffer.writeInt(lastTransactionCommitted);

	// Pad the header if requested (used just at creation time)
	if ( pad ) {
	    // The header fields take 26 bytes (18+4+4), so 102 zero bytes bring it to 128.
	    for ( long zero = DATA_HEADER_SIZE - buffer.size(); zero-- > 0; )
		buffer.writeByte(0);
	}
	dataFile.seek(0);
	write(dataFile,buffer.getBytes(),0,buffer.size());
	dataFile.forceOutput();
    }



  //-----------------------------------------------------------------------
  /**	Note the modification of an entry in the object table.  
	The sector in which the OTE is stored is noted.
	@param oid  the object id which was modified
	*/
    void
    noteModified( int oid )
    {
	// Bit n covers OIDs 32n to 32n+31. For example, OID 70 gives bit 2. Its entry is at byte 512 +
	// 16*70 = 1632, in file sector 3, because the header fills sector 0. The count feeds the OTGC
	// work threshold.
	int sectorIndex = oid / OTES_PER_SECTOR;
	if (!modifiedSectors.get(sectorIndex)) {
	    modifiedSectors.set(sectorIndex);
	    nModifiedSectors++;
	}
    }


    // debug method

    private void
    dumpOTEFreeList()
    {
	System.out.print("FreeList: ");
	for (int oid = OTEFreeList; oid != -1; oid = OTFile.getOTEDataFileOffset(oid))
	    System.out.print(oid+" ");
	System.out.println("");
    }

    private boolean
    isMemberFreeList( int oid ) {
	for (int _oid = OTEFreeList; _oid != -1; _oid = OTFile.getOTEDataFileOffset(_oid))
	    if (_oid == oid) 
		return true;
	return false;
    }


  //-----------------------------------------------------------------------
  /**	push/pop an OTE on the unused free list.
	@param oid  the object id which is being pushed/popped
	*/


    private void
    pushOTE( int oid ) 
    {
	if (debugVerboseGC && isMemberFreeList(oid))
	    throw new FatalInternalException("push: already on freelist "+oid);
	if (OTFile.getOTEType(oid) != OT_UNUSED) 
	    throw new FatalInternalException("push: not unused. "+OTFile.getOTEType(oid));
	// The DF offset field becomes the free list link, so any storage offset still in it is moved
	// into the PDF field first. The list ends with -1. That is distinct from
	// DATA_OFFSET_UNALLOCATED (-2), which marks an entry with no storage.
	if (OTFile.hasOTEDataFileOffset(oid))
	    OTFile.setOTEPreviousDataFileOffset(oid,OTFile.getOTEDataFileOffset(oid));
	OTFile.setOTEDataFileOffset(oid,OTEFreeList);
	OTEFreeList = oid;
	}

    private int
    popOTE( )
    {
	// The caller must have checked that the list is not empty (-1). The PDF field is left holding
	// the next link; initOTE overwrites every field of the entry right afterwards.
	int oid = OTEFreeList;
	if (OTFile.getOTEType(oid) != OT_UNUSED) 
	    throw new FatalInternalException("pop: not unused. "+OTFile.getOTEType(oid)+" "+oid);
	OTFile.setOTEPreviousDataFileOffset(oid,OTEFreeList = OTFile.getOTEDataFileOffset(oid));
	return oid;
    }


  //-----------------------------------------------------------------------
  /**	Note the freeing of an site in the data file.
	@param offset	the offset in the datafile which was freed
	@param size	the size of the freed region
	*/
    private void
    deferredFree( int offset, int size )
    {
        deferredFreeList.addEntry(offset,size);
    }


  //-----------------------------------------------------------------------
  /**	Free the previously freed regions in the data file.
	*/
    private void
    doDeferredFrees( )
    {
	for (SparseIntVector.SparseIntVectorEnumeration en = deferredFreeList.elements(); en.hasMoreElements(); ) {
	    // nextSize must be read before nextOffset, because nextOffset advances the enumeration and
	    // nextSize does not.
	    int size = en.nextSize();
	    int offset = en.nextOffset();
	    freemap.free( offset, size );
	}
	// Regions are emptied but the region array keeps its length for the next transaction.
	deferredFreeList.reset();
    }


  //-----------------------------------------------------------------------
  /**	A list of (offset, size) pairs, grouped into regions by the
	high bits of the offset.
	*/
    class SparseIntVector {
	final int INITIAL_SIZE = 8;
	private final int REGION_SIZE_N_BITS = 18;
	SparseIntVectorEntry[] entries = new SparseIntVectorEntry[8];

	SparseIntVectorEnumeration elements() {
	    return new SparseIntVectorEnumeration(this);
	}

	void addEntry(int offset, int size) {
	    int length = entries.length;
	    // Regions span 2^18 = 262144 bytes, so offset 600000 lands in region 2. The offset must
	    // not be negative. The table grows to at least region+1 and by at least half: length 8 and
	    // region 20 give 21, and length 8 and region 9 give max(10, 12) = 12.
	    int region = offset >> 18;
	    if (region >= length) {
		grow(Math.max(region + 1, length + (length >> 1)));
	    }
	    SparseIntVectorEntry entry = entries[region];
	    if (entry == null) {
		entry = entries[region] = new SparseIntVectorEntry();
	    }
	    entry.addEntry(offset, size);
	}

	private void grow(int newLength) {
	    SparseIntVectorEntry[] newEntries = new SparseIntVectorEntry[newLength];
	    System.arraycopy(entries, 0, newEntries, 0, entries.length);
	    entries = newEntries;
	}

	void reset() {
	    for (int i = 0; i < entries.length; i++) {
		if (entries[i] != null) {
		    entries[i] = null;
		}
	    }
	}

	private class SparseIntVectorEntry {
	    int[] offsets;
	    int[] sizes;
	    int nEntries = 0;

	    SparseIntVectorEntry() {
		offsets = new int[8];
		sizes = new int[8];
	    }

	    void addEntry(int offset, int size) {
		// Each region's arrays double when full, for example 8 to 16. Entries keep insertion order
		// within a region, and the enumeration visits regions in ascending order.
		if (nEntries >= offsets.length) {
		    grow(offsets.length << 1);
		}
		offsets[nEntries] = offset;
		sizes[nEntries++] = size;
	    }

	    private void grow(int newLength) {
		int[] newOffsets = new int[newLength];
		int[] newSizes = new int[newLength];
		System.arraycopy(offsets, 0, newOffsets, 0, nEntries);
		System.arraycopy(sizes, 0, newSizes, 0, nEntries);
		offsets = newOffsets;
		sizes = newSizes;
	    }
	}

	class SparseIntVectorEnumeration {
	    private SparseIntVector siv;
	    private int region;
	    private int entryInRegion;
	    private SparseIntVectorEntry currentSIVE;

	    SparseIntVectorEnumeration(SparseIntVector siv) {
		this.siv = siv;
		region = 0;
		entryInRegion = 0;
		currentSIVE = null;
		advance();
	    }

	    // Move to the next entry; region becomes -1 at the end.
	    private void advance() {
		if (region == -1) {
		    return;
		}
		// Stays on the current region until its entries run out, then skips empty or missing
		// regions. Running past the last region leaves region at -1.
		if (currentSIVE != null) {
		    if (++entryInRegion < currentSIVE.nEntries) {
			return;
		    }
		    currentSIVE = null;
		    region++;
		}
		while (true) {
		    if (region >= siv.entries.length) {
			region = -1;
			return;
		    }
		    SparseIntVectorEntry entry = siv.entries[region];
		    if (entry != null && entry.nEntries > 0) {
			currentSIVE = entry;
			entryInRegion = 0;
			return;
		    }
		    region++;
		}
	    }

	    public boolean hasMoreElements() {
		return region != -1;
	    }

	    // Returns the current offset and advances to the next entry.
	    int nextOffset() {
		if (region == -1) {
		    throw new NoSuchElementException();
		}
		int offset = currentSIVE.offsets[entryInRegion];
		advance();
		return offset;
	    }

	    // Returns the current size without advancing.
	    int nextSize() {
		if (region == -1) {
		    throw new NoSuchElementException();
		}
		return siv.entries[region].sizes[entryInRegion];
	    }
	}
    }


//----------------------------------------------------------------------------------
// Object Allocate and Delete
//----------------------------------------------------------------------------------

  //-----------------------------------------------------------------------
  /**	Allocate an OTE for a new object.  Storage in the data file is
	assigned when the object is first written.
	*/
    int
    allocateObject(int storedSize, int typeCode, int totalAllocSize)
	throws IOException
    {
	needRecovery();

	countCreateObject++;

	// Find a blank OTE
	int oid;
	// A recycled OID is preferred. Otherwise the table grows by one entry beyond the committed
	// length.
	if (OTEFreeList == -1) {
	    oid = newObjectTableLength++;
	} else {
	    oid = popOTE();
	}

	// The stored size includes the 4-byte type code, so a payload of 100 bytes is stored as 104.
	// The OTE size field has three bytes, hence the 0xFFFFFF limit.
	storedSize += OBJECT_HEADER_SIZE;

	if (storedSize > 0xFFFFFF) {
	    throw new ObjectException("Object size:"+storedSize+" bytes exceeds the maximum PSE object size:"+0xFFFFFF+" bytes.");
	}

	OTFile.initOTE(oid,storedSize,lastTransactionCommitted+1,typeCode);
	return oid;
    }

    // Built-in types keep part of their contents in separate objects,
    // which are deleted along with them.
    private void
    deleteFields(int oid, int typeCode, boolean wasLive)
	throws IOException
    {
	// The contents are read before the sub-objects are deleted, because the OIDs of the
	// sub-objects are stored in them.
	if (Utilities.isBuiltinTypeCode(typeCode)) {
	    int immObjSize = objectAccess.getGenericReferenceSize(null);
	    int length = Utilities.getBuiltinMappingTable(typeCode, 
						       immObjSize)[0];
	    byte[] stuff = new byte[length];
	    readObject(oid,stuff,length);
	    if (typeCode == 121) {
		deleteObject(objectAccess.decodeObjRefLocation(stuff,0), 17, wasLive, true);
	    } else if (typeCode == 122) {
		int oid2 = objectAccess.decodeObjRefLocation(stuff,0);
		odiAssert(objectAccess.decodeObjRefTypeCode(-1, stuff, 0) == 121);
		deleteObject(oid2, 121, wasLive, true);
	    } else if (typeCode == 120) {
		if (!objectAccess.isImmediateString(stuff,0))
		    deleteObject(objectAccess.decodeObjRefLocation(stuff,0), 17, wasLive, true);
		if (!objectAccess.isImmediateString(stuff,immObjSize))
		    deleteObject(objectAccess.decodeObjRefLocation(stuff,immObjSize), 17, wasLive, true);
		if (!objectAccess.isImmediateString(stuff,2*immObjSize))
		    deleteObject(objectAccess.decodeObjRefLocation(stuff,2*immObjSize), 17, wasLive, true);
	    } else if (typeCode == 123) {
		if (!objectAccess.isImmediateString(stuff,0))
		    deleteObject(objectAccess.decodeObjRefLocation(stuff,0), 17, wasLive, true);
	    } 
	}
    }

  //-----------------------------------------------------------------------
  /**	Delete the object with the given oid
  */
    void
    deleteObject(int oid, int typeCode, boolean wasLive, boolean deleteFields)
        throws IOException
    {
	if (wasLive) {
	    checkLive(oid);
	}

	if (deleteFields) {
	    deleteFields(oid, typeCode, wasLive);
	}

	countDeleteObject++;

	needRecovery();

	int offset = 0;
	if (OTFile.hasOTEDataFileOffset(oid)) {
	  // Remember the offset of the store we're modifying
	    offset = OTFile.getOTEDataFileOffset(oid);
	  // now OID will be dead
	    deferredFree(offset,OTFile.getOTESize(oid));
	}
	if (wasLive) 
	    OTFile.setOTEType(oid,OT_DEAD_OBJECT);
	OTFile.setOTESwept(oid,0);
	// The PDF field of an entry created in this transaction holds 0 or an AFT code, both read as
	// 0. Keeping 0 makes abort mark the entry unused. An entry written earlier in this transaction
	// keeps the committed offset its field already holds. For an entry not touched before in this
	// transaction, the field records its committed storage, which abort puts back.
	if (OTFile.getOTETransactionNumber(oid) == lastTransactionCommitted+1) {
      // doing a delete after an allocate or a write, keep the previous offset (0 after an allocate)
	    OTFile.setOTEPreviousDataFileOffset(oid,OTFile.getOTEPreviousDataFileOffset(oid));
	} else {
	    OTFile.setOTEPreviousDataFileOffset(oid,offset);
	}
	OTFile.setOTETransactionNumber(oid,lastTransactionCommitted+1);

	if ((cleanupState == CL_MARKING) || ((cleanupState == CL_SWEEPING) && (oid >= cleanupPointer))) {
	    // keep the running OTGC from reclaiming this entry in this pass
	    OTFile.setOTEReferenceSeen(oid,1);
	}
	if (wasLive) 
	    nDeadOTEs++;
    }

    int
    getArrayElementCount(int oid, int typeCode) 
    {
	int arrayElementSize = schemaManager.linearRepSize(typeCode, 1);
	// For example, a stored size of 44 with 4-byte elements gives 10.
	return (OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE) / arrayElementSize;
    }

//----------------------------------------------------------------------------------
// Object Read and Write
//----------------------------------------------------------------------------------

  //-----------------------------------------------------------------------
  /**	Read the given object without swizzling.
	The object's contents, without its type code, are read from
	the data file into the supplied byte array; length must
	match the stored size of the object.
	*/
    void
    readObject(int oid, byte[] buffer, int length)
	throws IOException
    {
	checkLive(oid);
	countReadObject++;

	// Callers pass the length without the type code, so the OTE size must be exactly 4 more.
	odiAssert(OTFile.getOTESize(oid) == length + OBJECT_HEADER_SIZE);

	synchronized (dataFile.getSCRAF()) {
	    dataFile.seek( OTFile.getOTEDataFileOffset(oid) + OBJECT_HEADER_SIZE );
	    readFullyAndChargeForIO(dataFile,buffer,0,length);
	}
    }

  //-----------------------------------------------------------------------
  /**	Throw if the object is not live; with strict set, an unused
	entry is an internal error.
	*/
    void checkLive(int oid, boolean strict) {
	// With strict set, reaching an unused entry is an internal error. Without it, as in getObjRef,
	// it is reported like a destroyed object.
	switch ( OTFile.getOTEType(oid) ) {
	    case OT_LIVE_OBJECT:    break;
	    case OT_DEAD_OBJECT:   throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
	    default: {
		if (strict)
		    odiAssert(false);
		throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
	    }
	}
    }


    void checkLive(int oid) {
	checkLive(oid,true);
    }


  //-----------------------------------------------------------------------
  /**	Write the contents of a live object, preceded by its type code,
	to the data file.  The first write in a transaction moves the
	object to newly allocated storage.
	@param length	The number of bytes to write
	@param alignment	The alignment for newly allocated storage,
			or 0 for the default
	*/
    void writeObject(int oid, int typeCode, byte[] buffer, int length, int alignment)
	throws IOException
    {
	int offset = 0;
	needRecovery();

	odiAssert(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
	int storedSize = length + OBJECT_HEADER_SIZE;
	odiAssert(OTFile.getOTESize(oid) == storedSize);

	if (oid > MAX_OID_VALUE) {
	    throw new AbortException("PSE Pro can store a maximum of "+MAX_OID_VALUE+" objects.  Committing this transaction will exceed that limit.");
	}

	countWriteObject++;

	// With recovery enabled, the committed copy of an object is never overwritten. The first write
	// in a transaction goes to fresh storage, and the old region is only released at commit by
	// doDeferredFrees. A transaction number of lastTransactionCommitted+1 marks an entry already
	// touched in the open transaction. Without recovery the object is rewritten in place.
	int offsetToUse = 0;
	if (enableRecovery) {
	    if (OTFile.getOTETransactionNumber(oid) != lastTransactionCommitted+1) {
	  // First modification in this transaction:
	  // keep the old storage until commit and remember it
	  // in the PDF offset, then write to new storage.
		deferredFree(offset = OTFile.getOTEDataFileOffset(oid), storedSize);
		offsetToUse = freemap.alloc(storedSize, alignment);

		OTFile.setOTEPreviousDataFileOffset(oid,offset);
		OTFile.setOTEDataFileOffset(oid,offsetToUse);
		OTFile.setOTETransactionNumber(oid,lastTransactionCommitted+1);
	    } else if (OTFile.hasOTEDataFileOffset(oid)) {
	  // already allocated in this transaction
		offsetToUse  = OTFile.getOTEDataFileOffset(oid);
	    } else {
	  // created in this transaction and not yet written
			offsetToUse = freemap.alloc(storedSize, alignment);
			OTFile.setOTEDataFileOffset(oid,offsetToUse);
	    }
	} else {
	    // Without recovery there is no previous copy to keep, so an object that already has
	    // storage is written in place.
	    if (OTFile.hasOTEDataFileOffset(oid))
		offsetToUse = OTFile.getOTEDataFileOffset(oid);
	    else {
		offsetToUse = freemap.alloc(storedSize, alignment);
		OTFile.setOTEDataFileOffset(oid,offsetToUse);
	    }
	}
	
	// objects the mark phase has already passed must have their references marked again
	if ((cleanupState == CL_MARKING) && (oid < cleanupPointer)) {
	    markObject(buffer, typeCode, length, true, 0);
	}

	// write the object
	dataFile.seek( offsetToUse );
	writeInt(dataFile, typeCode);
	write(dataFile,buffer,0,length);
    }

    private void
    needRecovery()
	throws IOException
    {
	// The first change of a transaction is preceded by a header write that marks the database as
	// needing recovery. Any crash after that point is therefore seen by the next open. The on-disk
	// header is compared with our copy first, so a change made by another process since our last
	// read is reported rather than overwritten.
	if (commitState == CS_QUIESCENT) {
	    checkOTFileHeader();
	    // Set commitState to CS_NEEDS_RECOVERY.
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}
    }


//----------------------------------------------------------------------------------
// Begin, Abort and Commit
//----------------------------------------------------------------------------------
  //-----------------------------------------------------------------------
  /**   Commit the contents of the object table to the object table file.
  */
    void commit( )
	throws IOException
    {
	commitInternal();

    // unlock the file
	if (OTFile != null)
	    OTFile.unlock();
	// A committed OTGC step must not be rewound by a later abort.
	savedCleanupPointer = -1;
	IOCost = 0;
    }


    void commitInternal()
	throws IOException
    {

	if (OTFile == null)
	    return;

	// make sure no other process has changed the database
	checkOTFileHeader();

	// Marking the database changed forces a commit with GC work even when nothing else changed.
	if (debugForceGC >= 0)
	    needRecovery();
	if (commitState == CS_QUIESCENT) {
	    // Database is quiescent; no work to do
	    return;
	}
	// When enough dead entries exist, the case falls through from CL_QUIESCENT into the first
	// marking step.
	switch (cleanupState) {
	case CL_QUIESCENT:
	    if (gcDisabled)
		break;

	    // A GC starts once at least a tenth of the entries, and at least 10, are dead. For
	    // example, 500 entries need 50 dead ones and 40 entries need 10.
	    int minDead = Math.max(newObjectTableLength / 10, 10);
	    if (debugForceGC >= 0)
		minDead = debugForceGC;
	    if (nDeadOTEs < minDead) {
		if (debugVerboseGC) {
		    System.err.println("OTGC declined.  nDeadOTEs: "+nDeadOTEs+". minDead: "+minDead+". OT length: "+newObjectTableLength+".");
		}
		break;
	    }

	    debugStartGC++;
	    cleanupState = CL_MARKING;

	    if (debugVerboseGC) {
		System.err.println("Begin OTGC mark phase");
	    }
	    cleanupPointer = 0;
	    // fall through to start marking
	case CL_MARKING:
	    otgcMark();
	    break;
	case CL_SWEEPING:
	    otgcSweep();
	    break;
	}


	// Update transaction number.  dataFileSize is set here so that the
	// OT header written below carries it.
	try {
	    // Commit order matters. The data file header gets the new transaction number first, while
	    // the OT header on disk still says CS_NEEDS_RECOVERY. The OT header only becomes
	    // quiescent, with the same number, in the last step. So on open, a data file exactly one
	    // transaction ahead means this sequence was cut short. A data file ahead of a quiescent OT
	    // header cannot arise from it.
	    lastTransactionCommitted++;
	    dataFileSize = freemap.getSize();
	    writeDataFileHeader(false);
	} catch (IOException e) {
	    throw new FatalInternalException("IOException writing data file header: "+e);
	}

	// Storage released in this transaction only becomes reusable now. Until this point the
	// committed copies stay intact for recovery.
	doDeferredFrees();
	freemap.writeHeader(false);

	freemap.begin();

	// Actually write the table out to disk
	commitWritingOT = true;
	// The new table length is set before the flush, so the header written below covers the entries
	// appended in this transaction.
	objectTableLength = newObjectTableLength;
	modifiedSectors.xor(modifiedSectors);
	nModifiedSectors = 0;

	// Flushes the cached OTE and the OT page and, with useFsync, syncs the file before the header
	// turns quiescent.
	OTFile.forceOutput();
	commitWritingOT = false;
	freemap.forceOutput();


	// And finally mark the database quiescent again
	try {
	    commitState = CS_QUIESCENT;
	    writeOTFileHeader(false);
	} catch (IOException e) {
	    throw new FatalInternalException("IOException writing object file header: "+e);
	}
    }

  //-----------------------------------------------------------------------
  /**   Begin a transaction, rereading the object table header if another
        session has committed since.
  */
    void
    begin(int transactionType)
    {
	if ( OTFile != null ) { 
	    // Transaction types 7 and 4 count as update, and types 5 and 4 take the exclusive lock.
	    boolean update = (transactionType == 7 || transactionType == 4);
	    boolean exclusiveLock = (transactionType == 5 || transactionType == 4);
		OTFile.lock(update, exclusiveLock);	
	    try {
		// Another session sharing this file has committed since our header was read. So the
		// freemap, the cached OTE and the header are reloaded, and the per-transaction state is
		// dropped.
		if ( lastTransactionCommitted != OTFile.getSCRAF().getLastTransactionCommitted()) {
		    freemap.resync();
		    OTFile.invalidateOTECache();
		    readOTFileHeader(OTFilePathname);
		    resetMiscState();
		}
	    } catch ( IOException e ) {
		throw new FatalInternalException("IOException "+e+" during transaction begin");
	    }
	}
    }


  //-----------------------------------------------------------------------
  /**	Save the contents of the object counters into a table with 
        the keys consisting of the class
        names of the object table and the counter names.
	*/

    void
    getCounters( Properties table, boolean zero )
    {
	table.put("com.zenvenix.imp.pro.ObjectTable.countWriteObject", Integer.toString(countWriteObject));
	table.put("com.zenvenix.imp.pro.ObjectTable.countReadObject", Integer.toString(countReadObject));
	table.put("com.zenvenix.imp.pro.ObjectTable.countDeleteObject", Integer.toString(countDeleteObject));
	table.put("com.zenvenix.imp.pro.ObjectTable.countCreateObject", Integer.toString(countCreateObject));

	if ( zero ) {
	    countWriteObject  = 0;
	    countReadObject   = 0;
	    countDeleteObject = 0;
	    countCreateObject = 0;
	}

	dataFile.getCounters(table, zero);
	OTFile.  getCounters(table, zero);
	freemap. getCounters(table, zero);
    }


  //-----------------------------------------------------------------------
  /**   Close and reopen the database files.
  */
    void
    resync() 
    {
	try {
	    closeDatabase();
	    openDatabase(saveDFP, saveOFW, 0, false);
	} catch (IOException e) {
	    throw new FatalInternalException("IOException while resync: "+e);
	}
    }


  //-----------------------------------------------------------------------
  /**   Restore the contents of the object table to the most recently
        committed state, rebuilding the dead count and the free list.
  */
    protected void
    undoOTChanges(boolean sweepingTime)
    {
    
	nDeadOTEs = 0;
	OTEFreeList = -1;

	// Only the committed range is scanned. Entries appended in this transaction lie beyond
	// objectTableLength and are dropped when resetMiscState resets newObjectTableLength. The free
	// list is rebuilt in ascending OID order, so the highest unused OID ends up at its head.
	for (int oid=0; oid< objectTableLength; oid++) {


	  // If modified in this transaction, restore previous contents
	    if (OTFile.getOTETransactionNumber(oid) == (lastTransactionCommitted + 1)) {
		// Stepping the number back makes the entry count as untouched again, so a later
		// transaction's first write goes through the copy-on-write path.
		OTFile.setOTETransactionNumber(oid,lastTransactionCommitted);
		switch (OTFile.getOTEType(oid))
		{
	    case OT_LIVE_OBJECT:
		{
		    // free storage that was allocated in this transaction
		    if ((sweepingTime) && OTFile.hasOTEDataFileOffset(oid)) {
			freemap.free(OTFile.getOTEDataFileOffset(oid),OTFile.getOTESize(oid));
		    }
	  // if previous DFO == 0 then we created the object this transaction
	  // so we need to mark this object unused.
	  // if previous DFO != 0, then we modified this object this transaction
	  // so we restore the previous offset
		    int previousOffset = OTFile.getOTEPreviousDataFileOffset(oid);
		    if (previousOffset == 0) {
			OTFile.setOTEType(oid,OT_UNUSED);
		    } else {
		  // restore offset
			OTFile.setOTEDataFileOffset(oid,previousOffset);
		    }
		}
		break;
	    case OT_DEAD_OBJECT:	
		{
		    if (OTFile.getOTESwept(oid) == 1) {
			// the sweep cleared the reference seen bit, which the rewound sweep needs again
			OTFile.setOTESwept(oid,0);
			OTFile.setOTEReferenceSeen(oid,1);
		    } else {
	    // if previous DFO == 0 then we created the object this transaction
	    // so we need to mark this object unused.
	    // if previous DFO != 0, then the object was live before this transaction
	    // so we restore it and its previous offset
			int previousOffset = OTFile.getOTEPreviousDataFileOffset(oid);
			if (previousOffset == 0) {
			    OTFile.setOTEType(oid,OT_UNUSED);
			} else {
			    OTFile.setOTEType(oid,OT_LIVE_OBJECT);
			  // restore offset
			    OTFile.setOTEDataFileOffset(oid,previousOffset);
			}
		    }
		}
		break;
	    case OT_UNUSED:
		// entry was freed in this transaction: a swept mark means it was live, and pushOTE kept its
		// offset in the PDF field
		if (OTFile.getOTESwept(oid) == 1) {
		    OTFile.setOTEType(oid,OT_LIVE_OBJECT);
		    OTFile.setOTEDataFileOffset(oid,OTFile.getOTEPreviousDataFileOffset(oid));
		    OTFile.setOTESwept(oid,0);
		} else {
		    OTFile.setOTEType(oid,OT_DEAD_OBJECT);
		}
		break;
	    default:
		break;
		}
	    }

	    // The dead count and the free list are derived here from the restored types, not kept
	    // incrementally. Both were reset above.
	    switch (OTFile.getOTEType(oid)) {
	    case OT_DEAD_OBJECT:	nDeadOTEs++; break;
	    case OT_UNUSED:		pushOTE(oid); break;
	    default:			break;
	    }
	}
    }

    private void
    resetMiscState( )
    {
    // drop all deferred frees
	deferredFreeList.reset();

    // reset newObjectTableLength
	newObjectTableLength = objectTableLength;
    }


  //-----------------------------------------------------------------------
  /**   Abort the transaction. The contents of the OT are restored to
        their state at the last commit, or when the object table was opened.
  */
    void
    abort()
	throws IOException
    {
	if ( commitState == CS_NEEDS_RECOVERY ) {
	    // The abort came while commit was writing the OT. The data file header already carries the
	    // next transaction number, so the number is stepped back and the header rewritten to match
	    // the OT header again. That comes first, so the undo below finds this transaction's entries.
	    if ( commitWritingOT ) {
		nModifiedSectors = 0;
		OTFile.forceOutput();
		lastTransactionCommitted--;
		writeDataFileHeader(false);
		commitWritingOT = false;
	    }

	    // Restore offsets to previous transaction
	    undoOTChanges(true);

	    // rebuild the freemap from the restored OT
	    rebuildAllocationTable();
	    freemap.writeHeader(false);

	    freemap.begin();
	    // Rewinds the OTGC to where this transaction's step started, because the entries it
	    // changed were just restored.
	    if (savedCleanupPointer != -1) {
		cleanupPointer = savedCleanupPointer;
		savedCleanupPointer = -1;
	    }
	    freemap.abort();

	    freemap.writeHeader(false);
	    freemap.forceOutput();

	    commitState = CS_QUIESCENT;
	    writeOTFileHeader(false);
	}

	// Reset dirty OTE tracking
	modifiedSectors.xor(modifiedSectors);
	nModifiedSectors = 0;
	resetMiscState();
	IOCost = 0;

    // unlock the file
	if (OTFile != null)
	    OTFile.unlock();
    }

    private String
    getAuxFilePathname( String extension )
    {
	// For example, "a/b.ODB" with ".odt" gives "a/b.odt". A name shorter than four characters, or
	// without the extension, is refused.
	int index = dataFilePathname.length() - 4;
	if ((index < 0) || 
	    !(dataFilePathname.substring(index).equalsIgnoreCase(".odb"))) 
	    throw new DatabaseFormatException("Database pathnames require a .odb extension.");
	return dataFilePathname.substring(0,index) + extension;
    }

  //-----------------------------------------------------------------------
  /**    Are we currently doing an upgrade?
  */
    boolean
    openForUpgrade() {
	return upgradeInProgress();
    }


  //-----------------------------------------------------------------------
  /**    Indicate that the upgrade is done.
  */
    void
    upgradeComplete() 
    throws IOException {
        upgradeType = 0;
	needRecovery();
    }


    private boolean
    upgradeInProgress() {
	return upgradeType != 0;
    }

    int
    getUpgradeType() {
	return upgradeType;
    }

    void upgradeToRelease70() 
	throws IOException
    {
	if (  (majorVersion != RELEASE_70_MAJOR_VERSION -2)
	   && (majorVersion != RELEASE_70_MAJOR_VERSION -1)) {
	    throw new DatabaseUpgradeException("The database is not qualified to be upgraded to release 6.4.0.");
	}
	majorVersion = CURRENT_MAJOR_VERSION;
	needRecovery();
    }

  //-----------------------------------------------------------------------
  /**	Open the data, object table, and freemap files.
  */
    void
    openDatabase(String dataFilePathname, boolean openForWrite, int upgradeType, boolean lockFile)
	throws IOException
    {
	// save them for resync()
	this.saveDFP = dataFilePathname;
	this.saveOFW = openForWrite;

	// Ensure that we aren't re-opening the same database.
	if (OTFile != null)
	    throw new DatabaseException("Opening multiple databases in one session\n"
					    +"is not supported in ObjectStore PSE for Java.");

	this.dataFilePathname = dataFilePathname;
	OTFilePathname = getAuxFilePathname(".odt");
	freemapPathname = getAuxFilePathname(".odf");

	File objectTableFile	= new File(OTFilePathname);
	File dataFile		= new File(dataFilePathname);
	File freemapFile	= new File(freemapPathname);

	if (!objectTableFile.exists() && !dataFile.exists()) {
	    throw new DatabaseNotFoundException("The database named \"" + dataFilePathname + "\" was not found.");
	} else if (!objectTableFile.exists() && dataFile.exists()) {
	    // things seem to be corrupted... the ObjectTable file has been removed.
	    try {
		try {
		    String permissions = openForWrite ? "rw" : "r";
		    // The data file is opened alone here so that an unrelated file is reported as not a
		    // data file before the missing object table is reported.
		    this.dataFile			= new CachedRandomAccessFile( dataFilePathname, permissions, dataFile, false, false );
		} catch ( IOException e ) {
		    throwOpenException(e, openForWrite);
		}
		readDataFileHeader( dataFilePathname );
		throw new DatabaseFormatException("Database "+dataFilePathname+" is broken because "+
						"file "+objectTableFile+" is missing but "+
						"file "+dataFile+" exists.");
	    } finally {
		if ( this.dataFile != null )
		    this.dataFile.close();
	    }
	} else if (objectTableFile.exists() && !dataFile.exists()) {
	    // things seem to be corrupted... the data file has been removed.
	  throw new DatabaseFormatException("Database "+dataFilePathname+" is broken because "+
					    "file "+objectTableFile+" exists but "+
					    "file "+dataFile+" is missing.");
	}

    // Open files.
	boolean exclusiveLock = false;
	boolean update = false;
	// Inside a transaction, the lock matches that transaction and is kept until it ends. Outside
	// one, the lock is only held while the files are opened.
	boolean inTrans = Transaction.inTransaction();
	if (inTrans) {
	    int txType = ((Transaction)Transaction.current()).type;
	    update = (txType == 7 || txType == 4);
	    exclusiveLock = (txType == 5 || txType == 4);
	}
	boolean success = false;
	try {
	    try {
		String permissions = openForWrite ? "rw" : "r";
		this.dataFile		= new CachedRandomAccessFile( dataFilePathname, permissions, dataFile, false, lockFile);
		OTFile		= new CachedObjectTable( OTFilePathname, permissions, objectTableFile, useDatabaseLocking);
		freemap		= new CachedFreemap( freemapPathname, permissions, freemapFile );
	    } catch ( IOException e ) {
		throwOpenException(e, openForWrite);
	    }

	    this.upgradeType = upgradeType;
	    // The header must be read under the lock so that it cannot change between this read and
	    // the recovery decision.
	    OTFile.lock(inTrans ? update : openForWrite, exclusiveLock);
	    readOTFileHeader( OTFilePathname );
	    boolean dataFileNeedsRecovery = readDataFileHeader( dataFilePathname );
	    boolean freemapNeedsRecovery = freemap.readHeader( freemapPathname );
	    // This state can only arise outside the commit order in commitInternal, because there the
	    // OT header turns quiescent only after the data file header.
	    if (dataFileNeedsRecovery && commitState == CS_QUIESCENT)
		throw new DatabaseFormatException("File headers are out of phase");

	    boolean checkProOrPSE = ObjectStore.whichProduct() == 2;

	    OTFile.initialize();

	    // Recovery may only write when the open transaction is an update transaction.
	    boolean updateOK = openForWrite;
	    if (inTrans) 
		updateOK = openForWrite && update;
	    if ((commitState==CS_NEEDS_RECOVERY) || freemapNeedsRecovery) {
		recoverDatabase(updateOK, dataFileNeedsRecovery,  freemapNeedsRecovery, 
				    objectTableFile, dataFile, freemapFile); 
	    } else {
		if (checkProOrPSE && (proOrPSE == PP_PSE)) {
		    // a Pro session that may write takes ownership of the database
		    if (openForWrite) {
			proOrPSE = PP_PRO;
			writeOTFileHeader(false);
		    }
		}
	    }
	    freemap.begin();
	    resetMiscState();

	    success = true;
	} finally {
	    // unlock the file, unless this is in a transaction
	    if (OTFile != null && !inTrans)
		OTFile.unlock();
	    // Any failure closes all files already opened, leaving OTFile null so a later open is not
	    // refused.
	    if (!success) {
		closeDatabase();
	    }
	}
    }


    /** Rebuild the allocation table in the freemap so it agrees
        with our in-memory copy of the OT.
    */
    protected void
    rebuildAllocationTable( )
    {
	// Everything up to dataFileSize is freed, then the header and the region of every live object
	// are claimed again. The storage of dead and unused entries stays free.
	freemap.freeAll(dataFileSize);
	freemap.allocAt( 0, DATA_HEADER_SIZE );
	for (int oid=0; oid<objectTableLength; oid++) {
	    if (OTFile.getOTEType(oid) == OT_LIVE_OBJECT) {
		freemap.allocAt(OTFile.getOTEDataFileOffset(oid),OTFile.getOTESize(oid));
	    }
	}
    }



    /** Recover the database from a crash.
        recoverDatabase is called from openDatabase whenever a database is opened
	and found to need recovery.  This version only reports that recovery
	requires PSE Pro.
	@param openForWrite
	@param dataFileNeedsRecovery
	@param freemapNeedsRecovery
	@param objectTableFile
	@param dataFile
	@param freemapFile
    */
    public void
    recoverDatabase(boolean openForWrite, boolean dataFileNeedsRecovery, boolean freemapNeedsRecovery, 
			File objectTableFile, File dataFile, File freemapFile) 
	throws IOException
    {
	throw new DatabaseNeedsRecoveryException(dataFilePathname,
	    "A crash occurred while committing this database and it must be\n"+
	    "recovered.  You need ObjectStore PSE Pro for Java in order to\n"+
	    "run recovery.  You are currently running ObjectStore PSE for Java.");
    }

  //-----------------------------------------------------------------------
  /**	Generate meaningful exception for open failures
  */
    private void
    throwOpenException(IOException e, boolean openForWrite)
    {
      // Rethrow exception from above as meaningful Exception
	File objectTableFile	= new File(OTFilePathname);
	File dataFile       	= new File(dataFilePathname);
	if (!objectTableFile.canRead() || !dataFile.canRead()) {
	    throw new AccessViolationException("Database "+dataFilePathname+" is not readable.");
	}
	if (openForWrite && (!objectTableFile.canWrite() || !dataFile.canWrite())) {
	    throw new AccessViolationException("Database "+dataFilePathname+" is not writable.");
	}
	throw new AccessViolationException("Access violation for "+dataFilePathname);
    }

  //-----------------------------------------------------------------------
  /**	Close all the files associated with the database contained in the
	the ObjectTable.
  */
    void
    closeDatabase()
	throws IOException
    {
	closeDatabase(ObjectManager.getCurrent());
    }


  //-----------------------------------------------------------------------
  /**	Close all the files associated with the database contained in the
	the ObjectTable.
  */
    void closeDatabase(Session session) throws IOException
    {
    
	if ( OTFile != null ) {
	    OTFile.close(session);
	    OTFile = null;
	    OTFilePathname = null;
	}

	if ( dataFile != null ) {
	    dataFile.close(session);
	    dataFile = null;
	    dataFilePathname = null;
	}

	if ( freemap != null ) {
	    freemap.close(session);
	    freemap = null;
	    freemapPathname = null;
	}
	upgradeType = 0;
    }


  //-----------------------------------------------------------------------
  /**	Create the data, object table, and freemap files of a new database.
  */
    void
    createDatabase(String dataFilePathname)
	throws IOException
    {
	if ( OTFile != null ) {
	    throw new DatabaseException("Creating a database while a database is open is not supported by the Pro version.");
	}

	this.dataFilePathname = dataFilePathname;
	OTFilePathname = getAuxFilePathname(".odt");
	freemapPathname = getAuxFilePathname(".odf");

	File objectTableFile	= new File(OTFilePathname);
	File freemapFile	= new File(freemapPathname);
	File dataFile		= new File(dataFilePathname);

	// All three files must exist, or none. A mix is treated as a broken database.
	if (    objectTableFile.exists() && dataFile.exists() && freemapFile.exists() )
	    throw new DatabaseAlreadyExistsException(dataFilePathname);
	else if (    !objectTableFile.exists() && !dataFile.exists() && !freemapFile.exists()) {
	    // nothing exists yet: go on and create the files
	}
	else {
	    // things seem to be corrupted... one of the files has been removed.
	    throw new DatabaseFormatException(
		(!objectTableFile.exists() && !freemapFile.exists())
		? ("Database "+dataFilePathname+" is broken because "+
		    "file "+objectTableFile+" and/or "+freemapFile+" is missing but "+
		    "file "+dataFile+" exists.")
		: ("Database "+dataFilePathname+" is broken because "+
		    "file "+objectTableFile+" and/or "+freemapFile+" exists but "+
		    "file "+dataFile+" is missing."));
	}


    // Open files.  
	boolean success = false;
	try {
	    try {
		OTFile = new CachedObjectTable(OTFilePathname, "rw", objectTableFile, useDatabaseLocking);
		this.dataFile  = new CachedRandomAccessFile(dataFilePathname,"rw",dataFile, false, false);
		freemap = new CachedFreemap( freemapPathname, "rw", freemapFile );
	    } catch ( IOException e ) {
	      // Rethrow exception from above as meaningful Exception
		throwCreateException(e);
	    }

	    ObjectManager.getCurrent();

	    // Write out header information
	    majorVersion        = CURRENT_MAJOR_VERSION;
	    minorVersion	= CURRENT_MINOR_VERSION;
	    // The random ID is written into all three headers, and the headers are checked against it
	    // on open to tie the files together.
	    databaseID			= new Random().nextInt();
	    commitState			= CS_QUIESCENT;
	    if (ObjectStore.whichProduct() == 2) {
		proOrPSE		= PP_PRO;
	    } else {
		proOrPSE		= PP_PSE;
	    }
	    lastTransactionCommitted	= 0;
	    objectTableLength		= 0;
	    dataFileSize                 = DATA_HEADER_SIZE;
	    cleanupState			= CL_QUIESCENT;
	    cleanupPointer			= 0;
	    databaseHeaderOID		= -1;
	    nDeadOTEs			= 0;
	    OTEFreeList			= -1;

	    // The data file header region is claimed before anything is allocated, so no object can be
	    // placed over it.
	    freemap.allocAt( 0, DATA_HEADER_SIZE );
	    writeDataFileHeader(true);
	    freemap.writeHeader(true);
	    writeOTFileHeader(true);

	    freemap.begin();

	    resetMiscState();
	    success = true;
	} finally {
	    if (!success) {
		closeDatabase();
	    }
	}
    }


    private void
    throwCreateException(IOException e)
    {
	File dataFile       	= new File(dataFilePathname);
	String dataFileDirPath  = new File(dataFile.getAbsolutePath()).getParent();
	if (dataFileDirPath == null)
	    dataFileDirPath = File.separator;
	File dataFileDir        = new File(dataFileDirPath);
	if (!dataFileDir.exists())
	    throw new AccessViolationException("Directory "+dataFileDir+" does not exist.");
	if (!dataFileDir.canWrite())
	    throw new AccessViolationException("Directory "+dataFileDir+" is not writable.");
	throw new AccessViolationException("Access violation for "+dataFilePathname + " Exception was " + e.toString() );
    }


  //-----------------------------------------------------------------------
  /**   Get the pathname of the database that the ObjectTable sees.
  */
    String
    getPathname()
    {
	return dataFilePathname;
    }

  //-----------------------------------------------------------------------
  /**	Close the object table and delete all three of the
	files of the database (i.e., the data file, the object
	table file, and the freemap file).
    */
    void
    destroyDatabase()
	throws IOException
    {
	// The File objects are built before closeDatabase, because closing clears the pathnames.
	File dataFile		= new File(dataFilePathname);
	File objectTableFile	= new File(OTFilePathname);
	File freemapFile	= new File(freemapPathname);

	closeDatabase();

	dataFile.delete();
	objectTableFile.delete();
	freemapFile.delete();
    }

  //-----------------------------------------------------------------------
  /**   Return the size of the database.
  */
    int
    databaseGetSizeInBytes()
    {

	// file length
	return (int)((new File( dataFilePathname )).length()+(new File( OTFilePathname )).length()+(new File( freemapPathname )).length());

    }

    int
    databaseGetHeader()
    {
	return databaseHeaderOID;
    }

    void
    databaseSetHeader( int oid )
    {
	databaseHeaderOID = oid;
    }

//----------------------------------------------------------------------------------
// GC
//----------------------------------------------------------------------------------

    /**
     *
     * Perform a complete GC: mark everything reachable from the database
     * header, then free all unreferenced entries.  Only PSE Pro does this.
     *
     * @param properties The properties that control the GC buffer pool, or null
     * @return statistics of the GC, or null when not running as PSE Pro
     */
    Properties 
    GC(Properties properties)
    {
        ObjectManager.assureCurrent();
	// Only a Pro table runs the full GC. Everything else returns null.
	if (!imAPro) {
	    return null;
	}
	objectGCInit(properties);
	// The header object is the only root, so anything not reachable from it is freed by the sweep.
	OTFile.setOTEReferenceSeen(databaseHeaderOID,1);
	objectGCObject(databaseHeaderOID,0);

	Properties retval = new Properties();
	objectGCRescan(retval);
	objectGCSweep(retval);
	return retval;
    }

    /** 
      objectGCInit is called to initialize the gc.  It clears the swept bits
      and refSeen bits, and sets up the buffer pool.
     */
    private void 
    objectGCInit(Properties properties) {
	// Set mark bits to zero.
	for (int oid=0; oid<objectTableLength; oid++) {
	    OTFile.setOTEReferenceSeen(oid,0);
	    OTFile.setOTESwept(oid,0);
	}
	resetRescanLimits();
	// The pool is built once per full GC and dropped at the end of the sweep.
	if (theGCBufferPool == null) {
	    int poolLimit = 0;
	    boolean disableSoftAllocation = false;
	    if (properties != null) {
		poolLimit         = Utilities.getProperty(properties, "com.zenvenix.Pool.limit", defaultPoolLimit);
		disableSoftAllocation = Utilities.getProperty(properties, "com.zenvenix.Pool.disableSoftAllocation", false);
		maxGCStackDepth         = Utilities.getProperty(properties, "com.zenvenix.MaxGCStackDepth", defaultMaxGCStackDepth);
	    } else {
		poolLimit = defaultPoolLimit;
		disableSoftAllocation = false;
		maxGCStackDepth = defaultMaxGCStackDepth;
	    }
	    theGCBufferPool    = new Pool( new GCBufferFactory(), poolLimit, disableSoftAllocation);
	}


	// The full GC marks every entry itself, so any incremental OTGC in progress is abandoned and
	// starts from the beginning later.
	cleanupState = CL_QUIESCENT;
	cleanupPointer = 0;
    }

    // Trace again the objects whose tracing was cut short, until none remain.
    private void 
    objectGCRescan(Properties retval) {

	int objectsRescanned = 0;
	int swept = 0;
	int iteration = 0;

	do
	    {
	    iteration++;
	    swept += objectsRescanned;
	    objectsRescanned = 0;
	    // The limits are reset before each pass, so objects cut short during this pass define the
	    // next range. While nothing is pending the lower limit stays above the upper one and a
	    // pass visits no OID. The loop ends after a pass that finds nothing.
	    int min = gcLowerLimit;
	    int max = gcUpperLimit;
	    resetRescanLimits();
	    if (debugVerboseGC) 
		System.err.println("Begin rescan phase ("+min+", "+max+")");

	    for (int oid=min; oid<=max; oid++) {
		if (OTFile.getOTESwept(oid) == 1) {
			if (debugVerboseGC) System.err.println("Rescan found OID "+oid);
		    objectsRescanned++;
		    OTFile.setOTESwept(oid,0);
		    objectGCObject(oid,0);
		}
	    }
	} while (objectsRescanned > 0);
	retval.put("Rescan Passes",Integer.toString(iteration));
	retval.put("Rescan Objects",Integer.toString(swept));
    }

    /** objectGCSweep is called to enter the sweep phase of the gc.
        It walks the object table, freeing every live or dead entry that
	was not reached, and clears the reference seen bits.
     */
    private void
    objectGCSweep(Properties retval)
    {
	int unreferenced = 0;
	int unreferenced_dead = 0;

	boolean requiredRecovery = false;
	for (int oid=0; oid<objectTableLength; oid++) {

	    int oteType = OTFile.getOTEType(oid);
	    switch (oteType) {
	    case OT_LIVE_OBJECT:    
	    case OT_DEAD_OBJECT:
		if (OTFile.getOTEReferenceSeen(oid) == 0) {
		    if (debugVerboseGC) 
			System.err.println("OID "+oid+" ("+OTFile.getOTEType(oid)+") is unreferenced.");
		    // Every live or dead entry that the trace did not reach becomes unused. It is stamped
		    // with the open transaction so that an abort puts it back.
		    OTFile.setOTEType(oid,OT_UNUSED);
		    OTFile.setOTETransactionNumber(oid,lastTransactionCommitted+1);
		    odiAssert(OTFile.getOTESwept(oid) == 0);
		    try {	    
			// The database is marked as needing recovery once, on the first freed entry.
			if (!requiredRecovery) {
			    needRecovery();
			    requiredRecovery = true;
			}
    
			if (oteType == OT_LIVE_OBJECT) {
			    deleteObject(oid,17,false, false);
			    OTFile.setOTESwept(oid,1);
			    unreferenced++;
			} else {
			    unreferenced_dead++;
			    nDeadOTEs--;
			}
		    } catch (IOException e1) {
			throw new FatalInternalException("IOException while performing objectGCSweep: "+e1);
		    }

		    pushOTE(oid);
		}
		break;
	    default:
		break;
	    }
	    OTFile.setOTEReferenceSeen(oid,0);
	}
	// The pool is dropped, and the next full GC builds a new one with the properties then given.
	theGCBufferPool.clear();
	theGCBufferPool = null;
	if (debugVerboseGC) {
	    System.err.println("Total of "+unreferenced+" unreferenced live objects.");
	    System.err.println("Total of "+unreferenced_dead+" unreferenced dead objects.");
	}
	retval.put("Unreferenced Objects",Integer.toString(unreferenced+unreferenced_dead));
	retval.put("com.zenvenix.gc.reclaimedObjects",Integer.toString(unreferenced+unreferenced_dead));
	retval.put("Unreferenced Dead Objects",Integer.toString(unreferenced_dead));
	retval.put("Unreferenced Live Objects",Integer.toString(unreferenced));
    }


    // Read an object and mark the objects it references.  When the stack
    // depth or the buffer pool runs out, the object is flagged for rescan.
    private void 
    objectGCObject(int start, int depth) {
	// Dead objects are not traced
	if ((OTFile.getOTEType(start) == OT_DEAD_OBJECT)) return;

	// Beyond the depth limit the object is not traced. Its swept bit marks it for objectGCRescan
	// and widens the rescan range.
	if (depth > maxGCStackDepth) {
	    if (debugVerboseGC) System.err.println(tab(depth)+"objectGCObject: hit limit (stack)");
	    OTFile.setOTESwept(start,1);
	    adjustRescanLimits(start);
	    return;
	}

	GCBuffer buffer = null;

	try {

	  // Get some temporary space.
	  int typeCode;
	  int size = OTFile.getOTESize(start) - OBJECT_HEADER_SIZE;
	  // Objects at depth 0 to 2 ask the pool for a buffer differently from deeper ones. If no
	  // buffer is returned, the object is left for rescan in the same way.
	  boolean shallow = depth < 3;
	  buffer = (GCBuffer) theGCBufferPool.get(null, size,!shallow);
	  if (buffer == null) {
	      if (debugVerboseGC) System.err.println(tab(depth)+"objectGCObject: hit limit (buffers)");
	      OTFile.setOTESwept(start,1);
	      adjustRescanLimits(start);
	      return;
	  }

	  // start is the OID
	  dataFile.seek(OTFile.getOTEDataFileOffset(start));
       // Read in the type code and then read in the rest of the object
       typeCode = readInt(dataFile);
	  readFullyAndChargeForIO(dataFile,buffer.getData(),0,size);

	  if (debugVerboseGC) System.err.println(tab(depth)+"objectGCObject: "+start+" "+typeCode+" "+size);
	  markObject(buffer.getData(),typeCode,size,false,depth);
	  return;

	} catch (IOException e) {
	  throw new FatalInternalException("IOException while performing GC: "+e);
       } finally {
	    if (buffer != null) {
		theGCBufferPool.ret(buffer);
	    }
	}
    }

    private void
    resetRescanLimits()
    {
	gcLowerLimit = Integer.MAX_VALUE;
	gcUpperLimit = 0;
    }

    private void
    adjustRescanLimits(int oid)
    {
	gcLowerLimit = Math.min(oid,gcLowerLimit);
	gcUpperLimit = Math.max(oid,gcUpperLimit);
    }

//----------------------------------------------------------------------------------
// OTGC
//----------------------------------------------------------------------------------
//
// When enough dead OTEs have accumulated, each commit runs a bounded step of
// the OTGC: first the mark phase walks the live objects and sets the reference
// seen bit of every object they reference, then the sweep phase frees the dead
// entries that were not referenced.  The cleanupPointer records how far the
// current phase has got.
// 

    private void
    otgcMark() throws IOException
    {
	if (debugVerboseGC) System.err.println("Begin OTGC mark");
	debugMarkStart++;

	// Save cleanup pointer in case an abort needs to restore it
	savedCleanupPointer = cleanupPointer;

	// Allocate buffer if necessary
	if (OTGCBuffer == null)
	    OTGCBuffer = new byte[100];

	// Compute work threshold
	int workThreshold = computeWorkThreshold();

	// Clear IO cost counter
	IOCost = 0;

	// A step stops at the end of the table or when the bytes read plus 512 per newly dirtied OT
	// sector reach the threshold, whichever comes first. At least one entry is handled per call.
	int initNumDirtyPages = nModifiedSectors;
	while (true) {
	    debugMarkStep++;
	    // If live store, mark what it references
	    if (OTFile.getOTEType(cleanupPointer) == OT_LIVE_OBJECT) {
		int size = OTFile.getOTESize(cleanupPointer) - OBJECT_HEADER_SIZE;
		// Allocate bigger buffer if needed
		if (size > OTGCBuffer.length) 
		    OTGCBuffer = new byte[Math.max(size,2*OTGCBuffer.length)];
		
		dataFile.seek( OTFile.getOTEDataFileOffset(cleanupPointer));
         int typeCode = readInt(dataFile);
		readFullyAndChargeForIO(dataFile,OTGCBuffer,0,size);
		// Objects are read in OID order and only references to dead entries are recorded.
		markObject(OTGCBuffer,typeCode,size,true,0);
	    } 


	    cleanupPointer++;

	    // Exit if cleanup pointer hits end
	    if (cleanupPointer >= newObjectTableLength) {
		debugMarkEnd++;
		cleanupState = CL_SWEEPING;
		cleanupPointer = 0;
		if (debugVerboseGC) System.err.println("Begin OTGC sweep phase");
		break;
	    }

	    // If gone past work threshold, break
	    if ((IOCost + (nModifiedSectors - initNumDirtyPages) * SECTOR_SIZE) >= workThreshold) 
		break;	    
	} 
	if (debugVerboseGC) {
	    int OTCost = (nModifiedSectors - initNumDirtyPages) * SECTOR_SIZE;
	    System.err.println("End OTGC mark.  Data cost: "+IOCost+".  OT cost: "+OTCost+".  Total: "+(IOCost+OTCost)+".");
	}
    }


    private void
    markObject(byte[] buffer, int typeCode, int size, boolean remembered,int depth) 
    {
	boolean isArray = Utilities.isArrayTypeCode(typeCode);
	if (debugVerboseGC) System.err.println(tab(depth)+"isArray: "+isArray+" "+size+" "+(isArray?Utilities.arrayDimensions(typeCode):0)+" "+(isArray?Utilities.arrayElementTypeCode(typeCode):typeCode));
	// An array type gets an enumeration without an element limit. The offset check below stops it
	// at the end of the payload.
	ObjectReferencesEnumeration en = schemaManager.getObjectReferencesEnumeration(typeCode,isArray ? Integer.MAX_VALUE : 0);
	if (en == null)
	    return;		// no references to follow

	while (en.hasMoreElements()) {
	    int offset = en.nextElement();
	    // Offsets at or past the payload size belong to no stored field, so the scan stops there.
	    if (offset >= size)			
		break;
	    int oid = 0;
	    if (en.isLocalLazyRef()) {
		oid = objectAccess.decodeInt(buffer,offset);
		if (oid == -1)		// unset reference
		    continue;
	    } else if (en.isFullLazyRef()) {
		throw new FatalInternalException("No full lazy refs in PSE.");
	    } else if (objectAccess.isImmediateObject( buffer, offset) || objectAccess.isNull( buffer, offset))
		continue;
	    else {
		oid = objectAccess.decodeObjRefLocation(buffer,offset);
	    }
	    if (debugVerboseGC) System.err.println(tab(depth)+"Checking Ref "+oid+" "+offset);
	    markOID(oid,remembered,depth);
	}

    }

    private void
    markOID(int oid, boolean remembered, int depth)
    {
        debugMarkOID++;
	// If already seen, then do nothing
	if (OTFile.getOTEReferenceSeen(oid) == 1) {
	    if (debugVerboseGC) System.err.println(tab(depth)+"Already visited OID "+oid);
	    return;
	}

	// In the incremental mark phase (remembered), only dead entries get the reference seen bit,
	// because the sweep only frees dead entries that lack it. In the full GC (not remembered),
	// every reached entry is marked and then traced.
	boolean doDelayed = OTFile.getOTEType(oid) == OT_DEAD_OBJECT;

	if (!doDelayed && remembered) {  
	    // the OTGC mark phase only needs to record references to dead objects
	    return;
	}

	// Mark store as visited
	debugMarkSetRS++;
	OTFile.setOTEReferenceSeen(oid,1);

	// We want to make sure that the sweep phase ignores this object
	// even if it happens later in the OT
	if (OTFile.getOTESwept(oid) == 1) {
	    if (debugVerboseGC) System.err.println("Clearing swept bit for "+oid);
	    OTFile.setOTESwept(oid,0);
	}

	if (debugVerboseGC) System.err.println(tab(depth)+"Marking OID "+oid+" "+remembered);

	if (!remembered)
	    objectGCObject(oid,depth+1);
    }

    private String
    tab(int depth)
    {
	StringBuffer t = new StringBuffer(depth);
	while (depth-- > 0) 
	    t.append('.');
	return t.toString();
    }


    private void
    otgcSweep()
    {
	if (debugVerboseGC) System.err.println("Begin OTGC sweep");
	debugSweepStart++;

	// Save cleanup pointer in case an abort needs to restore it
	savedCleanupPointer = cleanupPointer;

	// Remember the dirty sector count to measure the cost of this step
	int initNumDirtyPages = nModifiedSectors;

	// Compute work threshold
	int workThreshold = computeWorkThreshold();

	// Unlike marking, a sweep step only counts newly dirtied OT sectors against the threshold.
	while (true) {
	    debugSweepStep++;
	    // If dead store, sweep it away if no longer needed
	    if (OTFile.getOTEType(cleanupPointer) != OT_DEAD_OBJECT) {
		debugSweepIgnore++;
	    } else {
		debugSweepDead++;
		if (OTFile.getOTEReferenceSeen(cleanupPointer) == 1) {
		    debugSweepRefSeen++;
		    OTFile.setOTEReferenceSeen(cleanupPointer,0);

		    // A referenced dead entry stays dead. The swept bit tells undoOTChanges that the sweep
		    // only visited the entry, so abort clears the bit and sets reference seen again. The bit
		    // is not set when the entry was already changed in this transaction, for example by a
		    // delete. In that case abort still undoes the change through the PDF offset.
		    if (OTFile.getOTETransactionNumber(cleanupPointer) != (lastTransactionCommitted+1)) {
			OTFile.setOTESwept(cleanupPointer,1);
			debugSweepSwept++;
		    }
		} else {
		    debugSweepUnuse++;
		    // An unreferenced dead entry is recycled at once. On abort, undoOTChanges turns an
		    // unused entry without the swept bit back into a dead one, so a bit left by an earlier
		    // cycle is cleared.
		    OTFile.setOTEType(cleanupPointer,OT_UNUSED);
		    OTFile.setOTESwept(cleanupPointer,0);
		    pushOTE(cleanupPointer);
		    nDeadOTEs--;
		}
		// Every dead entry the sweep visits is stamped with the open transaction, so that abort
		// revisits it in undoOTChanges.
		OTFile.setOTETransactionNumber(cleanupPointer,lastTransactionCommitted+1);
	    }

	    cleanupPointer++;
	    // Exit if cleanup pointer hit end

	    if (cleanupPointer >= newObjectTableLength) {
		debugSweepEnd++;
		cleanupState = CL_QUIESCENT;
		if (debugVerboseGC) System.err.println("Completed OTGC, sweepUnuse = "+debugSweepUnuse);
		break;
	    }

	    // If gone past work threshold, break
	    if (((nModifiedSectors - initNumDirtyPages) * SECTOR_SIZE) >= workThreshold) 
		break;
	}
	if (debugVerboseGC) System.err.println("End OTGC sweep.  Cost: "+((nModifiedSectors - initNumDirtyPages) * SECTOR_SIZE)+".");
    }

    private int
    computeWorkThreshold()
    {
	if (debugWorkThreshold >= 0)
	    return debugWorkThreshold;
	// The threshold is proportional to this transaction's own IO and to the dead count. For
	// example, an IOCost of 4096 with 10 dirty sectors and 50 dead entries gives (4096 + 5120) *
	// 50 / 10 = 46080.
	int workThreshold = (IOCost + nModifiedSectors * SECTOR_SIZE) * nDeadOTEs / 10;

	if (debugVerboseGC) System.err.println("WorkThreshold: "+workThreshold+". IOCost: "+IOCost+". nModifiedSectors: "+nModifiedSectors+". nDeadOTEs: "+nDeadOTEs+".");
	return workThreshold;
    }


// OID ==> ObjectReference

    ObjectReference
    getObjRef(int oid, Placement pl, MutatingObjRef ref)
	throws IOException
    {
	// Non-strict, so a reference to a reused or unused OID raises ObjectNotFoundException and not
	// an assertion.
	checkLive(oid,false);

	ref.setObjectId( pl, oid );

	int AFTypeCode;
	// The type code comes from the OTE while it still holds an AFT code, and otherwise from the
	// first int of the stored object.
	if ( OTFile.hasOTEAFT(oid) ) {
	    AFTypeCode = OTFile.getOTEAFT(oid);
	} else {
	    synchronized (dataFile.getSCRAF()) {
		dataFile.seek( OTFile.getOTEDataFileOffset(oid) );
		AFTypeCode = readInt(dataFile);
	    }
	}

	// For an array, the count is the payload size divided by the element size. For example, a
	// stored size of 44 with 8-byte elements gives 5.
	ref.AFTypeCode = AFTypeCode;

	// Set the reference arrayElementCount indicator (i.e. is reference an array,
	// if so, how large is it?).
	if ( Utilities.isArrayTypeCode(AFTypeCode) )
	    ref.arrayElementCount = ( OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE ) /
				    objectAccess.arrayElementSize( AFTypeCode );
	else
	    ref.arrayElementCount = 0;

	return ref;
    }

    /** Return the stored size of the object, including its type code,
        rounded up to a multiple of 8.
      */
    int
    getObjectSize(int oid)
    throws IOException
    {
	// Rounds the stored size, including its type code, up to a multiple of 8. For example, 21
	// gives 24 and 24 stays 24.
	odiAssert(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
	// round off the size.
	return ( ( OTFile.getOTESize(oid) + ( 7 ) ) / 8 ) * 8;
    }


  //-----------------------------------------------------------------------
  // Validation
  //-----------------------------------------------------------------------

    void
    validate(int oid, int AFTypeCode)
        throws IOException
    {
        String mess = null;

        if (oid >= newObjectTableLength) {
            mess = "the OID value: " + oid + ", inconsistent with Object Table Length: " + newObjectTableLength;
        } else if (oid < 0) {
            mess = "the OID value: " + oid + " is negative.";
        } else {
            int OTEType = OTFile.getOTEType(oid);
            if (OTEType == OT_LIVE_OBJECT) {
		// A reference with type code 17 carries no type to compare with.
		if (AFTypeCode != 17) {    // for unknown references we can not compare types
		    synchronized (dataFile.getSCRAF()) {
			dataFile.seek(OTFile.getOTEDataFileOffset(oid));
			int objectAFTypeCode = dataFile.readInt();
			if (AFTypeCode != objectAFTypeCode) {
			    mess = "the type: " + AFTypeCode +
				       " associated with the reference, " + 
				       "does not match the type of the referred to object: "+objectAFTypeCode;
			}
		    }
		}
            } else if (OTEType == OT_DEAD_OBJECT) {
                mess = "it references an object that was destroyed in an earlier transaction.";
            } else if (OTEType == OT_UNUSED) {
                mess = "it references an object that was destroyed and had its OID freed by the GC.";
            } else {
                mess = "it references an entry that has an unknown OTE type: " +
                           OTEType + " in the Storage Object Table.";
            }
        }

        if (mess != null) {
            throw new ObjectException(mess);
        }
    }


  //-----------------------------------------------------------------------
  // Directory iteration
  //-----------------------------------------------------------------------


    int nextValidOid(int oid) {
        int distance = 1;

	// Entries appended in this transaction are included. -1 means no live entry follows.
	for (int nextOid = oid + distance; nextOid < newObjectTableLength; nextOid++) {
	    if (OTFile.getOTEType(nextOid) == OT_LIVE_OBJECT)
		return(nextOid);
	}
        return(-1);
    }

    int nextValidOid(int oid, int[] sizes) {
	for (int nextOid = nextValidOid(oid); nextOid != -1; nextOid = nextValidOid(nextOid)) {
	    // Sizes are compared without the 4-byte type code.
	    int size = OTFile.getOTESize(nextOid) - OBJECT_HEADER_SIZE;
	    for (int i=0; i<sizes.length; i++) {
		if (size == sizes[i])
		    return nextOid;
	    }
       }
	return -1;
    }

//----------------------------------------------------------------------------------
// read and write instrumentation
//----------------------------------------------------------------------------------
    private void writeInt(CachedRandomAccessFile file, int value) throws IOException {
      // checkWrite runs before every counted write, so a subclass can refuse the write before any
      // byte reaches the file.
      checkWrite();
      IOCost+=4;
      file.writeInt(value);
    }

    private void write(CachedRandomAccessFile file, byte[] values, int offset, int length) throws IOException {
      checkWrite();
      IOCost+=length;
      file.write(values,offset,length);
    }

    protected void checkWrite() {
      // hook for subclasses
    }

    private int read(CachedRandomAccessFile file, byte[] values) throws IOException {
      int result = file.read(values);
      if (result >= 0) 
        IOCost += result;
      return result;
    }

    private String readUTF(CachedRandomAccessFile file) throws IOException {
      String result = file.readUTF();
      IOCost += result.length();
      return result;
    }

    private int readInt(CachedRandomAccessFile file) throws IOException {
      IOCost += 4;
      return file.readInt();
    }

    private void readFullyAndChargeForIO(CachedRandomAccessFile file, byte[] b, int offset, int length) throws IOException {
	IOCost += length;
	readFully(file,b,offset,length);
    }

    private void readFully(CachedRandomAccessFile file, byte[] b, int offset, int length) throws IOException {
	file.readFully(b,offset,length);
    }

    public int getNDeadOTEs() {
	return nDeadOTEs;
    }
    
    public int getCleanupState() {
	return cleanupState;
    }
    
    public int getCleanupPointer() {
	return cleanupPointer;
    }
    
    public int getOTEType(int oid) {
	return OTFile.getOTEType(oid);
    }

//----------------------------------------------------------------------------------
// Subclasses
//----------------------------------------------------------------------------------
  //-----------------------------------------------------------------------
  /**	A buffered file shared by all sessions that open the same path.
	*/
    class SharedCachedRandomAccessFile extends RandomAccessFile {

	/**
	 * One instance per canonical path, shared through scrafTable by all sessions in this process.
	 * One page of the file is kept in fileBuffer, covering bufferFirstByte up to but not including
	 * bufferLastByte. A bufferFirstByte of Long.MAX_VALUE means no page is loaded. filePointer is
	 * the logical position; the real file pointer is only synchronised by setActualFilePointer
	 * before a real read or write.
	 */
	private int bufferSize = 4096;
	private int MAX_BUFFER_SIZE = 32768;

	private byte[] fileBuffer;
	// first position in the file represented in the buffer array
	private long bufferFirstByte = Long.MAX_VALUE;
	// first position in the file that is *not* represented in the buffer array
	private long bufferLastByte = 0;
	// set to true if the contents of the buffer array have been modified
	private boolean bufferIsDirty = false;
	// range of the buffer that has been modified
	private int bufferDirtyHighWater = 0;
	private int bufferDirtyLowWater = bufferSize;
	// the virtual file pointer that includes any data in the buffer array
	private long filePointer = 0;
	private String name;
	private long countReadCacheHits = 0;
	private long countReadCacheMisses = 0;
	private long countWriteCacheHits = 0;
	private long countWriteCacheMisses = 0;
    
    
	private Vector openers = new Vector();
	CachedRandomAccessFile enclosingCRAF = null;
    
	private File masterLock;
    
	/**
	 * The last committed transaction number known to any session that shares this file. begin()
	 * compares it with its own copy.
	 */
	int lastTransactionCommitted;

    
	SharedCachedRandomAccessFile(String name, String mode, boolean lock) throws IOException {
	  super(name,mode,lock);
	  fileBuffer = new byte[bufferSize];
	  filePointer = 0;
	  MAX_BUFFER_SIZE = 32768;
	  this.name = name;
	}
    
	void setMasterLock(File masterLock) {
	    this.masterLock = masterLock;
	}
    
	int getLastTransactionCommitted() {
	    return lastTransactionCommitted;
	}
    
	void setLastTransactionCommitted(int lastTransactionCommitted) {
	    this.lastTransactionCommitted = lastTransactionCommitted;
	}
    
	void
	addOpener() {
	  Session s = ObjectManager.getCurrent();
	  if (openers.indexOf(s) >= 0) {
	      throw new FatalInternalException("Session "+s.getName()+" is already in the openers list for database "+name);
	  }
	  openers.addElement(s);
	}
    
	int 
	getOpenCount() {
	    return openers.size();
	}
    
    // sizes the buffer to hold the whole file
	void
	readContents()
        throws IOException
	{
	    // The buffer is sized to the whole file and the size limit is lifted, so resizeBuffer
	    // never caps it. An empty file still gets 4096 bytes. As in resizeBuffer, a page already
	    // loaded by another opener is written out and dropped first.
	    flushBuffer();
	    bufferFirstByte = Long.MAX_VALUE;
	    bufferSize = (int)length();
	    if (bufferSize == 0) bufferSize = 4096;	// if the file is empty
	    fileBuffer = new byte[bufferSize];
	    MAX_BUFFER_SIZE = Integer.MAX_VALUE;
	}
    
	void
	getCounters(Properties table, boolean zero)
	{
	    table.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<"+name+">.countReadCacheHits", Long.toString(countReadCacheHits));
	    table.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<"+name+">.countReadCacheMisses", Long.toString(countReadCacheMisses));
	    table.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<"+name+">.countWriteCacheHits", Long.toString(countWriteCacheHits));
	    table.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<"+name+">.countWriteCacheMisses", Long.toString(countWriteCacheMisses));
    
	    if ( zero ) countReadCacheHits = 0;
	    if ( zero ) countReadCacheMisses = 0;
	    if ( zero ) countWriteCacheHits = 0;
	    if ( zero ) countWriteCacheMisses = 0;
	}
    
    
	private boolean
	rangeInBuffer(int length)
	{
	    // The end of the range must lie strictly before bufferLastByte. For example, with a 4096
	    // byte page at 0, a read of 96 bytes at 4000 ends at 4096 and is not served from the
	    // buffer.
	    if ( bufferFirstByte <= filePointer && // beginning after or at the first byte in the buffer
		 filePointer < bufferLastByte && // beginning before the last byte in the buffer
		       filePointer+length < bufferLastByte) { // ending before the last byte in the buffer
		return true;
	    }
	    return false;
	}
    
	public int
	read( byte buffer[], int offset, int length )
	    throws IOException
	{
	  // If the data requested are already in the buffer
	  // then copy it directly.
	    if ( rangeInBuffer(length) ) {
		System.arraycopy( fileBuffer, (int)(filePointer-bufferFirstByte), buffer, offset, length );
		filePointer += length;
		countReadCacheHits += length;
		return length;
	    }
	  // Otherwise, load the page containing the file pointer.
	    long savedFilePointer = filePointer;
	    // Dirty bytes of the current page are written out before the page is replaced.
	    enclosingCRAF.flushBuffer();
	    // The page is aligned to the buffer size. For example, position 5000 with 4096 byte pages
	    // loads bytes 4096 to 8191.
	    bufferFirstByte = (savedFilePointer / bufferSize) * bufferSize;
	    bufferLastByte = bufferFirstByte + bufferSize;
	    seek(bufferFirstByte);	// seek to the place in the file where this range begins
	    setActualFilePointer();
	    int bufferFileReadLength;
	    if ( (bufferFileReadLength = super.read( fileBuffer, 0, bufferSize )) >= 0 ) {
		filePointer += bufferFileReadLength;
	    } else {
		bufferFirstByte = Long.MAX_VALUE; // haven't actually loaded in a page
		return bufferFileReadLength;
	    }
	    seek(savedFilePointer);
	    // When the range fits in the freshly loaded page, the recursive call serves it from the
	    // buffer. Otherwise it is read directly from the file.
	    if ( savedFilePointer + length < bufferFirstByte + bufferSize ) {
		  // if the read range is subsumed by the buffer range
		return read( buffer, offset, length);
	    }
	  // the range does not fit in the buffer: read it directly
	    setActualFilePointer();
	    int normalReadLength;
	    if ((normalReadLength = super.read(buffer, offset, length)) >= 0) {
		filePointer += normalReadLength;
	    }
	    countReadCacheMisses += normalReadLength;
	    return normalReadLength;
	}
    
	private byte[] rb = new byte[1];
    
	public int
	read()
	    throws IOException
	{
	    if ( rangeInBuffer(1) ) {
		countReadCacheHits++;	// used for counters...
		return fileBuffer[ (int) ((filePointer++) - bufferFirstByte) ] & 0xFF;
	    }
	    if ( read(rb,0,1) < 0 ) return (-1);
	    else return rb[0] & 0xFF;
	}
    
	public int
	read( byte buffer[] )
	    throws IOException
	{
	    int length = buffer.length;
	    if ( rangeInBuffer(length) ) {
		System.arraycopy( fileBuffer, (int) (filePointer-bufferFirstByte), buffer, 0, length);
		filePointer += length;
		countReadCacheHits += length;
		return length;
	    }
	    return read( buffer, 0, buffer.length );
	}    
    
	private void
	copyRangeToBuffer(byte[] buffer, int offset, int length, long globalFilePointer)
	    throws IOException
	{
	    // The dirty range is one span from the lowest to the highest written byte. For example,
	    // writes at 10..19 and 100..103 make flushBuffer write bytes 10 to 103, including the
	    // unchanged bytes between them.
	    int localFilePointer = (int)(globalFilePointer - bufferFirstByte);
	    System.arraycopy(buffer,offset,fileBuffer,localFilePointer,length);
    
	  // Mark down what parts of the buffer have been written to
	    bufferDirtyHighWater = Math.max(bufferDirtyHighWater, localFilePointer+length);
	    bufferDirtyLowWater = Math.min(bufferDirtyLowWater, localFilePointer);
    
	    bufferIsDirty = true;
	}
    
	public void
	write( byte[] buffer, int offset, int length )
	    throws IOException
	{
	    if ( rangeInBuffer(length) ) {
		copyRangeToBuffer(buffer, offset, length, filePointer);
		filePointer += length;
		countWriteCacheHits += length; 
		return;
	    }
	    long savedFilePointer = filePointer;
	    // The remaining room in the page is compared with the length. For example, with 4096 byte
	    // pages at position 4000 only 96 bytes fit, so a 100 byte write goes straight to the file.
	    if ( length > bufferSize - (savedFilePointer - (savedFilePointer/bufferSize)*bufferSize)) {
		// the range does not fit in one page: write it directly
		enclosingCRAF.flushBuffer();
		seek(savedFilePointer);
		setActualFilePointer();
		super.write(buffer,offset,length);
		// The loaded page no longer matches the file after a direct write, so it is dropped.
		bufferFirstByte = Long.MAX_VALUE;
		filePointer +=length;
		countWriteCacheMisses += length; 
	    } else {
		// load the page and write into the buffer
		enclosingCRAF.flushBuffer();
		bufferFirstByte = (savedFilePointer / bufferSize) * bufferSize;
		bufferLastByte = bufferFirstByte + bufferSize;
		seek(bufferFirstByte);	// seek to the place in the file where this range begins
		setActualFilePointer();
	    int bufferFileReadLength;
		if ( (bufferFileReadLength = super.read( fileBuffer, 0, bufferSize )) >= 0 ) {
		    filePointer += bufferFileReadLength;
		} 
		seek(bufferFirstByte);
		copyRangeToBuffer(buffer, offset, length, savedFilePointer);
		seek(savedFilePointer+length);
	    }
	}
    
	private byte[] wb = new byte[1];
    
	public void
	write( int value )
	    throws IOException
	{
	    if ( rangeInBuffer(1) ) {
		int position = (int) (filePointer++ - bufferFirstByte);
		fileBuffer[position] = (byte) value;
		bufferDirtyHighWater = Math.max(bufferDirtyHighWater, position+1);
		bufferDirtyLowWater = Math.min(bufferDirtyLowWater, position);
		bufferIsDirty = true;
		countWriteCacheHits++;
    
		return;
	    }
	    wb[0] = (byte) value;
	    write( wb, 0, 1 );
	}
    
	public void
	write( byte[] buffer )
	    throws IOException
	{
	    write(buffer, 0, buffer.length);
	}

	protected void
	flushBuffer()
	    throws IOException
	{
	    // Nothing happens when no page is loaded or nothing in it has changed.
	    if (bufferFirstByte == Long.MAX_VALUE || !bufferIsDirty)
		return;
    
	    // set the file pointer back to the beginning of the dirty region
	    seek(bufferFirstByte + bufferDirtyLowWater);
	    // Only the dirty range is written, after which the water marks return to their empty
	    // positions (0 and bufferSize).
	    int dirtyLength = bufferDirtyHighWater-bufferDirtyLowWater;
	    setActualFilePointer();	// sync up the SCRAFs notion of the FP with super's
	    super.write( fileBuffer, bufferDirtyLowWater, dirtyLength); 
	    filePointer += dirtyLength;	// keeps the VFP in sync...
    
	    // We no longer have dirty data and both water marks are back at their ranges
	    bufferIsDirty = false;
	    bufferDirtyHighWater = 0;
	    bufferDirtyLowWater = bufferSize;
	}

      protected void
      resizeBuffer( long neededFileLength )
         throws IOException
    {     
        // The size is rounded up to whole 512 byte sectors and capped at MAX_BUFFER_SIZE. For
        // example, 5000 bytes give 5120. A need below the current buffer length keeps the buffer
        // as it is.
        if( neededFileLength < fileBuffer.length ) { 
            return;
        }
        enclosingCRAF.flushBuffer();
        bufferFirstByte = Long.MAX_VALUE;
        int newBufferSize;
        if (neededFileLength > Integer.MAX_VALUE)
            newBufferSize = MAX_BUFFER_SIZE;
        else
            newBufferSize = Math.min( (int)((neededFileLength + SECTOR_SIZE - 1) / SECTOR_SIZE)*SECTOR_SIZE, MAX_BUFFER_SIZE);
        fileBuffer = new byte[newBufferSize];
        this.bufferSize = newBufferSize;
    }
    
    
	public void
	forceOutput()
	    throws IOException
	{
	    enclosingCRAF.flushBuffer();
	    if ( useFsync ) super.forceOutput();
	}
    
	public void
	forgetBuffer()
	    throws IOException
	{
	  // write out dirty data, then drop the buffer
	    enclosingCRAF.flushBuffer();
	    fileBuffer = null;
	    bufferFirstByte = Long.MAX_VALUE;
	}
    
	public void
	close(Session session)
	    throws IOException
	{
	    if (!openers.removeElement(session)) {
		Enumeration e = openers.elements();
		StringBuffer openerList = new StringBuffer();
		while (e.hasMoreElements()) {
		    openerList.append(((Session)e.nextElement()).toString());
		}
		throw new FatalInternalException("Session "+session.getName()+" is not in the openers list for database "+name+" "+openerList.toString());
	    }
	    // Only the last session to close flushes, closes the real file and releases the master
	    // lock.
	    if (getOpenCount() == 0) {
		forgetBuffer();
		super.close(session);
		filePointer = 0;
		if (masterLock != null) {
		    clearExclusiveLock(masterLock);
		    masterLock = null;
		}
	    }
	}
    
      // Sets the virtual file pointer; the underlying file is only
      // seeked when the position lies outside the buffer.
	public void
	seek(long value)
	    throws IOException
	{
	    filePointer = value;
	    if ( value >= bufferFirstByte && value < bufferLastByte) {
		return;
	    }
	    super.seek(value);
	}

	void
	setActualFilePointer()
	    throws IOException
	{
	    super.seek( filePointer );
	}

	public long
	getFilePointer()
	    throws IOException
	{
	    return filePointer;
	}
    
    }



  //-----------------------------------------------------------------------
  /**	This class is a layer on the top of the SharedCachedRandomAccessFile
	*/
    class CachedRandomAccessFile {

	SharedCachedRandomAccessFile scraf;

	private String canPath;

	/** Opens the corresponding SharedCachedRandomAccessFile, or create a 
	    SharedCachedRandomAccessFile if one doesn't exist.  Add ourselves to
	    the list of openers.
	    */
	CachedRandomAccessFile(String name, String mode, File f, boolean useLocking, boolean exclusiveOpen) throws IOException
	{
	       // The canonical path is the key, so different spellings of one file share one SCRAF.
	       canPath = f.getCanonicalPath();
	       
	       // Locks are always taken as scrafTable first, then scraf, the same order as in
	       // close(Session).
	       synchronized (scrafTable) {
		   SharedCachedRandomAccessFile oldScraf = (SharedCachedRandomAccessFile)scrafTable.get(canPath);
		   // An exclusive open is refused when any session in this process already has the file
		   // open.
		   if (exclusiveOpen && oldScraf != null) 
		       throw new DatabaseOpenException("The database \""+canPath+"\" is already open in a concurrent session.");
		   File masterLock = null;
		   try {
		       if ( oldScraf == null ) {
			   if (useLocking) 
			       masterLock = RandomAccessFile.getExclusiveLock(canPath);
			   try {
			       // The first opener tries read-write even when only read access was asked for,
			       // so a handle later shared by writing sessions is writable. The requested mode
			       // is only used when that fails and write access was not required.
			       scraf = new SharedCachedRandomAccessFile(name, "rw", useLocking);
			   } catch (IOException e) {
			       if (mode.equals("rw")) 
				   throw e;
			       scraf = new SharedCachedRandomAccessFile(name, mode, useLocking);
			   }
			   scrafTable.put(canPath,scraf);
			   scraf.setMasterLock(masterLock);
		       } else {
			   scraf = oldScraf;
		       }
		       synchronized (scraf) {
			   scraf.addOpener();
		       }
		   } catch (Throwable t) {
		       // On any failure the master lock taken here is released and detached before the
		       // exception is rethrown unchanged.
		       if (masterLock != null) {
			   if (scraf != null) 
			       scraf.setMasterLock(null);
			   RandomAccessFile.clearExclusiveLock(masterLock);
		       }
		       if (t instanceof IOException) throw ((IOException)t);
		       if (t instanceof RuntimeException) throw ((RuntimeException)t);
		       if (t instanceof Error) throw ((Error)t);
		       throw new FatalInternalException("Caught "+t+" but wasn't expeceted.");
		   }
	       }
	}
    
    
	SharedCachedRandomAccessFile getSCRAF() {
	    return scraf;
	}
    
	public int 
	read(byte b[], int off, int len) throws IOException
	{
	      synchronized(scraf) {
	        // The shared file calls back through enclosingCRAF.flushBuffer() before it replaces or
	        // bypasses its page. So the SCRAF is pointed at this wrapper for the length of the
	        // call. That way a CachedObjectTable writes its cached OTE into the page before the
	        // page itself goes to disk. The previous value is put back afterwards because several
	        // wrappers can share one SCRAF. Every method below follows the same pattern under the
	        // scraf lock.
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        int retval = scraf.read(b,off,len);
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public int
	read()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        int retval = scraf.read();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public int 
	read(byte b[]) throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        int retval = scraf.read(b);
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public void
	readFully( byte[] buffer, int offset, int length )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
		scraf.readFully( buffer, offset, length );
	        scraf.enclosingCRAF = hold;
	      }
	}

	public byte
	readByte()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
		byte retval = scraf.readByte();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}

	public short
	readShort()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
		short retval = scraf.readShort();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public int
	readInt()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
		int retval = scraf.readInt();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public String
	readUTF()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
		String retval = scraf.readUTF();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}
    
	public void
	write( byte[] buffer, int offset, int length )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.write( buffer, offset, length );
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public void
	write( int value )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.write( value );
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public void
	write( byte[] buffer )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.write( buffer );
	        scraf.enclosingCRAF = hold;
	      }
	}

	public void
	writeInt( int value )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.writeInt( value );
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public void
	forceOutput()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.forceOutput();
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	protected void
	flushBuffer()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.flushBuffer();
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public void
	forgetBuffer()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.forgetBuffer();
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	protected void
	resizeBuffer( long neededFileLength )
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.resizeBuffer(neededFileLength);
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public void
	close()
	    throws IOException
	{
      close(ObjectManager.getCurrent());
	}
    
      public void
      close(Session s)
	  throws IOException
      {
	  if ( scraf == null ) return;
	  // The same lock order as the constructor. The table entry is removed when the last session
	  // has closed.
	  synchronized (scrafTable) {
	    synchronized(scraf) {
	      CachedRandomAccessFile hold = scraf.enclosingCRAF;
	      scraf.enclosingCRAF = this;
	      scraf.close(s);
	      scraf.enclosingCRAF = hold;
	      if (scraf.getOpenCount() == 0) 
		  scrafTable.remove(canPath);
	      scraf = null;
	    }
	  }
      }
    
      public int
      getOpenCount()
      {
          synchronized(scraf) {
            CachedRandomAccessFile hold = scraf.enclosingCRAF;
            scraf.enclosingCRAF = this;
            int retval = scraf.getOpenCount();
            scraf.enclosingCRAF = hold;
            return retval;
          }
     }
    
	public void
	seek(long value)
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.seek(value);
	        scraf.enclosingCRAF = hold;
	      }
	}
    
	public long
	length()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        long retval = scraf.length();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}

	void
	setActualFilePointer()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        scraf.setActualFilePointer();
	        scraf.enclosingCRAF = hold;
	      }
	}

	public long
	getFilePointer()
	    throws IOException
	{
	      synchronized(scraf) {
	        CachedRandomAccessFile hold = scraf.enclosingCRAF;
	        scraf.enclosingCRAF = this;
	        long retval = scraf.getFilePointer();
	        scraf.enclosingCRAF = hold;
	        return retval;
	      }
	}

	void lock(boolean update, boolean readLock) {
	    scraf.lock(update, readLock);
        }

	boolean hasLock(Session session) {
	    return scraf.hasLock(session);
	}

	void unlock() {
	    Session ownedObjectSession = ObjectManager.getCurrent();
	    scraf.unlock(ownedObjectSession);
	}

	void
	getCounters(Properties table, boolean zero)
	{
	    scraf.getCounters(table, zero);
	}

	void readContents() throws IOException {
	    scraf.readContents();
	}
	
    }


  //-----------------------------------------------------------------------
  /**	The object table file, with a cache of a single OTE.
	*/
    class CachedObjectTable extends CachedRandomAccessFile {

	private int OT_BUFFER_SIZE = 4096;

	CachedObjectTable(String name, String mode, File f, boolean useLocking) throws IOException
	{
	    super(name,mode,f, useLocking, false);
	    // A Pro table keeps a 4096 byte page of the OT file. Otherwise the whole file is held in
	    // memory.
	    if (imAPro)
		resizeBuffer(OT_BUFFER_SIZE);
	    else
		readContents();
	}
    
	void
	initialize()
            throws IOException
	{
	    int idleEntryLength = objectTableLength << OTE_WIDTH;

        // Mark the Object Table as unchanged in memory
	    modifiedSectors.xor(modifiedSectors);
	    nModifiedSectors = 0;
	}
    
	protected void
	flushBuffer( )
	    throws IOException
	{
	    // The single cached OTE has to reach the page buffer first. Flushing only the page would
	    // write a stale copy of that entry.
	    flushOTEBuffer();
	    super.flushBuffer();
	}
    
    
	protected void
	flushOTEBuffer( )
	    throws IOException
	{
	    if ( cacheIsDirty )
		decacheOID();
	}
    
    
	/**
	 * At most one OTE is cached, and cachedOID -1 means none is. Switching to another OID writes a
	 * dirty entry back first. The field offsets passed as "sector" below are byte positions inside
	 * the 16 byte entry.
	 */
	private int cachedOID = -1;
	private boolean cacheIsDirty = false;
	private byte[] oidCache = new byte[16];
    
	void
	invalidateOTECache()
	{
	    if ( cacheIsDirty ) {
		decacheOID();
	    }
	    cachedOID = -1;
	}
    
    
	private void
	encacheOID(int oid)
	{
	  if ( cacheIsDirty )
	      decacheOID();
	    try {
      synchronized (scraf) {
      	seek(oid*OTE_SIZE + OTE_START);
      	read(oidCache,0,OTE_SIZE);
      }
	      cachedOID = oid;
	    } catch ( IOException e ) {
		throw new FatalInternalException("encacheOID "+e);
	    }
	}
    
    
	private void
	encacheOIDForInit(int oid)
	{
	  if ( cacheIsDirty )
	      decacheOID();
	  // The entry is built from zeros without reading the file, because a newly appended OID may
	  // lie past its end. The type is live, and initOTE fills in the other fields.
	  cachedOID = oid;
	  cacheIsDirty = true;
    
	  for ( int i = 0; i < OTE_SIZE; i++ ) oidCache[i] = 0;
	  oidCache[OTE_TYPE_BYTE] = OT_LIVE_OBJECT;
	}
    
    
	private void
	decacheOID()
	{
	    try {
            // The dirty flag is cleared before the write. An IOException is fatal here.
            cacheIsDirty = false;
      synchronized (scraf) {
            seek(cachedOID*OTE_SIZE + OTE_START);
            write( oidCache,0,OTE_SIZE);
      }
	    } catch ( IOException e ) {
		throw new FatalInternalException("decacheOID "+e);
	    }
	}
    
    
	private void
	setContents(int oid, int sector, byte value)
	{
	    if (oid != cachedOID)
		encacheOID(oid);
	    oidCache[sector] = value;
	    cacheIsDirty = true;
	}
    
    
	private void
	setContentsAsInt(int oid, int sector, int value)
	{
	    // Big-endian, the same byte order RandomAccessFile.writeInt uses.
	    if (oid != cachedOID)
		encacheOID(oid);
	    
	    oidCache[sector++] = (byte)(value >>> 24);
	    oidCache[sector++] = (byte)(value >>> 16);
	    oidCache[sector++] = (byte)(value >>>  8);
	    oidCache[sector]   = (byte)value;
	    cacheIsDirty = true;
	}
    
    
	private byte
	getContents(int oid, int sector)
	{
	    if (oid != cachedOID) 
		encacheOID(oid);
	    return oidCache[sector];
	}
    
    
	private int
	getContentsAsInt(int oid, int sector)
	{
	    if (oid != cachedOID)
		encacheOID(oid);
	    // For example, the bytes 00 00 02 00 give 512.
	    return ( (( oidCache[sector++] & 0xFF ) << 24) +
	             (( oidCache[sector++] & 0xFF ) << 16) +
	             (( oidCache[sector++] & 0xFF ) << 8) +
	              ( oidCache[sector]   & 0xFF )       );
	}
    
    
    //
    // OTEType interface
    //
	int
	getOTEType(int oid)
	{
	    return (getContents(oid, OTE_TYPE_BYTE) & OTE_TYPE_MASK) << OTE_TYPE_SHIFT;
	}

	int
	getOTEReferenceSeen(int oid)
	{
	  // Note: mask after the shift
	    return (getContents(oid, REFERENCE_SEEN_BYTE) >> REFERENCE_SEEN_SHIFT) & REFERENCE_SEEN_MASK;
	}


	int
	getOTESwept(int oid)
	{
	  // Note: mask after the shift
	    return (getContents(oid, SWEPT_BYTE) >> SWEPT_SHIFT) & SWEPT_MASK;
	}

    //
    // Size interface
    //
	int
	getOTESize(int oid)
	{
	    int sector = SIZE_BYTE;
	    // The size field has three big-endian bytes. For example, the bytes 00 01 10 give 272.
	    return ( ( (getContents(oid,sector++) & 0xFF ) << 16) +
		     ( (getContents(oid,sector++) & 0xFF ) << 8 ) +
		       (getContents(oid,sector)   & 0xFF ) );
	}
    
    //
    // DF Offset interface
    //
	int
	getOTEDataFileOffset(int oid)
	{
	    int offset = getContentsAsInt(oid,DATA_FILE_OFFSET_BYTE);
	    // Callers must test hasOTEDataFileOffset first when the entry may have no storage yet.
	    if (offset == DATA_OFFSET_UNALLOCATED) 
		throw new FatalInternalException("getOTEDataFileOffset(): when file offset not allocated. OID:"+oid);
	    return offset;
	}

	boolean
	hasOTEDataFileOffset(int oid)
	{
	    return getContentsAsInt(oid, DATA_FILE_OFFSET_BYTE) != DATA_OFFSET_UNALLOCATED;
	}

    //
    // Transaction Number interface
    //
	int
	getOTETransactionNumber(int oid)
	{
	    return getContentsAsInt(oid, TRANSACTION_NUMBER_BYTE);
	}


    //
    // PDFOffset interface
    //
	int
	getOTEPreviousDataFileOffset (int oid)
	{
	    int number = getContentsAsInt(oid,PREVIOUS_DATA_FILE_OFFSET_BYTE);
	    // The PDF field holds either a data file offset (low bit clear) or an AFT code (low bit
	    // set, see setOTEAFT). An AFT code reads as 0 here. deleteObject and undoOTChanges take 0
	    // to mean the entry had no storage before this transaction. The distinction holds only
	    // while offsets stored in this field are even.
	    return ((number&1)==1) ? 0 : number;
	}

	int
	getOTEAFT(int oid) 
	{
	    int offsetOrAFT = getContentsAsInt(oid,PREVIOUS_DATA_FILE_OFFSET_BYTE);
	    if ((offsetOrAFT & 1) == 0)
		throw new FatalInternalException("getOTEAFT with setOTEAFT on oid:"+oid);
	    return offsetOrAFT >>> 1;
	}

	boolean
        hasOTEAFT( int oid )
        {
            int offsetOrAFT = getContentsAsInt(oid,PREVIOUS_DATA_FILE_OFFSET_BYTE);
	    return ((offsetOrAFT & 1) == 1);
         }


    //
    // OTE Manipulation Methods
    //
	void
	initOTE( int oid, int size, int transaction, int AFTypeCode )
	{
	    // The AFT code is set last because it shares its field with the PDF offset set just
	    // before.
	    encacheOIDForInit(oid);
	    setOTESize(oid,size);
	    setOTEDataFileOffset(oid, DATA_OFFSET_UNALLOCATED);
	    setOTEPreviousDataFileOffset(oid,0);
	    setOTETransactionNumber(oid,transaction);
	    setOTEAFT(oid,AFTypeCode);
	}
    //
    // OTE Type interface
    //
	void
	setOTEType(int oid, int OTEType)
	{
	  // We do the &~OTE_TYPE_MASK to reset the field before writing to it
	    setContents(oid,OTE_TYPE_BYTE,(byte)((getContents(oid,OTE_TYPE_BYTE) & ~OTE_TYPE_MASK) + (OTEType << OTE_TYPE_SHIFT)));
	    noteModified(oid);
	}

    //
    // OTE Reference Seen interface
    //
	void
	setOTEReferenceSeen(int oid, int value)
	{
	    // The value must be 0 or 1. The new bit is added, not or-ed, so a larger value would spill
	    // into the neighbouring bits. The same rule holds for setOTESwept.
	    setContents(oid,REFERENCE_SEEN_BYTE,(byte)((getContents(oid,REFERENCE_SEEN_BYTE) & ~(REFERENCE_SEEN_MASK << REFERENCE_SEEN_SHIFT)) + (value << REFERENCE_SEEN_SHIFT)));
	    noteModified(oid);
	}


    //
    // OTE Swept interface
    //
	void
	setOTESwept(int oid, int value)
	{
	    setContents(oid,SWEPT_BYTE,(byte)((getContents(oid,SWEPT_BYTE) & ~(SWEPT_MASK << SWEPT_SHIFT)) + (value << SWEPT_SHIFT)));
	    noteModified(oid);
	}


    //
    // Size interface
    //
	void
	setOTESize(int oid, int size)
	{
	    int sector = SIZE_BYTE;
	    setContents(oid, sector++, (byte)(size >>> 16));
	    setContents(oid, sector++, (byte)(size >>> 8));
	    setContents(oid, sector,	  (byte)size        );
	    noteModified(oid);
	}
    
    //
    // DF Offset interface
    //
	void
	setOTEDataFileOffset(int oid, int offset)
	{
	    setContentsAsInt(oid, DATA_FILE_OFFSET_BYTE,   offset );
	    noteModified(oid);
	}
    
    //
    // Transaction Number interface
    //
	void
	setOTETransactionNumber(int oid, int transactionNumber)
	{
	    setContentsAsInt(oid, TRANSACTION_NUMBER_BYTE,  transactionNumber );
	    noteModified(oid);
	}


    //
    // PDFOffset interface
    //
	void
	setOTEPreviousDataFileOffset(int oid, int offset)
	{
	  setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE,  offset  );
	  noteModified(oid);
	}

	// Stores the AFT code with the low bit set in place of the PDF offset.
	// No noteModified here: it is only called from initOTE, whose other
	// setters already note the entry.
	void
	setOTEAFT(int oid, int AFTypeCode)
	{
	    // For example, AFT code 121 is stored as 243, and getOTEAFT shifts it back to 121. The
	    // code stays here until a write records a previous offset in the field. After that,
	    // getObjRef reads the type code from the data file instead.
	    setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE, (AFTypeCode * 2) + 1);
	}
    }


  //-----------------------------------------------------------------------
  /**	The freemap file, which records the allocation of the data file.
	*/
    class CachedFreemap extends CachedRandomAccessFile {

	private Allocator dataAllocator;
	final int FREEMAP_HEADER_SIZE = 512;

	final int PAGE_SIZE = 4096;
	/**
	 * These bounds are 3584 and 8704 bytes.
	 */
	final int FORCE_ALIGNMENT_LOWER = 7*PAGE_SIZE/8;
	final int FORCE_ALIGNMENT_UPPER = 17*PAGE_SIZE/8;

	boolean openReadOnly = false;
    
	CachedFreemap( String name, String mode, File f )
	    throws IOException
	{
	    super(name,mode,f,false, false);
	    if (mode.equals("r")) {
	      openReadOnly = true;
	    }
	    dataAllocator = new Allocator(1024,DEFAULT_CHUNK_SIZE,false, this);
	}

	void
	resync()
	{
	    try {
		dataAllocator = new Allocator(1024,DEFAULT_CHUNK_SIZE,false, this);
		readHeader(freemapPathname);
	    } catch ( IOException e ) {
		throw new FatalInternalException("IOException: "+e+" while resyncing freemap.");
	    }
	}
    
	void
	getCounters(Properties table, boolean zero)
	{
	    super.getCounters(table,zero);
	    dataAllocator.getCounters(table,zero);
	}
    
	// sizes around one page are aligned on a page boundary
	private int
	goodAlignment( int size )
	{
	    // For example, size 4000 gets page alignment 4096. Size 9000 gets 0, which leaves the
	    // choice to the allocator.
	    if ( ( FORCE_ALIGNMENT_LOWER <= size ) && ( size < FORCE_ALIGNMENT_UPPER ) )
		return PAGE_SIZE;
	    else
		return 0;
	}
    
    
	int alloc(int size, int alignmentSize)
	{
	    // An explicit alignment from the caller overrides the size-based rule.
	    return dataAllocator.alloc(size,alignmentSize == 0 ? goodAlignment(size) : alignmentSize);
	}
    
	void allocAt(int offset, int length)
	{
	    dataAllocator.allocAt(offset,length);
	}


	void free(int offset, int length)
	{
	    dataAllocator.free(offset,length);
	}


	void freeAll(int dataFileSize)
	{
	    dataAllocator.freeAll(dataFileSize);
	}
    
    
	int
	getSize()
	{
	    return dataAllocator.getSize();
	}
    
	private boolean
	checkFree(int offset, int size)
	{
	    return dataAllocator.checkFree(offset,size);
	}
    
	private void
	flushFreemapBuffer()
	{
	    if (dataAllocator != null) 
		dataAllocator.flushBuffer();
	}


	public void
	close(Session session) throws IOException
	{
	  if ( dataAllocator != null )
	      dataAllocator.close();
	  super.close(session);
	}
    
    
	void begin()
	{
	    dataAllocator.begin();
	}


	void abort()
	{
	    dataAllocator.abort();
	}
    


  //-----------------------------------------------------------------------
      /**	Read the header in from the freemap file
	@returns true if the freemap needs recovery
	*/
    boolean
    readHeader( String pathname )
        throws IOException
    {
      synchronized (scraf) {
	try {
	    seek( 0 );
	    byte[] buffer = new byte[FREEMAP_VERIFIER_BYTES.length];
	    if ( read(buffer) != FREEMAP_VERIFIER_BYTES.length || !compareBytes(buffer, FREEMAP_VERIFIER_BYTES) ) {
		throw new DatabaseFormatException("The file "+pathname+" is not a valid freemap file");
	    }
    
	    // A freemap that belongs to a different database ID, or is cut short, is reported as
	    // needing recovery rather than as a format error.
	    int idCheck = readInt();
	    if ( idCheck != databaseID )
		return true;
    
	    dataAllocator.nChunks           = readInt();
	    dataAllocator.nAllocatedChunks  = readInt();
	    int freemapSize          = dataAllocator.freemapLength = readInt();
	    int freespaceIndexSize   = dataAllocator.freespaceIndexLength = readInt();
	    dataAllocator.regionRover       = readInt();
    
	    // The freespace index lies after the 512 byte header and the bitmap.
	    seek(FREEMAP_HEADER_SIZE+freemapSize);
	    int[] ranges = new int[freespaceIndexSize];
	    for (int range = 0; range < freespaceIndexSize; range++) {
		// The index is stored as complemented shorts. For example, a stored 0xFFFE reads as 1.
		ranges[range] = 0xFFFF & ~readShort();
	    }
	    dataAllocator.freespaceIndex = ranges;
    
	} catch ( EOFException e ) {
	    return true;
	}

	return false;
      }
    }
    
    
  //-----------------------------------------------------------------------
      /**	Write the header and the freespace index out to the freemap file
	@param pad	Pad the contents of the header to its full size
			This is used when creating the database.
	*/
    protected void
    writeHeader( boolean pad )
	   throws IOException
    {
	int freemapSize = dataAllocator.freemapLength;
	int freespaceIndexSize  = dataAllocator.freespaceIndexLength;
	// The allocator's buffered bitmap bytes reach the file before the header that describes them.
	flushFreemapBuffer();
	buffer.reset();
	buffer.write(FREEMAP_VERIFIER_BYTES);
	buffer.writeInt(databaseID);
    
	buffer.writeInt( dataAllocator.nChunks             );
	buffer.writeInt( dataAllocator.nAllocatedChunks    );
	buffer.writeInt( freemapSize     );
	buffer.writeInt( freespaceIndexSize      );
	buffer.writeInt( dataAllocator.regionRover         );
    
	// Pad the header if requested (used just at creation time)
	if ( pad )
	    for ( long zero = FREEMAP_HEADER_SIZE - buffer.size(); zero-- > 0; )
		buffer.writeByte(0);
    
	seek( 0 );
	write(buffer.getBytes(),0,buffer.size());
    
	// The freespace index follows the bitmap, which starts after the 512 byte header. The header
	// itself is 42 bytes (18+4+5*4), so padding adds 470.
	int freemapFinishOffset = freemapSize+FREEMAP_HEADER_SIZE;
	seek( freemapFinishOffset );
    
	// Write out the freespace index as complemented shorts
	int[] ranges = dataAllocator.freespaceIndex;
	buffer.reset();
	for (int range = 0; range < freespaceIndexSize; range++) {
	    // Each range is complemented when stored, for example 1 becomes 0xFFFE, matching
	    // readHeader.
	    buffer.writeShort((short)(~ranges[range]));
	}
	write(buffer.getBytes(),0,buffer.size());
    }

    }
    

  //-----------------------------------------------------------------------
  /**	Create a freemap for the given file.
  */
    public static CachedFreemap 
    makeCachedFreemap(String name) 
    {
	try {
	    // A separate ObjectTable serves as the outer instance. Its constructor also applies the
	    // release expiry check.
	    ObjectTable OTT = new ObjectTable();
	    return OTT.new CachedFreemap(name,"rw",new File(name));
	} catch (IOException e) {
	    throw new FatalInternalException("couldn't make CachedFreemap");
	}
    }

    public boolean hasLock(Session session) {
	return OTFile.hasLock(session);
    }
}
