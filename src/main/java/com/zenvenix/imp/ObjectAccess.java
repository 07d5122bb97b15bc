package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

/**
 *
 * Abstract base class which encapsulates all low level knowledge of
 * the structure of Generic Object representations
 *
 */
public abstract class ObjectAccess implements TypeCodeConstants
{

	/**
	 * Encoded widths in bytes of each primitive in the big-endian layout used below. byteSize,
	 * being 1, also serves as the index step of one element in the array decode loops.
	 */
	public final static byte byteSize    = 1;
	public final static byte charSize    = 2;
	public final static byte shortSize   = 2;
	public final static byte intSize     = 4;
	public final static byte longSize    = 8;
	public final static byte floatSize   = 4;
	public final static byte doubleSize  = 8;
	public final static byte booleanSize = 1;
	/**
	 * A lazy reference is always read and written as one 4-byte int, so the two null markers below
	 * are compared against decodeInt at the same offset.
	 */
	public final static byte lazyReferenceSize = 4;

	/**
	 * Null value for lazy refs in the old format.
	 */
	private static final int oldNullLazyReference = Integer.MIN_VALUE;	// -2^31;

	/**
	 * Null value for local lazy refs.
	 */
	public static final int nullLocalLazyReference = -1;
	
	/** The size of an object reference */
	public byte referenceSize;

	/** Whether immediate <code>String</code>'s should be enabled for this
	 *  session.  The <code>.om</code> setting '<code>com.zenvenix.useImmediateStrings
	 *  </code>' will override this setting if present.
	 */
	private boolean sessionUsesImmediateStrings;

	// Interface to Server
	protected Server sv;

	protected ObjectAccess(
		Server         sv,
		boolean sessionUsesImmediateStrings)
	{
		// The om property, when set, overrides the argument. Boolean.valueOf yields true only for
		// "true" in any case, so any other property value turns immediate strings off.
		this.sessionUsesImmediateStrings = Boolean.valueOf(
			sv.om.getProperty("com.zenvenix.useImmediateStrings",
						 sessionUsesImmediateStrings ? "true" : "false")
			);
		// sv must be non-null, since the property lookup above already dereferences the parameter.
		this.sv = sv;
	}


	/** Decode the location part of an object reference. */
	public abstract int decodeObjRefLocation(byte[] rep, int offset);

	/** Decode the database part of an object reference. */
	public abstract int decodeObjRefDatabaseId(byte[] rep, int offset);

	/** Decode the segment part of an object reference. */
	public abstract int decodeObjRefSegmentId(byte[] rep, int offset);

	/** Decode the cluster part of an object reference. */
	public abstract int decodeObjRefClusterId(byte[] rep, int offset);

	/** Test whether an object reference is null or not */
	public abstract boolean isNull(byte[] rep, int ptr);

	/** Test whether an object reference is an enum value or not
	* @return TRUE = object is enum, FALSE = object is not enum
	*/
	public abstract boolean isEnumValue(byte[] rep, int ptr);
	
	/** Test whether a lazy reference local to the current database is null */
	public boolean isLocalLazyNull(byte[] rep, int ptr)
	{
		// The local null marker is -1, stored as FF FF FF FF; encodeLocalLazyNull writes exactly
		// this pattern.
		int ref = ObjectAccess.this.decodeInt(rep, ptr);
		return ref == nullLocalLazyReference;
	}

	/** Test whether a lazy reference in the old format is null. */
	public boolean isOldLazyNull(byte[] rep, int ptr)
	{
		// The old-format marker is Integer.MIN_VALUE, stored as 80 00 00 00, which is distinct
		// from the local marker -1.
		int ref = ObjectAccess.this.decodeInt(rep, ptr);
		return ref == oldNullLazyReference;
	}
	
	/** Test whether a reference is an immediate object */
	public abstract boolean isImmediateObject(byte[] rep, int ptr);

	/** Test whether a string is an immediate object */
	public boolean isImmediateString(int databaseId, byte[] obj, int ptr)
	{
		// databaseId is not consulted here, so this gives the same answer as the two-argument
		// form.
		return isImmediateString(obj, ptr);
	}
	
	public boolean isImmediateString(byte[] obj, int ptr)
	{
		// Subclasses that report immediate strings must override this; the base form always
		// throws.
		throw new FatalInternalException("isImmediateString not implemented");
	}

	
	
	/** Get the TypeCode for an object reference. */
	public abstract int decodeObjRefTypeCode(
		int segment, byte[] rep, int ptr);

	/** Determine if a string, for a schema that supports long immediate
	 *  strings, is indeed a long immediate string.
	 */
	public boolean isLongImmediate(byte[] rep, int ptr)
	{
	    // Defaults for schemas without long immediate strings: never long immediate, length 0.
	    return false;
	}

	/** Returns the length of a long immediate string.
	 */
	public int getLongImmediateStringLength(byte[] rep, int ptr)
	{
	    return 0;
	}

