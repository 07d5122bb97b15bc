/*
 * Checks the byte encodings MapKeys gives int, double, float and string keys. BTree.compareKeys
 * over two encodings must order them as their values are ordered, ints and doubles must decode
 * back, and a string key must decode character by character through ByteToCharIterator, with a
 * null string reported as null. cmp reduces the comparison to -1, 0 or 1 so exact signs can be
 * asserted.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvenix.imp.ByteIterator;

import java.util.NoSuchElementException;

import org.junit.Test;

/** Key encodings the tree map and indexes rest on: unsigned byte order equals value order. */
public class MapKeysTest {

    private static int cmp(byte[] a, byte[] b) {
        return Integer.signum(BTree.compareKeys(a, 0, a.length, b, 0, b.length));
    }

    @Test
    public void encodedKeysSortLikeTheirValues() {
        int[] ints = {Integer.MIN_VALUE, -5, -1, 0, 1, 300, Integer.MAX_VALUE};
        double[] doubles = {Double.NEGATIVE_INFINITY, -2.5, -0.0001, 0.0, 1e-9, 3.0, Double.MAX_VALUE};
        // The arrays are in ascending order, so each adjacent pair must compare as -1; i + 1 <
        // length stops at the last pair.
        for (int i = 0; i + 1 < ints.length; i++) {
            assertEquals(-1, cmp(MapKeys.intToByteArray(ints[i], null), MapKeys.intToByteArray(ints[i + 1], null)));
            assertEquals(-1, cmp(MapKeys.doubleToByteArray(doubles[i], null), MapKeys.doubleToByteArray(doubles[i + 1], null)));
            // The floats are the doubles cast; Double.MAX_VALUE becomes float infinity, which
            // still sorts above 3.0f.
            assertEquals(-1, cmp(MapKeys.floatToByteArray((float) doubles[i], null), MapKeys.floatToByteArray((float) doubles[i + 1], null)));
            assertEquals(ints[i], MapKeys.byteArrayToInt(MapKeys.intToByteArray(ints[i], null)));
            assertEquals(doubles[i], MapKeys.byteArrayToDouble(MapKeys.doubleToByteArray(doubles[i], null)), 0.0);
        }
        // A string sorts before a longer string it is a prefix of.
        assertEquals(-1, cmp(MapKeys.stringToByteArray("ab".toCharArray(), 2, null),
                             MapKeys.stringToByteArray("abc".toCharArray(), 3, null)));
    }

    @Test
    public void stringKeyDecodesThroughCharIterator() {
        // Mixes an ASCII letter with a Latin-1 and a euro character so that more than one
        // character size is decoded.
        byte[] key = MapKeys.stringToByteArray("h\u00e9\u20acx".toCharArray(), 4, new byte[28]);
        CharIterator chars = new MapKeys.ByteToCharIterator(over(key));
        StringBuilder sb = new StringBuilder();
        while (chars.hasNext())
            sb.append(chars.next());
        assertEquals("h\u00e9\u20acx", sb.toString());
        assertFalse(chars.isNull());
        // A null string is encoded distinctly, so the iterator can report it as null.
        assertTrue(new MapKeys.ByteToCharIterator(over(MapKeys.stringToByteArray(null, 0, new byte[4]))).isNull());
    }

    /**
     * A minimal ByteIterator over the whole array; like java.util.Iterator, it throws
     * NoSuchElementException past the end.
     */
    private static ByteIterator over(final byte[] b) {
        return new ByteIterator() {
            int pos;
            public boolean hasNext() { return pos < b.length; }
            public byte next() {
                if (pos >= b.length)
                    throw new NoSuchElementException();
                return b[pos++];
            }
        };
    }
}
