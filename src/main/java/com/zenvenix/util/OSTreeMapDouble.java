package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * An {@link OSTreeMap} whose keys are Doubles, iterated in key order.
 */
public class OSTreeMapDouble<V> extends OSTreeMap<Double, V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapDouble"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapDouble(Placement place) {
        super(place, MapKeys.keySize(MapKeys.DoubleKey), MapKeys.fixedSizeKeys(MapKeys.DoubleKey),
              false);
    }

    /** @exclude */
    public OSTreeMapDouble(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return MapKeys.doubleToByteArray(((Double) key).doubleValue(), bytes);
    }

    public Object byteArrayToKey(byte[] bytes) {
        return new Double(MapKeys.byteArrayToDouble(bytes));
    }
}
