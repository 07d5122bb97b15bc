package com.zenvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Rules of the public API that hold before any database is reached. */
public class PublicApiTest {

    @Test
    public void transactionsNeedASession() {
        assertFalse(Transaction.inTransaction());
        try {
            Transaction.begin(7);
            fail();
        } catch (NoSessionException expected) {
        }
    }

    @Test
    public void embeddedStringFieldsEncodeTheirLengthSlotAndChars() {
        StringBuffer schema = new StringBuffer();
        ((com.zenvenix.imp.Field) Field.createEmbeddedString("title", 20)).encode(schema, true);
        assertEquals("Mtitle;E[21]l", schema.toString());
        schema.setLength(0);
        ((com.zenvenix.imp.Field) Field.createEmbeddedString("title")).encode(schema, true);
        assertEquals("Mtitle;[]o", schema.toString());
        try {
            Field.createEmbeddedString("title", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
