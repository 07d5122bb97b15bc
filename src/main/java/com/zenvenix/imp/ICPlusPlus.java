package com.zenvenix.imp;

/**
 * A Java peer of a C++ object (com.zenvenix.jcpp.CPlusPlus). The object manager neither migrates,
 * fetches nor evicts peers; a peer deletes its native object itself.
 */
public interface ICPlusPlus {
    ObjectReference ODIgetRef();
    byte ODIgetState();
    void ODIsetRef(ObjectReference objectReference);
    void ODIsetState(byte newState);
    void delete();
}
