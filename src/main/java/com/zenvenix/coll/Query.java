package com.zenvenix.coll;

import com.zenvenix.ClassInfo;
import com.zenvenix.jcpp.CPlusPlus;

/**
 * A query over the elements of a collection, held natively (com.zenvenix.coll.imp.QueryPeer).
 */
public abstract class Query extends CPlusPlus {
    protected Query() {
    }

    public Query(ClassInfo info) {
    }
}
