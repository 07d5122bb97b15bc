package com.zenvenix.jcpp;

/**
 * Base class for converting strings to and from native C++ representations.
 * This class describes the exposed API. To build a C++ -> java String
 * converter, one should sub-class this.
 */
public abstract class CharConverter {
/**
 * Returns a String, converted from a byte array of native C++ String data.
 * The byte array must be NULL terminated.
 * @param	p A byte array with native C++ String data, NULL terminated.
 */
 public abstract String decodeCPPString(byte[] p);
/**
 * Returns a String, converted from a byte array of native C++ String data,
 * <em>without</em> a NULL terminator.
 * This method differs from decodeCPPString in that there's no expectation
 * of a NULL terminator
 * @param	p A byte array with native C++ String data, without a NULL
 * terminator.
 */
 public abstract String decodeCPPStringContents(byte[] p);
/**
 * Encode the String into a byte array.
 * @param	s String to be encoded.
 */
 public abstract byte[] encodeString(String s);
}
