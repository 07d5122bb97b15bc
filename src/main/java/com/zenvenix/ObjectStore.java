package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * public class ObjectStore<br>
 * The ObjectStore class is the main entry point for using the 
 * PSE Pro. This class represents the global 
 * view of the whole store - the ObjectStore application program interface
 * can be called without regard to what database, segment, etc. the object is
 * in, and without regard to what the current database, segment, etc. are.
 * The ObjectStore class contains fetch, dirty, destroy and migrate
 * functions; fetch and dirty exist also in the Persistent class.
 */
public class ObjectStore implements
	ObjectStoreConstants
	 {
	/**
	 * Stays -1 in this class; majorRelease() asks the object manager and does not read this field.
	 */
	public static int majorRelease = -1;

	public static int majorRelease() {
		return ObjectManager.majorRelease();
	}
       /** 
        * Indicates the minor release level of the PSE Pro API currently in use.
        * @see #majorRelease
        */
	public static int minorRelease = -1;
	/**
	 * Like majorRelease(), this reports the object manager's value rather than the minorRelease
	 * field.
	 */
	public static int minorRelease() {
		return ObjectManager.minorRelease();
	}
	/**
	 * Indicates the maintenance release level of the PSE Pro API currently in use.
	 */
	public static int maintenanceRelease() {
		return ObjectManager.maintenanceRelease();
	}

	public static final int fileNativesNone = 1;
	public static final int fileNativesIfAvailable = 2;
	public static final int fileNativesRequired = 3;

	// Has no effect.
	public static void useFileNatives(int fileNativesOption) {
	}
		   
       /**
        * Indicates that the VM is PSE Edition
        * @see #edition
        * @see #releaseName
        */
	public static final int PSEEdition = 1;
       /**
        * Indicates that the VM is PSE Pro Edition
        * @see #edition
        * @see #releaseName
        */
	public static final int PSEProEdition = 2;
       /**
        * Indicates that the VM is ObjectStore Edition
        * @see #edition
        * @see #releaseName
        */
	public static final int ObjectStoreEdition = 3;
	public static String productName() {
		return ObjectManager.productName();
	}
	/**
	 * @see #productName
	 */
	public static String releaseName() {
		// Gives the same value as productName(); edition() likewise repeats whichProduct().
		return productName();
	}
	public static int whichProduct() {
		return ObjectManager.whichProduct();
	}

	/**
	 * @see #whichProduct()
	 */
	public static int edition() {
		return whichProduct();
	}

	public static String storageSystemName() {
		return ObjectManager.storageSystemName();
	}

	/**
	 * This function returns a string indicating which language interface is being
	 * used.
	 * @return the language interface name
	 */
        public static String languageInterfaceName() {
                return ObjectManager.languageInterfaceName();
        }


	/**
	 * This function returns the major release number of the current language interface.
	 * @return the major release number
	 */
	public static int languageInterfaceMajorRelease() {
		return ObjectManager.languageInterfaceMajorRelease();
	}


	/**
	 * This function returns the minor release number of the current language interface.
	 * @return the minor release number
	 */
	public static int languageInterfaceMinorRelease() {
		return ObjectManager.languageInterfaceMinorRelease();
	}

	/** 
	 * Initializes an instance of ObjectStore, using the given initialization
	 * file path and properties.
	 */	
	public static boolean initialize(String inityFilePath, Properties vars) {
		return ObjectManager.initialize(inityFilePath, vars);
	}

	/**
	 * Initializes the Java Interface for the given thread, so that the
	 * user can access persistent objects.
	 */
	public static boolean initialize(Thread targetThread) {
		// A null thread is rejected here, before the object manager sees it.
		if (targetThread == null) {
			Utilities.throwNullArgumentException("ObjectStore", "initialize", "targetThread");
		}
		return ObjectManager.initialize(targetThread);
	}
	
	/**
	 * Shuts down the ObjectStore Java Interface.
	 * <br>
	 * The flush parameter is passed on to the object manager and controls
	 * whether the cache is flushed before shutdown.
	 */
	public static void shutdown(boolean flush) {
		ObjectManager.shutdown(flush);
	}
	
        /**
         * Only stored and returned by this class; it stays true until setLazyWriteLocking(false)
         * is called.
         */
        private static boolean lazyWriteLocking = true;

	/**
         * Sets the lazy write locking flag.  It is on by default.
	 */        
        public static void setLazyWriteLocking(boolean newValue) {
                if (ObjectStore.lazyWriteLocking != newValue) {
                                ObjectStore.lazyWriteLocking = newValue;
                }
	}
	public static boolean getLazyWriteLocking() {
		return lazyWriteLocking;
	}

	/**
	 * The mode values do not follow declaration order, so compare against the names rather than by
	 * range.
	 */
	public static final int OPEN_UPDATE = 7;
	public static final int OPEN_READONLY = 6;
	public static final int OPEN_MVCC = 3;
	public static final int OPEN_UPDATE_NON_BLOCKING = 4;
	public static final int OPEN_READONLY_NON_BLOCKING = 5;
	public static final int OPEN_DEFAULT = 8;

	public static int getAutoOpenMode() {
		return ObjectManager.getAutoOpenMode();
	}

        
        public static void setAutoOpenMode(int autoOpenMode) {
                ObjectManager.setAutoOpenMode(autoOpenMode);
        }
        
	public static void export(Object object) {
		if (object == null) {
			Utilities.throwNullArgumentException("ObjectStore", "export", "object");
		}
		// -1 marks that the caller chose no export id.
		ObjectManager.export(object, -1);
	}

	public static void export(Object object, int exportId) {
		// exportId must be positive; zero or a negative id is reported through the same
		// null-argument error as a null object.
		if ((object == null) || (exportId <= 0)) {
			Utilities.throwNullArgumentException("ObjectStore", "export", "object");
		}
		ObjectManager.export(object, exportId);
	}

	public static int getExportId(Object object) {
		if (object == null) {
			Utilities.throwNullArgumentException("ObjectStore", "getExportId", "object");
		}
		return ObjectManager.getExportId(object);
	}

	public static boolean isExported(Object object) {
		// There is no null check here, unlike export and getExportId, so null is passed on to the
		// object manager.
		return ObjectManager.isExported(object);
	}
	
	// -----------------------------------------------------------------------
	// Overloaded methods to cover fetch(), deepfetch(), dirty(), 
	// and destroy() calls on array types. 
	// -----------------------------------------------------------------------
	
	public static void fetch(Object object) {
		// IPersistent objects go through the state check below and arrays go straight to the
		// object manager. Anything for which neither test holds is left alone.
		if (object instanceof IPersistent) {
			ObjectStore.fetch((IPersistent) object);
		}
		else if (Utilities.isArray(object)) {			
			ObjectManager.fetch(object);
		}
	}
	
	public static void fetch(IPersistent object) {
		// A negative state means the read barrier is up (see Persistent.hasReadBarrier), so only
		// unread objects cost a call. A null argument throws NullPointerException here.
		if (object.ODIgetState() < 0) {
			ObjectManager.fetch(object);
		}
	}

	public static void fetch(Object[] object) {
		// An empty array is never fetched. A non-null first element is taken to mean the contents
		// are already present, so only a null first slot triggers the fetch.
		if ((object.length > 0) && object[0] == null) {
			ObjectManager.fetch(object);
		}
	}

	public static void fetch(byte[] b) {
		// Primitive arrays follow the same rule: they are fetched only when the first element
		// holds the type's default value.
		if (b.length > 0 && b[0] == 0) {
			ObjectManager.fetch(b);
		}
	}
	public static void fetch(char[] c) {
		if (c.length > 0 && c[0] == 0) {
			ObjectManager.fetch(c);
		}
	}
	public static void fetch(short[] s) {
		if (s.length > 0 && s[0] == 0) {
			ObjectManager.fetch(s);
		}
	}
	public static void fetch(int[] i) {
		if (i.length > 0 && i[0] == 0) {
			ObjectManager.fetch(i);
		}
	}
	public static void fetch(long[] l) {
		if (l.length > 0 && l[0] == 0) {
			ObjectManager.fetch(l);
		}
	}
	public static void fetch(boolean[] b) {
		if (b.length > 0 && !b[0]) {
			ObjectManager.fetch(b);
		}
	}
	public static void fetch(float[] f) {
		// For float and double, a first element of -0.0 also compares equal to 0 and triggers a
		// fetch, while NaN does not.
		if (f.length > 0 && f[0] == 0) {
			ObjectManager.fetch(f);
		}
	}
	public static void fetch(double[] d) {
		if (d.length > 0 && d[0] == 0) {
			ObjectManager.fetch(d);
		}
	}
	public static void fetch(String s) {
		// Strings need no fetch.
	}
	public static void deepFetch(Object object) {
		ObjectManager.deepFetch(object);
	}
	public static void deepFetch(String s) {
		// Strings need no fetch.
	}
	/**
	 * Boxed primitives are refused because they cannot be changed. Other objects that are neither
	 * persistent nor arrays are ignored. A String whose static type is Object lands here rather
	 * than in dirty(String), because overloads are chosen by static type.
	 */
	public static void dirty(Object object) {
		if (object instanceof IPersistent) {
			ObjectStore.dirty((IPersistent) object);
		}
		else if (Utilities.isArray(object)) {			
			ObjectManager.dirty(object);
		}
		else if ( object instanceof java.lang.Boolean
			|| object instanceof java.lang.Byte
			|| object instanceof java.lang.Short
			|| object instanceof java.lang.Character
			|| object instanceof java.lang.Integer
			|| object instanceof java.lang.Long
			|| object instanceof java.lang.Float
			|| object instanceof java.lang.Double) {
		    throw new ObjectException("Attempt to call dirty() on an immutable object.");
	    }
	}
	
	public static void dirty(IPersistent object) {
		// Bit 2 of the state is the write barrier. When it is clear, the object is already
		// writable and no call is made.
		if ((object.ODIgetState() & 2) != 0) {
			ObjectManager.dirty(object);
		}
        }

        public static void dirty(Object[] object) {
		// Unlike fetch(Object[]), this always calls the object manager, whatever the contents.
		ObjectManager.dirty(object);
	}
	public static void dirty(String s) {
		throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
	}

	public static void destroy(Object object) {
		// The one-argument forms default to DETECT_DANGLING_REFERENCES.
		destroy(object, DestroyOptions.DETECT_DANGLING_REFERENCES);
	}

	public static void destroy(IPersistent object) {
		destroy(object, DestroyOptions.DETECT_DANGLING_REFERENCES);
	}

	public static void destroy(Object object, DestroyOptions options) {
		// The hook runs first; if it throws, the object manager is never asked to destroy the
		// object.
		if (object instanceof IPersistentHooks) {
			((IPersistentHooks) object).preDestroyPersistent(options);
		}
		// The manager gets true only for ASSERT_NO_DANGLING_REFERENCES; any other option, null
		// included, gives false.
		ObjectManager.destroy(object, (options == DestroyOptions.ASSERT_NO_DANGLING_REFERENCES));
	}
	
	public static void destroy(IPersistent object, DestroyOptions options) {
		if (object instanceof IPersistentHooks) {
			((IPersistentHooks) object).preDestroyPersistent(options);
		}
		ObjectManager.destroy(object, (options == DestroyOptions.ASSERT_NO_DANGLING_REFERENCES));
	}

	// Migrate
	public static void migrate(Object object, Placement destination, boolean deepMigration) {
		// Both arguments are checked before anything is migrated.
		if (object == null) {
			Utilities.throwNullArgumentException("ObjectStore", "migrate", "object");
		}
		if (destination == null) {
			Utilities.throwNullArgumentException("ObjectStore", "migrate", "placement");
		}
		ObjectManager.migrate(object, destination, deepMigration);
	}

	public static boolean isPersistent(Object object) {
		return ObjectManager.isPersistent(object);
	}
	
	public static boolean isPersistent(Persistent object) {
		return ObjectManager.isPersistent(object);
	}
	
	public static boolean isPersistent(IPersistent object) {
		return ObjectManager.isPersistent(object);
	}
	
	public static boolean isPersistent(Object[] object) {
		return ObjectManager.isPersistent(object);
	}

	/**
	 * Null is ignored rather than reported. The forms without an options argument pass 2 as the
	 * options value.
	 */
	public static void evict(Object object) {
		if (object == null) {
			return;
		}
		ObjectManager.evict(object, 2);
	}
        
	public static void evict(IPersistent object) {
		if (object == null) {
			return;
		}
		ObjectManager.evict(object, 2);
	}
        
	public static void evict(java.lang.String object) {
		if (object == null) {
			return;
		}
		ObjectManager.evict(object, 2);
	}

	public static void evict(Object object, int options) {
		if (object == null) {
			return;
		}
		ObjectManager.evict(object, options);
	}
        
	public static void evict(IPersistent object, int options) {
		if (object == null) {
			return;
		}
		ObjectManager.evict(object, options);
	}
        
	public static void evictAll(int options) {
		ObjectManager.evictAll(options);
	}

	public static void evictAndForget(Object object) {
		if (object == null) {
			return;
		}
		// Only this object leaves the session cache before it is evicted.
		decache(object);
		ObjectManager.evict(object, 1);
	}

	public static Iterator getCachedObjects() {
		return ObjectManager.getCachedObjects();
	}

	public static void decache(Object object) {
		if (object == null) {
			return;
		}
		ObjectManager.decache(object);
	}

	public static void clearCache() {
		ObjectManager.clearCache();
	}

	public static void clearCache(int options) {
		ObjectManager.clearCache(options);
	}

	public static int getCachedObjectTxnAge(Object object) {
		return ObjectManager.getCachedObjectTxnAge(object);
	}		

	public final static boolean isStale(Object object) {
		return ObjectManager.isStale(object);
	}

	public final static boolean isDestroyed(Object object) {
		return ObjectManager.isDestroyed(object);
	}

	public static void acquireLock(Object object, int mode, int timeOut) {
		ObjectManager.acquireLock(object, mode, timeOut);
	}

	/**
	 * The underscore methods pass their arguments straight to the object manager with no null
	 * checks.
	 */
	public static void _instanceBecome(Object original, Object become) {
		ObjectManager.instanceBecome(original, become);
	}

        public static void _classBecome(Hashtable become) {
		ObjectManager.classBecome(become);
        }

        public static void _renameClass(String originalName, String newName) {
		ObjectManager.renameClass(originalName, newName);
        }

        public static void _deleteClass(String name) {
		ObjectManager.deleteClass(name);
        }

	public static void setNumExpectedSessions(int numSessions)
	{
		ObjectManager.setNumExpectedSessions(numSessions);
	}
	
	public static int getNumExpectedSessions()
	{
		return ObjectManager.getNumExpectedSessions();
	}

	public static void setPlacementForSerialization(Placement p) {
		ObjectManager.setPlacementForSerialization(p);
	}
	
	public static Placement getPlacementForSerialization() {
	    // Always passes false to the object manager.
	    return ObjectManager.getPlacementForSerialization(false);
	}

        public static void setLockTimeout(int seconds) {
                ObjectManager.setLockTimeout(seconds);
        }
        
        public static int getLockTimeout() {
                return ObjectManager.getLockTimeout();
        }
	
	// Constructor
	
	private ObjectStore() {
                // Do not allow instances to be created
	} 
}
