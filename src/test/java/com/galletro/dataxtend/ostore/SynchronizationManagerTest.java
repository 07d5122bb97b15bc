/*
 * Checks how SynchronizationManager.create picks and initializes a manager from properties. A
 * class named under syncMgrPropertyName is instantiated and handed the caller's Properties. A name
 * that cannot be loaded raises ObjectStoreException. Empty properties fall back to the class named
 * by objectStoreSyncMgrName.
 */
package com.galletro.dataxtend.ostore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.ObjectStoreException;

import java.util.Properties;

import org.junit.Test;

public class SynchronizationManagerTest
{
    /**
     * Every hook except init is a no-op. init keeps the Properties it receives, so the test can
     * compare them by identity.
     */
    public static class Recording extends SynchronizationManager
    {
        Properties initProps;
        public void join(Database session) { }
        public void leave(Database session) { }
        public void close() { }
        public String getDatabasePath() { return null; }
        protected void init(Database authDb, Properties props) { initProps = props; }
    }

    @Test
    public void createUsesTheNamedClassOrElseTheObjectStoreManager()
    {
        Properties props = new Properties();
        props.setProperty(SynchronizationManager.syncMgrPropertyName, Recording.class.getName());
        SynchronizationManager named = SynchronizationManager.create(null, props);
        // assertSame rather than assertEquals: create must pass the caller's own Properties object
        // to init.
        assertSame(props, ((Recording) named).initProps);

        props.setProperty(SynchronizationManager.syncMgrPropertyName, "no.such.Manager");
        try
        {
            SynchronizationManager.create(null, props);
            fail();
        }
        catch (ObjectStoreException expected)
        {
        }

        // with no class named, the package's own manager is made and initialized (and
        // fails on the missing database, before any session is touched)
        try
        {
            SynchronizationManager.create(null, new Properties());
            fail();
        }
        catch (NullPointerException ex)
        {
            // Frame zero is where the exception was thrown. This places the failure inside the
            // fallback manager's init, not in create itself.
            StackTraceElement top = ex.getStackTrace()[0];
            assertEquals(SynchronizationManager.objectStoreSyncMgrName + ".init",
                         top.getClassName() + "." + top.getMethodName());
        }
    }
}
