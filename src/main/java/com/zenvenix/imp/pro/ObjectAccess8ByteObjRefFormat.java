package com.zenvenix.imp.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;

/**
 *  This class provides direct access to object data, in which references
 *  are stored in memory in the same physical format in which they appear
 *  in the table file.
 */


/* IN SERVER */
final public class ObjectAccess8ByteObjRefFormat extends ObjectAccess
{
  /* Byte offset, mask, and shift from the start of the Object Reference to
   * the page number
   *
   * OO This OID-related stuff should go into OT
   */
  private final static int    OIDOffset = 0;
  /**
   * A normal reference is 8 bytes: the 3-byte location in bytes 0..2, the 3-byte type code in
   * bytes 3..5 and the 2-byte element count in bytes 6..7.
   */
  private final static int    OIDMask = 0x00FFFFFF; // 3 bytes
  private final static int    OIDShift = 8;

  /* Byte offset, mask, and shift from the start of the Object Reference to
   * the typeCode.
   * This applies to typical object references and so excludes
   * immediate strings and immediate special values.
   */
  private final static int    typeCodeOffset = 3;
  private final static int    typeCodeMask = 0x00FFFFFF;
  private final static int    typeCodeShift = 8;

  /* This is set (MSBit) for immediate strings.
   */
  private final static int    immStringFlagOffset = 4;
  private final static int    immStringFlagMask = 0x80;


  /* This applies only to (non-strings) immediate values/references.
   *
   */
  private final static int    immTypeCodeOffset = 3;
  private final static int    immTypeCodeMask = 0x000000FF;

  /* Byte offset, mask, and shift from the start of the Object Reference to
   * the array size count.
   */
  private final static int    countOffset = 6;
  private final static int    countMask = 0xFFFF;
  private final static int    countShift = 0;
  private final static int    countMax = 0xFFFF;

  /* Byte offset (from the start of the object reference) to the immediate
   * value of strings, numbers, and the special immediate objects
   * When decoding, implicit conversions must be performed to the specific
   * data type, so that sign extension and loss of precission work correctly.
   * This is the start of the 4 byte int/float/String type
   */
  private final static int immValueOffset = 4;
  /**
   * immValueWidth is 8 - 4 = 4, so immediate values occupy bytes 4..7.
   */
  private final static byte proReferenceSize = 8;
  private final static int immValueWidth = proReferenceSize - immValueOffset;

  /* Offsets from the start of a immediately encoded primitive reference to
   * the lexically least byte of the encoded data for that type.
   * These can be computed by the following expr:
   *
   *    immRefTypeOffset + (sizeof(type) - 1)
   *
   * sizeof(type) is dependent on the sizes of the primitives
   */
  private final static int immRefByteOffset = immValueOffset + immValueWidth - 1;
  /**
   * With a width of 4, byte and boolean sit at offset 7, short and char at 6, and int and float at
   * 4.
   */
  private final static int immRefShortOffset = immValueOffset + immValueWidth - 2;
  private final static int immRefCharOffset = immRefShortOffset;
  private final static int immRefIntOffset = immValueOffset;  // by definition
  private final static int immRefLongOffset = 0; // no longs
  private final static int immRefFloatOffset = immValueOffset; // by definition
  private final static int immRefDoubleOffset = 0; // no doubles
  private final static int immRefBooleanOffset = immRefByteOffset;
  /**
   * 4 * 2 = 8 characters, one per byte of the reference.
   */
  private final static int MAX_IMM_STRING_LENGTH = immValueWidth*2;


  /**
   * Shared decode buffer reused on every call; new String copies the characters out of it.
   */
  final char[] stringBuffer = new char[MAX_IMM_STRING_LENGTH];

  Server sv;					// shortcut

  byte[] typeSizes;				// from type code to data size

  ObjectTable objectTable;


  /* if ever become immutable, override clone, too */

