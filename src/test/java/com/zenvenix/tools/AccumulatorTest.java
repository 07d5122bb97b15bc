/*
 * Checks Accumulator, which sums a count and a byte total per type name; dump prints one line per
 * type, largest byte total first, then a Total line. padOrTruncate is the helper that sizes those
 * columns.
 */
package com.zenvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AccumulatorTest {

    @Test
    public void dumpListsTypesByTotalBytesThenTheTotal() {
        Accumulator acc = new Accumulator();
        acc.Accumulate("A", 10);
        acc.Accumulate("B", 100);
        acc.Accumulate("A", 20);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        acc.dump(new PrintStream(bytes, true));
        String out = bytes.toString();
        // B, with 100 bytes, is listed before A, with 30.
        assertTrue(out.indexOf("  B") < out.indexOf("  A"));
        // A was added twice, 10 + 20, so its count is 2 and its bytes 30; the count is
        // right-aligned in 10 characters and the bytes in 11. The total is 3 calls and 130 bytes.
        assertTrue(out.contains("         2         30  A"));
        assertTrue(out.contains("         3        130  Total"));
    }

    @Test
    public void padOrTruncateAlignsAndCuts() {
        // true pads on the right, false on the left; a longer string keeps its first characters.
        assertEquals("ab  ", AccumulatorEntry.padOrTruncate("ab", 4, true));
        assertEquals("  ab", AccumulatorEntry.padOrTruncate("ab", 4, false));
        assertEquals("abc", AccumulatorEntry.padOrTruncate("abcdef", 3, true));
    }
}
