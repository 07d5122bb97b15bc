/*
 * Exercises persistent C++-style primitive arrays and C strings, and the character converters
 * behind them, on the server back end. Each test first calls begin(), which opens a session,
 * creates a newly named database that all may read and write, and starts a transaction; terminate
 * closes that session after each test. Values are written in one transaction and read in a later
 * one, so the checks cover what survives a commit. Converter checks compare stored or encoded
 * bytes with what Java's own charset of the same name produces for TEXT.
 */
package com.zenvenix.jcpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import java.nio.charset.Charset;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** C++ arrays, C strings and character converters of the server, run on the stand-in. */
public class CppInteropTest {

    /**
     * Mixes Japanese characters with ASCII letters, digits and punctuation, so each converter must
     * handle both multi-byte and single-byte runs in one string.
     */
    private static final String TEXT = "日本語のテキスト, ABC 123";
    /**
     * Static because JUnit 4 makes a new instance for each test; the counter keeps the database
     * paths distinct within one run.
     */
    private static int count;
    private Session session;
    private Database db;

    /** Opens a session and a new database and begins an update transaction. */
    private Transaction begin() {
        session = ServerBackEndTest.open();
        // count++ is a post-increment, so the first call creates /sp/jcpp0, the next /sp/jcpp1,
        // and so on.
        db = Database.create("/sp/jcpp" + count++, Database.allRead | Database.allWrite);
        return Transaction.begin(7);
    }

    /**
     * Gives the expected stored contents, with no terminator, for comparison with what the
     * converters and charP strings hold.
     */
    private static byte[] bytes(String javaCharset) {
        return TEXT.getBytes(Charset.forName(javaCharset));
    }

    @After
    public void terminate() {
        // Runs after every test, whether it passed or failed, to close the session that begin()
        // opened.
        ServerBackEndTest.close(session);
    }

