package com.zenvenix.coll;

/**
 * A query with its free variables bound to values (com.zenvenix.coll.imp.BoundQueryPeer).
 */
public interface BoundQuery {
    void bind(String name, int value);
    void bind(String name, long value);
    void bind(String name, Object value);
    void bind(String name, String value);
}
