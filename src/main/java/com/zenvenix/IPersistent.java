package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 * The interface of objects that the object manager stores through their own code: it hands them
 * their reference and state, and has them move their contents to and from a GenericObject.
 */
public interface IPersistent {
    ObjectReference ODIgetRef();

    void ODIsetRef(ObjectReference ref);

    byte ODIgetState();

    void ODIsetState(byte state);

    void initializeContents(GenericObject source);

    void flushContents(GenericObject dest);

    void clearContents();
}