  ObjectAccess8ByteObjRefFormat(Server s)
  {
    super(s, true);
    sv = s;				// shortcut
    referenceSize = 8;
    // Indexed by the type code character. 'n' (110) is the largest index, hence 111 entries. Codes
    // not listed map to 0.
    typeSizes = new byte[111];
    typeSizes['S'] = referenceSize;
    typeSizes['T'] = referenceSize;
    typeSizes['O'] = referenceSize;
    typeSizes['P'] = referenceSize;
    typeSizes['W'] = referenceSize;
    typeSizes['['] = referenceSize;
    typeSizes['U'] = referenceSize;
    typeSizes['L'] = 4;
    typeSizes['b'] = 1;
    typeSizes['d'] = 2;
    typeSizes['f'] = 4;
    typeSizes['h'] = 8;
    typeSizes['k'] = 1;
    typeSizes['l'] = 2;
    typeSizes['m'] = 4;
    typeSizes['n'] = 8;
  }

  public void setObjectTable(ObjectTable table)
  {
    objectTable = table;
  }


  /*******************************************************************
   *			BASIC ENCODING/DECODING
   *******************************************************************
   */

  // ALL: guaranteed: called with a normal Object Reference

  public int decodeObjRefLocation(final byte[] ref, final int offset)
  {
    // ok cast because there are only bottom 3 bytes
    // NB: This is not the same as the mask and shift, which are for the 4
    // byte Object Reference
    return decode3ByteInt(ref, offset + OIDOffset)&OIDMask;
  }


  public int decodeObjRefDatabaseId(final byte[] ref, final int offset)
  {
    // The reference holds no database id, so ref is ignored and the current database's id is
    // returned.
    return sv.currentDatabase.getDatabaseId();
  }


  // Pro has only the one segment
  //
  public int decodeObjRefSegmentId(final byte[] ref, final int offset)
  {
    return com.zenvenix.imp.pro.Segment.THE_SEGMENT_ID;
  }

  // Pro has only the default cluster
  //
  public int decodeObjRefClusterId(final byte[] ref, final int offset)
  {
    return 0;
  }


  // For now, encode null as all bits set in the first 4 bytes.

  public boolean isNull(byte[] ref, final int offset)
  {
    // Each byte is sign-extended to int before the AND, so the result is 0xFFFFFFFF (-1) only when
    // all four bytes are 0xFF. Bytes 4..7 are not examined.
    return ((ref[offset]&ref[offset+1]&ref[offset+2]&ref[offset+3]) == 0xFFFFFFFF);
  }

  // Without all the checks.
  static boolean isObject(int ioffset)
  {
    // 0x00FFFFFF is what the location of a null reference decodes to after OIDMask.
    return (ioffset != 0x00FFFFFF);
  }


  /* Immediate strings are flagged by the top bit of byte 4; other immediate
   * values have three 0xFF bytes followed by a non-0xFF type code byte.
   */
  public boolean isImmediateObject(final byte[] bytes, final int refOffset)
  {
    // A normal reference must keep this bit of byte 4 clear, or it is read as an immediate string.
    if ((bytes[refOffset + immStringFlagOffset] & immStringFlagMask) != 0)
      return true;
    // Uses the same sign-extension test as isNull, but byte 3 must differ from 0xFF. That type
    // code byte is what separates an immediate value from null.
    return ((bytes[refOffset] & bytes[refOffset + 1])==0xFFFFFFFF) &&
    (bytes[refOffset + 2] == 0xFFFFFFFF)  &&
    (bytes[refOffset + 3] != 0xFFFFFFFF);
  }


  public boolean isImmediateString(final byte[] ref, final int offset)
  {
    // Is not null and the string flag is set

//
//  NOTE: The assumption here is that the higher 5 bytes of a string are not FF.
//	  Otherwise one would check all 8 bytes to take care of the null imm.
//
//	  But there is a problem - there is no string termination if the string
//	  takes up all 8 bytes!!
//

    return ((ref[offset] & ref[offset+1] & ref[offset+2])!=0xFFFFFFFF) &&
    ((ref[offset+4] & 0x80)!=0);
  }


