/*
 * Checks how PeerMethodException turns native error names into Java exceptions. noteExceptionMap
 * registers a name for a Java class, and createException builds that class with the message,
 * treats an unmapped name as a Java class name, and otherwise returns a PeerMethodException naming
 * the native error. Each test uses its own err_test_ names.
 */
package com.zenvenix.jcpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.coll.DuplicateKeyException;
import org.junit.Test;

/**
 * Native errors come back as names; createException maps them to Java exceptions.
 */
public class PeerMethodExceptionTest {

    @Test
    public void mappedNativeErrorBecomesItsJavaException() {
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.DuplicateKeyException", "err_test_dup_key");
        // the same mapping again is allowed
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.DuplicateKeyException", "err_test_dup_key");
        // The message is passed through unchanged to the mapped exception.
        RuntimeException e = PeerMethodException.createException("err_test_dup_key", "key 7");
        assertTrue(e instanceof DuplicateKeyException);
        assertEquals("key 7", e.getMessage());
        // an unmapped name is tried as a Java class name
        assertEquals(IllegalStateException.class,
                     PeerMethodException.createException("java.lang.IllegalStateException", "m").getClass());
    }

    @Test
    public void unknownNativeErrorBecomesPeerMethodException() {
        RuntimeException e = PeerMethodException.createException("err_test_unknown", "boom");
        assertTrue(e instanceof PeerMethodException);
        // The native name is appended after a newline, in quotes, so the message still shows where
        // the error came from.
        assertEquals("boom\nThis exception actually originated as a \"err_test_unknown\" exception in native code.", e.getMessage());
    }

    @Test
    public void mappingErrors() {
        // Registering a class that does not exist is accepted; it fails only when createException
        // tries to load it, with the class name as the ObjectStoreException message.
        PeerMethodException.noteExceptionMap("com.zenvenix.coll.NoSuchThing", "err_test_missing_class");
        try {
            PeerMethodException.createException("err_test_missing_class", "m");
            fail();
        } catch (ObjectStoreException e) {
            assertEquals("com.zenvenix.coll.NoSuchThing", e.getMessage());
        }
        try {
            PeerMethodException.noteExceptionMap("java.lang.IllegalStateException", "err_test_dup_key2");
            // Mapping a name already mapped to a different class throws, and the message names the
            // class it maps to now; the same mapping repeated is allowed.
            PeerMethodException.noteExceptionMap("java.lang.IllegalArgumentException", "err_test_dup_key2");
            fail();
        } catch (ObjectStoreException e) {
            assertEquals("The exception \"err_test_dup_key2\" currently maps to the java class \"java.lang.IllegalStateException\".", e.getMessage());
        }
    }
}
