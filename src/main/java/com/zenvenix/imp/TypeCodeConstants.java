package com.zenvenix.imp;

/**
 * Type code constants and the Java type names that go with them.
 */
public  interface TypeCodeConstants
{

    // DO NOT CHANGE THE FOLLOWING FOR BUILTIN'S!
    // ... unless you really know what you're doing

    public static final int FTC_null           = 0;  // first entry is 0

    // primitive types
    public static final int FTC_os1u           = 1;
    /**
     * Codes 1 to 10 pair up sizes of 1, 2, 4, 8 and 16 bytes, odd for unsigned and even for
     * signed. primitiveTypeNames is indexed by these codes, so FTC_os4s = 6 gives "int" and the
     * unsigned codes give null.
     */
    public static final int FTC_os1s           = 2;
    public static final int FTC_os2u           = 3;
    public static final int FTC_os2s           = 4;
    public static final int FTC_os4u           = 5;
    public static final int FTC_os4s           = 6;
    public static final int FTC_os8u           = 7;
    public static final int FTC_os8s           = 8;
    public static final int FTC_os16u          = 9;
    public static final int FTC_os16s          = 10;
    public static final int FTC_osbool         = 11;
    public static final int FTC_osunicode      = 12;

    // IEEE single/double precision
    public static final int FTC_IEEEsp         = 13;
    public static final int FTC_IEEEdp         = 14;

    // UTF-8 strings
    public static final int FTC_osutf8         = 15;

    /**
     * There is no value code 16, while VTC_unknown reuses 17 to match FTC_unknown.
     */
    public static final int FTC_void           = 16;
    public static final int FTC_unknown        = 17;

    // Java type names corresponding to the os<size>{signed,unsigned,}
    public static final String[] primitiveTypeNames = {
        null, // null
        null, // 1u
        "byte",   // 1s
        null, // 2u
        "short",  // 2s
        null, // 4u
        "int",    // 4s
        null, // 8u
        "long",   // 8s
        null, // 16u
        null, // 16s
        "boolean", // bool
        "char",   // unicode
        "float",  // IEEEsp
        "double", // IEEEdp
        null, // osutf8
        "???"  // FTC_void (not legal in java)
    };

    // Object and Wrapper types
    public static final int FTC_Object         = 100;
    /**
     * Both FTC_Object and FTC_Singleton_Object map to "java.lang.Object" in knownObjectNames.
     */
    public static final int FTC_Singleton_Object = 101;

    // The Object Wrapper types...
    public static final int FTC_Wrapper_os1u      = 102;
    /**
     * Each wrapper code is its primitive code plus 101. For example, FTC_Wrapper_os4s 107 =
     * FTC_os4s 6 + 101, and knownObjectNames[107 - 100] is "java.lang.Integer"; new entries have
     * to keep that offset.
     */
    public static final int FTC_Wrapper_os1s      = 103;
    public static final int FTC_Wrapper_os2u      = 104;
    public static final int FTC_Wrapper_os2s      = 105;
    public static final int FTC_Wrapper_os4u      = 106;
    public static final int FTC_Wrapper_os4s      = 107;
    public static final int FTC_Wrapper_os8u      = 108;
    public static final int FTC_Wrapper_os8s      = 109;
    public static final int FTC_Wrapper_os16u     = 110;
    public static final int FTC_Wrapper_os16s     = 111;
    public static final int FTC_Wrapper_osbool    = 112;
    public static final int FTC_Wrapper_osunicode = 113;
    public static final int FTC_Wrapper_IEEEsp    = 114;
    public static final int FTC_Wrapper_IEEEdp    = 115;

    public static final int FTC_Wrapper_osutf8   = 116;

    /**
     * Codes 117 and 118 have no class name and 119 is unused, but knownObjectNames still holds a
     * null for each so that index 20 lines up with 120.
     */
    public static final int FTC_Local_Lazy_Object = 117;
    public static final int FTC_Full_Lazy_Object  = 118;

    // begin internal only
    // this group has to be contiguous, see FTC_Builtin_Begin/FTC_Builtin_End

    public static final int FTC_Builtin_Locale = 120; // first entry

    /**
     * A new builtin has to take 124, move FTC_Builtin_End to it and put its class name at
     * knownObjectNames[24], so the group stays contiguous.
     */
    public static final int FTC_Builtin_Begin = FTC_Builtin_Locale;
    public static final int FTC_Builtin_BigInteger = 121;
    public static final int FTC_Builtin_BigDecimal = 122;
    public static final int FTC_Builtin_Currency = 123;

    public static final int FTC_Builtin_End = FTC_Builtin_Currency;

    // end internal only

    public static final int FTC_Enum = 175;


    // Class names for the type codes from FTC_Object up,
    // indexed by (type code - FTC_Object).

