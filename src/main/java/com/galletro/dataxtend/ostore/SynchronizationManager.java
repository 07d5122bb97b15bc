package com.galletro.dataxtend.ostore;

import com.zenvenix.Database;
import com.zenvenix.ObjectStoreException;

import java.util.Properties;

/**
 * Base class for synchronization managers, created through create().
 */
public abstract class SynchronizationManager
{
    /**
     * The name of the property for specifying the name
     * of a SynchronizationManager class.
     */
    public static final String syncMgrPropertyName = "com.galletro.dataxtend.ostore.SynchronizationManagerClass";
    /**
     * The name of the default ObjectStore SynchronizationManager class.
     */
    public static final String objectStoreSyncMgrName = "com.galletro.dataxtend.ostore.imp.SynchronizationManager";
    /**
     * The name of the default DataXtend SynchronizationManager class.
     */
    public static final String dataXtendSyncMgrName = "com.galletro.dataxtend.ts.ostore.SynchronizationManager";
    
    /**
     * Creates and initializes a SynchronizationManager.
     * 
     * If the property 
     * com.galletro.dataxtend.ostore.SynchronizationManagerClass is given,
     * this method uses the specified full class name to
     * instantiate the SynchronizationManager; if that class cannot be
     * found or instantiated, an ObjectStoreException is thrown. Otherwise,
     * this method looks for the DataXtend implementation and falls back to
     * the ObjectStore implementation if it is not found.
     * 
     * @param authDb
     *     The database passed to init()
     * @param syncMgrProps
     *     Properties to pass to SynchronizationManager
     */
    public static SynchronizationManager create(Database authDb, 
            Properties syncMgrProps)
    {
        // Get the property value
        String smClsName = null;
        // Without properties, no class can be named, so the defaults are used.
        if (syncMgrProps != null)
        {
            smClsName = syncMgrProps.getProperty(syncMgrPropertyName);
        }

        // Any specified class by this name will be used.
        // If a specific class was not specified, use the
        // DataXtend implementation. If the latter does not
        // exist, use the default ObjectStore implementation.
        Class smCls = null;
        if (smClsName == null)
        {
            try
            {
                // The DataXtend class is looked up by name, so it need not be on the classpath.
                smCls = Class.forName(dataXtendSyncMgrName);
            }
            catch (ClassNotFoundException cnfexc)
            {
                // Falls back to the ObjectStore implementation only when no class was named.
                smCls = com.galletro.dataxtend.ostore.imp.SynchronizationManager.class;
            }
        }
        else
        {
            try
            {
                // A named class that cannot be found throws an exception; there is no fallback to
                // a default.
                smCls = Class.forName(smClsName);
            }
            catch (ClassNotFoundException cnfexc)
            {
                cannotInstantiateClass(smClsName, cnfexc);
                return null; // not reached; cannotInstantiateClass always throws
            }
        }
        
        // Attempt to instantiate the class
        SynchronizationManager instance = null;
        try
        {
            // Requires an accessible no-arg constructor. A class that is not a
            // SynchronizationManager fails with an unwrapped ClassCastException.
            instance = (SynchronizationManager)smCls.newInstance();
        } 
        catch (IllegalAccessException iaexc)
        {
            cannotInstantiateClass(smClsName, iaexc);
            return null; // not reached; cannotInstantiateClass always throws
        }
        catch (InstantiationException iiexc)
        {
            cannotInstantiateClass(smClsName, iiexc);
            return null; // not reached; cannotInstantiateClass always throws
        }
        
        // init receives the same properties, which may be null.
        instance.init(authDb, syncMgrProps);
        return instance;
    }
    
    /**
     * Always throws, wrapping t as the cause.
     */
    private static void cannotInstantiateClass(String className, Throwable t)
    {
        throw new ObjectStoreException("Cannot instantiate class " + 
            className + ": " + t, t);
    }
    
    /**
     * Returns the number of sessions that the
     * synchronization manager requires.
     * 
     * @return Number of sessions to be allocated
     */
    public static int sessionsRequired()
    {
        // A fixed count that does not depend on the chosen implementation.
        return 2;
    }
    
    /**
     * @param session
     *      The session to join.
     */
    public abstract void join(Database session);
    
    /**
     * @param session
     *     The session to leave.
     */
    public abstract void leave(Database session);
    
    public abstract void close();
    
    /**
     * Returns the path of the managed database.
     */
    public abstract String getDatabasePath();
    
    /**
     * Initializes the manager; called by create().
     */
    protected abstract void init(Database authDb, Properties i_props); 
}
