package com.zenvenix.jcpp;

/**
 * A companion utility class for manipulating SJIS instances of charP.
 */
public class SJIScharPU {
//----------------------------------------------------------------------------
public static SJIScharP cast(PeerPointer pp) {
    // Wraps the pointer's own array, since PeerPointer returns its field rather than a copy.
    return new SJIScharP(pp.getLinearObjectReference());
}
//----------------------------------------------------------------------------
}
