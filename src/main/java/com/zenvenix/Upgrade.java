package com.zenvenix;

/**
* Provide operations for database upgrades
*/
public abstract class Upgrade {

        /**
	 * Upgrade existing databases to the R7.0 format.
	 *
	 * @param databasePath    the path of the databases that will be upgraded.
	 * @param upgradeSubClusters passed on to the upgrade implementation.
	 * @param classNames  class names passed on to the upgrade implementation.
	 */
	 public static void upgradeDatabaseR70(String databasePath, boolean upgradeSubClusters, String[] classNames) {
	 	// Arguments are passed through unchanged; this class adds no checks of its own.
	 	com.zenvenix.imp.Upgrade.upgradeDatabaseR70(databasePath,upgradeSubClusters,classNames);
	}
}