  public int decodeObjRefArrayElementCount(final byte[] ref, final int offset)
  {
    // encodeObjRef stores counts above 0xFFFF as 0xFFFF, so 0xFFFF means the real count must be
    // read from the object table.
    final int ret = ((decodeShort(ref, offset + countOffset)
		      >>> countShift)&countMask);

    // if s[o].ct is 0xFFFF then the element cound must be fetched
    // from the object

    if (ret == 0xFFFF) {
      return objectTable.getArrayElementCount(decodeObjRefLocation(ref, offset),
					      decodeObjRefTypeCode(1, ref, offset));
    }
    return ret;
  }



  // This is used to decode classes, enums, CLs, ops, and primitive types
  // ALL: guaranteed: called with imm or normal Object Reference
  //
  public int decodeObjRefTypeCode(final int refPart,
						  final byte[] ref, final int offset)
  {
    // Immediate values keep a 1-byte type code at byte 3. Normal references keep a 3-byte code at
    // bytes 3..5.
    return isImmediateObject(ref, offset)
	      ? decodeByte(ref, offset + immTypeCodeOffset) & immTypeCodeMask
	      : decode3ByteInt(ref, offset + typeCodeOffset) & typeCodeMask;
  }


  /* IMMEDIATE PRIMITIVE REFERENCES */

  public byte decodeImmByteRef(final byte[] bytes, final int offset)
  {
    return decodeByte(bytes, offset + immRefByteOffset);
  }

  public char decodeImmCharRef(final byte[] bytes, final int offset)
  {
    return decodeChar(bytes, offset + immRefCharOffset);
  }

  public short decodeImmShortRef(final byte[] bytes, final int offset)
  {
    // get the lower 2 bytes
    return decodeShort(bytes, offset + immRefShortOffset);
  }

  public int decodeImmIntegerRef(final byte[] bytes, final int offset)
  {
    // Keep the sign intact!
    return decodeInt(bytes, offset + immRefIntOffset);
  }

  /* The Long must be stored in the Imm. Ary. */

  public long decodeImmLongRef(final byte[] ary, final int offset)
  {
    // Returns normally only when ary is null, because longs are never stored immediately.
    if (ary!=null)		// dont care anyway...
      throw new com.zenvenix.FatalInternalException("Long immediate values are impossible.");
    return 0;
  }

  public float decodeImmFloatRef(final byte[] bytes, final int offset)
  {
    return decodeFloat(bytes, offset + immRefFloatOffset);
  }

  public double decodeImmDoubleRef(final byte[] ary, final int offset)
  {
    // The Double must be stored in the Immediate Array
    if (ary!=null) // dont care anyway...
      throw new com.zenvenix.FatalInternalException("Double immediate values are impossible.");

    return 0;
  }


  public boolean decodeImmBooleanRef(final byte[] bytes, final int offset)
  {
    return decodeBoolean(bytes, offset + immRefBooleanOffset);
  }


  // This is for String reference types only.
  //
  protected boolean isImmRefEncodable(String value)
  {
    // The cases fall through on purpose: a string of length n checks characters n-1 down to 0.
    // Each character is stored plus one, and these limits keep the stored byte in 1..0xFE, so it
    // never becomes the 0 terminator or 0xFF. The empty string always fits; more than 8 characters
    // never does.
    switch (value.length()) {
    case 0:
          return true;
      // no more than one bit top
    case 8:
      // The eighth character lands in byte 4, which shares the string flag bit, so its stored
      // value must fit in 7 bits.
      if (value.charAt(7) >= 0x7F)
	  return false;
    case 7:
      if (value.charAt(6) >= 0xFE)
	  return false;
    case 6:
      if (value.charAt(5) >= 0xFE)
	  return false;
    case 5:
      if (value.charAt(4) >= 0xFE)
	  return false;
    case 4:
      if (value.charAt(3) >= 0xFE)
	  return false;
    case 3:
      if (value.charAt(2) >= 0xFE)
	  return false;
    case 2:
      if (value.charAt(1) >= 0xFE)
	  return false;
    case 1:
	  if (value.charAt(0) >= 0xFE)
	      return false;
          return true;
    default:
	  return false;
    }
  }

  protected boolean isImmRefEncodable(int tc)
  {
    return ( (tc >= 1 && tc <= 6) ||
	     (tc >= 11 && tc <= 13) );
   }



