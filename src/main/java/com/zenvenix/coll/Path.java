package com.zenvenix.coll;

import com.zenvenix.ClassInfo;
import com.zenvenix.jcpp.CPlusPlus;

/**
 * A path from an element class to an indexed field, held natively
 * (com.zenvenix.coll.imp.PathPeer).
 */
public abstract class Path extends CPlusPlus {
    protected Path() {
    }

    public Path(ClassInfo info) {
    }
}
