/*
 * Checks, without ever opening a session, how an sp session picks its platform and native
 * libraries. openSession builds the properties from name and value pairs and returns whatever
 * Session.create throws; a session that opens fails the test. assertFirstLibrary expects an
 * UnsatisfiedLinkError whose message names the first missing library. That name shows which
 * library list was chosen, from the platform property or, when it is absent, from the os.name
 * system property. Unknown platforms in either place end in a FatalApplicationException with its
 * own message.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.Session;
import java.util.Properties;
import org.junit.Test;

/**
 * Opens a session with the sp engine. The server picks the platform and loads the native client
 * libraries in order; only the stand-ins of osjisc and osji are on the library path, so the first
 * other name it loads names itself in the UnsatisfiedLinkError.
 */
public class ServerTest {

    /**
     * props alternate names and values, so their count must be even, or props[i + 1] is out of
     * range.
     */
    private static Throwable openSession(String... props) {
        Properties p = new Properties();
        p.setProperty("com.zenvenix.product", "ObjectStore");
        p.setProperty("com.zenvenix.storageEngine", "sp");
        for (int i = 0; i < props.length; i += 2)
            p.setProperty(props[i], props[i + 1]);
        try {
            Session.create(null, p, "sp-test");
        } catch (Throwable t) {
            // Throwable is caught because UnsatisfiedLinkError is an Error, not an Exception.
            return t;
        }
        // Thrown outside the try, so it is not caught and returned as a result.
        throw new AssertionError("the session must not open without the native libraries");
    }

    private static void assertFirstLibrary(String lib, Throwable t) {
        assertTrue(String.valueOf(t), t instanceof UnsatisfiedLinkError);
        // For example "no mystore in java.library.path" when the store library is the first one
        // missing.
        assertTrue(t.getMessage(), t.getMessage().startsWith("no " + lib + " in java.library.path"));
    }

    @Test
    public void platformPropertyChoosesTheLibraries() {
        assertFirstLibrary("osdmasp", openSession("com.zenvenix.platform", "solaris"));
        assertFirstLibrary("o7osji_jdk", openSession("com.zenvenix.platform", "Windows"));
        // the store library property replaces only the store library
        assertFirstLibrary("mystore", openSession("com.zenvenix.platform", "Linux", "com.zenvenix.ObjectStoreLibrary", "mystore"));
        assertFirstLibrary("mystore", openSession("com.zenvenix.platform", "AIX", "com.zenvenix.ObjectStoreLibrary", "mystore"));
        // On Windows the store library property does not change the first missing name.
        assertFirstLibrary("o7osji_jdk", openSession("com.zenvenix.platform", "Windows", "com.zenvenix.ObjectStoreLibrary", "mystore"));
    }

    @Test
    public void unknownPlatformPropertyIsRejected() {
        Throwable t = openSession("com.zenvenix.platform", "Plan9");
        assertEquals(FatalApplicationException.class, t.getClass());
        assertEquals("Unrecognized value for the com.zenvenix.platform property: Plan9", t.getMessage());
    }

    @Test
    public void platformFromOsName() {
        // os.name is JVM-wide, so it is saved and restored in finally to keep other tests
        // unaffected.
        String osName = System.getProperty("os.name");
        try {
            // This os.name leads to the same first library as the Windows property value.
            System.setProperty("os.name", "Windows Server 2022");
            assertFirstLibrary("o7osji_jdk", openSession());
            // A lower-case value is still recognised; reaching mystore shows the Linux-style list
            // was chosen.
            System.setProperty("os.name", "linux");
            assertFirstLibrary("mystore", openSession("com.zenvenix.ObjectStoreLibrary", "mystore"));
            // An unrecognised os.name gives a different message from an unrecognised property
            // value.
            System.setProperty("os.name", "Plan 9");
            Throwable t = openSession();
            assertEquals(FatalApplicationException.class, t.getClass());
            assertTrue(t.getMessage(), t.getMessage().endsWith("on operating system Plan 9.\nThis configuration is not supported."));
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
