/*
 * Java handle for an int-keyed dictionary whose storage and operations live in native code. Apart
 * from the ClassInfo constructor, each member gets a PeerReturnValue, locks its om field, and
 * calls a static native method. Object arguments go to the native side as byte-array linear
 * references, which are recycled right after the call. The result is then read back from rv with
 * the getter that matches the method's return type.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.Cursor;
import com.zenvenix.coll.Dictionary_int;
import com.zenvenix.imp.Database;
import com.zenvenix.imp.Segment;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

public class DictPeer_int extends CollPeer implements Dictionary_int {

    public DictPeer_int(ClassInfo is) {
        super(is);
    }

    /**
     * Creates the native dictionary in the database, segment and cluster given by where, and
     * registers this object with rv through noteAsPersistent. The casts require where, its
     * database and its segment to be the implementation classes, otherwise a ClassCastException is
     * thrown before anything is created.
     */
    public DictPeer_int(Cluster where, CollectionOptions options) {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue();
        synchronized (rv.om) {
            osDictIntCreate(rv,
                            ((Database) where.getDatabase()).getDatabaseId(),
                            ((Segment) where.getSegment()).getSegmentId(),
                            ((com.zenvenix.imp.Cluster) where).getClusterId(),
                            options);
            rv.noteAsPersistent(this);
        }
    }

    public boolean contains(int key, Object value) {
        boolean toReturn;
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // findLinearRef can return null. When it does, the native call is skipped, rv is
            // recycled unread and the answer is false, so such a value never counts as present.
            byte[] stupidRef = Utilities.findLinearRef(value);
            if (stupidRef != null) {
                osDictIntContains(rv, key, stupidRef);
                Utilities.recycle(stupidRef);
                toReturn = rv.getBoolean();
            } else {
                rv.recycle();
                toReturn = false;
            }
        }
        return toReturn;
    }
    
    /**
     * Returns the int the native side reports for key, read from rv while the lock is still held.
     */
    public int countValues(int key) {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            osDictIntCountValues(rv, key);
            return rv.getInt();
        }
    }

    public void insert(int key, Object value) {
        // Null is rejected before rv is fetched, so a bad argument never takes the lock.
        if (value == null) {
            throw new IllegalArgumentException(
                "null element suppled as argument to DictPeer_int::insert()");
        }
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // What gets stored is the object returned by checkInsertionStorageConstraints, not
            // necessarily value itself. getLinearRef is used here rather than findLinearRef, so
            // there is no null branch.
            byte[] stupidRef = Utilities.getLinearRef(checkInsertionStorageConstraints(value));
            osDictIntInsert(rv, key, stupidRef);
            Utilities.recycle(stupidRef);
            rv.getVoid();
        }
    }

    public Object pick(int key) {
        Object toReturn;
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            osDictIntPick(rv, key);
            toReturn = rv.getObject();
        }
        return toReturn;
    }

    public void remove(int key, Object value) {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            makeTransientCollectionCheck();
            // As in contains, a null reference means no native call; rv is recycled and the remove
            // silently does nothing.
            byte[] stupidRef = Utilities.findLinearRef(value);
            if (stupidRef != null) {
                osDictIntRemove(rv, key, stupidRef);
                Utilities.recycle(stupidRef);
                rv.getVoid();
            } else {
                rv.recycle();
            }
        }
    }

    /**
     * which is passed through unchanged to choose among the values held under key. The removed
     * object comes back through rv.getObject.
     */
    public Object removeValue(int key, int which) {
        Object toReturn;
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            makeTransientCollectionCheck();
            osDictIntRemoveValue(rv, key, which);
            toReturn = rv.getObject();
        }
        return toReturn;
    }

    public int retrieveKey(Cursor cursor) {
        int toReturn;
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // The cursor is turned into a linear reference the same way stored values are, and the
            // key at its position is read back as an int.
            byte[] stupidCursorRef = Utilities.getLinearRef(cursor);
            osDictIntRetrieveKey(rv, stupidCursorRef);
            Utilities.recycle(stupidCursorRef);
            toReturn = rv.getInt();
        }
        return toReturn;
    }

    public void set(Dictionary_int value) {
        PeerReturnValue rv = PeerReturnValue.getPeerReturnValue(this);
        synchronized (rv.om) {
            // Runs the inherited check inside the lock and before the native call, as remove and
            // removeValue also do.
            makeTransientCollectionCheck();
            byte[] stupidRef = Utilities.getLinearRef(value);
            osDictIntSet(rv, stupidRef);
            Utilities.recycle(stupidRef);
            rv.getVoid();
        }
    }

    /**
     * These natives are static and take no receiver, so the dictionary being acted on reaches them
     * only through rv, which was obtained with this.
     */
    private static native void osDictIntContains(
        PeerReturnValue rv, int key, byte[] stupidRef);

    private static native void osDictIntCountValues(
        PeerReturnValue rv, int key);

    private static native void osDictIntCreate(
        PeerReturnValue rv,
        int dbid,
        int sid,
        int cid,
        CollectionOptions options);

    private static native void osDictIntInsert(
        PeerReturnValue rv, int key, byte[] stupidRef);

    private static native void osDictIntPick(PeerReturnValue rv, int key);

    private static native void osDictIntRemove(
        PeerReturnValue rv, int key, byte[] stupidRef);

    private static native void osDictIntRemoveValue(
        PeerReturnValue rv, int key, int which);

    private static native void osDictIntRetrieveKey(
        PeerReturnValue rv, byte[] stupidCursorRef);

    private static native void osDictIntSet(
        PeerReturnValue rv, byte[] stupidRef);

}
