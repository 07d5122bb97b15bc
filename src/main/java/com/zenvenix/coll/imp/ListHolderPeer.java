/*
 * Java handle for a native object that binds names to int, long, String or object values. The
 * constructor creates the native object and registers this handle through noteAsPersistent. Each
 * bind forwards under the rv.om lock and finishes with rv.getVoid. delete tears down the native
 * object before releasing the peer.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.jcpp.PeerReturnValue;
import com.zenvenix.jcpp.Utilities;

public class ListHolderPeer extends CPlusPlus {

    public ListHolderPeer() {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue();

        synchronized (rv.om) {
            osListHolderCreate(rv);
            rv.noteAsPersistent(this);
        }
    }

    public void bind(String name, int value) {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            osListHolderBindInt(rv, name, value);
            rv.getVoid();
        }
    }

    public void bind(String name, long value) {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            // The native side takes a long as two ints. The high half is value >> 32, and the cast
            // keeps the low 32 bits; for example, 0x0000000500000003L is sent as h=5, l=3.
            osListHolderBindLong(rv, name,
                (int) (value >> 32), (int) (value));
            rv.getVoid();
        }
    }
    
    public void bind(String name, Object value) {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            // A String passed as Object is bound the same way as through the String overload. Any
            // other object goes as a recycled linear reference.
            if (value instanceof String) {
                osListHolderBindString(rv, name, (String) value);
            } else {
                byte[] stupidRef = Utilities.getLinearRef(value);
                osListHolderBindObject(rv, name, stupidRef);
                Utilities.recycle(stupidRef);
            }
            rv.getVoid();
        }
    }

    public void bind(String name, String value) {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            osListHolderBindString(rv, name, value);
            rv.getVoid();
        }
    }

    public void delete() {
        PeerReturnValue rv =
            PeerReturnValue.getPeerReturnValue(this);

        synchronized (rv.om) {
            // The native object is destroyed and its completion read before destroyPeer releases
            // this handle, all under the same lock.
            osListHolderDestroy(rv);
            rv.getVoid();
            Utilities.destroyPeer(this);
        }
    }

    private static native void osListHolderBindInt(
        PeerReturnValue rv, String name, int value);	

    private static native void osListHolderBindLong(
        PeerReturnValue rv, String name, int h, int l);	

    private static native void osListHolderBindObject(
        PeerReturnValue rv, String name, byte[] stupidRef);	

    private static native void osListHolderBindString(
        PeerReturnValue rv, String name, String value);	

    private static native void osListHolderCreate(
        PeerReturnValue rv);	

    private static native void osListHolderDestroy(
        PeerReturnValue rv);	

}
