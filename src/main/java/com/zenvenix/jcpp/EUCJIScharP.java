package com.zenvenix.jcpp;

import com.zenvenix.Placement;

/**
 * charP whose bytes are in EUCJIS form.
 */
public class EUCJIScharP extends charP {
//----------------------------------------------------------------------------
/**
 * Construct a EUCJIScharP instance, based on a Java String, and the supplied
 * Placement.
 * @param	s the Java String to store in a NULL-terminated, EUCJIS format,
 * byte[].
 * @param	pl the Placement policy to use, such as defaultPlacement.
 */
public EUCJIScharP(String s, Placement pl) {
    // The string is encoded into a new char array with the given placement. An EUCJIS converter is
    // also handed to charP for later decoding.
    super (Utilities.createCharArray(getEUCJISConverter().encodeString(s), pl),
           getEUCJISConverter());
}
//----------------------------------------------------------------------------
/**
 * Build a EUCJIScharP from a native language character pointer at the
 * specified linear offset.
 * @param	p pointer to a C++ character pointer.
 */
public EUCJIScharP(byte p[]) { super(p, getEUCJISConverter()); }
//----------------------------------------------------------------------------
/**
 * Convenience method to extract a java String from a EUCJIS byte array.
 * @param	p A byte array with native C++ String data, NULL terminated.
 */
public static String toString(byte[] p) {
    // Static helper taking a byte array; it overloads, not overrides, Object.toString.
    return getEUCJISConverter().decodeCPPString(p);
}
//----------------------------------------------------------------------------
}
