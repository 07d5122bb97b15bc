/*
 * Converts strings to and from C++ byte forms through native code. The encoding is picked by the
 * int code given at construction, one of the EUCJIS, JIS, SJIS or UTF8 constants. Each method
 * takes a PeerReturnValue and holds its ObjectManager lock during the native call. It then calls
 * getVoid, which throws any exception the native side reported before the result is returned.
 */
package com.zenvenix.jcpp;

public class CppCharConverter extends CharConverter {

public static final int EUCJIS = 4;
public static final int JIS    = 5;
public static final int SJIS   = 6;
public static final int UTF8   = 8;

private int encoding;
//----------------------------------------------------------------------------
public CppCharConverter(int encode) {
    encoding = encode;
}
//----------------------------------------------------------------------------
public String decodeCPPString(byte[] p) {
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    synchronized (prv.om) {
        String str = ntvDecodeCPPStringCharP(prv, p, encoding);
        // If the native side set an exception, getVoid throws it here, so str is never returned in
        // that case.
        prv.getVoid();
        return str;
    }
}
//----------------------------------------------------------------------------
public String decodeCPPStringContents(byte[] p) {
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    synchronized (prv.om) {
        // The length is passed explicitly because this form has no terminator to stop on. A null p
        // throws NullPointerException here, before any native call.
        String str = ntvDecodeCPPStringContents(prv, p, p.length, encoding);
        prv.getVoid();
        return str;
    }
}
//----------------------------------------------------------------------------
public byte[] encodeString(String s) {
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    synchronized (prv.om) {
        byte b[] = ntvEncodeString(prv, s, encoding);
        prv.getVoid();
        return b;
    }
}
//----------------------------------------------------------------------------
private native String ntvDecodeCPPStringCharP(
    PeerReturnValue retValue, byte p[], int encoding);
//----------------------------------------------------------------------------
private native String ntvDecodeCPPStringContents(
    PeerReturnValue retValue, byte p[], int cb, int encoding);
//----------------------------------------------------------------------------
private native byte[] ntvEncodeString(
    PeerReturnValue retValue, String s, int encoding);
//----------------------------------------------------------------------------
}