    public static final String[] knownObjectNames = {
        "java.lang.Object", // Object
        "java.lang.Object", // Singleton_Object

        // Object Wrappers
        null,                  // Wrapper_os1u
        "java.lang.Byte",      // Wrapper_os1s
        null,                  // Wrapper_os2u
        "java.lang.Short",     // Wrapper_os2s
        null,                  // Wrapper_os4u
        "java.lang.Integer",   // Wrapper_os4s
        null,                  // Wrapper_os8u
        "java.lang.Long",      // Wrapper_os8s
        null,                  // Wrapper_os16u
        null,                  // Wrapper_os16s
        "java.lang.Boolean",   // Wrapper_osbool
        "java.lang.Character", // Wrapper_osunicode
        "java.lang.Float",     // Wrapper_IEEEsp
        "java.lang.Double",    // Wrapper_IEEEdp
        null,                  // Wrapper_osutf8
        null,                  // Local_Lazy_Object
        null,                  // Full_Lazy_Object
        null,                  // 119, unused

        // Builtins, not public
        "java.util.Locale",      // Builtin_Locale
        "java.math.BigInteger",  // Builtin_BigInteger
        "java.math.BigDecimal",  // Builtin_BigDecimal
        "java.util.Currency",    // Builtin_Currency
    };

    /**
     * FTC_Enum at 175 lies well past the end of knownObjectNames, which covers 100 to 123, so its
     * class name lives in this separate array.
     */
    public static final String[] knownObjectNames2 = {
        "java.lang.Enum",    // Enum
    };

    /**
     * User type codes start above every fixed code; the highest fixed code is FTC_Enum at 175.
     */
    public static final int FTC_First_User_Type = 200;


    // Now for the VTC's. DO NOT CHANGE THE FOLLOWING!  Note that the
    // os<size> definitions have to match os<size> in the FTC's above.
    public static final int VTC_null          = 0;
    /**
     * Each VTC constant has to equal the FTC constant of the same name, so changing one side alone
     * breaks the match.
     */
    public static final int VTC_os1u          = 1;  // 8 bit unsigned
    public static final int VTC_os1s          = 2;  // 8 bit signed
    public static final int VTC_os2u          = 3;  // 16 bit unsigned
    public static final int VTC_os2s          = 4;  // 16 bit signed
    public static final int VTC_os4u          = 5;  // 32 bit unsigned
    public static final int VTC_os4s          = 6;  // int, 32 bit signed
    public static final int VTC_os8u          = 7;  // 64 bit unsigned
    public static final int VTC_os8s          = 8;  // 64 bit signed
    public static final int VTC_os16u         = 9;  // 128 bit unsigned
    public static final int VTC_os16s         = 10; // 128 bit signed
    public static final int VTC_osbool        = 11;
    public static final int VTC_osunicode     = 12;
    public static final int VTC_IEEEsp        = 13; // 4 byte IEEE
    public static final int VTC_IEEEdp        = 14; // 8 byte IEEE
    public static final int VTC_unknown       = 17;

    // UTF-8 strings
    public static final int VTC_osutf8        = 15;


    public static final int VTC_Object           = 100;
    public static final int VTC_Singleton_Object = 101;

    public static final int VTC_Wrapper_os1u      = 102;
    public static final int VTC_Wrapper_os1s      = 103;
    public static final int VTC_Wrapper_os2u      = 104;
    public static final int VTC_Wrapper_os2s      = 105;
    public static final int VTC_Wrapper_os4u      = 106;
    public static final int VTC_Wrapper_os4s      = 107;
    public static final int VTC_Wrapper_os8u      = 108;
    public static final int VTC_Wrapper_os8s      = 109;
    public static final int VTC_Wrapper_os16u     = 110;
    public static final int VTC_Wrapper_os16s     = 111;
    public static final int VTC_Wrapper_osbool    = 112;
    public static final int VTC_Wrapper_osunicode = 113;
    public static final int VTC_Wrapper_IEEEsp    = 114;
    public static final int VTC_Wrapper_IEEEdp    = 115;

    public static final int VTC_Wrapper_osutf8      = 116;

    public static final int VTC_Local_Lazy_Object = 117;
    public static final int VTC_Full_Lazy_Object  = 118;

    /**
     * The builtin value codes reuse 120 to 123, but there are no VTC bounds like FTC_Builtin_Begin
     * and FTC_Builtin_End.
     */
    public static final int VTC_Builtin_Locale     = 120;    // begin internal only

    public static final int VTC_Builtin_BigInteger     = 121;
    public static final int VTC_Builtin_BigDecimal     = 122;
    public static final int VTC_Builtin_Currency       = 123;

    public static final int VTC_Enum             = 175;

    public static final int VTC_First_User_Type  = 200;

}
