package com.zenvenix.jcpp;

/**
 * A companion utility class for manipulating EUCJIS instances of charP.
 */
public class EUCJIScharPU {
//----------------------------------------------------------------------------
public static EUCJIScharP cast(PeerPointer pp) {
    // Wraps the pointer's own array, since PeerPointer returns its field rather than a copy.
    return new EUCJIScharP(pp.getLinearObjectReference());
}
//----------------------------------------------------------------------------
}