	/** Get the doubly encoded array element count for a GenericObject.
	 *  This is neccessary when dealing with an stream of variable
	 *  length elements (string)
	 */
	public abstract int decodeObjRefArrayElementCount(byte[] rep, int ptr);
	public abstract byte  decodeImmByteRef(byte[] rep, int ptr);
	public abstract char  decodeImmCharRef(byte[] rep, int ptr);
	public abstract short decodeImmShortRef(byte[] rep, int ptr);
	public abstract int decodeImmIntegerRef(byte[] rep, int ptr);
	public abstract long decodeImmLongRef(byte[] rep, int ptr);
	public abstract float decodeImmFloatRef(byte[] rep, int ptr);
	public abstract double decodeImmDoubleRef(byte[] rep, int ptr);
	public abstract boolean decodeImmBooleanRef(byte[] rep, int ptr);
	public abstract String decodeImmStringRef(byte[] rep, int ptr);
	public abstract Enum decodeEnumValue(int segment, byte[] rep, int ptr);
	
	public final boolean isImmRefEncodable(
		Object o, boolean optimizeImmediateStrings)
	{
		// Strings qualify only when both the session setting and the caller's flag allow it; the
		// session setting plays no part for wrappers.
		if (o instanceof String)
			return sessionUsesImmediateStrings && optimizeImmediateStrings
				&& isImmRefEncodable((String)o);
		else
		{
			// Anything other than a recognised primitive wrapper, null included, is not encodable
			// as an immediate.
			JavaPrimInfo pi = Utilities.findPrimitiveWrapperInfo(o);
			return pi != null && isImmRefEncodable(pi.typeCode);
		}
	}

	protected abstract boolean isImmRefEncodable(int type);

	/** Test whether the string can be represented without an explicit
	 *  object.
	 *
	 *  For example:  if a string has the value "a" and immediate strings
	 *  are supported by the underlying representation, then
	 *  the an object reference of a "null" location and a length of 1
	 *  could be used.
	 */
	protected abstract boolean isImmRefEncodable(String imm);

	/** Returns the size of an object reference of Long's */
	protected int getLongReferenceSize()
	{
		 return longSize;
	}

	/** Returns the size of an object reference of Double's */
	protected int getDoubleReferenceSize()
	{
		 return doubleSize;
	}

	/** Returns the size of an object reference for GenericObject's */
	protected int getObjectReferenceSize()
	{
		 return referenceSize;
	}

	/** Returns the size of an object reference for Arrays */
	protected int getArrayReferenceSize()
	{
		 return referenceSize;
	}

	/** Returns the size of an object reference for singleton objects */
	protected int getSingletonReferenceSize()
	{
		return referenceSize;
	}

	/*
	 * Encoder/Decoder methods.
	 */


	/**
	 * Encode the immediate type byte value in place at pointer
	 */
	public abstract void encodeImmByteRef(byte[] rep, int ptr, byte value);

	/**
	 * Encode the immediate type char value in place at pointer
	 */
	public abstract void encodeImmCharRef(byte[] rep, int ptr, char value);

	/**
	 * Encode the immediate type short value in place at pointer
	 */
	public abstract void encodeImmShortRef(byte[] rep, int ptr, short value);

	/**
	 * Encode the immediate type int value in place at ptr
	 */
	public abstract void encodeImmIntegerRef(byte[] rep, int ptr, int value);

	/**
	 * Encode the immediate type long value in place at ptr
	 */
	public abstract void encodeImmLongRef(byte[] rep, int ptr, long value);

	/**
	 * Encode the immediate type float value in place at ptr
	 */
	public abstract void encodeImmFloatRef(byte[] rep, int ptr, float value);

	/**
	 * Encode the immediate type double value in place at ptr
	 */
	public abstract void encodeImmDoubleRef(byte[] rep, int ptr, double value);

	/**
	 * Encode the immediate type boolean value in place at ptr
	 */
	public abstract void encodeImmBooleanRef(byte[] rep, int ptr, boolean value);

	/**
	 * Encode the immediate type string value in place at ptr
	 */
	public abstract void encodeImmStringRef(byte[] rep, int ptr, String value);

	/**
	 * Encode a primitive enum value in place at ptr.
	 */
	public abstract void encodeEnumValue(int segment, byte[] rep, int ptr, Enum value);

	/**
	 * Encode an Object reference in place at pointer
	 */
	public abstract void encodeObjRef(
		int segment, byte[] rep, int ptr, ObjectReference value);


	/** Encode only the type code value for a global object.
	 */
	public abstract void encodeObjRefTypeCode(
		int segment, byte[] rep, int ptr, int type,int arrayCount);

