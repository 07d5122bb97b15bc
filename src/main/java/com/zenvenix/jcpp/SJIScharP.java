package com.zenvenix.jcpp;

import com.zenvenix.Placement;

/**
 * charP whose bytes are in SJIS form.
 */
public class SJIScharP extends charP {
//----------------------------------------------------------------------------
/**
 * Construct a SJIScharP instance, based on a Java String, and the supplied
 * Placement.
 * @param	s the Java String to store in a NULL-terminated, SJIS format,
 * byte[].
 * @param	pl the Placement policy to use, such as defaultPlacement.
 */
public SJIScharP(String s,Placement pl) {
    // The string is encoded into a new char array with the given placement. An SJIS converter is
    // also handed to charP for later decoding.
    super (Utilities.createCharArray(getSJISConverter().encodeString(s), pl),
           getSJISConverter());
}
//----------------------------------------------------------------------------
/**
 * Build a SJIScharP from a native language character pointer at the
 * specified linear offset.
 * @param	p pointer to a C++ character pointer.
 */
public SJIScharP(byte p[]) { super(p, getSJISConverter()); }
//----------------------------------------------------------------------------
/**
 * Convenience method to extract a java String from a SJIS byte array.
 * @param	p A byte array with native C++ String data, NULL terminated.
 */
public static String toString(byte[] p) {
    // Static helper taking a byte array; it overloads, not overrides, Object.toString.
    return getSJISConverter().decodeCPPString(p);
}
//----------------------------------------------------------------------------
}
