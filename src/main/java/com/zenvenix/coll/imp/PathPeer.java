/*
 * Builds a native path object from a Java-side path expression. A QueryTranslate for the element
 * type and database, with its flag false, rewrites the path body and supplies the native element
 * type name. Both are passed with the database id to osPathCreate, and this object is then
 * registered through noteAsPersistent. delete destroys the native object and then the peer.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.coll.Path;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

public class PathPeer extends Path {

    /**
     * Creates no native object.
     */
    protected PathPeer() {
    }

    public PathPeer(ClassInfo info) {
        super(info);
    }

    public PathPeer(String elementTypeName, String pathBody, Database db) {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue();

        synchronized (rv.om) {
            QueryTranslate qt =
                new QueryTranslate(elementTypeName, db, false);
            String cppPathString = qt.translatePath(pathBody);
            // The cast requires db to be the implementation Database class.
            int dbid = ((com.zenvenix.imp.Database) db).getDatabaseId();
            osPathCreate(rv, qt.getCppElementType(),
                         cppPathString, dbid);
            rv.noteAsPersistent(this);
        }
    }

    public void delete() {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            osPathDestroy(rv);
            rv.getVoid();
            Utilities.destroyPeer(this);
        }
    }

    // Methods for the PathPeer

    private static native void osPathCreate(
        PeerReturnValue rv, String eletype, String pathbody,
        int dbid);

    private static native void osPathDestroy(PeerReturnValue rv);

}