	/** Encode a long immediate string
	 *
	 *  Throws a FatalInternalException if the ObjectAccess
	 *  class does not support this encoding
	 */
	public void encodeLongImmediateStringRef(
		byte[] rep, int ptr, ObjectReference value, int length)
	{
		// Default for schemas without long immediate strings; subclasses that support them must
		// override.
		throw new FatalInternalException
			("Long immediate string values are not supported.");
	}

	/**
	 * Encode a const Null reference in place at pointer
	 */
	public abstract void encodeNull(byte[] rep, int ptr);

	/** Encode a null lazy reference local to the current database */
	public void encodeLocalLazyNull(byte[] rep, int ptr)
	{
		encodeInt(rep, ptr, nullLocalLazyReference);
	}

	// --------------------------------------------------------------------

	/** Decode a byte from the bytes array, the value stored as big endian */
	public   byte decodeByte(byte[] bytes, int p)
	{
		return bytes[p];
	}

	/** Decode a char from the bytes array, the value stored as big endian */
	public char decodeChar(byte[] bytes, int p)
	{
		// The short is reinterpreted as an unsigned char, so bytes FF FE give short -2 and then
		// char 0xFFFE.
		return (char)(decodeShort( bytes , p));
	}

	/** Decode a short from the bytes array, the value stored as big endian */
	public short decodeShort(byte[] bytes, int p)
	{
		// The sign extension from bytes[p] << 8 is dropped by the cast to short. The low byte is
		// masked so its sign does not clear the high byte.
		return (short) (((bytes[p] << 8) | (bytes[p + 1] & 0xff)));
	}
	/** Decode an int from the bytes array, the value stored as big endian */
	public int decodeInt(byte[] bytes, int p)
	{
		// The sign bits of bytes[p] are shifted out past bit 31, so only the three lower bytes
		// need masking.
		return ((bytes[p] << 24)
				| ((bytes[p + 1] & 0xff) << 16)
				| ((bytes[p + 2] & 0xff) << 8)
				| (bytes[p + 3] & 0xff));
	}

	/** Decode an int from the bytes array representing a local lazy ref,
	 *  the value stored as big endian */
	public int decodeLocalLazyRef(GenericObject obj, byte[] bytes, int p)
	{
	// obj is not read here; this is a hook whose layout subclasses may make depend on the object.
	return decodeInt( bytes , p );
	}

	/** Decode 3 bytes of info, the value stored as big endian. */
	public int decode3ByteInt(byte[] bytes, int p)
	{
		// The top byte is not masked, so values with its high bit set come back negative. For
		// example, FF FF FF decodes to -1, and 80 00 00 decodes to -8388608.
		return ((bytes[p] << 16)
				| ((bytes[p + 1] & 0xff) << 8)
				| (bytes[p + 2] & 0xff));
	}


	/** Decode a long from the bytes array, the value stored as big endian */
	public long decodeLong(byte[] bytes, int p)
	{
		// The low half is masked to 32 bits. Otherwise a negative low int, such as -1, would
		// sign-extend and overwrite the high half.
		return (((long) decodeInt(bytes, p)) << 32)
				| ((long) decodeInt(bytes, p + 4) & 0xffffffffL);
	}

	/** Decode a float from the bytes array, the value stored as big endian */
	public float decodeFloat(byte[] bytes, int p)
	{
		return Float.intBitsToFloat(decodeInt(bytes, p));
	}

	/** Decode a double from the bytes array, the value stored as big endian */
	public double decodeDouble(byte[] bytes, int p)
	{
		return Double.longBitsToDouble(decodeLong(bytes, p));
	}

	/** Decode a boolean from the bytes array, the value stored as big endian */
	public boolean decodeBoolean(byte[] bytes, int p)
	{
		// Any nonzero byte reads as true, while encodeBoolean writes only 0 or 1.
		return (bytes[p] != 0);
	}

	/** Encode a byte into the bytes array, the value is stored as big endian */
	public void encodeByte(byte[] bytes, int p, byte v)
	{
		bytes[p] = v;
	}

	/** Encode a char into the bytes array, the value is stored as big endian */
	public void encodeChar(byte[] bytes, int p, char v)
	{
		encodeShort(bytes, p, (short)v);
	}

	/** Encode a short into the bytes array, the value is stored as big endian */
	public void encodeShort(byte[] bytes, int p, short v)
	{
		bytes[p++] = (byte) (v >>> 8);
		bytes[p] = (byte) v;
	}

	/** Encode an int into the bytes array, the value is stored as big endian */
	public void encodeInt(byte[] bytes, int p, int v)
	{
		bytes[p++] = (byte) (v >>> 24);
		bytes[p++] = (byte) (v >>> 16);
		bytes[p++] = (byte) (v >>> 8);
		bytes[p] = (byte) v;
	}

	/** Encode an int into the bytes array, the value is stored as big endian */
	public void encodeLocalLazyRef(GenericObject obj, byte[] bytes, int p, int v)
	{
	encodeInt( bytes , p , v );
	}