    @Test
    public void arraysOfEachPrimitiveAreSetAndReadBackInALaterTransaction() {
        Transaction tx = begin();
        Cluster cluster = db.createSegment().createCluster();
        // Every array is made directly in the database except the short one, which goes into a
        // cluster of a new segment, so both placements are covered.
        charP c = charPU.makeArray(db, 3);
        shortP s = shortPU.makeArray(cluster, 3);
        intP i = intPU.makeArray(db, 3);
        longP l = longPU.makeArray(db, 3);
        floatP f = floatPU.makeArray(db, 3);
        doubleP d = doublePU.makeArray(db, 3);
        // Only one index of each array is set; the others keep their zero default, which is
        // checked for c[1] and l[0].
        charPU.set(c, 0, 'z');
        shortPU.set(s, 2, (short) -7);
        intPU.set(i, 0, 1 << 30);
        longPU.set(l, 2, Long.MIN_VALUE + 1);
        floatPU.set(f, 0, 2.5f);
        doublePU.set(d, 2, -1e300);
        tx.commit();
        // Reading in a new transaction after the commit shows the values were stored, not just
        // held in the writing transaction.
        tx = Transaction.begin(6);
        assertEquals('z', charPU.ref(c, 0));
        assertEquals(0, charPU.ref(c, 1));
        assertEquals(-7, shortPU.ref(s, 2));
        assertEquals(1 << 30, intPU.ref(i, 0));
        assertEquals(Long.MIN_VALUE + 1, longPU.ref(l, 2));
        assertEquals(0L, longPU.ref(l, 0));
        assertEquals(2.5f, floatPU.ref(f, 0), 0);
        assertEquals(-1e300, doublePU.ref(d, 2), 0);
        // Index 3 is one past the end of a three-element array, so ref must throw rather than read
        // beyond it.
        try {
            intPU.ref(i, 3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        tx.commit();
    }

    @Test
    public void anAbortUndoesSetsAndDeletesAndDeletedArraysAreGone() {
        Transaction tx = begin();
        intP a = intPU.makeArray(db, 2);
        intPU.set(a, 1, 5);
        tx.commit();
        tx = Transaction.begin(7);
        intPU.set(a, 1, 6);
        intPU.deleteArray(a);
        // Both the set and the delete are undone, so the next transaction still finds the array
        // with 5 at index 1.
        tx.abort();
        tx = Transaction.begin(7);
        assertEquals(5, intPU.ref(a, 1));
        intPU.deleteArray(a);
        tx.commit();
        // After the commit there is no open transaction, so ref fails with
        // NoTransactionInProgressException before any lookup.
        try {
            intPU.ref(a, 1);
            fail();
        } catch (NoTransactionInProgressException expected) {
        }
        tx = Transaction.begin(6);
        // In a new transaction the committed delete shows: the array no longer exists and ref
        // throws ObjectNotFoundException.
        try {
            intPU.ref(a, 1);
            fail();
        } catch (ObjectNotFoundException expected) {
        }
        tx.commit();
    }

    @Test
    public void cStringsWithNoConverterAndWithEachConverterAreReadBack() {
        Transaction tx = begin();
        // With no converter given, the contents checked later are TEXT's UTF-8 bytes.
        charP plain = new charP(TEXT, db);
        charP utf8 = new charP(TEXT, db, charP.getUTF8Converter());
        charP jis = new charP(TEXT, db, new CppCharConverter(CppCharConverter.JIS));
        SJIScharP sjis = new SJIScharP(TEXT, db);
        EUCJIScharP euc = new EUCJIScharP(TEXT, db);
        tx.commit();
        tx = Transaction.begin(6);
        assertEquals(TEXT, plain.toString());
        assertArrayEquals(bytes("UTF-8"), plain.getStringContents());
        assertEquals(TEXT, utf8.toString());
        // The static forms of toString and getStringContents take the linear object reference
        // instead of a charP instance.
        assertEquals(TEXT, charP.toString(utf8.getLinearObjectReference()));
        assertEquals(TEXT, jis.toString());
        assertArrayEquals(bytes("ISO-2022-JP"), jis.getStringContents());
        assertEquals(TEXT, sjis.toString());
        assertEquals(TEXT, sjis.toSJISString());
        assertArrayEquals(bytes("Shift_JIS"),
                          charP.getStringContents(sjis.getLinearObjectReference()));
        assertEquals(TEXT, euc.toEUCJISString());
        assertArrayEquals(bytes("EUC-JP"), euc.getStringContents());
        // ref returns the stored byte as an unsigned value; the first UTF-8 byte of a Japanese
        // character is above 0x7F, so the mask with 0xFF is needed for the values to match.
        assertEquals(bytes("UTF-8")[0] & 0xFF, charPU.ref(plain, 0));
        tx.commit();
    }

    @Test
    public void convertersRoundTripJapaneseTextAndRefuseInvalidBytes() {
        // Parallel arrays: index k pairs a converter code with the Java charset name that must
        // yield the same bytes.
        int[] codes = { CppCharConverter.EUCJIS, CppCharConverter.JIS, CppCharConverter.SJIS,
                        CppCharConverter.UTF8 };
        String[] javaNames = { "EUC-JP", "ISO-2022-JP", "Shift_JIS", "UTF-8" };
        Transaction tx = begin();
        for (int k = 0; k < codes.length; k++) {
            CharConverter cc = new CppCharConverter(codes[k]);
            byte[] b = cc.encodeString(TEXT);
            // encodeString ends its result with a single NUL; copyOf drops that last byte to get
            // the bare contents.
            assertEquals(0, b[b.length - 1]);
            byte[] contents = Arrays.copyOf(b, b.length - 1);
            assertArrayEquals(bytes(javaNames[k]), contents);
            assertEquals(TEXT, cc.decodeCPPStringContents(contents));
        }
        // The standalone UTF-8 converter must behave like the UTF8 code above.
        UTF8CharConverter utf8 = new UTF8CharConverter();
        byte[] b = utf8.encodeString(TEXT);
        assertArrayEquals(bytes("UTF-8"), Arrays.copyOf(b, b.length - 1));
        assertEquals(TEXT, utf8.decodeCPPStringContents(bytes("UTF-8")));

        CharConverter sjis = charP.getSJISConverter();
        try {
            // After the ASCII 'a' these two bytes are not valid Shift_JIS, so decoding throws
            // instead of substituting a replacement character.
            sjis.decodeCPPStringContents(new byte[] { 'a', (byte) 0x82, (byte) 0xFF });
            fail();
        } catch (StringConversionException expected) {
        }
        try {
            // 0xC3 begins a two-byte UTF-8 sequence but '(' is not a continuation byte.
            utf8.decodeCPPStringContents(new byte[] { (byte) 0xC3, '(' });
            fail();
        } catch (StringConversionException expected) {
        }
        try {
            // A lone high surrogate has no Shift_JIS form, so encoding throws.
            sjis.encodeString("\uD800");
            fail();
        } catch (StringConversionException expected) {
        }
        // The same invalid pair is stored in a three-element array whose last element stays 0 and
        // ends the C string; viewing it as Shift_JIS fails when toString decodes it.
        charP stored = charPU.makeArray(db, 3);
        charPU.set(stored, 0, (char) 0x82);
        charPU.set(stored, 1, (char) 0xFF);
        try {
            SJIScharPU.cast(stored).toString();
            fail();
        } catch (StringConversionException expected) {
        }
        tx.commit();
    }
}