	/* Unchecked
	 */
  public void encodeImmByteRef(final byte[] ary, final int offset, final byte value)
    {
    // Writes over bytes 0..3 the 4-byte header that isImmediateObject recognizes; the value then
    // goes into bytes 4..7. The other encodeImm methods follow the same pattern, each with its own
    // header constant.
    encodeInt(ary, offset, -254);
    encodeByte(ary, offset + immRefByteOffset, value);
  }


  public void encodeImmCharRef(final byte[] ary, final int offset, final char value)
    {
    encodeInt(ary, offset, -244);
    encodeChar(ary, offset + immRefCharOffset, value);
  }


  public void encodeImmShortRef(final byte[] ary, final int offset, final short value)
    {
    encodeInt(ary, offset, -252);
    encodeShort(ary, offset + immRefShortOffset, value);
  }

  public void encodeImmIntegerRef(final byte[] ary, final int offset, final int value)
  {
    encodeInt(ary, offset, -250);
    encodeInt(ary, offset + immRefIntOffset, value);

  }


  public void encodeImmLongRef(final byte[] ary, final int offset, final long value)
    {
      // this long must be in the Immediate Array
      throw new com.zenvenix.FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
  }

  public void encodeImmFloatRef(final byte[] ary, final int offset, final float value)
    {
    encodeInt(ary, offset, -243);
    // immRefIntOffset equals immRefFloatOffset; both are 4.
    encodeFloat(ary, offset + immRefIntOffset, value);
  }

  public void encodeImmDoubleRef(final byte[] ary, final int offset, final double value)
    {
	// this double must be in the Immediate Array
	throw new com.zenvenix.FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
  }


  public void encodeImmBooleanRef(final byte[] ary, final int offset, boolean value)
  {
    encodeInt(ary, offset, -245);
    encodeBoolean(ary, offset + immRefBooleanOffset, value);
  }


  /* @status not called if string is too long.
   *	done
   */
  public String decodeImmStringRef(final byte[] ref, final int offset)
  {
    if (!isImmediateString(ref, offset))
	throw new FatalInternalException("Not an immediate string Ref");

    int i = 0;
    // Characters are read from bytes 5, 6, 7, then wrap to 0, 1, 2, 3, 4. Byte 4 comes last and
    // carries the string flag, which is masked off.
    int ri = immValueOffset+1;

    while(i < MAX_IMM_STRING_LENGTH) {
	// wrap around to the start of the reference

	if (ri == proReferenceSize)
	    ri = 0;

	byte nextByte = ref[offset + ri];

	if (ri == immValueOffset)
	    nextByte &= ~immStringFlagMask; // clear the string flag

	// Stored bytes are the character plus one, so 0 marks the end. An 8-character string has no
	// terminator and stops at the buffer limit.
	if (nextByte==0) // at end of string
	    break;
	// char has no sign bit, worry not sign extends
	stringBuffer[i] = (char)(0xFF & (nextByte-1));
	i++;
	ri++;
    }

    return new String(stringBuffer, 0, i);
  }


  // This correctly encodes imm strings terminated with \0
  //
  public void encodeImmStringRef(final byte[] ary, final int offset, String value)
    {
    // Precondition: value passed isImmRefEncodable(String). Bytes are written in the same 5, 6, 7,
    // 0..4 order the decoder reads them.
    int slen = value.length();

    // can assume string argument is short enough to get in...
    // zero terminate it if it hasn't filled up all bytes (onto OI)

    int ri = immValueOffset+1;
    int i = 0;
    while(i < slen) {
	// wrap around to the start of the reference

	if (ri == proReferenceSize)
	    ri = 0;

	encodeByte(ary, offset + ri, (byte)(value.charAt(i++)+(char)1));
	ri++;
    }

    // The terminator is written only for fewer than 8 characters; e.g. 3 characters fill bytes
    // 5..7 and the 0 lands in byte 0. The string flag is ORed in afterwards because byte 4 may
    // hold a character. Strings shorter than 3 never reach byte 0, so it is then zeroed, which
    // keeps bytes 0..2 from reading as the null pattern.
    if (slen<MAX_IMM_STRING_LENGTH) {

	if (ri == proReferenceSize)
	    ri = 0;

	encodeByte(ary, offset + ri, (byte)'\0');
    }

    // set the string flag
    ary[offset + immStringFlagOffset] |= immStringFlagMask;

    // The imm string reference must be such that it is not null
    if (slen < 3)
	encodeByte(ary, offset, (byte)0);
  }