	/** Encode zero into the int bytes, the value is stored as big endian */
	protected void encodeIntZero(byte[] bytes, int p)
	{
		bytes[p + 3] = 0;
		bytes[p + 2] = 0;
		bytes[p + 1] = 0;
		bytes[p + 0] = 0;
	}

	/** Encode minus one into the int bytes, the value is stored as big endian */
	protected void encodeIntMinusOne(byte[] bytes, int p)
	{
		bytes[p + 3] = (byte) 0xff;
		bytes[p + 2] = (byte) 0xff;
		bytes[p + 1] = (byte) 0xff;
		bytes[p + 0] = (byte) 0xff;
	}

	/** Encode a 3-byte value
	 *  into the bytes array, the value is stored as big endian */
	public void encode3ByteInt(byte[] bytes, int p, int v)
	{
		bytes[p++] = (byte) (v >>> 16);
		bytes[p++] = (byte) (v >>> 8);
		bytes[p] = (byte) v;
	}

	/** Encode a long into the bytes array, the value is stored as big endian */
	public void encodeLong(byte[] bytes, int p, long v)
	{
		encodeInt(bytes, p, (int) (v >>> 32));
		encodeInt(bytes, p + 4, (int) v);
	}

	/** Encode a float into the bytes array, the value is stored as big endian */
	public void encodeFloat(byte[] bytes, int p, float v)
	{
		encodeInt(bytes, p, Float.floatToIntBits(v));
	}

	/** Encode a double into the bytes array, the value is stored as big endian */
	public void encodeDouble(byte[] bytes, int p, double v)
	{
		encodeLong(bytes, p, Double.doubleToLongBits(v));
	}

	/** Encode a boolean into the bytes array, the value is stored as big endian */
	public void encodeBoolean(byte[] bytes, int p, boolean v)
	{
		bytes[p] = v ? (byte) 1 : 0;
	}

	// --------------------------------------------------------------------
	/**
	* This is a help method that assumes that the array is nonNull.
	*/

	void decodeArrayContents(GenericObject obj,int bodyStart , Object array)
	{
		// Dispatch uses the runtime component type of the caller's array. Its length fixes how
		// many elements are read, so it must be presized.
		Class componentType = array.getClass().getComponentType();
		if (componentType == byte.class)
		{
			decodeByteArray(obj, bodyStart, (byte[]) array);
		}
		else if (componentType == char.class)
		{
			decodeCharArray(obj, bodyStart, (char[]) array);
		}
		else if (componentType == short.class)
		{
			decodeShortArray(obj, bodyStart, (short[]) array);
		}
		else if (componentType == int.class)
		{
			decodeIntArray(obj, bodyStart, (int[]) array);
		}
		else if (componentType == long.class)
		{
			decodeLongArray(obj, bodyStart, (long[]) array);
		}
		else if (componentType == float.class)
		{
			decodeFloatArray(obj, bodyStart, (float[]) array);
		}
		else if (componentType == double.class)
		{
			decodeDoubleArray(obj, bodyStart, (double[]) array);
		}
		else if (componentType == boolean.class)
		{
			decodeBooleanArray(obj, bodyStart, (boolean[]) array);
		}
		else if (componentType.isEnum() || componentType == Enum.class)
		{
			decodeEnumArray(obj, bodyStart, (Enum[]) array);
		}
		else
		{
			decodeObjectReferenceArray(obj, bodyStart, (Object[]) array);
		}
	}

	void decodeArrayContents(GenericObject obj, Object array)
	{
		decodeArrayContents(obj, 0, array);
	}

	/**
	* Hook for subclasses handling local lazy references; by default
	* decodes like decodeArrayContents.
	*/
	protected void decodeLocalLazyRefArrayContents(GenericObject obj,int bodyStart , Object array)
	{
		decodeArrayContents(obj , bodyStart , array);
	}



	/**
	 * Elements 1..len-1 are filled first and element 0 last, the same order used by every decode
	 * helper below.
	 */
	private void decodeByteArray(GenericObject obj, int body_start, byte[] array)
	{
		int len = array.length;
		if (len == 0)
			return;
		byte[] bytes = obj.rep;
		// With len 5 and body_start 10, bytes 11..14 go to array[1..4], then array[0] takes
		// bytes[10].
		System.arraycopy(bytes, body_start + byteSize, array, byteSize, len - byteSize);
		array[0] = bytes[body_start];
	}

	private void decodeCharArray(GenericObject obj, int body_start, char[] array)
	{
		int len = array.length;
		if (len == 0)
			return;
		byte[] bytes = obj.rep;
		// Element i sits at body_start + i * charSize, so the loop starts at index 1 and offset
		// body_start + 2.
		for (int i = byteSize, p = body_start + charSize; i < len;
				   i += byteSize, p += charSize)
		{
			array[i] = decodeChar(bytes, p);
		}
		array[0] = decodeChar(bytes, body_start);
	}

