/*
 * Checks StdCharConverter, which converts between strings and bytes using the Java charset named
 * at construction. The tests compare output byte for byte, check that null passes through both
 * ways, that stateful ISO-2022-JP output returns to its initial state, that input longer than one
 * reader buffer is decoded in full, and that an unknown charset name fails on each conversion.
 * Unlike CppCharConverter, encodeString here adds no terminator.
 */
package com.zenvenix.jcpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StdCharConverterTest {

    @Test
    public void encodesAndDecodesInTheNamedCharset() {
        String s = "Gr\u00fc\u00dfe \u65e5\u672c";
        StdCharConverter utf8 = new StdCharConverter("UTF-8");
        byte[] b = utf8.encodeString(s);
        // no NULL terminator is added
        assertArrayEquals(s.getBytes(java.nio.charset.StandardCharsets.UTF_8), b);
        assertEquals(s, utf8.decodeCPPStringContents(b));

        StdCharConverter sjis = new StdCharConverter("Shift_JIS");
        // Two characters give four bytes, two each, and decoding those same four bytes gives the
        // two characters back.
        assertArrayEquals(new byte[] {(byte) 0x93, (byte) 0xfa, (byte) 0x96, (byte) 0x7b}, sjis.encodeString("\u65e5\u672c"));
        assertEquals("\u65e5\u672c", sjis.decodeCPPStringContents(new byte[] {(byte) 0x93, (byte) 0xfa, (byte) 0x96, (byte) 0x7b}));

        StdCharConverter latin1 = new StdCharConverter("ISO-8859-1");
        assertArrayEquals(new byte[] {'a', (byte) 0xe9}, latin1.encodeString("a\u00e9"));
        // Null gives null in both directions rather than an exception.
        assertNull(latin1.encodeString(null));
        assertNull(latin1.decodeCPPStringContents(null));
    }

    @Test
    public void statefulEncodingEndsInTheInitialShiftState() {
        StdCharConverter jis = new StdCharConverter("ISO-2022-JP");
        // ESC $ B, the two bytes of the character, then ESC ( B back to ASCII
        assertArrayEquals(new byte[] {27, '$', 'B', 'F', '|', 27, '(', 'B'}, jis.encodeString("\u65e5"));
    }

    @Test
    public void decodingStopsAtTheEndOfTheInput() {
        // 8194 bytes: the closing ESC ( B is decoded alone, after the reader's 8192-byte buffer
        StdCharConverter jis = new StdCharConverter("ISO-2022-JP");
        // 4094 copies of one character encode to a 3-byte escape, 8188 character bytes and a
        // 3-byte closing escape: 8194 bytes in all.
        String s = new String(new char[4094]).replace('\0', '\u65e5');
        assertEquals(s, jis.decodeCPPStringContents(jis.encodeString(s)));
    }

    @Test
    public void unsupportedCharsetFailsOnEachConversion() {
        // Construction does not check the name; the error appears on each conversion, with the
        // charset name in its message.
        StdCharConverter bad = new StdCharConverter("no-such-charset");
        try {
            bad.encodeString("x");
            fail();
        } catch (StringConversionException e) {
            assertEquals("The no-such-charset encoding is not supported by this Java implementation.", e.getMessage());
        }
        try {
            bad.decodeCPPStringContents(new byte[] {'x'});
            fail();
        } catch (StringConversionException e) {
            assertEquals("The no-such-charset encoding is not supported by this Java implementation.", e.getMessage());
        }
    }
}
