package com.zenvenix.imp;

/**
 * The Java primitive types with their wrapper classes and type codes. The table is indexed as
 * get(1) byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 boolean; entry 0 is void,
 * which has no wrapper. Each wrapper type code is the primitive code plus 101.
 */
public class JavaPrimInfo implements TypeCodeConstants {

    public final Class primitiveClass;
    public final Class wrapperClass;
    public final int typeCode;
    public final int wrapperTypeCode;

    private JavaPrimInfo(Class primitiveClass, Class wrapperClass, int typeCode) {
	this.primitiveClass = primitiveClass;
	this.wrapperClass = wrapperClass;
	this.typeCode = typeCode;
	this.wrapperTypeCode = wrapperClass == null ? 0 : typeCode + 101;
    }

    private static final JavaPrimInfo[] javaPrimInfo = {
	new JavaPrimInfo(void.class, null, FTC_void),
	new JavaPrimInfo(byte.class, Byte.class, FTC_os1s),
	new JavaPrimInfo(char.class, Character.class, FTC_osunicode),
	new JavaPrimInfo(short.class, Short.class, FTC_os2s),
	new JavaPrimInfo(int.class, Integer.class, FTC_os4s),
	new JavaPrimInfo(long.class, Long.class, FTC_os8s),
	new JavaPrimInfo(float.class, Float.class, FTC_IEEEsp),
	new JavaPrimInfo(double.class, Double.class, FTC_IEEEdp),
	new JavaPrimInfo(boolean.class, Boolean.class, FTC_osbool)
    };

    static JavaPrimInfo get(int index) {
	return javaPrimInfo[index];
    }

    /** The primitive code of a primitive class, the wrapper code of a wrapper class, else 0. */
    static int findTypeCode(Class type) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    if (javaPrimInfo[i].primitiveClass == type)
		return javaPrimInfo[i].typeCode;
	    if (javaPrimInfo[i].wrapperClass == type)
		return javaPrimInfo[i].wrapperTypeCode;
	}
	return 0;
    }

    static JavaPrimInfo findByWrapperClass(Class type) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    if (javaPrimInfo[i].wrapperClass == type)
		return javaPrimInfo[i];
	}
	return null;
    }

    static JavaPrimInfo findByWrapperTypeCode(int wrapperTypeCode) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    if (javaPrimInfo[i].wrapperTypeCode == wrapperTypeCode)
		return javaPrimInfo[i];
	}
	return null;
    }
}