	private void decodeShortArray(GenericObject obj, int body_start, short[] array)
	{
		int len = array.length;
		if (len == 0)
			return;
		byte[] bytes = obj.rep;
		for (int i = byteSize, p = body_start + shortSize; i < len;
				   i += byteSize, p += shortSize)
		{
			array[i] = decodeShort(bytes, p);
		}
		array[0] = decodeShort(bytes, body_start);
	}

	protected void decodeIntArray(GenericObject obj, int body_start, int[] array)
	{
		int len = array.length;
		if (len == 0)
			return;

		byte[] bytes = obj.rep;
		for (int i = byteSize , p = body_start + intSize; i < len;
				   i += byteSize , p += intSize)
		{
			array[i] = decodeInt(bytes, p);
		}
		array[0] = decodeInt(bytes, body_start);
	}

	private void decodeLongArray(GenericObject obj, int body_start, long[] array)
	{
		int len = array.length;
		if (len == 0)
			return;

		byte[] bytes = obj.rep;
		for (int i = byteSize, p = body_start + longSize; i < len;
				   i += byteSize, p += longSize)
		{
			array[i] = decodeLong(bytes, p);
		}
		array[0] = decodeLong(bytes, body_start);
	} private void decodeFloatArray(GenericObject obj, int body_start, float[] array)
	{
		int len = array.length;
		if (len == 0)
			return;
		byte[] bytes = obj.rep;
		for (int i = byteSize, p = body_start + floatSize; i < len;
				   i += byteSize, p += floatSize)
		{
			array[i] = decodeFloat(bytes, p);
		}
		array[0] = decodeFloat(bytes, body_start);
	}

	private void decodeDoubleArray(GenericObject obj, int body_start, double[] array)
	{
		int len = array.length;
		if (len == 0)
			return;

		byte[] bytes = obj.rep;
		for (int i = byteSize, p = body_start + doubleSize; i < len;
				   i += byteSize, p += doubleSize)
		{
			array[i] = decodeDouble(bytes, p);
		}
		array[0] = decodeDouble(bytes, body_start);
	}

	private void decodeBooleanArray(GenericObject obj, int body_start, boolean[] array)
	{
		int len = array.length;
		if (len == 0)
			return;

		byte[] bytes = obj.rep;
		for (int i = byteSize, p = body_start + booleanSize; i < len;
				   i += byteSize, p += booleanSize)
		{
			array[i] = decodeBoolean(bytes, p);
		}
		array[0] = decodeBoolean(bytes, body_start);
	}

	private void decodeEnumArray(GenericObject obj, int body_start, Enum[] array)
	{
		int len = array.length;
		if (len == 0)
			return;

		byte[] bytes = obj.rep;
		// The stride is the object reference size, matching encodeEnumArray.
		int objRefSize = getObjectReferenceSize();
		int p = body_start + objRefSize;
		int segment = obj.getDatabaseId();
		for (int i = byteSize; i < len; i += byteSize,
			p += objRefSize)
		{
			array[i] = decodeEnumValue(segment, bytes, p);
		}
		array[0] = decodeEnumValue(segment, bytes, body_start);
	}

	private void decodeObjectReferenceArray(GenericObject obj, int body_start, Object[] array)
	{
		ObjectManager objMgr = ObjectManager.assureCurrent();
		int len = array.length;
		if (len == 0)
			return;

		int firstElement = body_start;
		// The stride comes from the array's component class, so a String[] steps by the array
		// reference size while an Object[] steps by the object reference size.
		int refSize =
			getReferenceSize(array.getClass().getComponentType());
		int arrayFieldLocation = getArrayFieldLocation(obj);
		int p = body_start + refSize;
		int segment = obj.getDatabaseId();
		for (int i = byteSize; i < len; i += byteSize, p += refSize)
		{
		array[i] =
			objMgr.getJavaReference(arrayFieldLocation, segment , obj , p); 
		}

		array[0] =
			objMgr.getJavaReference(arrayFieldLocation,segment, obj,firstElement); 
	}

	void encodeArrayContents(GenericObject obj, int bodyStart, Object array)
	{
		Class componentType = array.getClass().getComponentType();
		if (componentType == byte.class)
		{
			encodeByteArray(obj, bodyStart, (byte[]) array);
		}
		else if (componentType == char.class)
		{
			encodeCharArray(obj, bodyStart, (char[]) array);
		}
		else if (componentType == short.class)
		{
			encodeShortArray(obj, bodyStart, (short[]) array);
		}
		else if (componentType == int.class)
		{
			encodeIntArray(obj, bodyStart, (int[]) array);
		}
		else if (componentType == long.class)
		{
			encodeLongArray(obj, bodyStart, (long[]) array);
		}
		else if (componentType == float.class)
		{
			encodeFloatArray(obj, bodyStart, (float[]) array);
		}
		else if (componentType == double.class)
		{
			encodeDoubleArray(obj, bodyStart, (double[]) array);
		}
		else if (componentType == boolean.class)
		{
			encodeBooleanArray(obj, bodyStart, (boolean[]) array);
		}
		else if (componentType.isEnum() || componentType == Enum.class)
		{
			encodeEnumArray(obj, bodyStart, (Enum[]) array);
		}
		else
		{
			encodeObjectReferenceArray(obj, bodyStart, (Object[])array);
		}
	}

