/*
 * Reads and writes 24-byte object references in a byte array, starting at an offset the caller
 * gives. Each reference is six 4-byte fields: location, cluster, segment, database id, type code
 * and array element count. A database id of -1 marks an immediate reference. Such a reference
 * holds a primitive or a short string in its first 8 bytes in place of a pointer, and its type
 * code tells which. isNull, isImmediateObject and isImmediateString read those fields to decide
 * which decode applies. The immChars buffer is shared by every string method, so each such call
 * overwrites what the previous one left in it.
 */
package com.zenvenix.imp.dbms;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * 
 * this is the 24 byte ObjectReference encoding version.
 */
 /* This class is used only by internal engine classes. It should not be used by
 *  applications.
 * @exclude 
 */

public final class ObjectAccess24ByteObjRefFormat extends ObjectAccess 
{
    //scratch buffer for immediate strings
    private final char[] immChars = new char[8];

    /**
     * Read once when the class loads; encodeImmStringRef writes this code and isImmediateString
     * compares against it.
     */
    private final static int stringTypeCode = Utilities.getStringTypeCode();

	/**
	 * Six 4-byte fields: the last one, the array element count, starts at offset 20 and so ends at
	 * 24.
	 */
	public final static byte dmssReferenceSize = 24;
    private static final int maxImmStringLength = 8;


    //def of the indexes for each of the Ref components
    private static final int locationOffset = 0;
    private static final int clusterOffset = 4;
    private static final int segmentOffset = 8;
    private static final int databaseOffset = 12;
    private static final int typeCodeWordOffset = 16;
    private static final int arrayElemCountOffset = 20;

    /**
     * Keeps the low 24 bits of the type-code word; for example a word of 0x01000006 decodes to 6.
     */
    private static final int typeCodeMask = 0x00FFFFFF;

    // Each of the immediate Ref representations have their value located
    // in a predefined byte range (offset), and of a specific width.
    private static final int immValueWidth = 8;
    /**
     * Offsets within bytes 0-7 of the reference, the range shared with the location and cluster
     * fields. Narrower values sit at its end: a byte or boolean at 7, a short or char at 6-7, an
     * int or float at 4-7, and a long, double or string fills 0-7.
     */
    private static final int immRefByteOffset = 7;
    private static final int immRefShortOffset  = 6;
    private static final int immRefCharOffset   = 6;
    private static final int immRefIntOffset    = 4;
    private static final int immRefLongOffset   = 0;
    private static final int immRefFloatOffset  = 4;
    private static final int immRefDoubleOffset = 0;
    private static final int immRefBooleanOffset = 7;
    private static final int immRefStringOffset = 0;


	public ObjectAccess24ByteObjRefFormat(Server server)
	{
		super(server, false);
		referenceSize = dmssReferenceSize;
	}

	public boolean decodeImmBooleanRef(byte[] data, int offset)
	{
	    return decodeBoolean(data,offset+immRefBooleanOffset);
	}
	
	public byte decodeImmByteRef(byte[] data, int offset)
	{
	    return decodeByte(data,offset+immRefByteOffset);
	}
	
	public char decodeImmCharRef(byte[] data, int offset)
	{
	    return decodeChar(data,offset+immRefCharOffset);
	}
	
	public double decodeImmDoubleRef(byte[] data, int offset)
	{
	    return decodeDouble(data,offset+immRefDoubleOffset);
	}

	public float decodeImmFloatRef(byte[] data, int offset)
	{
		return decodeFloat(data,offset+immRefFloatOffset);
	}

	public int decodeImmIntegerRef(byte[] data, int offset)
	{
	    //WARNING: this assumes an 8 byte value field in the Ref, split
	    //like [xxxx####]
		return decodeInt(data,offset+immValueWidth-immRefIntOffset);
	}

	public long decodeImmLongRef(byte[] data, int offset)
	{
	    return decodeLong(data,offset+immRefLongOffset);
	}

	public short decodeImmShortRef(byte[] data, int offset)
	{
	    return decodeShort(data,offset+immRefShortOffset);
	}

