package com.zenvenix.imp;

/**
 * The Version class contains miscellaneous commonly used information about
 * the software release.
 */
public class Version {
	/**
	 * Major version number.
	 */
	public static final int major = 6;
	/**
	 * Minor version number.
	 */
	public static final int minor = 0;
	/**
	 * Maintenance version number.
	 */
	public static final int maintenance = 7;
	/**
	 * Release name.
	 */
	public static	String	name = "Release 6.0 Service Pack 7 QD 1";
	/**
	 * Build time and date.
	 */
	public static	String	build = "2002-04-01 14:59:25 on java";
	/**
	 * Copyright Notice.
	 */
	public static	String	copyright = "Copyright (c) 1996-2002 by Acme Data Systems. All rights reserved.";
	/**
	 * License expiration time.
	 */
	public static	long expires = Long.MAX_VALUE;
}