  // Common internal encoding method
  //
  public void encodeObjRef(int dbId, final byte[] ref, final int offset, final ObjectReference ro)
  {
    encode3ByteInt( ref, offset+OIDOffset, ro.getLocation());
    int oiHeaderContents = ro.getAFTypeCode();
    encode3ByteInt( ref, offset+typeCodeOffset, oiHeaderContents);
    // Setting end of count

    int count = ro.getArrayElementCount();
    // Counts above 0xFFFF are clamped, and decodeObjRefArrayElementCount then asks the object
    // table for the real count.
    if (count > countMax)
      count = countMax;
    // The cast keeps the low 16 bits, so 0xFFFF decodes back unchanged through countMask.
    encodeShort(ref, offset + countOffset, (short)count); // drop sign
  }


  /**
   * Only bytes 3..5 change; the location and count stay as they were.
   */
  public void encodeObjRefTypeCode(int dummy, final byte[] ref,
						      final int offset,
						      int typeCode,
						      int dummy2)
  {

    // Set the type code.  Overwrites what's already there... be careful.

    encode3ByteInt( ref, offset+typeCodeOffset,  typeCode);
  }


  /**
   * Only bytes 0..3 are written; bytes 4..7 keep whatever they held.
   */
  public void encodeNull(final byte[] ref, final int offset)
  {
    // this is what isNull() looks for to determine null
    ref[offset] = ref[offset+1] = ref[offset+2] = ref[offset+3] = (byte)0xFF;
  }


  public boolean isEnumValue(final byte[] ref, final int offset)
  {
    // An enum value is a normal reference whose type code names an enum type in the stored schema.
    return !isNull(ref, offset) && !isImmediateObject(ref, offset)
      && sv.schemaManager.serverIsEnumType(decodeObjRefTypeCode(1, ref, offset));
  }

  /* For Enums, the OID field holds the enum constant's index and the
   * type code field holds the enum type.
   */

  public Enum decodeEnumValue(final int dummy, final byte[] ref, final int offset)
  {
    // Null is tested before decoding, since the null pattern also fills byte 3 of the type code.
    if (isNull(ref, offset))
	return null;

    int typeCode = decodeObjRefTypeCode(dummy, ref, offset);

    // For enums the location field holds the constant's index.
    int valueNumber = decode3ByteInt(ref, offset+OIDOffset);

    String name = sv.getEnumConstant(dummy, typeCode, valueNumber);

    Class enumClass = null;
    ClassInfo ci = sv.om.schemaManager.getClassInfo(typeCode);
    try {
        enumClass = ci.getClassDescriptor();
	return Enum.valueOf(enumClass, name);
    }
    catch (ClassNotFoundException e) {
      throw new FatalInternalException("Unable to get Class object for - " + ci);
    }
    catch (IllegalArgumentException e) {
        // Enum.valueOf throws IllegalArgumentException when the class has no constant of that
        // name; this reports it as a missing constant.
        throw new EnumConstantNotPresentException(enumClass, name);
    }
  }


  public void encodeEnumValue( /* IN arg */ final int dummy,
			       /* OUT args */ final byte[] refData,
			       final int offset, final Enum value)
  {
    if (value==null)
	encodeNull(refData, offset);

    else {

      Class enumClass = value.getDeclaringClass();
      int atc = sv.schemaManager.getEnumAFTypeCode(enumClass);

      // Only bytes 0..5 are written, and the count bytes are left unchanged.
      int valueNumber = sv.getEnumIndex(-1, value, atc);
      // unrolled object reference encoding
      encode3ByteInt(refData, offset+OIDOffset, valueNumber);
      encode3ByteInt(refData, offset+typeCodeOffset, atc);
    }
  }

  public int getGenericReferenceSize(String typeName)
  {
    // Every reference in this format is 8 bytes, whatever the type name.
    return 8;
  }

} // Object