	public String decodeImmStringRef(byte[] data, int offset)
	{
	    // Only an immediate string has the layout read below, so any other reference throws.
	    if (isImmediateString(data,offset) == false)
	        throw new FatalInternalException("Not an immediate string Ref");
	    offset += immRefStringOffset;
	    int i;
	    // The length is the index of the first zero byte. "abc" stored as three bytes then 0 gives
	    // i = 3, while a string using all 8 bytes has no terminator and the loop ends with i = 8.
	    for (i = 0; i< maxImmStringLength; i++)
	    {
	      if (data[offset+i] == 0)
	          break;
	    }
	    return decodeString(data,offset,i,immChars);
	}

	public int decodeObjRefArrayElementCount(byte[] data, int offset)
	{
		return decodeInt(data,offset+arrayElemCountOffset);
	}

	public int decodeObjRefClusterId(byte[] data, int offset)
	{
		return decodeInt(data, offset+clusterOffset);
	}

	public int decodeObjRefDatabaseId(byte[] data, int offset)
	{
		return decodeInt(data, offset+databaseOffset);
	}

	public int decodeObjRefLocation(byte[] data, int offset)
	{
		return decodeInt(data, offset+locationOffset);
	}

	public int decodeObjRefSegmentId(byte[] data, int offset)
	{
		return decodeInt(data, offset+segmentOffset);
	}

	public int decodeObjRefTypeCode(int databaseId, byte[] data, int offset)
	{
		// databaseId is not used in this format.
		return decodeInt(data, offset+typeCodeWordOffset) & typeCodeMask;
	}

