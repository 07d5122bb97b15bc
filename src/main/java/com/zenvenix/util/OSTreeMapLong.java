package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * An {@link OSTreeMap} whose keys are Longs, iterated in key order.
 */
public class OSTreeMapLong<V> extends OSTreeMap<Long, V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapLong"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapLong(Placement place) {
        super(place, MapKeys.keySize(MapKeys.LongKey), MapKeys.fixedSizeKeys(MapKeys.LongKey),
              false);
    }

    /** @exclude */
    public OSTreeMapLong(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return MapKeys.longToByteArray(((Long) key).longValue(), bytes);
    }

    public Object byteArrayToKey(byte[] bytes) {
        return new Long(MapKeys.byteArrayToLong(bytes));
    }
}
