package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * An {@link OSTreeMap} whose keys are Strings, iterated in key order.
 */
public class OSTreeMapString<V> extends OSTreeMap<String, V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapString"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapString(Placement place) {
        super(place, MapKeys.keySize(MapKeys.StringKey), MapKeys.fixedSizeKeys(MapKeys.StringKey),
              false);
    }

    /** @exclude */
    public OSTreeMapString(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        String s = (String) key;
        return MapKeys.stringToByteArray(s == null ? null : s.toCharArray(),
                                         s == null ? 0 : s.length(), bytes);
    }

    public Object byteArrayToKey(byte[] bytes) {
        return MapKeys.byteArrayToString(bytes, new char[bytes.length]);
    }
}
