package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * An {@link OSTreeMap} whose keys are Floats, iterated in key order.
 */
public class OSTreeMapFloat<V> extends OSTreeMap<Float, V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapFloat"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapFloat(Placement place) {
        super(place, MapKeys.keySize(MapKeys.FloatKey), MapKeys.fixedSizeKeys(MapKeys.FloatKey),
              false);
    }

    /** @exclude */
    public OSTreeMapFloat(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return MapKeys.floatToByteArray(((Float) key).floatValue(), bytes);
    }

    public Object byteArrayToKey(byte[] bytes) {
        return new Float(MapKeys.byteArrayToFloat(bytes));
    }
}
