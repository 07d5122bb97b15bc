/*
 * Builds a native query object from a Java-side query string. Empty element type names and query
 * bodies are rejected up front. A QueryTranslate created with its flag true then rewrites the body
 * and supplies the native element type name. These, the database id and qoption go to
 * osQueryCreate, and this object is registered through noteAsPersistent. delete destroys the
 * native object before releasing the peer.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.coll.Query;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

public class QueryPeer extends Query {

    protected QueryPeer() {
    }

    public QueryPeer(ClassInfo info) {
        super(info);
    }

    public QueryPeer(String elementTypeName,
                     String queryBody,
                     Database db,
                     int qoption) {
        // These checks run before any lock is taken; a null argument fails here at length()
        // instead.
        if (elementTypeName.length() == 0)
            throw new IllegalArgumentException(
                "The element type name must not be the empty string");
        if (queryBody.length() == 0)
            throw new IllegalArgumentException(
                "The query string must not be the empty string");

        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue();

        synchronized (rv.om) {
            QueryTranslate qt =
                new QueryTranslate(elementTypeName, db, true);
            String cppQueryString = qt.translateQuery(queryBody);
            int dbid = ((com.zenvenix.imp.Database) db).getDatabaseId();
            // qoption is passed through unchanged.
            osQueryCreate(rv, qt.getCppElementType(),
                          cppQueryString, dbid, qoption);
            rv.noteAsPersistent(this);
        }
    }

    public void delete() {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            osQueryDestroy(rv);
            rv.getVoid();
            Utilities.destroyPeer(this);
        }
    }

    // Methods for the QueryPeer

    private static native void osQueryCreate(
        PeerReturnValue rv, String eletype, String args,
        int dbid, int qoption);

    private static native void osQueryDestroy(PeerReturnValue rv);
}
