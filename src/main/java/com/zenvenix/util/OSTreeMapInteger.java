package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * An {@link OSTreeMap} whose keys are Integers, iterated in key order.
 */
public class OSTreeMapInteger<V> extends OSTreeMap<Integer, V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapInteger"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapInteger(Placement place) {
        super(place, MapKeys.keySize(MapKeys.IntegerKey), MapKeys.fixedSizeKeys(MapKeys.IntegerKey),
              false);
    }

    /** @exclude */
    public OSTreeMapInteger(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return MapKeys.intToByteArray(((Integer) key).intValue(), bytes);
    }

    public Object byteArrayToKey(byte[] bytes) {
        return new Integer(MapKeys.byteArrayToInt(bytes));
    }
}
