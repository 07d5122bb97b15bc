package com.zenvenix.imp;

/**
 * This class contains version information important for the API
 * of the components.
 *
 */
public class Version
{


    /**
     * Major version number.
     * Typically this will not change during the life of the product.
     */
    public static final int major = 7;

    /**
     * Minor version number.
     * This number will change between minor releases of a product.
     * The major version and minor version numbers taken togehter can be
     * interpreted to loosely define a family of interchangeable releases
     * of a product.
     */
    public static final int minor = 1;

    /**
     * Maintenance release number.
     * This number will change between the maintenance releases of a
     * product.
     * All maintenance releases of a product with the same major and minor
     * version numbers are expected to have the same public APIs
     * and exhibit identical behavior with any client programs built using
     * them.
     */
    public static final int maintenance = 0;


    /**
     * A user-oriented textual name for the product version.
     *
     */
    public static String name = "Release 7.1";

    /**
     * The date and time at which this release was built.
     */
    public static String build = "2008-08-07 19:51:57 on buildhost.example";

    /**
     * A copyright notice for the product.
     */
    public static String copyright = "Copyright (c) 1996-2002 by Example Software Inc. All rights reserved.";

    /**
     * The time at which this release expires.
     */
    public static long expires = 9223372036854775807L;




}
