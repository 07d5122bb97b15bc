package com.zenvenix.jcpp;

/**
 * Convert to and from UTF8 java strings without relying on OS native
 * UTF8 support
 */
public class UTF8CharConverter extends CharConverter {
/**
 * Returns a String, converted from a byte array of native C++ String data.
 * The byte array must be NULL terminated.
 * @param	p A sequence of bytes in UTF8 format, with a NULL terminator.
 */
public String decodeCPPString(byte[] p) {
    // The terminated form goes through native code with a PeerReturnValue under the ObjectManager
    // lock. getVoid raises any error native code reported.
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    synchronized (prv.om) {
        String str = nativeDecodeString(prv, p);
        prv.getVoid();
        return str;
    }
}
//----------------------------------------------------------------------------
/**
 * Returns a String, converted from a byte array of native C++ String data,
 * <i>without</i> a NULL terminator.
 * This method differs from decodeCPPString in that there's no expectation
 * of a NULL terminator
 * @param	p A sequence of bytes in UTF8 format, <i>with no</i> NULL
 * terminator.
 */
public String decodeCPPStringContents(byte[] p) {
    if (p == null) {
        return null;
    }
    // This path takes no PeerReturnValue or lock; the length is passed because there is no
    // terminator.
    return nativeDecodeContents(p, p.length);
}
//----------------------------------------------------------------------------
/**
 * Encode the String into a NULL-terminated Byte[], in UTF8 format.
 * @param	s string to encode
 * @returns an array of bytes containing the String encoded as a
 *          NULL-Terminated UTF8 string
 */
public byte[] encodeString(String s) {
    // Null in gives null out; otherwise native code produces the terminated UTF8 bytes.
    return s == null ? null : nativeEncodeString(s);
}
//----------------------------------------------------------------------------
private native String nativeDecodeContents(byte p[], int n);
private native String nativeDecodeString(PeerReturnValue retValue, byte p[]);
private native byte[] nativeEncodeString(String source);
}
