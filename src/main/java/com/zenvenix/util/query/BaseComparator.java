/*
 * Serves as the superclass of comparator classes generated at run time, giving them typed compare
 * helpers and reflective field getters. Each helper returns a negative, zero or positive result,
 * puts null before any non-null value, and reverses the order of non-null values when the shared
 * ascending field is false. The generated compare method sets ascending for each ordering key,
 * fetches the key from both objects, and then calls the matching helper. A field is fetched either
 * directly or through a static getter here. A getter finds the field by its declaring class name
 * and field name and reads it with access checks turned off.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Comparator;
import java.util.Date;

/** An abstract base class for Comparator implementations.
@keyword run-time-query*/
public abstract class BaseComparator implements Comparator
{

    /**
     * Read by every compare helper to choose the direction of non-null values. It is true after
     * construction, and the generated code rewrites it before each ordering key.
     */
    public boolean ascending;

    /** Constructor for this abstract class.
    */
    public BaseComparator()
    {
	// Ascending is the default, so a comparator whose flag is never written sorts smallest first.
	ascending = true;
    }

    /** Always returns false.
    */
    public boolean equals()
    {
	// Takes no argument, so this is a separate overload, and Object.equals(Object) is inherited
	// unchanged.
	return false;
    }

    /** Compares two integers
    */
    public int compareInts(int i, int j)
    {
	// Returns exactly -1, 0 or 1, and the signs swap when ascending is false. For example,
	// compareInts(3, 5) gives -1 ascending and 1 descending. Comparing with < and == instead of
	// subtracting keeps a pair such as MIN_VALUE and MAX_VALUE from overflowing.
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j)
	    return 0;
	else return ascending ? 1 : -1;
    }

    /** Compares two Integers
    */
    public int compareInts(Integer i, Integer j)
    {
	if(i == null && j == null)
	    return 0;
	// A null sorts before any non-null value whatever the direction, because these returns never
	// consult ascending. Every object overload in this class follows the same rule.
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	// Unboxes and delegates, so the direction is applied only once, in the primitive overload.
	return compareInts(i.intValue(), j.intValue());
    }

    /** Compares two bytes
    */
    public int compareBytes(byte i, byte j)
    {
	// Uses the same three-way rule over the signed byte range, so (byte)-1 sorts before 1.
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j)
	    return 0;
	else return ascending ? 1 : -1;
    }

    /** Compares two Bytes
    */
    public int compareBytes(Byte i, Byte j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareBytes(i.byteValue(), j.byteValue());
    }

    /** Compares two char
    */
    public int compareChars(char i, char j)
    {
	// Characters are ordered by their unsigned UTF-16 code unit, so 'A' (65) sorts before 'a'
	// (97).
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j)
	    return 0;
	else return ascending ? 1 : -1;
    }

    /** Compares two Character
    */
    public int compareChars(Character i, Character j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareChars(i.charValue(), j.charValue());
    }

    /** Compares two shorts
    */
    public int compareShorts(short i, short j)
    {
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j)
	    return 0;
	else return ascending ? 1 : -1;
    }

    /** Compares two Shorts
    */
    public int compareShorts(Short i, Short j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareShorts(i.shortValue(), j.shortValue());
    }

    /** Compares two longs
    */
    public int compareLongs(long i, long j)
    {
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j)
	    return 0;
	else return ascending ? 1 : -1;
    }

    /** Compares two Longs
    */
    public int compareLongs(Long i, Long j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareLongs(i.longValue(), j.longValue());
    }

    /** Compares two floats
    */
    public int compareFloats(float i, float j)
    {
	// A NaN on either side fails both < and ==, so the later branches decide. Two NaNs are equal,
	// a NaN j makes i the smaller value, and a NaN i reaches the last branch and is the greater
	// one. In ascending order NaN therefore sorts after every number.
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j || (Float.isNaN(i) && Float.isNaN(j)))
	    return 0;
	else if(Float.isNaN(j))
	    return ascending ? -1 : 1;
	else return ascending ? 1 : -1;
    }

    /** Compares two Floats
    */
    public int compareFloats(Float i, Float j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareFloats(i.floatValue(), j.floatValue());
    }

    /** Compares two double
    */
    public int compareDoubles(double i, double j)
    {
	// A NaN operand is ordered as the greater value, and two NaN operands compare as 0.
	if(i < j)
	    return ascending ? -1 : 1;
	else if(i == j || (Double.isNaN(i) && Double.isNaN(j)))
	    return 0;
	else if(Double.isNaN(j))
	    return ascending ? -1 : 1;
	else return ascending ? 1 : -1;
    }

    /** Compares two double
    */
    public int compareDoubles(Double i, Double j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	return compareDoubles(i.doubleValue(), j.doubleValue());
    }

    /** Compares two dates
    */
    public int compareDates(java.util.Date i, java.util.Date j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	// Dates are compared by their millisecond time through compareLongs, which applies the
	// direction.
	return compareLongs(i.getTime(), j.getTime());
    }

    /** Compares two Strings
    */
    public int compareStrings(String i, String j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	// compareTo may return any negative or positive value, not only -1 or 1. Only the sign is
	// flipped for descending order.
	int result = i.compareTo(j);
	return ascending ? result : -result;
    }

    /** Compares two BigIntegers
    */
    public int compareBigIntegers(BigInteger i, BigInteger j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	// Same rule as compareStrings: the sign of compareTo is kept, or negated when descending.
	int result = i.compareTo(j);
	return ascending ? result : -result;
    }

    /** Compares two BigDecimals
    */
    public int compareBigDecimals(BigDecimal i, BigDecimal j)
    {
	if(i == null && j == null)
	    return 0;
	if(i == null)
	    return -1;
	if(j == null)
	    return 1;

	// BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare as 0 here even though equals
	// tells them apart.
	int result = i.compareTo(j);
	return ascending ? result : -result;
    }



    /**
     * Finds a field declared directly on the class named by fieldClass, which must be in the
     * dotted form that Class.forName accepts. It then turns off access checks so that private or
     * protected fields can be read. The lookup is repeated on every call, since nothing is cached.
     * A missing class or field becomes a FatalInternalException that carries only the original
     * message.
     */
    private static Field getAccessibleField(final String fieldClass,
					    String fieldName)
    {
	try {
	    final Field f = Class.forName(fieldClass).getDeclaredField(fieldName);

	    // setAccessible runs inside doPrivileged so that, under a security manager, the permission
	    // check uses this class's rights and not those of every caller on the stack.
	    AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    f.setAccessible(true);
		    return null;
		}});

	    return f;
	} catch (ClassNotFoundException ex) {
	    throw new FatalInternalException(ex.getMessage());
	} catch (NoSuchFieldException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    /**
     * Reads a primitive byte field of result reflectively. The generated compare method calls this
     * getter and its siblings for non-public ordering fields, passing the class and field names it
     * pushed as string constants. Here and in every getter below, an IllegalAccessException is
     * rethrown as FatalInternalException.
     */
    protected static byte getByteValue(Object result, String fieldClass, 
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    // Field.getByte needs a field that can be widened to byte. Any other field type makes it
	    // throw IllegalArgumentException, which this catch does not cover.
	    return f.getByte(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    /**
     * The wrapper getters use Field.get and a cast, so a null field value reaches the compare
     * helper unchanged and sorts first.
     */
    protected static Byte getByteWrapperValue(Object result, String fieldClass,
						String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Byte) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static char getCharValue(Object result, String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return f.getChar(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Character getCharWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Character) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static short getShortValue(Object result, String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return f.getShort(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Short getShortWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Short) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static int getIntValue(Object result, String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    // Field.getInt also accepts byte, short and char fields, widening their values, but the
	    // generator requests it only for int keys.
	    return f.getInt(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Integer getIntWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Integer) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static long getLongValue(Object result, String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return f.getLong(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Long getLongWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Long) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static float getFloatValue(Object result, String fieldClass,
					 String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return f.getFloat(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Float getFloatWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Float) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static double getDoubleValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return f.getDouble(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Double getDoubleWrapperValue(Object result,
					String fieldClass, String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (Double) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    /**
     * The cast throws ClassCastException if the named field holds an object that is not a String.
     */
    protected static String getStringValue(Object result,String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (String) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static Date getDateValue(Object result, String fieldClass,
					String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    // Returns the Date object held by the field, which compareDates then reduces to its
	    // millisecond value.
	    return (Date) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static BigInteger getBigIntegerValue(Object result,
						String fieldClass,
						String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    return (BigInteger) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

    protected static BigDecimal getBigDecimalValue(Object result,
						String fieldClass,
						String fieldName)
    {
	try {
	    Field f = getAccessibleField(fieldClass, fieldName);
	    // As with the other object getters, a null field value is returned as null and left to the
	    // compare helper.
	    return (BigDecimal) f.get(result);
	} catch (IllegalAccessException ex) {
	    throw new FatalInternalException(ex.getMessage());
	}
    }

} // class BaseComparator
