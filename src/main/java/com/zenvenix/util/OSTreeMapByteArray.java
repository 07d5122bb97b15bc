package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

import java.util.Arrays;

/**
 * An {@link OSTreeMap} whose keys are byte arrays, iterated in key order.
 */
public class OSTreeMapByteArray<V> extends OSTreeMap<byte[], V> {

    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapByteArray"));
    }

    /**
     * Creates an empty map, with its b-tree, in the given placement.
     */
    public OSTreeMapByteArray(Placement place) {
        super(place, MapKeys.keySize(MapKeys.ByteArrayKey), MapKeys.fixedSizeKeys(MapKeys.ByteArrayKey),
              false);
    }

    /** @exclude */
    public OSTreeMapByteArray(ClassInfo ci) {
        super(ci, 0);
    }

    public byte[] keyToByteArray(Object key, byte[] bytes) {
        return (byte[]) key;
    }

    public Object byteArrayToKey(byte[] bytes) {
        // The tree pads keys with zeros and the caller reuses its buffer, so the key is copied
        // up to its last nonzero byte.
        return Arrays.copyOf(bytes, BTree.keyLength(bytes));
    }
}
