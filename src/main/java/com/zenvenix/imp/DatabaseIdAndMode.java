package com.zenvenix.imp;

/** A mutable class that contains databaseId and openMode values,
  * with a constructor to set those values.  It also saves values
  * for major and minor version number.
  * It is used by generated interface classes when
  * creating objects.
  *
  */
public class DatabaseIdAndMode {

	/** The id of the database to which the object belongs.
	  */
	private int databaseId = -1;

	/** The open mode in which the database is open.
	  */
	private int openMode = -1;

	/** The database major version.
	  */
	private short majorVersion = -1;

	/** The database minor version.
	  */
	private short minorVersion = -1;

	/** Package-private constructor; instances are created within
	  * this package only.
	  */
	DatabaseIdAndMode() { }

	/** Sets the database id and open mode.
	  */
	public void set(int databaseId, int openMode) {
		// Until set is called, both getters return -1; the two values are stored together with no
		// check.
		this.databaseId = databaseId;
		this.openMode = openMode;
	}

	/** Save the major and minor version number for this database in
	  * this object.
	  */
	public void setVersion(short majorVersion, short minorVersion) {
		// Independent of set: if this is never called, both version getters return -1.
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/** Lets user find out what database ID is set, to create objects. */
	public int getDatabaseId() { return this.databaseId; }

	/** Lets user find out open mode of the database in which objects
	  * are created.
	  */
	public int getOpenMode() { return this.openMode; }

	/** Lets user find out what major version to stamp in the objects
	  * when they are created.
	  */
	public short getMajorVersion() { return this.majorVersion; }

	/** Lets user find out what minor version to stamp in the objects
	  * when they are created.
	  */
	public short getMinorVersion() { return this.minorVersion; }
}
