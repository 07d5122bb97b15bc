package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The organizational unit of objects in ObjectStore.  A database is created with
 * {@link com.zenvenix.Database#create(String, int) create()} and opened with
 * {@link com.zenvenix.Database#open(String, int) open()}.
 *
 * A database has a schema database, which may be the database itself.  Types are installed with
 * {@link com.zenvenix.Database#installTypes(PersistentTypeSummary)}, and the schema database is set with
 * {@link com.zenvenix.Database#setSchemaDatabase(Database)}.
 *
 * @see com.zenvenix.Session
 */

public abstract class Database extends Placement implements ObjectStoreConstants {

    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! File permission bits, used when creating a database.
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /**
     * Owner read permission
     * @see #create
     */
    public static final int ownerRead   = 0400;

    /**
     * Owner write permission
     * @see #create
     */
    public static final int ownerWrite  = 0200;

    /**
     * Owner execute permission
     * @see #create
     */
    public static final int ownerExecute= 0100;

    /**
     * Group read permission
     * @see #create
     */
    public static final int groupRead   = 0040;

    /**
     * Group write permission
     * @see #create
     */
    public static final int groupWrite  = 0020;

    /**
     * Group execute permission
     * @see #create
     */
    public static final int groupExecute= 0010;

    /**
     * Other read permission
     * @see #create
     */
    public static final int otherRead   = 0004;

    /**
     * Other write permission
     * @see #create
     */
    public static final int otherWrite  = 0002;

    /**
     * Other execute permission
     * @see #create
     */
    public static final int otherExecute= 0001;

    /**
     * Read permission for all classes of users (owner, group, and other)
     * @see #create
     */
    public static final int allRead = ownerRead | groupRead | otherRead;

    /**
     * Write permission for all classes of users (owner, group, and other)
     * @see #create
     */
    public static final int allWrite = ownerWrite | groupWrite | otherWrite;

    /**
     * Execute permission for all classes of users (owner, group, and other)
     * @see #create
     */
    public static final int allExecute = ownerExecute | groupExecute | otherExecute;


    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! The open* constants specify the mode in which a database is opened.
    //-----------------------------------------------------------------------------------------------------------------------------------------


    protected static final int notOpen = 0;

    /**
     * Open the database for update.
     * @see #open
     */
    public static final int openUpdate = 7;

    /**
     * Open the database and only allow reading of objects
     * @see #open
     */
    public static final int openReadOnly = 6;

    /**
     * Open the database for update using MVCC.
     * @see #open
     */
    public static final int openMVCC = 3;

    //-----------------------------------------------------------------------------------------------------------------------------------------
    //! Database creation/open factory methods
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /**
     * Creates a new database whose pathname is specified by the <code>path</code> argument.
     *
     * @param path      The pathname of the database to be created.
     * @param mode      The creation mode.
     */
    public static Database create(String path, int mode) {
	// Hands off to the implementation class without a permission mask. The three- and
	// four-argument forms below are the ones that take permissions.
	return com.zenvenix.imp.Database.create(path, mode);
    }

    /**
     * Creates a new database whose pathname is specified by the <code>path</code> argument as if
     * <code>Database.create(path, mode, permissions, null)</code> had been called.
     *
     * @param path      The pathname of the database to be created.
     */
    public static Database create(String path, int mode, int permissions) {
        // Same as the four-argument form with null options. Permissions are an octal mask made by
        // OR-ing the bit constants above. For example, ownerRead | ownerWrite | groupRead gives
        // 0640, and allRead alone gives 0444 (decimal 292).
        return com.zenvenix.imp.Database.create(path, mode, permissions, null);
    }

    /**
     * <P>Creates a new database whose pathname is specified by the <code>path</code> argument
     * and whose file protection modes are specified by <code>permissions</code>.</P>
     * @param permissions      A file protection mode specifying the access rights to be assigned to the database,
     *                         built from the permission bit constants of this class.
     */
    public static Database create(String path, int mode, int permissions, Database options) {
        // Every create overload ends here in the implementation class. The options database is
        // passed through unchanged, and the three-argument form shows that null is an accepted
        // value for it.
        return com.zenvenix.imp.Database.create(path, mode, permissions, options);
    }

    /**
     * Opens and returns a database whose pathname is stored in the <code>path</code> argument.
     * @param mode      The mode in which the database should be opened.
     */
    public static Database open(String path, int mode) {
        // This static open takes a path and is separate from the abstract instance open(int),
        // which works on a handle already in hand. The mode is one of openUpdate, openReadOnly or
        // openMVCC.
        return com.zenvenix.imp.Database.open(path, mode);
    }

    /**
     * Opens the database for the current Session so it can be accessed.
     * @param mode      The mode in which the database should be opened.
     */
    public abstract Database open(int mode);

    /**
     * Returns true if the database is open.
     */
    public abstract boolean isOpen();

    /**
     * Closes the database for the current Session.
     */
    public abstract void close();

    /**
     * Closes the database for the current Session.
     */
    public abstract void close(boolean commitAllTx);

    /**
     * Destroys the database.
     */
    public abstract void destroy();

    /**
     * Database information retrieval method: Get database path.
     */
    public abstract String getPath();

    /**
     * Database information retrieval method: Get the size of the database in bytes.
     */
    public abstract long getSizeInBytes();

    /**
     * Database information retrieval method: Get the database open mode.
     * @return          The mode in which this database was opened.
     */
    public abstract int getOpenMode();

    /**
     * Get a database root.
     *
     * This operation retrieves the object associated with a database root by specifying the root&#46;s name.
     * @param rootName  The name of the root that is to be looked up in this database.
     */
    public abstract Object getRoot(String rootName);

    /**
     * @see #getRoot
     */
    public abstract void setRoot(String rootName, Object anObject);

    /**
     * @see #getRoot
     */
    public abstract void createRoot(String rootName, Object anObject);

    /**
     * Remove a root from the databases roots.
     * @param rootName The name of the root to destroy
     */
    public abstract void destroyRoot(String rootName);

    public abstract DatabaseRootEnumeration getRoots();

    /**
     * Create a new segment.
     * @see Segment
     */
    public abstract Segment createSegment();

    /**
     * Retrieves a specific segment.
     * @param id The id of the segment to access.
     */
    public abstract Segment getSegment(int id);

    /**
     * Get the default segment.
     */
    public abstract Segment getDefaultSegment();

    /**
     * Specify the default segment
     * @param segment The segment to use as the default
     */
    public abstract void setDefaultSegment(Segment segment);

    public abstract DatabaseSegmentEnumeration getSegments();

    /**
     * This operation returns the database handle associated with the specified object.
     * @param object the object whose database is to be returned. If this parameter is null a null argument exception is thrown.
     */
    public static Database of(Object object) {
	// The null check comes first, so the ObjectManager lookup is never reached with a null object.
	if (object == null)
	    Utilities.throwNullArgumentException("Database", "of", "object");
	return ObjectManager.databaseOf(object);
    }

    /**
     * The timeout is in milliseconds. lockType is passed on without being checked at this level.
     */
    public abstract void acquireLock(int lockType, int timeoutMilliseconds);

    /**
     * This operation creates an affiliation link between two databases.
     */
    public abstract void affiliate(Database affiliatedDb, boolean deferFlag);

    public abstract Iterator getAffiliatedDatabases();

    /**
     * This operation is used to verify the database. It returns true if the database is correct and false otherwise.
     * @param stream A print stream receiving information about failures and other informative messages.
     */
    public abstract boolean check(PrintStream stream);

    /**
     * This operation is used to show the database.  The prefix is not used.
     * @param prefix The prefix, ignored
     * @param stream The stream to write to
     * @param dynamicFlag If specified the contents of the database will be included in the output.
     * @param statisticsFlag If specified statistics about the database will be included in the output.
    */
    public void showDB(String prefix,
		       PrintStream stream,
		       boolean dynamicFlag,
		       boolean statisticsFlag) {
	// The prefix is dropped here, so showDB and the three-argument show give the same output for
	// the same flags.
	show(stream, dynamicFlag, statisticsFlag);
    }

    /**
     * This operation is used to show the database.  
     * @param stream The stream to write to
     * @param dynamicFlag If specified the contents of the database will be included in the output.
     * @param statisticsFlag If specified statistics about the database will be included in the output.
     */
    public void show(PrintStream stream,
		     boolean dynamicFlag,
		     boolean statisticsFlag) {
	// Passes a null Query filter. The overloads below take a filter when only part of the contents
	// should be shown.
	show(stream, dynamicFlag, statisticsFlag, null);
    }

    /**
     * @see #show(PrintStream, boolean, boolean)
     */
    public abstract void show(PrintStream stream,
			      boolean dynamicFlag,
			      boolean statisticsFlag,
			      Query filter);

    /**
     * @see #show(PrintStream, boolean, boolean)
     */
    public abstract void show(PrintStream stream,
			      int firstSegmentIndex,
			      int lastSegmentIndex,
			      boolean dynamicFlag,
			      boolean statisticsFlag,
			      Query filter);

    public abstract Properties GC();

    public abstract Properties GC(Properties parms);

    // -----------------------------------------------------------------
    // Schema information and type loading

    public abstract void installTypes(PersistentTypeSummary mappingSummary);

    public abstract void loadTypes(String[] classNames, boolean exactnessRequired);

    /**
     * This method updates the schema of the database to reflect the types defined in the mapping summary.
     * @param className The name of a type to use in looking up the specified schema database.
     * @param schemaPath The path to the schema database to use.
     * @param mappingSummary The mapping summary containing information about the classes being evolved into the database's schema.
     */
    public static void evolveSchema(String className, String schemaPath, PersistentTypeSummary mappingSummary) {
	// Wraps the single class name in a one-element array, so both overloads reach the same
	// implementation method.
	com.zenvenix.imp.Database.evolveSchema(new String[] {
	    className
	    }, schemaPath, mappingSummary);
    }

    /**
     * @param classNames The names of types to use in looking up the specified schema database.
     * @param schemaPath The path to the schema database to use.
     * @param mappingSummary The mapping summary containing information about the classes being evolved into the database's schema.
     */
    public static void evolveSchema(String[] classNames, String schemaPath, PersistentTypeSummary mappingSummary) {
	// classNames, schemaPath and mappingSummary are passed through unchanged, with no null check
	// at this level.
	com.zenvenix.imp.Database.evolveSchema(classNames, schemaPath, mappingSummary);
    }

    public abstract String getHostName();

    /**
     * Answers which database is used for the schema definitions, this may be "this" database.
     */
    public abstract Database getSchemaDatabase();

    /**
     * Tells which database serves as the schema for this database.
     * @param database The database to use as a schema database.
     */
    public abstract void setSchemaDatabase(Database database);

    /**
     * Re-get the database schema if changed
     */
    public abstract void resync();

    /**
     * Every Database reports that it uses the default cluster. A subclass must override this again
     * to answer otherwise.
     */
    @Override
    public boolean usesDefaultCluster() {
	return true;
    }

    /**
     * Protected, so only subclasses can be instantiated. Callers obtain instances from create,
     * open and of.
     */
    protected Database() {}
}