	void encodeArrayContents(GenericObject obj, Object array)
	{
		encodeArrayContents(obj, 0,  array);
	}

	protected void encodeLocalLazyRefArrayContents(
		GenericObject obj, int bodyStart, Object array)
	{
		encodeArrayContents(obj , bodyStart , array);
	}


	private void encodeByteArray(GenericObject obj, int ptr, byte[] array)
	{
		// One byte per element, so a straight copy of array.length bytes keeps the layout
		// decodeByteArray expects.
		System.arraycopy(array, 0, obj.rep, ptr, array.length);
	}

	private void encodeCharArray(GenericObject obj, int ptr, char[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += charSize)
		{
			encodeChar(bytes, p, array[i]);
		}
	}

	private void encodeShortArray(GenericObject obj, int ptr, short[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += shortSize)
		{
			encodeShort(bytes, p, array[i]);
		}
	}

	protected void encodeIntArray(GenericObject obj, int ptr, int[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += intSize)
		{
			encodeInt(bytes, p, array[i]);
		}
	}


	private void encodeLongArray(GenericObject obj, int ptr, long[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += longSize)
		{
			encodeLong(bytes, p, array[i]);
		}
	}

	private void encodeFloatArray(GenericObject obj, int ptr,float[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += floatSize)
		{
			encodeFloat(bytes, p, array[i]);
		}
	}

	private void encodeDoubleArray(GenericObject obj, int ptr, double[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += doubleSize)
		{
			encodeDouble(bytes, p, array[i]);
		}
	}

