package com.zenvenix.imp;

import com.zenvenix.Placement;

/** <p>
 Interface for the various representations of references.
 These references point to objects in an optimized store.
 </p>
*/

public interface ObjectReference 
	{
	int hashCode();
	boolean equals(Object o);
	boolean equals(Placement placement, int location, int typeCode);
	int getAFTypeCode();
	int getArrayDimensions();
	int getArrayElementCount();
	Placement getPlacement();
	int getLocation();
	short getFlags();
	void setFlags( short flags );
	short getTxnIndex();
	void setTxnIndex( short txnIndex );
	void saveElement0( Object value );
	void restoreElement0( Object value );
	public boolean isNonDMA();

	interface Constants
		{
		/**
		 * Each flag is a distinct bit, so several can be combined in the short returned by
		 * getFlags.
		 */
		final int RB_BIT = 1; // read barrier
		final int WB_BIT = 2; // write barrier
		final int STALE_BIT = 4; // reference is stale
		final int DESTROYED_BIT = 8; // object has been destroyed
		final int NEW_BIT = 0x10;
		final int NEWLY_EXPORTED_BIT = 0x20;

		int HAS_EXPORTED_FORM_BIT = 0x40;

		int CACHED_BIT = 0x80;
		/**
		 * The highest transaction index is 255, which fits in the short used by getTxnIndex and
		 * setTxnIndex.
		 */
		final short MAX_TXN_INDEX = (short) 0xff;

		int SINGLETON_ARRAY_COUNT = -1;

		static final String nullOIDString = "<null>";
		}
	}
