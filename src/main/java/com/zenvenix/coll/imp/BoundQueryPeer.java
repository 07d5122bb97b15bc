/*
 * Two flags drive the peer: created tells whether the native object exists, and rebound tells
 * whether bind calls came after the last push to native code. Bindings are buffered on the Java
 * side until prepare runs.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.coll.BoundQuery;
import com.zenvenix.coll.Query;
import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

/**
 * Java peer of the native os_bound_query: a query together with the values bound to its free
 * variables. The values are collected in a ListHolderPeer; prepare, called before each use,
 * creates the native bound query on first use and hands it the bindings made since.
 */
public class BoundQueryPeer extends CPlusPlus implements BoundQuery {
    private transient Query query;
    private transient ListHolderPeer bindings;
    private transient boolean created;
    private transient boolean rebound;

    /**
     * Hollow instance for a native bound query that already exists, so created starts true and no
     * Query is kept; prepare then only rebinds.
     */
    public BoundQueryPeer(ClassInfo info) {
        created = true;
    }

    public BoundQueryPeer(Query query) {
        this.query = query;
    }

    public void bind(String name, int value) {
        holder().bind(name, value);
        rebound = true;
    }

    public void bind(String name, long value) {
        holder().bind(name, value);
        rebound = true;
    }

    public void bind(String name, Object value) {
        holder().bind(name, value);
        rebound = true;
    }

    public void bind(String name, String value) {
        holder().bind(name, value);
        rebound = true;
    }

    /**
     * Made on first need; prepare also calls this, so a query with no bind calls is created with
     * an empty holder.
     */
    private ListHolderPeer holder() {
        if (bindings == null)
            bindings = new ListHolderPeer();
        return bindings;
    }

    void prepare() {
        // Nothing has changed since the last push to an existing native object.
        if (created && !rebound)
            return;
        // An existing native object is reached through this peer's return value; a new one starts
        // from a fresh return value.
        PeerReturnValue rv = created ? PeerReturnValue.getPeerReturnValue(this)
                                     : PeerReturnValue.getPeerReturnValue();
        synchronized (rv.om) {
            byte[] bindingsRef = Utilities.getLinearRef(holder());
            if (!created) {
                byte[] queryRef = Utilities.getLinearRef(query);
                osBoundQueryCreate(rv, queryRef, bindingsRef);
                Utilities.recycle(queryRef, bindingsRef);
                rv.noteAsPersistent(this);
                // From here on, prepare takes the rebind branch.
                created = true;
            } else {
                osBoundQueryBind(rv, bindingsRef);
                Utilities.recycle(bindingsRef);
                rv.getVoid();
            }
            rebound = false;
        }
    }

    public void delete() {
        if (created) {
            PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
            synchronized (rv.om) {
                osBoundQueryDestroy(rv);
                rv.getVoid();
                Utilities.destroyPeer(this);
            }
        }
        // The bindings holder is deleted even when no native bound query was created.
        if (bindings != null)
            bindings.delete();
    }

    private static native void osBoundQueryCreate(
        PeerReturnValue rv, byte[] queryRef, byte[] bindingsRef);

    private static native void osBoundQueryBind(
        PeerReturnValue rv, byte[] bindingsRef);

    private static native void osBoundQueryDestroy(PeerReturnValue rv);
}
