/*
 * Wraps a native cursor over a collection. Each operation fetches a PeerReturnValue, calls a
 * static native method while holding that value's om monitor, and reads the result back from the
 * same value before the lock is released. The constructor creates the cursor from a linear
 * reference to the collection. first, next and more move the cursor and test it, and delete
 * destroys the native cursor and then the Java peer.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.coll.ListCursor;
import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

/**
 * Java peer of the native os_cursor over a collection.
 */
public class CursorPeer extends CPlusPlus implements ListCursor {

    public CursorPeer(ClassInfo info) {
    }

    /**
     * Creates the native cursor over coll with the given switches.
     */
    public CursorPeer(CollPeer coll, int switches) {
        // Fetched without a peer argument because the native cursor does not exist yet; every
        // other call passes this.
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue();
        synchronized (rv.om) {
            byte[] collRef = Utilities.getLinearRef(coll);
            osCursorCreate(rv, collRef, switches);
            // The reference bytes are recycled only after the native create call has used them,
            // still inside the lock.
            Utilities.recycle(collRef);
            rv.noteAsPersistent(this);
        }
    }

    public Object first() {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // The native call leaves the element in rv, and getObject reads it out while the
            // monitor is still held.
            osCursorFirst(rv);
            return rv.getObject();
        }
    }

    public Object next() {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            osCursorNext(rv);
            return rv.getObject();
        }
    }

    public boolean more() {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            osCursorMore(rv);
            return rv.getBoolean();
        }
    }

    public void delete() {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // The native cursor is destroyed first; destroyPeer then runs on the Java side under
            // the same lock.
            osCursorDestroy(rv);
            rv.getVoid();
            Utilities.destroyPeer(this);
        }
    }

    private static native void osCursorCreate(
        PeerReturnValue rv, byte[] collRef, int switches);

    private static native void osCursorFirst(PeerReturnValue rv);

    private static native void osCursorNext(PeerReturnValue rv);

    private static native void osCursorMore(PeerReturnValue rv);

    private static native void osCursorDestroy(PeerReturnValue rv);
}