	private void encodeBooleanArray(GenericObject obj, int ptr,boolean[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		for (int i = 0, p = ptr; i < len; ++i,
				 p += booleanSize)
		{
			encodeBoolean(bytes, p, array[i]);
		}
	}

	private void encodeEnumArray(GenericObject obj, int ptr, Enum[] array)
	{
		int len = array.length;
		byte[] bytes = obj.rep;
		int objRefSize = getObjectReferenceSize();
		int segment = ObjRefUtils.getDatabaseId(obj.objRef);
		// The stride and element order must match decodeEnumArray for a round trip.
		for (int i = 0, p = ptr; i < len; ++i, p += objRefSize)
		{
			encodeEnumValue(segment, bytes, p, array[i]);
		}
	}

	private void encodeObjectReferenceArray(GenericObject obj, int ptr,Object[] array)
	{
		int len = array.length;
		Class arrayClass = array.getClass();
		int objRefSize = getReferenceSize(arrayClass.getComponentType());
		ObjectManager objMgr = ObjectManager.assureCurrent();
		Cluster cluster = ObjRefUtils.getCluster(obj.objRef);
		byte[] bytes = obj.rep;
		// References are placed with respect to obj's cluster, stepping by the same size
		// decodeObjectReferenceArray uses.
		for (int i = 0, p = ptr; i < len; ++i, p += objRefSize)
		{
			objMgr.putJavaReference(bytes, p, array[i], cluster,true);
		}
	}

	// --------------------------------------------------------------------
	public boolean isRawLocation(int segment, byte[] array, int ptr)
	{
	 return (decodeObjRefTypeCode( segment , array , ptr) == 16);
	}


	// --------------------------------------------------------------------

	/**
	 * Convert length of Java UTF16 encoded String to a UTF8 encoded byte
	 * length, return int length.
	 */
	public static int UTF8Length(char[] chars, int len)
	{
		int encoding_length = 0;
		for (int i = 0; i < len; i++)
		{
			char elem = chars[i];
			// Char 0 falls outside 1..0x7F and is counted as 2 bytes, matching its two-byte form
			// in encodeString.
			if (elem >= 0x0001 && elem <= 0x007F)
				++encoding_length;
			else
				encoding_length += (elem > 0x07FF) ? 3 : 2;
		}
		return encoding_length;
	}


	/**
	* Convert a UTF16 charseq into a bytes array
	* encoded into UTF-8 encoding, starting at "ptr".
	* returns the position after the last written byte.
	*
	*/
	public static int encodeString(byte array[], int ptr, char[] chars, int len)
	{
		// The array must hold UTF8Length(chars, len) bytes from ptr. The return value is the
		// offset just past the last byte written.
		int p = ptr;
		for (int i = 0; i < len; i++)
		{
			char elem = chars[i];

			// Char 0 takes the two-byte form C0 80, so the output never contains a zero byte.
			if (elem >= 0x0001 && elem <= 0x007F)
				array[p++] = (byte) elem;
			else if (elem > 0x07FF)
			{
				array[p++] = (byte)		/* First byte. */
						(0xE0 | ((elem >> 12) & 0x0F));
				array[p++] = (byte)		/* Second byte. */
						(0x80 | ((elem >> 06) & 0x3F));
				array[p++] = (byte)		/* Third byte. */
						(0x80 | (elem & 0x3F));
			}
			else
			{
				array[p++] = (byte)		/* First byte. */
						(0xC0 | ((elem >> 06) & 0x1F));
				array[p++] = (byte)		/* Second byte. */
						(0x80 | (elem & 0x3F));
			}
		}
		return p;
	}

	/**
	 *  Utility for calculating sized String's with a passed char array buffer.
	 * The caller is responsible for managing the char buffer.  The utility
	 * is optimized for UTF-8 decoding
	 */

	public static String decodeString(
		   byte bytes[],
		   int start,
		   int len,
		   char buff[])
	{
		// Each input byte yields at most one char, so buff needs at least len entries. count never
		// exceeds len.
		int count = 0;
		int end = start + len;
		for (int p = start; p < end;)
		{
			byte elem = bytes[p++];
			if ((elem & 0x80) == 0)
			{
				buff[count++] = (char) (elem & 0x7F);
				continue;
			}

			// The switch is on the high nibble of the lead byte. 1110 starts a three-byte form,
			// 110x a two-byte form, 10xx is a stray trailer, and 1111 would start a form longer
			// than encodeString writes.
			switch ((elem & 0xFF) >>> 4)
			{
			/* 1110 */
			case 14:
				// Both trailer bytes must lie before end, so p + 1 must be below end.
				if (p + 1 >= end)
					throw new FatalInternalException("Invalid UTF8 encoding");

				byte t1 = bytes[p++];
				byte t2 = bytes[p++];
				if ((t1 & 0xC0) != 0x80 || (t2 & 0xC0) != 0x80)
					throw new FatalInternalException(
						"Invalid UTF8 encoding." + " Incorrect trailer byte encoding.");
				buff[count++] = (char) (((elem & 0x0f) << 12)
								   | ((t1 & 0x3f) << 06)
								   | ((t2 & 0x3f) << 00));
				continue;
			/* 110x */
			case 12:
				 /* FALL THRU */
			case 13:
				// The two-byte form also accepts C0 80, which encodeString produces for char 0.
				if (p >= end)
					throw new FatalInternalException
							("Invalid UTF8 encoding."
								+ " Encountered a truncated utf8 string.");
				t1 = bytes[p++];
				if ((t1 & 0xC0) != 0x80)
					throw new FatalInternalException
							("Invalid UTF8 encoding."
								+ " Incorrect trailer byte encoding.");
				buff[count++]
					= (char) (((elem & 0x1f) << 06)
						   | ((t1 & 0x3f) << 00));

				continue;
			/* 10xx trailer bytes are invalid here */
			case 8:
			case 9:
			case 10:
			case 11:
					throw new FatalInternalException( "Invalid UTF8 encoding."
			  + " Out of sequence trailer byte encountered.");
			default:
					throw new FatalInternalException(
						"Invalid UTF8 encoding."
							+ " A byte encoding exceeding three bytes was detected.");
			}
		}
		// Only the first count chars of buff form the result.
		return new String(buff, 0, count);
	}

	/**
	 * Decode an iterator of String bytes
	 *
	 */
	public static char decodeUTF8Bytes(ByteIterator bytes)
	{
		// The same rules as decodeString, one char per call. Running out of bytes surfaces as
		// NoSuchElementException and is reported as FatalInternalException.
		byte elem = bytes.next();
		if ( ( elem & 0x80 ) == 0 )
			return (char)(elem & 0x7F) ;
		switch ((elem & 0xFF) >>> 4)
		{
			/* 1110 */
		case 14 :
					try
					{
						byte t1 = bytes.next();
						byte t2 = bytes.next();

					if ((t1 & 0xC0) != 0x80 || (t2 & 0xC0) != 0x80)
					  throw new FatalInternalException(  "Invalid UTF8 encoding."
					+ " Incorrect trailer byte encoding.");

					  return (char)(((elem & 0x0f) << 12)
							   |((t1 & 0x3f) << 06)
							   |((t2 & 0x3f) << 00));
					}
					catch ( NoSuchElementException e )
					{
					   throw new FatalInternalException("Invalid UTF8 encoding");
					}
			/* 110x */
		case 12 : /* FALL THRU */
		case 13 : try
				   {
					  byte t1 = bytes.next();

					  if ((t1  & 0xC0) != 0x80)
						  throw new FatalInternalException (
						"Invalid UTF8 encoding."
							+" Incorrect trailer byte encoding.");
					  return (char)(((elem & 0x1f) << 06) | ((t1 & 0x3f) << 00 ));
					}
			 catch ( NoSuchElementException e)
			 {
						  throw new FatalInternalException("Invalid UTF8 encoding."
							 + " Encountered a truncated utf8 string.");
			 }

			/* 10xx trailer bytes are invalid here */
		case 8 :
		case 9 :
		case 10 :
		case 11 : throw new FatalInternalException
				  ( "Invalid UTF8 encoding."
					+ " Out of sequence trailer byte encountered." );
		default: throw new FatalInternalException
				 ( "Invalid UTF8 encoding." +
				   " A byte encoding exceeding three bytes was detected." );
		}
	}

	// --------------------------------------------------------------------
	/**
	 * Returns the size an element occupying an array which holds
	 * elements of type typecode.
	 */
	public int arrayElementSize(int typecode)
	{
		// Elements are sized as primitives only for one-dimensional primitive arrays. An int[][]
		// element, for instance, is sized as a reference.
		int elementType = Utilities.arrayElementTypeCode(typecode);
		if (Utilities.isPrimitiveTypeCode(elementType) &&
			(Utilities.arrayDimensions(typecode) == 1))
		{
			return Utilities.primitiveLinearRepSize(elementType);
		}
		else
		{
			return getReferenceSize(elementType);
		}
	}

	/**
	 * Return immediate type codes given some level of indirection.
	 *
	 * Should be overridden for highly indexed schemas
	 */
		public int decodeImmTypeCode(
			int segment, int indirection, byte[] array, int ptr)
		{
			return decodeObjRefTypeCode(segment, array, ptr);
		}



	public int getArrayFieldLocation(GenericObject obj)
	{
		return 0;
	}

	public Object decodeWrapperObject(GenericObject obj, int javaType)
	{
		return Utilities.decodeWrapperObject(obj, javaType);
	}

	public void encodeWrapperObject(GenericObject obj, Object o)
	{
		Utilities.encodeWrapperObject(obj, o);
	}


	public int getArrayElementReferenceSize(int typecode)
	{
		int arrayElementReferenceSize = getSingletonReferenceSize();
		// Only array typecodes are accepted; anything else throws.
		if (Utilities.isArrayTypeCode(typecode) == false)
		{		
			throw new FatalInternalException("Array "
							 + "Typecode Expected in "
							 + "getArrayElementReferenceSize");
		}
 
		int elementTypeCode = Utilities.arrayElementTypeCode(typecode);
		return getReferenceSize(elementTypeCode);
	}

	public int getReferenceSize(int typecode)
	{
		int refSize;
		// The array test runs first, so an array typecode never reaches the fixed-code or schema
		// enum checks.
		if (Utilities.isArrayTypeCode(typecode))
		{
			refSize = getArrayReferenceSize();
		}
		else if (typecode == 100 ||
				 typecode == 109 ||
				 typecode == 115 ||
				 typecode == 175)
		{
			refSize = getObjectReferenceSize();
		}
		else if (typecode == 15)
		{
			refSize = getArrayReferenceSize();
		}
		else if (sv.om.schemaManager.isEnumTypeCode(typecode))
		{
			refSize = getArrayReferenceSize();
		}
		else
		{
			refSize = getSingletonReferenceSize();
		}
		return refSize;
	}

	public int getReferenceSize(Class clazz)
	{
		int refSize;
		// Object fields take the object reference size, while arrays, String, Double, Long and
		// enums take the array reference size. All other classes, Integer among them, take the
		// singleton size. The base getters all return referenceSize, so the sizes differ only
		// where subclasses override them.
		if (clazz == Object.class)
		{
			refSize = getObjectReferenceSize();
		}
		else if (clazz.isArray())
		{
			refSize = getArrayReferenceSize();
		}
		else if (clazz == String.class ||
				 clazz == Double.class ||
				 clazz == Long.class ||
				 clazz.isEnum() ||
				 clazz == Enum.class)
		{
			refSize = getArrayReferenceSize();
		}
		else
		{
			refSize = getSingletonReferenceSize();
		}
		return refSize;
	}

	/**
	 * Returns the size of the reference header, taken by some
	 * on-disk schemas.
	 */
	public int getHeaderSize()
	{
		// Zero by default; schemas with a reference header override this.
		return 0;
	}

	/**
	 * Throws a FatalInternalException with the given message.
	 */
	public int getGenericReferenceSize(String msg)
	{
		throw new FatalInternalException(msg);
	}

	/**
	 * Clears a specific cell the typecode 
	 * cache.
	 */
	public void clearTypecodeCache(int index) {}

	/**
	 * Not supported by this class; throws a FatalInternalException.
	 */
	public int[] getExportedObjectId(int objectId)
	{
		throw new FatalInternalException("getExportedObjectId called when not supported");
	}
}
