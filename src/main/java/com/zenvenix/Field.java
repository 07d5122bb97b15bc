package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.EnumField;
import com.zenvenix.imp.StringField;
import com.zenvenix.imp.Utilities;

/** 
    Describes a field declaration: its name, its type and whether it is indexable or embedded.
    Instances are made with the static create methods of this class.
*/

public abstract class Field {

    protected String name;
    /**
     * Holds one of the type constants below.
     */
    protected byte type;
    protected boolean indexable = false;

    // Field type constants

    public static final byte ByteType          = 1;
    public static final byte CharType          = 2;
    public static final byte ShortType         = 3;
    public static final byte IntType           = 4;
    public static final byte LongType          = 5;
    public static final byte FloatType         = 6;
    public static final byte DoubleType        = 7;
    public static final byte BooleanType       = 8;
    /**
     * Primitive codes are 1 through 8. isPrimitive treats any code up to this value as primitive,
     * so primitive codes must stay below StringType.
     */
    protected static final byte LastPrimitiveType = 8;

    /**
     * Codes from 9 upward are not primitive. isNonStringReference counts every one except
     * StringType, so codes 10 through 15 all count as references.
     */
    public static final byte StringType = 9;
    public static final byte LocalLazyReferenceType = 10;
    public static final byte FullLazyReferenceType = 11;
    public static final byte ClassType = 12;
    public static final byte InterfaceType = 13;
    public static final byte ArrayType = 14;
    public static final byte EnumType = 15;



    public String getName() { return name; }
    public byte getType() { return type; }

    /**
     * Rejects a null name. The type code is stored without a range check.
     */
    protected Field(String name, byte type) {

	if (name==null)
	    throw new java.lang.IllegalArgumentException("The \"fieldName\" argument to the field creation method was null.");

	this.name = name;
	this.type = type;
    }

    /**
     * Returns this, so calls can be chained, as in createInt("id").makeIndexable().
     */
    public Field makeIndexable() {
	indexable = true;
	return this;
    }

    public boolean isPrimitive() { return type <= LastPrimitiveType; }
    public boolean isNonStringReference() { return type != StringType && !isPrimitive(); }