	public void encodeImmBooleanRef(byte[] targetData, int targetOffset, boolean value)
	{
		// Each immediate encoder writes database id -1, its type code, the value at its fixed
		// offset, location 0 and array count -1; the segment bytes are left as they were.
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 11);
		encodeBoolean(targetData, targetOffset+immRefBooleanOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmByteRef(byte[] targetData, int targetOffset, byte value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 2);
		encodeByte(targetData, targetOffset+immRefByteOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmCharRef(byte[] targetData, int targetOffset, char value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 12);
		encodeChar(targetData, targetOffset+immRefCharOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmDoubleRef(byte[] targetData, int targetOffset, double value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 14);
		// Location is not zeroed here, because the 8-byte value occupies bytes 0-7 and writing
		// location would replace half of it.
		encodeDouble(targetData, targetOffset+immRefDoubleOffset,value);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmFloatRef(byte[] targetData, int targetOffset, float value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 13);
		encodeFloat(targetData, targetOffset+immRefFloatOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmIntegerRef(byte[] targetData, int targetOffset, int value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 6);
		encodeInt(targetData,targetOffset+immRefIntOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmLongRef(byte[] targetData, int targetOffset, long value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 8);
		// As with doubles, the long fills bytes 0-7, so location is left alone.
		encodeLong(targetData, targetOffset+immRefLongOffset,value);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmShortRef(byte[] targetData, int targetOffset, short value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, 4);
		encodeShort(targetData, targetOffset+immRefShortOffset,value);
		encodeIntZero(targetData, targetOffset+locationOffset);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);
	}

	public void encodeImmStringRef(byte[] targetData, int targetOffset, String value)
	{
		encodeIntMinusOne(targetData, targetOffset+databaseOffset);
		encodeInt(targetData, targetOffset+typeCodeWordOffset, stringTypeCode);
 	    encodeIntMinusOne(targetData, targetOffset+arrayElemCountOffset);

		targetOffset += immRefStringOffset;
		int valueLength = value.length();
		// The value must already have passed isImmRefEncodable(String): immChars holds 8 chars, so
		// getChars throws for a longer string.
		value.getChars(0, valueLength, immChars, 0);
		int utf8Length = encodeString(targetData, targetOffset,immChars,valueLength);
		// A terminator is written only when the returned length is below targetOffset + 8; when
		// there is none, decodeImmStringRef stops at 8 bytes.
		if (utf8Length < targetOffset+maxImmStringLength)
		{
		  targetData[utf8Length] = 0;  //terminate the string
		}
	}

	public void encodeNull(byte[] data, int offset)
	{
		// A null has location 0, database id -1, type code 0 and array count -1, while cluster and
		// segment are not written. Because of the -1 database id, isImmediateObject also answers
		// true for a null, so isNull is the test that tells them apart.
		encodeIntZero(data,offset);
		encodeIntMinusOne(data,offset+databaseOffset);
		encodeIntZero(data,offset+typeCodeWordOffset);
 	    encodeIntMinusOne(data,offset+arrayElemCountOffset);
	}

	public void encodeObjRef(int databaseId, byte[] targetData, int targetOffset, ObjectReference objRef)
	{
		IPlacement placement = (IPlacement) objRef.getPlacement();
		encodeInt(targetData, targetOffset+databaseOffset, placement.getJcppDatabaseId());
		int segId = placement.getJcppSegmentId();
		encodeInt(targetData, targetOffset+segmentOffset, segId);
		int clusId = placement.getJcppClusterId();
		// Cluster id -2 is stored as -4 except in segment -3, the id Server.isTransient treats as
		// the transient segment. For example, segment 5 with cluster -2 writes -4, while segment
		// -3 keeps -2.
		if (segId != -3 && clusId == -2)
		  clusId = -4;
		encodeInt(targetData, targetOffset+clusterOffset, clusId);
		int l = objRef.getLocation();
		encodeInt(targetData, targetOffset+locationOffset, l);
	    // Written in full; decodeObjRefTypeCode masks the word to 24 bits when reading it back.
	    encodeInt(targetData, targetOffset+typeCodeWordOffset, objRef.getAFTypeCode());
 	    encodeInt(targetData, targetOffset+arrayElemCountOffset, objRef.getArrayElementCount());
	}

	public void encodeObjRefTypeCode(int databaseId, byte[] targetData, int targetOffset, int typeCode, int arrayCount)
	{
	    // Only the last 8 bytes change, so location, cluster, segment and database id survive a
	    // change of type.
	    encodeInt(targetData, targetOffset+typeCodeWordOffset, typeCode);
	    encodeInt(targetData, targetOffset+arrayElemCountOffset, arrayCount);
	}

	/**
	 * Enums are not yet supported in the sp engine, so no reference holds one.
	 */
	public boolean isEnumValue(byte[] data, int offset)
	{
	    return false;
	}

	public Enum decodeEnumValue(int databaseId, byte[] data, int offset)
	{
	    throw new FatalApplicationException("Enums are not yet supported in the sp engine");
	}

	public void encodeEnumValue(int databaseId, byte[] data, int offset, Enum value)
	{
	    throw new FatalApplicationException("Enums are not yet supported in the sp engine");
	}

	public boolean isImmRefEncodable(int afTypeCode)
	{
		// Accepts type codes 1-8 and 11-14. Every code the non-string immediate encoders write (2,
		// 4, 6, 8, 11, 12, 13, 14) lies in these ranges; strings are checked by the String
		// overload.
		return (afTypeCode >= 1 &&  afTypeCode <= 8)
		||(afTypeCode >= 11 &&  afTypeCode <= 14);
	}

	protected boolean isImmRefEncodable(String value)
	{
        int length = value.length();
        // Each char needs at least one UTF-8 byte, so more than 8 chars can never fit. This check
        // also keeps getChars within immChars.
        if (length > maxImmStringLength)
        {
            return false;
        }

        value.getChars(0, length, immChars, 0);
        // Counts UTF-8 bytes, not chars. Five chars of two bytes each give 10 and are rejected,
        // while eight ASCII chars give 8 and fit.
        int utf8Length = UTF8Length(immChars, length);
        return (utf8Length <= maxImmStringLength);
	}

	public boolean isImmediateObject(byte[] data, int offset)
	{
		return (decodeObjRefDatabaseId(data, offset) == -1);
	}

	public boolean isImmediateString(byte[] data, int offset)
	{
		// A database id of -1 alone marks any immediate, so the type code must also match the
		// string code.
		return (decodeObjRefDatabaseId(data, offset) == -1) && (decodeObjRefTypeCode(-1, data, offset) == stringTypeCode);
	}

	public boolean isNull(byte[] data, int offset)
	{
	     // Moves to byte 17 and ORs bytes 17-19 of the type-code word; encodeNull zeroes the whole
	     // word, so the result is 0. Sign extension of the bytes does not matter, since the OR is
	     // zero only when all three bytes are zero.
	     offset += typeCodeWordOffset+1;
	     int typeCodeHigh24Bits = (data[offset] | data[offset+1] | data[offset+2]);
	     return (typeCodeHigh24Bits == 0);
	}

	public static boolean isPeerPointer(byte[] data)
	{
		return false;
	}

}
