/*
 * Maps a fixed set of JDK value classes to integer type codes and back. Each lookup is a linear
 * scan over one static table.
 */
package com.zenvenix.imp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;
import java.util.Locale;

/** For the time being, we just recognize these classes.
  */

public class JavaBuiltinInfo implements TypeCodeConstants {
	private Class type;
	private int typeCode;

	private JavaBuiltinInfo(Class typeIn, int typeCodeIn) {
		type = typeIn;
		typeCode = typeCodeIn;
	}

	public int getTypeCode() { return typeCode; }

	/**
	 * Classes are compared by identity with ==, so a subclass does not match. A class not in the
	 * table, such as String.class, gives 0.
	 */
	static int findTypeCode(Class type) {
		for (int i = 0; i < javaBuiltinInfo.length; i++) {
			if (javaBuiltinInfo[i].type == type)
				return javaBuiltinInfo[i].typeCode;
		}
		return 0;  // not a recognized builtin class
	}

	static JavaBuiltinInfo findByClass(Class type) {
		for (int i = 0; i < javaBuiltinInfo.length; i++) {
			if (javaBuiltinInfo[i].type == type)
				return javaBuiltinInfo[i];
		}
		return null;
	}

	static JavaBuiltinInfo findByTypeCode(int typeCode) {
		for (int i = 0; i < javaBuiltinInfo.length; i++) {
			if (javaBuiltinInfo[i].typeCode == typeCode)
				return javaBuiltinInfo[i];
		}
		return null;
	}


	/**
	 * Each lookup returns the first matching entry, so classes and codes must stay unique here for
	 * lookups in both directions to agree.
	 */
	private static final JavaBuiltinInfo[] javaBuiltinInfo = {
		new JavaBuiltinInfo(Locale.class, 120),
		new JavaBuiltinInfo(BigInteger.class, 121),
		new JavaBuiltinInfo(BigDecimal.class, 122),
		new JavaBuiltinInfo(Currency.class, 123)
	};
}