    /**
     * Both makeEmbedded overloads refuse here, and isEmbedded stays false for a field that is not
     * a class, array or string type.
     */
    public Field makeEmbedded() {
	throw new java.lang.IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    public Field makeEmbedded(int length) {
	throw new java.lang.IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    public boolean isEmbedded() { return false; }

    public boolean isIndexable() { return indexable; }

    public abstract String getTypeName();


    //-----------------------------------------------------------------------------------------------------------------------------------------
    // Singular primitive type creation methods
    //-----------------------------------------------------------------------------------------------------------------------------------------

    /** Creates a field descriptor of type &quot;<code>byte</code>&quot;. */
    public static Field createByte(String fieldName) { 	return new com.zenvenix.imp.Field(fieldName, ByteType); }
    /** Creates a field descriptor of type &quot;<code>char</code>&quot;. */
    public static Field createChar(String fieldName) { 	return new com.zenvenix.imp.Field(fieldName, CharType); }
    /** Creates a field descriptor of type &quot;<code>short</code>&quot;. */
    public static Field createShort(String fieldName) { return new com.zenvenix.imp.Field(fieldName, ShortType); }
    /** Creates a field descriptor of type &quot;<code>int</code>&quot;. */
    public static Field createInt(String fieldName) { 	return new com.zenvenix.imp.Field(fieldName, IntType); }
    /** Creates a field descriptor of type &quot;<code>long</code>&quot;. */
    public static Field createLong(String fieldName) { 	return new com.zenvenix.imp.Field(fieldName, LongType); }
    /** Creates a field descriptor of type &quot;<code>float</code>&quot;. */
    public static Field createFloat(String fieldName) { return new com.zenvenix.imp.Field(fieldName, FloatType); }
    /** Creates a field descriptor of type &quot;<code>double</code>&quot;. */
    public static Field createDouble(String fieldName) { return new com.zenvenix.imp.Field(fieldName, DoubleType); }
    /** Creates a field descriptor of type &quot;<code>boolean</code>&quot;. */
    public static Field createBoolean(String fieldName) { return new com.zenvenix.imp.Field(fieldName, BooleanType); }
     /** Creates a field descriptor of type &quot;<code>java.lang.String</code>&quot;. */
    public static Field createString(String fieldName) { return new com.zenvenix.imp.Field(fieldName, StringType); }

    /**
     * With a size, the StringField is embedded through makeEmbedded(maxSize). Without one, the
     * plain StringField is returned as it is.
     */
    public static Field createEmbeddedString(String fieldName, int maxSize) { return new StringField(fieldName).makeEmbedded(maxSize); }
    public static Field createEmbeddedString(String fieldName) { return new StringField(fieldName); }

    public static Field createClass(String fieldName, String fieldType) {
	if (fieldType==null) Utilities.throwNullArgumentException("Field", "createClass", "className");

	// A class named java.lang.String becomes a plain string field, not a class field, just as
	// classToField maps it.
	if (fieldType.equals("java.lang.String")) {
	    return new com.zenvenix.imp.Field(fieldName, StringType);
	} else {
	    return new ClassField(fieldName, fieldType, false);
	}
    }

    public static Field createInterface(String fieldName, String fieldType)  {
	if (fieldType==null) Utilities.throwNullArgumentException("Field", "createInterface", "interfaceName");

	// The true flag marks the ClassField as an interface; createClass passes false.
	return new ClassField(fieldName, fieldType, true);
    }

    public static Field createEnum(String fieldName, String fieldType)	{
	if (fieldType==null) Utilities.throwNullArgumentException("Field", "createEnum", "enumName");
	
	return new EnumField(fieldName, fieldType);
    }

    public static Field createLocalLazyReference(String fieldName) { 
	return new com.zenvenix.imp.Field(fieldName, LocalLazyReferenceType);
    }

    public static Field createFullLazyReference(String fieldName) {
	return new com.zenvenix.imp.Field(fieldName, FullLazyReferenceType);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------
    // Array type creation methods
    //-----------------------------------------------------------------------------------------------------------------------------------------


    /** Creates a field descriptor of a <code>byte</code> array type. */
    public static Field createByteArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, ByteType, maxSize); 
    }

    /** Creates a field descriptor of a <code>char</code> array type. */
    public static Field createCharArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, CharType, maxSize); 
    }

    /** Creates a field descriptor of a <code>short</code> array type. */
    public static Field createShortArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, ShortType, maxSize); 
    }
 
    /** Creates a field descriptor of an <code>int</code> array type. */
    public static Field createIntArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, IntType, maxSize); 
    }

    /** Creates a field descriptor of a <code>long</code> array type. */
    public static Field createLongArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, LongType, maxSize); 
    }

    /** Creates a field descriptor of a <code>float</code> array type. */
    public static Field createFloatArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, FloatType, maxSize); 
    }

    /** Creates a field descriptor of a <code>double</code> array type. */
    public static Field createDoubleArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, DoubleType, maxSize); 
    }

    /** Creates a field descriptor of a <code>boolean</code> array type. */
    public static Field createBooleanArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, BooleanType, maxSize); 
    }

    /** Creates a field descriptor of a <code>String</code> array type. */
    public static Field createStringArray(String fieldName, int maxSize) { 
	return new ArrayField(fieldName, StringType, maxSize); 
    }

    /** Creates a field descriptor of a class array type. */
    public static Field createClassArray(String fieldName, String fieldType, int maxSize) {
	if (fieldType==null) Utilities.throwNullArgumentException("Field", "createClassArray", "className");

	return new ArrayField(fieldName, ClassType, fieldType, maxSize); 
    }

    /** Creates a field descriptor of an interface array type. */
    public static Field createInterfaceArray(String fieldName, String fieldType, int maxSize)  {
	if (fieldType==null) Utilities.throwNullArgumentException("Field", "createInterfaceArray", "interfaceName");

	return new ArrayField(fieldName, InterfaceType, fieldType, maxSize); 
    }

    /** Creates a field descriptor of a local lazy reference array type. */
    public static Field createLocalLazyRefArray (String fieldName, int maxSize) { 
	return new ArrayField(fieldName, LocalLazyReferenceType, maxSize); 
    }

    /** Creates a field descriptor of a full lazy reference array type. */
    public static Field createFullLazyRefArray (String fieldName, int maxSize) {
	return new ArrayField(fieldName, FullLazyReferenceType, maxSize); 
    }

    /**
     * Maps a primitive Class to its type code: Integer.TYPE gives IntType (4). Any other class,
     * void.class included, ends in a FatalInternalException.
     */
    public static byte getPrimFieldTypeEnum(Class javaPrimitiveType) {

	if (javaPrimitiveType == Byte.TYPE)
	    return ByteType;

	if (javaPrimitiveType == Character.TYPE)
	    return CharType;

	if (javaPrimitiveType == Short.TYPE)
	    return ShortType;

	if (javaPrimitiveType == Integer.TYPE)
	    return IntType;

	if (javaPrimitiveType == Long.TYPE)
	    return LongType;

	if (javaPrimitiveType == Boolean.TYPE)
	    return BooleanType;

	if (javaPrimitiveType == Float.TYPE)
	    return FloatType;

	if (javaPrimitiveType == Double.TYPE)
	    return DoubleType;

	throw new FatalInternalException("Unrecognized Java primitive type: " + javaPrimitiveType);
    }

    /**
     * Stores the innermost component class in finalJavaClass[0] and returns the array depth.
     * @param depth starting depth
     */

    private static int analyzeArrayClass(Class javaClass, Class[] finalJavaClass, int depth) {

	// Each array level adds one to depth. For int[][] with a starting depth of 0, this stores
	// int.class and returns 2.
	if (javaClass.isArray()) {
	    return analyzeArrayClass(javaClass.getComponentType(), finalJavaClass, depth + 1);
	}
	else {
	    finalJavaClass[0] = javaClass;
	    return depth;
	}
    }

    
    public static Field classToField(String name, Class c, boolean uniqueConstraint) {

	// Determine whether this class is a plain class or some sort of an array...

	Class[] fc = new Class[1];
	// fc[0] receives the innermost element class. A dimension of 0 means c is not an array.
	int dimension = analyzeArrayClass(c, fc, 0);

	// This is an array.  We will have to turn this into an array field...

	if (dimension > 0) {
	    Class finalClass = fc[0];

	    if (finalClass.isPrimitive()) {
		// The depth found above is passed as the size argument, so int[][] gives an int ArrayField
		// with 2.
		return new ArrayField(name, getPrimFieldTypeEnum(finalClass), dimension);
	    }
	    else {
                String s = finalClass.getName();
		if ("java.lang.String".equals(s)) {
		    return createStringArray(name, dimension);
		}
		else if (finalClass.isInterface()) {
		    return createInterfaceArray(name, s, dimension);
		}
		else {

		    // Mutable java.util types are mapped to their Osjdo counterparts.

		    if (s.equals("java.util.Vector"))
			return createClassArray(name, "com.zenvenix.jdo.mutable.OsjdoVector", dimension);
		    if (s.equals("java.util.HashSet"))
			return createClassArray(name, "com.zenvenix.jdo.mutable.OsjdoHashSet", dimension);
		    if (s.equals("java.util.Date"))
			return createClassArray(name, "com.zenvenix.jdo.mutable.OsjdoDate", dimension);
		    if (s.equals("java.util.TreeSet"))
			return createClassArray(name, "com.zenvenix.jdo.mutable.OsjdoTreeSet", dimension);

		    // Any other class keeps its own name as the element type.
		    return createClassArray(name, s, dimension);
		}

	    }
	}

	// This is not an array, we have to deal with it as some sort of a class or primitive type

	else {
            // The non-array case checks in the same order as the array case: primitive, String,
            // interface, then the mapped java.util types, then the class itself.
            String s = c.getName();
	    if (c.isPrimitive()) {
		return new com.zenvenix.imp.Field(name, getPrimFieldTypeEnum(c));
	    }
	    else if ("java.lang.String".equals(s)) {
		return createString(name);
	    }
	    else if (c.isInterface()) {
		return createInterface(name, s);
	    }
	    else {

		// Mutable java.util types are mapped to their Osjdo counterparts.

		if (s.equals("java.util.Vector"))
		    return createClass(name, "com.zenvenix.jdo.mutable.OsjdoVector");
		if (s.equals("java.util.HashSet"))
		    return createClass(name, "com.zenvenix.jdo.mutable.OsjdoHashSet");
		if (s.equals("java.util.Date"))
		    return createClass(name, "com.zenvenix.jdo.mutable.OsjdoDate");
		if (s.equals("java.util.TreeSet"))
		    return createClass(name, "com.zenvenix.jdo.mutable.OsjdoTreeSet");

		return createClass(name, c.getName());
	    }
	}
    }
}
