/*
 * Each test either expects a guard to fire before any session or database work, or inspects a pure
 * encoding. The guards cover transactions, export ids, evictAll flags and a null cluster; the
 * encodings are the schema text of embedded-string fields and the string form of external
 * references. Server handles are built by reflection with null collaborators, which works only
 * while the tested path never reaches those collaborators. The ClassInfo entries made for Titled
 * and Noted are removed in finally blocks so that later tests do not see them.
 */
package com.zenvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** Rules of the public API that hold before any database is reached. */
public class PublicApiTest {

    @Test
    public void transactionsNeedASession() {
        assertFalse(Transaction.inTransaction());
        try {
            // No session is open here, so begin must refuse with NoSessionException.
            Transaction.begin(7);
            fail();
        } catch (NoSessionException expected) {
        }
    }

    @Test
    public void embeddedStringFieldsEncodeTheirLengthSlotAndChars() {
        StringBuffer schema = new StringBuffer();
        ((com.zenvenix.imp.Field) Field.createEmbeddedString("title", 20)).encode(schema, true);
        // For a requested length of 20 the bracket holds 21, one more than asked.
        assertEquals("Mtitle;E[21]l", schema.toString());
        schema.setLength(0);
        ((com.zenvenix.imp.Field) Field.createEmbeddedString("title")).encode(schema, true);
        // Without a length, the field encodes with an empty bracket and a different trailing
        // letter from the bounded form.
        assertEquals("Mtitle;[]o", schema.toString());
        try {
            // A length of zero is refused when the field is created.
            Field.createEmbeddedString("title", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public static abstract class Titled implements IPersistent {
        String title;
    }

    @Test
    public void notedEmbeddedStringsOfAReflectedClassAreEmbedded() {
        // The note is keyed by the class name plus the field name and is made before ClassInfo.get
        // builds Titled's info. The reflected field then encodes exactly as
        // createEmbeddedString("title", 20) does above.
        ClassInfo.noteEmbeddedString(Titled.class.getName() + ".title", 20);
        try {
            StringBuffer schema = new StringBuffer();
            ((com.zenvenix.imp.Field) ClassInfo.get(Titled.class).getFields()[0]).encode(schema, true);
            assertEquals("Mtitle;E[21]l", schema.toString());
        } finally {
            // Drops the ClassInfo built for Titled so other tests start without it.
            ClassInfo.remove(Titled.class.getName());
        }
    }

    @Test
    public void externalReferenceStringKeepsANonzeroClusterOfSegmentZero() throws Exception {
        // a database handle that is never opened: only its path is read
        Constructor<?> c = Class.forName("com.zenvenix.imp.dbms.sp.Database").getDeclaredConstructor(
                Class.forName("com.zenvenix.imp.dbms.sp.Server"), int.class, String.class, int.class,
                com.zenvenix.imp.ObjectManager.class);
        c.setAccessible(true);
        // Only the path "db" matters here. The null server and object manager are never reached by
        // toString.
        Database db = (Database) c.newInstance(null, 1, "db", 0, null);
        // With a middle value of 0 the string is the path and the last number, "db|128". A nonzero
        // middle value such as -4 switches to a three-number form that keeps the leading 0.
        assertEquals("db|128", new ExternalReference(db, 0, 0, 128).toString());
        assertEquals("db|0 -4 128", new ExternalReference(db, 0, -4, 128).toString());
    }

    @Test
    public void aNullExternalReferenceNeedsNoSession() {
        assertTrue(new ExternalReference().isNull());
        // The literal NULL parses back to a null reference without any session.
        assertTrue(ExternalReference.fromString("NULL").isNull());
    }

    public static class Noted {
        int x;
    }

    @Test
    public void fieldNotesAreCheckedAgainstTheRegisteredFields() {
        // Registers Noted with one persistent int field x, so the notes below have a registered
        // field to be checked against.
        ClassInfo.register(new ClassInfo() {
            public IPersistent create() { return null; }
            public Class getClassDescriptor() { return Noted.class; }
            public Field[] getFields() { return new Field[] { Field.createInt("x") }; }
        });
        try {
            // Noting x as persistent agrees with the registration. Noting the same field as
            // transient contradicts it and must raise SchemaException.
            ClassInfo.notePersistentField(Noted.class.getName() + ".x");
            try {
                ClassInfo.noteTransientField(Noted.class.getName() + ".x");
                fail();
            } catch (SchemaException expected) {
            }
        } finally {
            ClassInfo.remove(Noted.class.getName());
        }
    }

    @Test
    public void aPersistentNoteOfATransientFieldNamesTheTransientNote() {
        // This class is never registered, so the notes are only recorded. The transient note is
        // not removed afterwards, so it stays in effect for any later note of x.Unregistered.f in
        // the same JVM.
        ClassInfo.noteTransientField("x.Unregistered.f");
        try {
            ClassInfo.notePersistentField("x.Unregistered.f");
            fail();
        } catch (SchemaException expected) {
            assertTrue(expected.getMessage().endsWith("ClassInfo.noteTransientField()"));
        }
    }

    @Test
    public void evictAllTakesRetainUpdateButNotRetainTransient() {
        // RETAIN_UPDATE is accepted with no session. RETAIN_TRANSIENT is refused as an illegal
        // argument.
        ObjectStore.evictAll(ObjectStore.RETAIN_UPDATE);
        try {
            ObjectStore.evictAll(ObjectStore.RETAIN_TRANSIENT);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aNullDefaultClusterIsReportedBySegmentSetDefaultCluster() throws Exception {
        // a segment handle that is never used: the argument check comes before any session
        Class<?> server = Class.forName("com.zenvenix.imp.dbms.sp.Server");
        Class<?> database = Class.forName("com.zenvenix.imp.dbms.sp.Database");
        Constructor<?> c = Class.forName("com.zenvenix.imp.dbms.sp.Segment").getDeclaredConstructor(
                server, database, int.class, com.zenvenix.imp.ObjectManager.class);
        c.setAccessible(true);
        // The segment gets a null server, database and object manager, which is enough because the
        // null-cluster check comes first.
        Segment segment = (Segment) c.newInstance(null, null, 0, null);
        try {
            segment.setDefaultCluster(null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("The cluster argument of Segment.setDefaultCluster was null.", expected.getMessage());
        }
    }

    @Test
    public void exportIdsNeedASession() {
        try {
            ObjectStore.getExportId("title");
            fail();
        } catch (NoSessionException expected) {
        }
    }
}
