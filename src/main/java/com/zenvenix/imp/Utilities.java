/*
 * Translates between Java values and numeric type codes, byte sizes and stored representations,
 * shared by several implementation classes. The code predicates and size routines classify codes:
 * primitive codes are 1 to 15, wrapper codes 102 to 116, builtin codes 120 to 123, and array codes
 * carry a flag bit. The encode and decode pairs then move wrapper and builtin values into and out
 * of a GenericObject or a raw byte array through ObjectAccess, and each pair must agree on field
 * numbers and offsets. Array helpers inspect Java arrays and pack element 0 into an int, long or
 * object slot. The remaining methods read properties, build JVM names and signatures, and find
 * classes through the caller's loader, a lazily created shared ByteArrayClassLoader and the
 * ClassInfo registry.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Persistent;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  An Utilities class contains a variety of static helper methods shared
 *  by several interface implementations.
 */
public final class Utilities
  implements TypeCodeConstants
{
  //loaded at startup
  public static Class                    javaLangObjectType     = Object.class;
  /**
   * These handles are public, static and not final, so any class can reassign them; each one
   * starts as the matching class literal.
   */
  public static Class                    javaLangStringType            = String.class;
  public static Class                    javaLangEnumType            = Enum.class;
  public static Class                    COModiPersistentType   = Persistent.class;

  //-------------------------------------------------------
  // isArray
  public static boolean isArray (Object obj) {
    // A null obj throws NullPointerException, because getClass is called on it directly.
    return obj.getClass().isArray();
  }

  //-------------------------------------------------------
  static Class getWrapperClassDescriptor (int typeCode) {
    // Rejects both an unknown code and an entry that has no wrapper class, so a caller never gets
    // null back.
    JavaPrimInfo info = JavaPrimInfo.findByWrapperTypeCode (typeCode);
    if (info!=null && info.wrapperClass!=null) {
      return info.wrapperClass;
    }
    else {
      throw new FatalInternalException ("Unsupported wrapper type:"
                                        + Integer.toString (typeCode));
    }
  }

  //-------------------------------------------------------
  static String getPredefinedAFTName (int typeCode) {
    // Codes below 100 index primitiveTypeNames directly, 100..123 are offset by 100, and the last
    // table is offset by 175, so 175 reads entry 0. Codes of 200 and above return null.
    String typeName = null;
    if (typeCode < 100) {
      typeName = primitiveTypeNames[typeCode];
    }
    else if (typeCode <= 123) {
      typeName = knownObjectNames[typeCode-100];
    }
    else if (typeCode < 200) {
      typeName = knownObjectNames2[typeCode-175];
    }
    return typeName;
  }

  //-------------------------------------------------------
  public static boolean isPrimitiveTypeCode (int typeCode) {
    // Accepts 1 through 15 inclusive; 0 and negative values are not primitive codes.
    return typeCode>0 && typeCode<=15;
  }

  //-------------------------------------------------------
  public static boolean isWrapperTypeCode (int typeCode) {
    // Wrapper codes run from 102 to 116, and primitiveLinearRepSize gives each one the same size
    // as the primitive code 101 below it, for example 102 and 1.
    return typeCode>=102 && typeCode<=116;
  }

  //-------------------------------------------------------
  public static boolean isPrimitiveOrWrapperTypeCode (int typeCode) {
    return isPrimitiveTypeCode (typeCode) || isWrapperTypeCode (typeCode);
  }

  //-------------------------------------------------------
  public static boolean isBuiltinTypeCode (int typeCode) {
    // Only the four codes that getBuiltinTypeName maps to Locale, BigInteger, BigDecimal and
    // Currency qualify.
    return typeCode >= 120 &&  typeCode <= 123;
  }

  //-------------------------------------------------------
  public static boolean isBuiltinTypeName (String tName) {
         // Matches exact fully qualified names, so a simple name such as "Locale" returns false.
         if (tName.equals ("java.util.Locale"))      {return true; }
    else if (tName.equals ("java.math.BigInteger"))  {return true; }
    else if (tName.equals ("java.math.BigDecimal"))  {return true; }
    else if (tName.equals ("java.util.Currency"))    {return true; }
    else {
      return false;
    }
  }

  //-------------------------------------------------------
  static int primitiveLinearRepSize (int typeCode) {
    // A primitive code k and its wrapper code k+101 always get the same byte count, so 9 and 110
    // both give 16, and 15 and 116 both give 1. Any code outside 1–15 and 102–116 throws instead
    // of returning the initial 0.
    int size = 0;
    switch (typeCode) {
    case 1:
         size = 1;
         break;

    case 102:
         size = 1;
         break;

    case 2:
         size = 1;
         break;

    case 103:
         size = 1;
         break;

    case 3:
         size = 2;
         break;

    case 104:
         size = 2;
         break;

    case 4:
         size = 2;
         break;

    case 105:
         size = 2;
         break;

    case 5:
         size = 4;
         break;

    case 106:
         size = 4;
         break;

    case 6:
         size = 4;
         break;

    case 107:
         size = 4;
         break;

    case 7:
         size = 8;
         break;

    case 108:
         size = 8;
         break;

    case 8:
         size = 8;
         break;

    case 109:
         size = 8;
         break;

    case 9:
         size = 16;
         break;

    case 110:
         size = 16;
         break;

    case 10:
         size = 16;
         break;

    case 111:
         size = 16;
         break;

    case 11:
         size = 1;
         break;

    case 112:
         size = 1;
         break;

    case 12:
         size = 2;
         break;

    case 113:
         size = 2;
         break;

    case 13:
         size = 4;
         break;

    case 114:
         size = 4;
         break;

    case 14:
         size = 8;
         break;

    case 115:
         size = 8;
         break;

    case 15:
         size = 1;
         break;

    case 116:
         size = 1;
         break;

    default:
       throw new FatalInternalException ("Unrecognized AFT typecode:"
                                         + Integer.toString (typeCode));

    } // switch
    return size;

  } // primitiveLinearRepSize


  //-------------------------------------------------------
  // builtinLinearRepSize
  //
  static int builtinLinearRepSize (int typeCode, int elementSize,
                                   int flags, int headerSize) {
    // The body size is added to headerSize. For code 120 with elementSize 4 and headerSize 8 the
    // result is 8 + 4*3 = 20, and for code 122 it is 8 + 4 + 4 = 16.
    int size = 0;
    switch (typeCode) {
    case 120:
         size = headerSize + elementSize * 3;
         break;

    case 121:
         size = headerSize + elementSize;
         break;

    case 122:
          //one element of elementSize plus one int (which is always 4 bytes)
         size = headerSize + elementSize + 4;
         break;

    case 123:
         size = headerSize + elementSize;
         break;

    default:
       throw new FatalInternalException ("Unrecognized AFT typecode: "+typeCode);
    } // switch

    return size;

  } // builtinLinearRepSize

  //-------------------------------------------------------
  // getBuiltinMappingTable
  public static int[] getBuiltinMappingTable (int typeCode,  int elementSize) {
    // Entry 0 equals the body size that builtinLinearRepSize adds to the header. The later entries
    // are offsets spaced elementSize apart, and there are as many as encodeBuiltinObject sets
    // fields for that code. With elementSize 4, code 120 yields {12, 0, 4, 8} and code 122 yields
    // {8, 0, 4}, with the int placed right after the single element.
    int[] toffsets = null;

    switch (typeCode) {
    case 120:
         toffsets = new int[4];
         toffsets[0] = elementSize * 3;
         toffsets[1] = 0;
         toffsets[2] = elementSize;
         toffsets[3] = elementSize * 2;
         break;

    case 121:
         toffsets = new int[2];
         toffsets[0] = elementSize;
         toffsets[1] = 0;
         break;

    case 122:
         toffsets = new int[3];
         toffsets[0] = elementSize + 4;  //the plus four is for the int value.
         toffsets[1] = 0;
         toffsets[2] = elementSize;
         break;

    case 123:
         toffsets = new int[2];
         toffsets[0] = elementSize;
         toffsets[1] = 0;
         break;

    default:
       throw new FatalInternalException ("Unrecognized AFT typecode: "+typeCode);

    } // switch
    return toffsets;

  } // getBuiltinMappingTable

  //-------------------------------------------------------
  // encodeWrapperObject
  public static void encodeWrapperObject (GenericObject g, Object obj) {
    // The encoding is chosen from the type code recorded on g.objRef, not from obj's class, so
    // each cast assumes obj matches that code; the value always goes to offset 0 of g.rep.
    ObjectAccess oa = g.objectManager.objectAccess;
    byte[] data = g.rep;
    switch (g.objRef.getAFTypeCode()) {
      case 103:
           oa.encodeByte (data, 0, ((Byte)obj).byteValue());
           break;

      case 105:
           oa.encodeShort (data, 0, ((Short)obj).shortValue());
           break;

      case 107:
           oa.encodeInt (data, 0, ((Integer)obj).intValue());
           break;

      case 109:
           oa.encodeLong (data, 0, ((Long)obj).longValue());
           break;

      case 112:
           oa.encodeBoolean (data, 0, ((Boolean)obj).booleanValue());
           break;

      case 113:
           // The char is narrowed to a short for encodeShort; decodeWrapperObject reads it back
           // with decodeChar.
           oa.encodeShort (data, 0, (short)((Character)obj).charValue());
           break;

      case 114:
           oa.encodeFloat (data, 0, ((Float)obj).floatValue());
           break;

      case 115:
           oa.encodeDouble (data, 0, ((Double)obj).doubleValue());
           break;
      // Only the eight codes above are handled, so any other code, including the other
      // wrapper-range values such as 102, throws here.
      default:
           throw new FatalInternalException ("encodeWrapperObject() unexpected object "
                                             + obj.getClass().getName());
    } // switch
  } // encodeWrapperObject

  //-------------------------------------------------------
  // encodeWrapperObject
  static void encodeWrapperObject (ObjectAccess oa,  byte[] data, int offset, Object obj) {
    // Dispatches on the exact runtime class, compared by identity with JavaPrimInfo entries. The
    // casts require index 2 to be Character, 1 Byte, 3 Short, 4 Integer, 5 Long, 8 Boolean, 6
    // Float and 7 Double. The value is written as an immediate reference at the given offset, not
    // into an object body.
    if (obj.getClass() == JavaPrimInfo.get (2).wrapperClass) {
      oa.encodeImmCharRef (data, offset, ((Character)obj).charValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (1).wrapperClass) {
      oa.encodeImmByteRef (data, offset, ((Byte)obj).byteValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (3).wrapperClass) {
      oa.encodeImmShortRef (data, offset, ((Short)obj).shortValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (4).wrapperClass) {
      oa.encodeImmIntegerRef (data, offset, ((Integer)obj).intValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (5).wrapperClass) {
      oa.encodeImmLongRef (data, offset, ((Long)obj).longValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (8).wrapperClass) {
      oa.encodeImmBooleanRef (data, offset, ((Boolean)obj).booleanValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (6).wrapperClass) {
      oa.encodeImmFloatRef (data, offset, ((Float)obj).floatValue());
    }
    else if (obj.getClass() == JavaPrimInfo.get (7).wrapperClass) {
      oa.encodeImmDoubleRef (data, offset, ((Double)obj).doubleValue());
    }
    else {
      throw new FatalInternalException ("encodeWrapperObject() unexpected object "
                                        + obj.getClass().getName());
    }
  } // encodeWrapperObject

  //-------------------------------------------------------
  // encodeBuiltinObject
  static void encodeBuiltinObject (GenericObject g, Object obj) {
    // Each builtin is stored as its parts through the field setters, using the ClassInfo
    // registered under the builtin's name. The field numbers must match those read back in
    // decodeBuiltinObject.
    ClassInfo ci;
    switch (g.objRef.getAFTypeCode()) {
      case 120:
           Locale locale;
           locale = (Locale)obj;
           ci = ClassInfo.get ("java.util.Locale");
           // Locale is kept as three strings in fields 1 to 3: language, country and variant.
           g.setStringField (1, locale.getLanguage(), ci);
           g.setStringField (2, locale.getCountry(), ci);
           g.setStringField (3, locale.getVariant(), ci);
           break;

      case 121:
           BigInteger bigInteger;
           bigInteger = (BigInteger)obj;
           ci = ClassInfo.get ("java.math.BigInteger");
           // toByteArray gives the big-endian two's-complement bytes, which the BigInteger(byte[])
           // constructor used when decoding turns back into the same value.
           g.setArrayField (1, bigInteger.toByteArray(), ci);
           break;
      case 122:
           BigDecimal bigDecimal;
           bigDecimal = (BigDecimal)obj;
           ci = ClassInfo.get ("java.math.BigDecimal");
           // A BigDecimal is split into its unscaled BigInteger, stored as an object-valued field,
           // and its int scale; 12.345 becomes 12345 and 3.
           g.setClassField (1, bigDecimal.unscaledValue(), ci);
           g.setIntField (2, bigDecimal.scale(), ci);
           break;

      case 123:
           Currency currency = (Currency)obj;
           ci = ClassInfo.get ("java.util.Currency");
           // Only the currency code is kept, and Currency.getInstance rebuilds the instance from
           // it.
           g.setStringField (1, currency.getCurrencyCode(), ci);
           break;
      default:
           throw new FatalInternalException ("encodeBuiltinObject() unexpected object "
                                             + obj.getClass().getName());
    } // switch
  } // encodeBuiltinObject

  //-------------------------------------------------------
  // decodeWrapperObject
  static Object decodeWrapperObject (GenericObject g, int typeCode) {
    Object obj;
    ObjectAccess oa = g.objectManager.objectAccess;
    byte[] data = g.rep;
    // Unlike encoding, the code comes from the typeCode argument rather than g.objRef; the value
    // is always read from offset 0 of g.rep.
    switch (typeCode) {
      case 103:
           obj = new Byte (oa.decodeByte (data, 0));
           break;

      case 105:
           obj = new Short (oa.decodeShort (data, 0));
           break;

      case 107:
           obj = new Integer (oa.decodeInt (data, 0));
           break;

      case 109:
           obj = new Long (oa.decodeLong (data, 0));
           break;

      case 112:
           obj = new Boolean (oa.decodeBoolean (data, 0));
           break;

      case 113:
           obj = new Character (oa.decodeChar (data, 0));
           break;

      case 114:
           obj = new Float (oa.decodeFloat (data, 0));
           break;

      case 115:
           obj = new Double (oa.decodeDouble (data, 0));
           break;

      default:
         // The message prints the code in hexadecimal, so code 100 appears as 64.
         throw new FatalInternalException
                      ("decodeWrapperObject() unexpected primitive type code: "
                       + Integer.toString (typeCode, 16));
    } // switch

    return obj;
  } // decodeWrapperObject

  //-------------------------------------------------------
  // decodeWrapperObject
 static Object decodeWrapperObject (int rawTypeCode, ObjectAccess oa, byte[] data, int offset) {
    Object obj = null;
    // The immediate reference's own type code is decoded first. The codes handled here (2, 4, 6,
    // 8, 11, 12, 13, 14) follow the element numbering of getElement0AsInt and getElement0AsLong,
    // not the JavaPrimInfo indexes that the immediate encoder tests.
    int typeCode = oa.decodeImmTypeCode (rawTypeCode, -4, data, offset);
    switch (typeCode) {
      case 2:
           obj = new Byte (oa.decodeImmByteRef (data, offset));
           break;

      case 4:
           obj = new Short (oa.decodeImmShortRef (data, offset));
           break;

      case 6:
           obj = new Integer (oa.decodeImmIntegerRef (data, offset));
           break;

      case 8:
           obj = new Long (oa.decodeImmLongRef (data, offset));
           break;

      case 11:
           obj = new Boolean (oa.decodeImmBooleanRef (data, offset));
           break;

      case 12:
           obj = new Character (oa.decodeImmCharRef (data, offset));
           break;

      case 13:
           obj = new Float (oa.decodeImmFloatRef (data, offset));
           break;

      case 14:
           obj = new Double (oa.decodeImmDoubleRef (data, offset));
           break;

      default:
           throw new FatalInternalException
                      ("decodeWrapperObject() unexpected primitive type code: "
                       + Integer.toString (typeCode, 16));
    } // switch

    return obj;
  } // decodeWrapperObject

  //-------------------------------------------------------
  // decodeBuiltinObject
  static Object decodeBuiltinObject (GenericObject g, int typeCode) {
    Object obj;
    final ClassInfo ci;
    // Rebuilds each builtin from the fields encodeBuiltinObject writes, with the same field
    // numbers and ClassInfo.
    switch (typeCode) {
      case 120:
           ci = ClassInfo.get ("java.util.Locale");
           String language = g.getStringField (1, ci);
           String country  = g.getStringField (2, ci);
           String variant  = g.getStringField (3, ci);
           obj = new Locale (language, country, variant);
           break;

      case 121:
           ci = ClassInfo.get ("java.math.BigInteger");
           byte[] x = (byte[])g.getArrayField (1, ci);
           g.objectManager.fetchObject (x);  //force the byte[] to the cache;
           obj = new BigInteger (x);
           break;

      case 122:
           ci = ClassInfo.get ("java.math.BigDecimal");
           // The cast requires this field to hold a BigInteger; 12345 with scale 3 rebuilds
           // 12.345.
           BigInteger unscaledValue = (BigInteger)g.getClassField (1, ci);
           int scale = g.getIntField (2, ci);
           obj = new BigDecimal (unscaledValue, scale);
           break;

      case 123:
           ci = ClassInfo.get ("java.util.Currency");
           String currencyCode = g.getStringField (1, ci);
           // Currency.getInstance throws IllegalArgumentException for a code it does not
           // recognise.
           obj = Currency.getInstance (currencyCode);
           break;
      default:
         throw new FatalInternalException
              ("decodeBuiltinObject() unexpected builtin type code: "+typeCode);
    } // switch

    return obj;
  } // decodeBuiltinObject

  //-------------------------------------------------------
  public static int getPrimitiveOrWrapperTypeCode (Class clazz) {
    // isUserDefinedType reads a result of 0 as meaning the class is neither primitive nor a
    // wrapper.
    return JavaPrimInfo.findTypeCode (clazz);
  }

  //-------------------------------------------------------
  public static int getBuiltinTypeCode (Class clazz) {
    return JavaBuiltinInfo.findTypeCode (clazz);
  }

  //-------------------------------------------------------
  public static String getBuiltinTypeName (int typeCode) {
    // Returns null for any code other than 120 to 123; the four names are the same ones
    // isBuiltinTypeName accepts.
    String typeName = null;
    switch (typeCode) {
      case 120:
           typeName = "java.util.Locale";
           break;
      case 121:
           typeName = "java.math.BigInteger";
           break;
      case 122:
           typeName = "java.math.BigDecimal";
           break;
      case 123:
           typeName = "java.util.Currency";
           break;
    }
    return typeName;
  }

  //-------------------------------------------------------
  // findPrimitiveWrapperInfo
  //
  public static JavaPrimInfo findPrimitiveWrapperInfo (Object item)
  {
    // Unlike isPrimitiveWrapperInstance, this has no null check, so a null item throws
    // NullPointerException at getClass.
    return JavaPrimInfo.findByWrapperClass (item.getClass());
  }

  //-------------------------------------------------------
  public static boolean isPrimitiveWrapperInstance (Object target) {
    if (target == null)
      return false;

    return JavaPrimInfo.findByWrapperClass (target.getClass()) != null;
  }

  //-------------------------------------------------------
  public static boolean isBuiltinInstance (Object target) {
    // findBuiltinInfo already returns null for a null target, so null yields false here.
    return findBuiltinInfo (target) != null;
  }

  //-------------------------------------------------------
  // findBuiltinInfo
  //
  public static JavaBuiltinInfo findBuiltinInfo (Object item)
  {
    if (item == null) {
      return null;
    }
    else {
      return JavaBuiltinInfo.findByClass (item.getClass());
    }
  }

  //-------------------------------------------------------
  private static String getPrimitiveElmentTypeName (char ch){
    // Maps a JVM descriptor letter to its primitive name, for example 'J' to long and 'Z' to
    // boolean; any other letter, including 'L', returns null.
    String elementTypeName = null;
    if (ch == 'B')        elementTypeName = "byte";
		else if (ch == 'C')   elementTypeName = "char";
		else if (ch == 'S')   elementTypeName = "short";
		else if (ch == 'I')   elementTypeName = "int";
		else if (ch == 'J')   elementTypeName = "long";
		else if (ch == 'Z')   elementTypeName = "boolean";
		else if (ch == 'F')   elementTypeName = "float";
		else if (ch == 'D')   elementTypeName = "double";

    return elementTypeName;
  }


  //-------------------------------------------------------
  // getArrayClassElementType
  //
  public static Class getArrayClassElementType (Class clazz) {
    // Follows getComponentType down to the innermost element, so int[][].class gives int. clazz
    // must be an array class: a non-array has a null component, and the loop's first call on it
    // throws NullPointerException.
    Class subElement = clazz.getComponentType();
		while (true) {
			Class nextElement = subElement.getComponentType();
			if (nextElement != null)
				 subElement = nextElement;
			else
				 break;
		}
    return subElement;
  } // getArrayClassElementType


  //-------------------------------------------------------
  // getArrayElementType
  public static Class getArrayElementType (Object target) {
    return getArrayClassElementType (target.getClass());
  } // getArrayElementType


  //-------------------------------------------------------
  // getArrayElementCount
  public static int getArrayElementCount (Object target) {

    // Only the outermost component is examined, so an int[][] has component int[], which is not
    // primitive, and is counted as an Object[] of its outer length.
    Class elementType = target.getClass().getComponentType();
    if (!elementType.isPrimitive()) {
      return ((Object[])target).length;
    }
    else if (elementType == byte.class) {
      return ((byte[])target).length;
    }
    else if (elementType == char.class) {
      return ((char[])target).length;
    }
    else if (elementType == short.class) {
      return ((short[])target).length;
    }
    else if (elementType == int.class) {
      return ((int[])target).length;
    }
    else if (elementType == long.class) {
      return ((long[])target).length;
    }
    else if (elementType == boolean.class) {
      return ((boolean[])target).length;
    }
    else if (elementType == float.class) {
      return ((float[])target).length;
    }
    else if (elementType == double.class) {
      return ((double[])target).length;
    }
    else {
      throw new FatalInternalException ("Unrecognized Java primitive type: "
                                         + elementType);
    }
  } // getArrayElementCount

  //-------------------------------------------------------
  // getArrayClassDimensions
  //
  public static int getArrayClassDimensions (Class clazz) {
    // Counts nesting levels, so String[][].class gives 2 and a non-array class gives 0.
    int dimensions = 0;
    Class subElement = clazz.getComponentType();
    while (subElement != null) {
      dimensions++;
      subElement = subElement.getComponentType();
    }
    return dimensions;
  }

  //-------------------------------------------------------
  // getArrayDimensions
  //
  public static int getArrayDimensions (Object target) {
    return getArrayClassDimensions (target.getClass());
  }

  //-------------------------------------------------------
  // clearArray
  //
  static void clearArray (Object target){
    // Clears only the outer level, so in a multidimensional array the inner arrays are set to null
    // rather than zeroed in place.
    Class elementType = target.getClass().getComponentType();
    if (!elementType.isPrimitive()) {
      final Object[] array = (Object[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = null;
      }
    }
    else if (elementType == byte.class) {
      final byte[] array = (byte[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = 0;
      }
    }
    else if (elementType == char.class) {
      final char[] array = (char[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = (char)0;
      }
    }
    else if (elementType == short.class) {
      final short[] array = (short[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = (short)0;
      }
    }
    else if (elementType == int.class) {
      final int[] array = (int[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = 0;
      }
    }
    else if (elementType == long.class) {
      final long[] array = (long[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = 0;
      }
    }
    else if (elementType == float.class) {
      final float[] array = (float[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = 0.0f;
      }
    }
    else if (elementType == double.class) {
      final double[] array = (double[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = 0.0d;
      }
    }
    else if (elementType == boolean.class) {
      final boolean[] array = (boolean[])target;
      for (int i=0; i<array.length; i++) {
        array[i] = false;
      }
    }
    else {
      throw new FatalInternalException ("Unrecognized primitive type: "
                                         + elementType);
    }
  }

  //---------------------------------------------------------------------
  //                                                            array / AFA

  private static int GTS_AFA_typecode = 0x00800000;
  /**
   * Array codes hold the element code in the low 16 bits and the dimension count in the six bits
   * from bit 16. GTS_Array_box sets bits 22 and 23, which include the GTS_AFA_typecode flag, so
   * every code built by makeArrayTypeCode passes isArrayTypeCode.
   */
  static final int GTS_Array_element_typecode_field_width = 16;
  static final int GTS_Array_element_typecode_mask  = 0xFFFF;
  static final int GTS_Array_dimensions_mask  =  0x003F;
  static final int GTS_Array_box = 0xC00000;
  /**
   * Read through arrayDimensions and arrayElementTypeCode, this value gives 1 dimension and
   * element code 15, and isArrayTypeCode is true for it. makeArrayTypeCode(0, stringTypeCode)
   * yields exactly this value.
   */
  public static final int stringTypeCode = 0xC1000F;

  /* get Service Routines */
  public static boolean isArrayTypeCode (int typeCode) {return (typeCode & GTS_AFA_typecode) != 0; }
  /**
   * Only this exact value counts, so a string-array code such as 0xC3000F is an array code but not
   * a string code.
   */
  public static boolean isStringTypeCode(int typeCode) {return typeCode == stringTypeCode; }
  /**
   * The unsigned shift comes before the mask, so 0xC3000F gives 0xC3 & 0x3F = 3.
   */
  public static int arrayDimensions(int typeCode ) {return (typeCode >>> GTS_Array_element_typecode_field_width ) & GTS_Array_dimensions_mask; }
  public static int arrayElementTypeCode(int typeCode ) {return typeCode & GTS_Array_element_typecode_mask; }

  public static int makeArrayTypeCode (int dimensions, int elementTypeCode) {

    //handle special case where the element type is a string
    if (elementTypeCode == stringTypeCode) {
      // A string element becomes one extra dimension of element code 15, so (2, stringTypeCode)
      // builds (3 << 16) | 15 | 0xC00000 = 0xC3000F.
      ++dimensions;
      elementTypeCode = 15;
    }
    // Only dimension counts 0 to 63 read back through arrayDimensions, because a larger count runs
    // into the box bits.
    return (dimensions << GTS_Array_element_typecode_field_width ) | elementTypeCode | GTS_Array_box; }

  public static int getStringTypeCode() {return stringTypeCode; }


  //-------------------------------------------------------
  // makeArrayClassName
  public static String makeArrayClassName (String leafName, int dimensions) {
		// Zero dimensions return the leaf name unchanged. Otherwise the leaf becomes a descriptor
		// letter or L...; with one '[' per dimension, so ("int", 2) gives "[[I" and
		// ("java.lang.String", 1) gives "[Ljava.lang.String;".
		if (dimensions == 0) return leafName;
		String className;
    if (leafName.equals("boolean")) className = "Z";
		else if (leafName.equals("byte")) className = "B";
		else if (leafName.equals("char")) className = "C";
		else if (leafName.equals("double")) className = "D";
		else if (leafName.equals("float")) className = "F";
		else if (leafName.equals("int")) className = "I";
		else if (leafName.equals("long")) className = "J";
		else if (leafName.equals("short")) className = "S";
		else
		   className = "L" + leafName + ";";
		for (int i = 0; i < dimensions; i++)
			className = "[" + className;
    return className;
  }

  //-------------------------------------------------------
  // getElement0AsInt
  // Utility for primitive array handling
  public static int getElement0AsInt (Object xArray, int elementType) {
    // Reads element 0 into an int and then resets that element to zero or false, so the call
    // changes the array; an empty array throws ArrayIndexOutOfBoundsException. Floats travel as
    // raw bits, so 1.0f becomes 0x3F800000, which setElement0FromInt turns back into 1.0f.
    int value = 0;
    switch (elementType) {
      case 2:
           byte[] byteArray = (byte[])xArray;
           value = byteArray[0];
           byteArray[0] = (byte)0;
           break;
      case 4:
           short[] shortArray = (short[])xArray;
           value = shortArray[0];
           shortArray[0] = (short)0;
           break;
      case 6:
           int[] intArray = (int[])xArray;
           value = intArray[0];
           intArray[0] = 0;
           break;
      case 11:
           boolean[] boolArray = (boolean[])xArray;
           value = boolArray[0]?1:0;
           boolArray[0] = false;
           break;
      case 12:
           char[] charArray = (char[])xArray;
           value = charArray[0];
           charArray[0] = (char)0;
           break;
      case 13:
           float[] floatArray = (float[])xArray;
           value = Float.floatToIntBits (floatArray[0]);
           floatArray[0] = 0.0f;
           break;
      case 15:
           value = 0;  //deliberately not reset for a string
           break;
      default:
        throw new FatalInternalException
                           ("Could not represent element type "
                            + elementType + " as int.");
    } // switch
    return value;
  } // getElement0AsInt

  //-------------------------------------------------------
  // setElement0FromInt
  // Utility for primitive array handling
  public static void setElement0FromInt (Object xArray, int elementType, int value) {
    // Reverses getElement0AsInt by narrowing the int to the element type. A byte array given 300
    // stores (byte)300 = 44, and a boolean array stores true for any nonzero value.
    switch (elementType) {
    case 2:
         byte[] byteArray = (byte[])xArray;
         byteArray[0] = (byte)value;
         break;
    case 4:
         short[] shortArray = (short[])xArray;
         shortArray[0] = (short)value;
         break;
    case 6:
         int[] intArray = (int[])xArray;
         intArray[0] = value;
         break;
    case 11:
         boolean[] boolArray = (boolean[])xArray;
         boolArray[0] = value != 0;
         break;
    case 12:
         char[] charArray = (char[])xArray;
         charArray[0] = (char)value;
         break;
    case 13:
         float[] floatArray = (float[])xArray;
         floatArray[0] = Float.intBitsToFloat (value);
         break;
    case 15:  //deliberately empty
         break;
    default:
         throw new FatalInternalException
                            ("Could interpret element type "
                             + elementType + " as int.");
      } // switch
    } // setElement0FromInt

  //-------------------------------------------------------
  // isElementValidAsInt
  public static boolean isElementValidAsInt (int elementType) {
    // Accepts exactly the codes that getElement0AsInt and setElement0FromInt handle without
    // throwing.
    boolean valid;
    switch (elementType) {
    case 2:
    case 4:
    case 6:
    case 11:
    case 12:
    case 13:
    case 15:
         valid = true;
         break;
    default:
         valid = false;
         break;
    }
    return valid;
  }

  //-------------------------------------------------------
  // isElementValidAsLong
  public static boolean isElementValidAsLong (int elementType) {
    // Accepts only 8 and 14, the two codes the long-based element accessors handle.
    boolean valid;
    switch(elementType) {
    case 8:
    case 14:
         valid = true;
         break;
    default:
         valid = false;
         break;
    }
    return valid;
  }

  //-------------------------------------------------------
  // getElement0AsLong
  // Utility for primitive arrays
  public static long getElement0AsLong (Object xArray, int elementType) {
    // Resets the element after reading it, as getElement0AsInt does. Doubles travel as raw bits,
    // so 1.0 becomes 0x3FF0000000000000.
    long value = 0;
    switch (elementType) {
      case 8:
           long[] longArray = (long[])xArray;
           value = longArray[0];
           longArray[0] = 0L;
           break;
      case 14:
           double[] dblArray = (double[])xArray;
           value = Double.doubleToLongBits(dblArray[0]);
           dblArray[0] = 0.0d;
           break;
      default:
        throw new FatalInternalException
                           ("Could not represent element type "
                            + elementType + " as long.");
    }
    return value;
  }

  //-------------------------------------------------------
  // setElement0FromLong
  // Utility for primitive arrays
  public static void setElement0FromLong (Object xArray, int elementType, long value) {
    switch (elementType) {
    case 8:
         long[] longArray = (long[])xArray;
         longArray[0] = value;
         break;
    case 14:
         double[] dblArray = (double[])xArray;
         // Rebuilds the double from the raw bits that getElement0AsLong produced.
         dblArray[0] = Double.longBitsToDouble (value);
         break;
    default:
         throw new FatalInternalException
                            ("Could interpret element type "
                             + elementType + " as long.");
    } // switch
  }

  //-------------------------------------------------------
  // getElement0AsObject
  // Utility for primitive arrays
  public static Object getElement0AsObject (Object xArray, int elementType) {
    // Int-sized elements come back as an Integer and long-sized ones as a Long, so a float element
    // returns its raw bits and a char returns its code value, such as 65 for 'A'. Every other
    // code, including 15, treats xArray as an Object[], takes element 0 and sets it to null.
    Object value;
    switch (elementType) {
      case 2:
      case 4:
      case 6:
      case 11:
      case 12:
      case 13:
           value = new Integer (getElement0AsInt (xArray, elementType));
           break;
      case 8:
      case 14:
           value = new Long (getElement0AsLong (xArray, elementType));
           break;
      default:
           Object[] objArray = (Object[])xArray;
           value = objArray[0];
           objArray[0] = null;
           break;
    }
    return value;
  }


  //-------------------------------------------------------
  // setElement0FromObject
  // Utility for primitive arrays
  public static void setElement0FromObject (Object xArray,
                                            int elementType,
                                            Object value) {
    // Expects the boxed form that getElement0AsObject produces: Integer for the int-sized codes
    // and Long for 8 and 14. A Float or Double value throws ClassCastException.
    switch (elementType) {
      case 2:
      case 4:
      case 6:
      case 11:
      case 12:
      case 13:
           setElement0FromInt (xArray, elementType, ((Integer)value).intValue());
           break;
      case 8:
      case 14:
           setElement0FromLong (xArray, elementType, ((Long)value).longValue());
           break;
      default:
           Object[] objArray = (Object[])xArray;
           objArray[0] = value;
           break;
    } // switch
  }

  public static void throwNullArgumentException (String classname, String methodName, String paramName) {
    // Never returns normally; ("Foo", "bar", "x") gives the message "The x argument of Foo.bar was
    // null.".
    throw new IllegalArgumentException ("The " + paramName + " argument of " + classname + "." + methodName + " was null.");
  }


  //-------------------------------------------------------
  // parseAndSetProperties
  public static void parseAndSetProperties (Properties props,
                                            String[] opts) {
    // Splits each option at its first '=', so "a=b=c" stores key "a" with value "b=c" and "=x"
    // stores an empty key. Options without '=' are skipped, and a repeated key keeps its last
    // value.
    for (int i=0; i<opts.length; i++) {
      String opt = opts[i];
      int equals = opt.indexOf ("=");
      if (equals != -1) {  // ignore options not in this format
        String pTag = opt.substring (0, equals);
        String value = opt.substring (equals + 1);
        props.put (pTag, value);
      }
    }
  }

  //-------------------------------------------------------
  // putIntegerProperty
  public static void putIntegerProperty (Properties props,
                                         StringBuffer sBuffer,
                                         String ext,
                                         int value) {
    // sBuffer is a shared key prefix. The extension is appended only long enough to form the key
    // and then cut off again, so prefix "db." with ext "size" and value 5 stores "db.size" = "5"
    // and leaves the buffer reading "db.".
    int oldLength = sBuffer.length();
    sBuffer.append (ext);
    props.put (sBuffer.toString(),
               Integer.toString (value));
    sBuffer.setLength (oldLength);
  }


  //-------------------------------------------------------
  // getProperty (String/String)
  public static String getProperty (Properties props,
                                    String key,
                                    String defaultValue) {
    // Lookup order: props under key, props under the "COM" form (for example "com.zenvenix.x" becomes
    // "COM.odi.x"), the system property under key, the system property under the "COM" form, then
    // defaultValue. When props is null, legacyKey stays null, so the "COM" system property is
    // never consulted.
    String value = null;
    String legacyKey = null;
    if (props != null) {
      value = props.getProperty (key);
      if (value != null)
        return value;
      // also look up the key with a "COM" prefix instead of "com"
      if (key.startsWith ("com.zenvenix")) {
        // Only the first three characters are replaced, so "com.zenvenix.x" gives the key
        // "COM.zenvenix.x".
        legacyKey = "COM" + key.substring (3);
        value = props.getProperty (legacyKey);
        if (value != null)
          return value;
      }
    }
    // If reading system properties is refused with SecurityException, defaultValue is returned;
    // when a legacy key exists, defaultValue is passed as that lookup's own default.
    try {
      value = System.getProperty (key, null);
      if (value == null) {
        if (legacyKey != null) {
          value = System.getProperty (legacyKey, defaultValue);
        }
        else {
          value = defaultValue;
        }
      }
    }
    catch (SecurityException ignore) {
      value = defaultValue;
    }
    return value;
  }


  //-------------------------------------------------------
  // getProperty (String/boolean)
  public static boolean getProperty (Properties props,
                                     String key,
                                     boolean defaultValue)
  {
    // The default travels as the string "true" or "false". Boolean.valueOf ignores case, so "TRUE"
    // is true, while any other text such as "yes" or "1" is false.
    return (Boolean.valueOf
            (Utilities.getProperty (props, key,
                                    defaultValue?"true":"false"))).booleanValue();
  }

  //-------------------------------------------------------
  // getProperty (String/int)
  public static int getProperty (Properties props,
                                 String key,
                                 int defaultValue) {
    // A null default lets a missing key be told apart from a set one. A value that is not a
    // decimal int, such as "10k", makes Integer.parseInt throw NumberFormatException.
    String value = Utilities.getProperty (props, key, (String)null);
    return (value==null)?defaultValue:Integer.parseInt (value);
  }



  //-------------------------------------------------------
  // userClassName
  //
  public static String userClassName (String vmName) {
    // Turns a JVM array name into source form: "[[I" becomes "int[][]" and "[Ljava.lang.String;"
    // becomes "java.lang.String[]". A name not starting with '[' is returned unchanged.
    if (vmName.charAt(0) != '[')
      return vmName;
    StringBuffer typeName = new StringBuffer();
    int idx = 0;
    while (vmName.charAt(idx)=='[') {
      typeName.append ("[]");
      idx++;
    }
    String elementType;
    if (vmName.charAt(idx) == 'L') {
      // Strips the leading 'L' and the trailing ';' from an object element descriptor.
      elementType = vmName.substring (idx+1, vmName.length()-1);
    }
    else {
      elementType = getPrimitiveElmentTypeName (vmName.charAt(idx));
    }

    typeName.insert (0, elementType);

    return typeName.toString();
  } // userClassName

  //-------------------------------------------------------
  // getClassVMName
  public static String getClassVMName (Class clazz) {
    if (clazz.isPrimitive()) {
      throw new FatalInternalException("Attempt to get VM name for primitive class");
    }
    else {
      // Dots become slashes, so java.lang.String gives java/lang/String and String[].class gives
      // [Ljava/lang/String;.
      return clazz.getName().replace('.', '/');
    }
  }

  //-------------------------------------------------------
  // getClassVMName
  public static String getClassVMName (String className) {
    return className.replace('.', '/');
  }

  //-------------------------------------------------------
  // getClassSignature
  public static String getClassSignature (Class clazz) {
    if (clazz==Boolean.TYPE) return "Z";
    if (clazz==Byte.TYPE) return "B";
    if (clazz==Character.TYPE) return "C";
    if (clazz==Short.TYPE) return "S";
    if (clazz==Integer.TYPE) return "I";
    if (clazz==Long.TYPE) return "J";
    if (clazz==Float.TYPE) return "F";
    if (clazz==Double.TYPE) return "D";
    // An array's VM name is already a descriptor and is returned as is; other classes are wrapped
    // as L...;, for example Ljava/lang/String;.
    if (clazz.isArray()) return getClassVMName (clazz);
    String classSignature= "L" + getClassVMName (clazz) + ";";
    return classSignature;
  }

  //-------------------------------------------------------
  // getClassNameSignature
  public static String getClassNameSignature (String className) {
    // Mirrors getClassSignature for a class name: "int" gives "I", a name starting with '[' is
    // only slash-converted, and anything else becomes L...;.
    String classVMName;
	  if (className.equals(Boolean.TYPE.getName()))
		   classVMName= "Z";
	  else if (className.equals(Byte.TYPE.getName()))
		   classVMName= "B";
	  else if (className.equals(Character.TYPE.getName()))
		   classVMName= "C";
	  else if (className.equals(Short.TYPE.getName()))
		   classVMName= "S";
	  else if (className.equals(Integer.TYPE.getName()))
		   classVMName= "I";
	  else if (className.equals(Long.TYPE.getName()))
		   classVMName= "J";
	  else if (className.equals(Float.TYPE.getName()))
		   classVMName= "F";
	  else if (className.equals(Double.TYPE.getName()))
		   classVMName= "D";
	  else if (className.charAt(0) == '[')
		   classVMName= getClassVMName (className);
	  else
		   classVMName= "L" + getClassVMName (className) + ";";
    return classVMName;
  }



  //-------------------------------------------------------
  // getClassLoader
  private static ByteArrayClassLoader cLoader = null;

  public static ByteArrayClassLoader getClassLoader(){
    // The shared loader is created on first use unless setClassLoader installed one earlier; after
    // setClassLoader(null), the next call creates a fresh loader.
    if (cLoader == null)
      setClassLoader (new ByteArrayClassLoader());
    return cLoader;
  }

  public static void setClassLoader (ByteArrayClassLoader loader) {
    cLoader = loader;
  }


  //-------------------------------------------------------
  // findClass
  public static Class findClass (String className)
    throws ClassNotFoundException
  {
    // The loader that loaded Utilities is tried first.
    return findClass (className, Utilities.class.getClassLoader ());
  }

  //-------------------------------------------------------
  // findClass
  public static Class findClass (String className, ClassLoader loader)
    throws ClassNotFoundException
  {
    Class found = null;
    // First try with the given class loader
    try {
      // initialize is true, so the class's static initialisers run on the first successful lookup.
      found = Class.forName (className, true, loader);
    }
    // Then again with the byte array class loader
    catch (ClassNotFoundException cnfe) {
      try {
        found = Class.forName (className, true, getClassLoader());
      }
      catch (ClassNotFoundException ignore) {
        // Rethrows the first loader's exception, so the failure reports the original lookup rather
        // than the fallback.
        throw cnfe;
      }
    }
    return found;
  }

  //-------------------------------------------------------
  // findRegisteredClass
  public static Class findRegisteredClass (String className)
    throws ClassNotFoundException
  {
    Class found = null;
    try {
      // The registry is consulted only when both loaders fail. A class missing from all three
      // surfaces as ClassNotFoundException, never as ClassNotRegisteredException.
      found = findClass (className);
    }
    catch (ClassNotFoundException cnfe) {
      try {
        final ClassInfo ci = ClassInfo.get (className);
        found = ci.getClassDescriptor();
      }
      catch (ClassNotRegisteredException cnrex) {
        throw new ClassNotFoundException ("Class "
                                          + className
                                          + " not found in the ClassInfo registry");
      }
    }
    return found;
  }

  //-------------------------------------------------------
  // isUserDefinedType
  static boolean isUserDefinedType (Class clazz) {
    // This check covers only String itself; a String array is unwrapped to String and then judged
    // by the tests below.
    if (clazz == String.class) {
      return false;
    }
    if (clazz.isArray()) {
      clazz = getArrayClassElementType (clazz);
    }
    // An interface always counts as user-defined; any other class counts only when both type-code
    // lookups return 0.
    if (clazz.isInterface()) return true;
    return (getPrimitiveOrWrapperTypeCode (clazz) == 0
            && getBuiltinTypeCode (clazz) == 0);
  }


  //-------------------------------------------------------
  // usingJDK12StringHashcode
  private static boolean usingJDK12StringHashcode = false;
  private static String  hashcodeTest = "string";
  public static boolean usingJDK12StringHashcode() {
    // The test runs once: hashcodeTest is cleared after the first call, and later calls return the
    // cached flag.
    if (hashcodeTest != null) {
      usingJDK12StringHashcode = hashcodeTest.hashCode() == -891985903;
      hashcodeTest = null;
    }
    return usingJDK12StringHashcode;
  }

  //-------------------------------------------------------
  // persistentHashcode
  public static int persistentHashcode (Object obj)
  {
    // enum instances hash by their name
    if (obj instanceof Enum) {
      // Enum.hashCode is identity-based and can differ between runs, while the String hash of the
      // constant's name is fixed for the same name.
      return((Enum)obj).name().hashCode();
    }

    // Any other object uses its own hashCode; a null obj throws NullPointerException.
    return obj.hashCode();
  }

  //-------------------------------------------------------
  public static String getOsjiADB() {
      // First check system property for location.
    String path = System.getProperty("com.zenvenix.osjiADBPath");

    // The property wins when it is set. Otherwise the file name comes from the platform's library
    // name for "osji", with everything after its last dot replaced by "adb", so "libosji.so"
    // becomes "libosji.adb" and "osji.dll" becomes "osji.adb".
    if (path == null) {
      String library = System.mapLibraryName("osji");
      int lastDot = library.lastIndexOf('.');
      String adbName = library.substring(0,lastDot)+".adb";

      String libraryPath = System.getProperty("java.library.path");
      StringTokenizer pathTokens =
	new StringTokenizer(libraryPath, File.pathSeparator, false);
      
      // Directories are searched in java.library.path order, and the first one holding the file
      // wins. Entries that are not directories are skipped, and null is returned when nothing
      // matches.
      while(pathTokens.hasMoreElements()){
	String dirPath = pathTokens.nextToken();
	File dir = new File(dirPath);
	if(dir.isDirectory()){
	  File adbFile = new File(dir, adbName);
	  if(adbFile.exists()){
	    path = adbFile.getPath();
	    break;
	  }
	}
      }
    }
    return path;
  }
}
