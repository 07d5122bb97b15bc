package com.zenvenix;

/**
 * Constants shared by ObjectStore, Database, Segment and Cluster.
 */
public interface ObjectStoreConstants {
    /** After the transaction, objects are stale and must be looked up again. */
    int RETAIN_STALE = 1;
    /** After the transaction, objects stay as hollow objects that fetch their contents again. */
    int RETAIN_HOLLOW = 2;
    /** After the transaction, contents stay readable. */
    int RETAIN_READONLY = 3;
    /** After the transaction, contents stay readable and can be changed for the next one. */
    int RETAIN_UPDATE = 4;
    /** After the transaction, objects become transient copies. */
    int RETAIN_TRANSIENT = 5;
}
