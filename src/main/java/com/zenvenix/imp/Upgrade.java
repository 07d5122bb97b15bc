package com.zenvenix.imp;

import com.zenvenix.TransactionInProgressException;

/**
 * The  <code>Upgrade</code> class provides methods to upgrade databases
 * to the current release.
 */
public abstract class Upgrade
{
    /**
     * These codes are passed as the version to Database.openUpgrade and serverUpgrade; the code
     * here passes only RELEASE_70.
     */
    public static final int NO_UPGRADE = 0;
    public static final int STRING_HASH = 1;
    public static final int RELEASE_6 = 2;
    public static final int RELEASE_612 = 3;
    public static final int RELEASE_630 = 4;
    public static final int RELEASE_630_STRINGS = 5;
    public static final int RELEASE_70 = 6;

    /**
    * Upgrades the given databases to the 7.0 release.
    *
    * <p>This API requires that there be no transaction in progress.
    * It is the user's responsibility to close any open database files before
    * upgrading them.
    * <p>
    *
    * @param fromName Passed on to the object manager's upgrade; may be null.
    * @param stringHashChanged A boolean which, if true, causes only the
    * strings of each database to be upgraded, one database per transaction.
    *
    * @param databaseNames An array of strings that specifies the pathnames of
    * the databases to be upgraded.
    * It is the user's responsibility
    * to provide the correct pathnames for the databases.
    */
    public static void upgradeDatabaseR70(String fromName, boolean stringHashChanged,
                                          String[] databaseNames)
    {
        // This check has to come first, because both upgrade paths begin transactions of their
        // own.
        checkEnvironment("upgradeDatabaseR70", fromName, stringHashChanged, databaseNames);

        // The strings-only path does not use fromName.
        if (stringHashChanged)
        { // means that we'll repair all databases only
            upgradeStrings(databaseNames);
        }
        else
        {
            upgrade(fromName, databaseNames, RELEASE_70);
        }
    }


    private static void checkEnvironment(String method, String fromName, boolean stringHashChanged,
                                         String[] databaseNames)
    {
        if (Transaction.inTransaction())
        {
            throw new TransactionInProgressException("Upgrade." + method + " requires "
                    + "that there be no transaction in progress.");
        }


        if (fromName == null)
        {
            return;
        }

        if (databaseNames.length == 1)
        {
            return;
        }
    }



    private static void upgrade(String fromName,
            String[] databaseNames, int version)
    {
        ObjectManager om = ObjectManager.assureCurrent();

        // save the open db objects so we can commit them all at once.
        Database databases[] = new Database[databaseNames.length];
        int i = 0;
        // The ObjectManager's monitor is held for the whole upgrade, so no other thread
        // synchronizing on it can run in between.
        synchronized (om)
        {
            om.upgradeDatabase(fromName, databaseNames);
            Transaction.begin(7);
            try
            {
                for (String dbname : databaseNames)
                {
                    Database db = Database.openUpgrade(dbname, false, version);
                    // Every database stays open in the one transaction until the single commit below.
                    databases[i++] = db;
                    // serverUpgrade has to be called before the commit.
                    db.serverUpgrade(false, false, version);
                }

                // one commit for all upgraded databases.
                Transaction.current().commit();
            }
            finally
            {
                if (Transaction.inTransaction())
                {
                    Transaction.current().abort();
                }
                for (Database db : databases)
                {
                    if (db != null)
                    {
                        db.close();
                    }
                }
            }
        }
    }

    private static void upgradeStrings(String[] databaseNames)
    {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om)
        {
            for (String dbname : databaseNames)
            {
                // Each database gets its own transaction and is committed and closed before the
                // next one is opened, so databases earlier in the array stay upgraded if a later
                // one fails.
                Database db = (Database) Database.open(dbname, 7);
                try
                {
                    Transaction.begin(7);
                    db.upgradeStrings();
                    Transaction.current().commit(1);
                }
                finally
                {
                    if (Transaction.inTransaction())
                    {
                        Transaction.current().abort();
                    }
                    db.close();
                }
            }
        }
    }

}
