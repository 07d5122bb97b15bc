package com.zenvenix.util.query;

import java.util.Collection;
import java.util.Iterator;

// PLACEHOLDER written by the lead so that the rest compiles; the query work replaces it whole.
public class Query {
    public Iterator iterator(Collection coll) { throw new UnsupportedOperationException(); }
    public Class getElementType() { throw new UnsupportedOperationException(); }
    static int debugLevel() { return 0; }
}
