package com.zenvenix.util;

import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;

/**
 * This class defines some constants and implements some static layout functions.
 */
class MapKeys
{
/**
 * Key class codes. keyType yields one of these, and keySize and fixedSizeKeys throw
 * IllegalArgumentException for any other value.
 */
static final int BooleanKey   =  1;
static final int CharacterKey =  2;
static final int IntegerKey   =  3;
static final int FloatKey     =  4;
static final int LongKey      =  5;
static final int DoubleKey    =  6;
static final int StringKey    =  7;
static final int ByteArrayKey =  8;
static final int LocationKey  =  9;
static final int LocationHashCodeKey = 10;
static final int EnumKey      = 11;

/**
 * Byte and Short share IntegerKey with Integer. The enum test comes before the String test, and
 * any class not listed becomes LocationKey or LocationHashCodeKey depending on
 * session.supportsFullLazyReferences().
 */
static int
	keyType(java.lang.Class key, ObjectManager session)
{
	if (key == Boolean.TYPE || key == Boolean.class)
		return BooleanKey;
	else if (key == Character.TYPE || key == Character.class)
		return CharacterKey;
	else if (key == Byte.TYPE || key == Short.TYPE || key == Integer.TYPE ||
			 key == Byte.class || key == Short.class || key == Integer.class)
		return IntegerKey;
	else if (key == Long.TYPE || key == Long.class)
		return LongKey;
	else if (key == Float.TYPE || key == Float.class)
		return FloatKey;
	else if (key == Double.TYPE || key == Double.class)
		return DoubleKey;
	else if (key == Enum.class || key.isEnum())
		return EnumKey;
	else if (key == String.class)
		return StringKey;
	else if (key == byte[].class)
		return ByteArrayKey;
	else if (!session.supportsFullLazyReferences())
		return LocationKey;
	else
		return LocationHashCodeKey;
}

/**
 * Size in bytes of the encoded key. String and byte-array keys return 28 even though fixedSizeKeys
 * reports them as not fixed size.
 */
static int keySize(int keyClass)
{
	// NOTE:  floating point keys are transformed in this class, so this
	// is the size of the transformed key.
	switch (keyClass)
		{
		case IntegerKey:
		case FloatKey:
		case BooleanKey:
		case CharacterKey:
		case EnumKey:
			return 4;
		case LongKey:
		case DoubleKey:
			return 8;
		case StringKey:
		case ByteArrayKey:
			return 28;
		case LocationKey:
		case LocationHashCodeKey:
			return 4;
		default:
			throw new IllegalArgumentException("Unknown key class: " + keyClass);
		}
}

static boolean fixedSizeKeys(int keyClass)
{
	// given a key class, return whether the key is a fixed size field.
	switch (keyClass)
		{
		case IntegerKey:
		case FloatKey:
		case LongKey:
		case DoubleKey:
		case BooleanKey:
		case CharacterKey:
		case EnumKey:
		case LocationKey:
		case LocationHashCodeKey:
			return true;
		case StringKey:
		case ByteArrayKey:
			return false;
		default:
			throw new IllegalArgumentException("Unknown key class: " + keyClass);
		}
}

// key transformations
static byte[] intToByteArray(int key, byte[] buffer)
{
	// This encodes the integer in big-endian 2's complement format.
	// The sign bit is being flipped to allow a simple byte comparison to yield the correct sort order
	key ^= (1 << 31);	// flip the sign bit
	// A supplied buffer is reused only if it holds at least 4 bytes. Bytes past index 3 are left
	// as they were.
	if (buffer == null || buffer.length < 4)
		buffer = new byte[4];
	// Example: -1 becomes 0x7FFFFFFF, giving 7F FF FF FF, and 0 gives 80 00 00 00, so unsigned
	// byte order matches signed int order.
	buffer[0] = (byte)(key >>> 24);
	buffer[1] = (byte)(key >>> 16);
	buffer[2] = (byte)(key >>>  8);
	buffer[3] = (byte) key;
	return buffer;
}

static byte[] longToByteArray(long key, byte[] buffer)
{
	// This is the big-endian 2's complement format as for intToByteArray().
	key ^= (1L << 63);	// flip the sign bit
	// Long.MIN_VALUE encodes as eight zero bytes and Long.MAX_VALUE as eight 0xFF bytes.
	if (buffer == null || buffer.length < 8)
		buffer = new byte[8];
	buffer[0] = (byte)(key >>> 56);
	buffer[1] = (byte)(key >>> 48);
	buffer[2] = (byte)(key >>> 40);
	buffer[3] = (byte)(key >>> 32);
	buffer[4] = (byte)(key >>> 24);
	buffer[5] = (byte)(key >>> 16);
	buffer[6] = (byte)(key >>>  8);
	buffer[7] = (byte) key;
	return buffer;
}

static byte[] floatToByteArray(float key, byte[] buffer)
{
	if (buffer == null || buffer.length < 4)
		buffer = new byte[4];
	int bits;
	// NaN has no place in the ordering, so it is rejected instead of encoded.
	if (Float.isNaN(key))
		throw new IllegalArgumentException("Illegal floating point key (NaN) passed to MapKeys.floatToByteArray");
	// we want to sort negative numbers in ascending order, and
	// positive numbers also in ascending order.  However,
	// negative numbers go from 0 to -inf, while positive numbers
	// start at 0.  So, negative numbers need to be converted to
	// the positive counterpart in order, then prefixed with a
	// zero sign bit.  Positive numbers need to be prefixed with
	// a one sign bit.  Zero of either sign is encoded as -0.0,
	// which sorts between the negative and the positive numbers.
	if (key > 0)
		bits = Float.floatToIntBits(-key);	// positive numbers have 1 first bit
	else if (key < 0)
		bits = ~Float.floatToIntBits(key);	// negative numbers have 0 first bit with bits flipped
	else
		bits = Float.floatToIntBits(-0F);	// zero gets a 1 first bit and no other bits set
	// Example: -1.0f gives 40 7F FF FF, either zero gives 80 00 00 00, and 1.0f gives BF 80 00 00.
	// +0.0 and -0.0 share one encoding.
	buffer[0] = (byte)(bits >>> 24);
	buffer[1] = (byte)(bits >>> 16);
	buffer[2] = (byte)(bits >>>  8);
	buffer[3] = (byte) bits;
	return buffer;
}

static byte[] doubleToByteArray(double key, byte[] buffer)
{
	if (buffer == null || buffer.length < 8)
		buffer = new byte[8];
	long bits;
	if (Double.isNaN(key))
		throw new IllegalArgumentException("Illegal floating point key (NaN) passed to OSMapKeys.doubleToByteArray");
	// see floatToByteArray for comments about the translation.
	if (key > 0)
		bits = Double.doubleToLongBits(-key);
	else if (key < 0)
		bits = ~Double.doubleToLongBits(key);
	else
		bits = Double.doubleToLongBits(-0D);
	buffer[0] = (byte)(bits >>> 56);
	buffer[1] = (byte)(bits >>> 48);
	buffer[2] = (byte)(bits >>> 40);
	buffer[3] = (byte)(bits >>> 32);
	buffer[4] = (byte)(bits >>> 24);
	buffer[5] = (byte)(bits >>> 16);
	buffer[6] = (byte)(bits >>>  8);
	buffer[7] = (byte) bits;
	return buffer;
}

static byte[] stringToByteArray(char[] key, int charEnd, byte[] buffer)
{
	// One extra byte holds the leading marker. A null key gives size 0, so nothing is written and
	// the buffer stays all zero, or zero past any old contents.
	int size = (key == null) ? 0 : ObjectAccess.UTF8Length(key, charEnd) + 1;
	if (buffer == null || buffer.length < size)
		buffer = new byte[size];
	// Zeroing the tail of a reused, longer buffer keeps bytes from an earlier key out of the
	// result.
	if (buffer.length > size)
		for (int i = size; i < buffer.length; ++i)
			buffer[i] = 0;
	if (key != null)
		{
		// the leading byte 1 marks a non-null string
		ObjectAccess.encodeString(buffer, 1, key, charEnd);
		buffer[0] = 1;
		}
	return buffer;
}

/**
 * Inverse of intToByteArray. buffer[0] needs no mask because its sign extension is shifted out.
 */
static int byteArrayToInt(byte buffer[])
{
	int bits = (buffer[0] << 24) |
			   ((buffer[1] & 0xFF) << 16) |
			   ((buffer[2] & 0xFF) << 8) |
				(buffer[3] & 0xFF);
	return bits ^ (1 << 31);
}

static long byteArrayToLong(byte buffer[])
{
	// Inverse of longToByteArray. The sign extension of buffer[0] is likewise shifted out by the
	// 56-bit shift.
	long bits = (((long)buffer[0]) << 56) |
			   (((long)buffer[1] & 0xFF) << 48) |
			   (((long)buffer[2] & 0xFF) << 40) |
			   (((long)buffer[3] & 0xFF) << 32) |
			   (((long)buffer[4] & 0xFF) << 24) |
			   (((long)buffer[5] & 0xFF) << 16) |
			   (((long)buffer[6] & 0xFF) << 8) |
				((long)buffer[7] & 0xFF);
	return bits ^ (1L << 63);
}

static float byteArrayToFloat(byte buffer[])
{
	// see floatToByteArray for comments about the translation.
	if ((buffer[0] & 0x80) != 0)	// positive numbers have 1 first bit
		return -Float.intBitsToFloat(((buffer[0] & 0xFF) << 24) |
								     ((buffer[1] & 0xFF) << 16) |
								     ((buffer[2] & 0xFF) << 8) |
								      (buffer[3] & 0xFF));
	// negative numbers have a zero first bit with bits flipped
	return Float.intBitsToFloat(((~buffer[0] & 0xFF) << 24) |
							    ((~buffer[1] & 0xFF) << 16) |
							    ((~buffer[2] & 0xFF) << 8) |
							     (~buffer[3] & 0xFF));
}

static double byteArrayToDouble(byte buffer[])
{
	// see floatToByteArray() for comments about the translation.
	if ((buffer[0] & 0x80) != 0)	// positive numbers have 1 first bit
		return -Double.longBitsToDouble((((long)buffer[0] & 0xFF) << 56) |
									   (((long)buffer[1] & 0xFF) << 48) |
									   (((long)buffer[2] & 0xFF) << 40) |
									   (((long)buffer[3] & 0xFF) << 32) |
									   (((long)buffer[4] & 0xFF) << 24) |
									   (((long)buffer[5] & 0xFF) << 16) |
									   (((long)buffer[6] & 0xFF) << 8) |
									    ((long)buffer[7] & 0xFF));
	// negative numbers have a zero first bit with bits flipped
	return Double.longBitsToDouble((((long)~buffer[0] & 0xFF) << 56) |
								   (((long)~buffer[1] & 0xFF) << 48) |
								   (((long)~buffer[2] & 0xFF) << 40) |
								   (((long)~buffer[3] & 0xFF) << 32) |
								   (((long)~buffer[4] & 0xFF) << 24) |
								   (((long)~buffer[5] & 0xFF) << 16) |
								   (((long)~buffer[6] & 0xFF) << 8) |
								    ((long)~buffer[7] & 0xFF));
}

/**
 * pos counts bytes up to the first zero byte. pos 0 means there is no marker, so the result is
 * null. A non-null empty string is the single byte 1, which decodes zero bytes.
 */
static String byteArrayToString(byte buffer[], char collection[])
{
	int len = buffer.length;
    int pos = 0;
	while (pos < len && buffer[pos] != 0)
		++pos;
	if (pos == 0)
		return null;
	return ObjectAccess.decodeString(buffer, 1, pos-1, collection);
   }


/**
 * Reads a string key in stringToByteArray layout from a ByteIterator, one char at a time. Reading
 * stops at a zero char or at the end of the source.
 */
static final class ByteToCharIterator extends CharIterator
{
ByteToCharIterator(com.zenvenix.imp.ByteIterator src)
{
	reset(src);
}

public void reset(com.zenvenix.imp.ByteIterator src)
{
	bytes = src;
	// the first byte is the non-null marker; without it the string is null
	advance();
	if (hasNext)
		{
		isNull = false;
		advance();
		}
	else
		isNull = true;
}

public boolean hasNext()
{
	return hasNext;
}

public char next()
{
	if (!hasNext)
		throw new java.util.NoSuchElementException();
	char result = next;
	advance();
	return result;
}

public boolean isNull()
{
	return isNull;
}

/**
 * A zero char and the source running out (NoSuchElementException) both end the iteration.
 */
private void advance()
{
	try
		{
		next = com.zenvenix.imp.ObjectAccess.decodeUTF8Bytes(bytes);
		hasNext = (next != 0);
		}
	catch (java.util.NoSuchElementException e)
		{
		hasNext = false;
		}
}

private boolean hasNext;
private char next;
private com.zenvenix.imp.ByteIterator bytes;
private boolean isNull;
}
}
