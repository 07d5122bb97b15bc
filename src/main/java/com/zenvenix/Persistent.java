package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * Provides the abstract superclass of persistent classes.
 */
public abstract class Persistent implements IPersistent, IPersistentHooks {

	/**
	 * Holds the state byte read by the barrier checks below. A negative value means the read
	 * barrier is up, bit 2 is the write barrier, bit 4 marks the object as cached, and 1 or 3 mark
	 * lazy mode. Hollow -126 is bits 10000010 (read and write barriers), and cached -122 is
	 * 10000110 (both barriers plus cached). Readable 2 has only the write barrier, and writable 0
	 * has none. Because the field is transient, a deserialized copy starts at 0.
	 */
	private transient byte objectState = 0;
	
        public static final String className = "com.zenvenix.Persistent";

	/**
	 * Initializes the in-memory contents of the target object from the associated persistent object.
	 * 
	 * @param source		the GenericObject containing the contents of the persistent object.
	 * 	
	 */
	public abstract void initializeContents(GenericObject source);

	/**
	 * Empties the in-memory contents of the target object.
	 */
	public abstract void clearContents();

	/**
	 * Copies the in-memory contents of the target object to the corresponding persistent object.
	 * 
	 * @param dest		the GenericObject for flushing the contents of the persistent object.
	 * 	
	 */	
	public abstract void flushContents(GenericObject dest);

	/**
	 * Callback method which gets executed after initializeContents finishes running.
	 * These are useful for initializing transient instance variables, and other state.
	 */
	public void postInitializeContents() {}

	/**
	 * Callback method which gets called before the corresponding persistent object is updated.
	 */
	public void preFlushContents() {
	}

	/**
	 * A callback method which subclasses can override to implement any actions that need to
	 * occur immediately after an object is persisted.
	 */
	public void postPersisted() {}

	/**
	 * A callback method which subclasses can override to implement any actions that need
	 * to occur immediately before an object's cached state is cleared.
	 */
	public void preClearContents() {
	}	
	
	// -----------------------------------------------------------------------
	// Overloaded methods to cover fetch(), deepfetch() and dirty() calls.
	// -----------------------------------------------------------------------
	
	public static void fetch(Object object) {
		if (object instanceof IPersistent) {
			Persistent.fetch((IPersistent) object);
		}
		else if (Utilities.isArray(object)) {			
			ObjectManager.fetch(object);
		}
	}
	
	public static void fetch(IPersistent object) {
		if (object.ODIgetState() < 0) {
			ObjectManager.fetch(object);
		}
	}

	/**
	 * Routes through the IPersistent overload so the state check is shared.
	 */
	public static void fetch(Persistent object) {
		Persistent.fetch((IPersistent) object);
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
	public static void dirty(Object object) {
		if (object instanceof IPersistent) {
			Persistent.dirty((IPersistent) object);
		}
		else if (Utilities.isArray(object)) {			
			ObjectManager.dirty(object);
		}
	}
	public static void dirty(Persistent object) {
		Persistent.dirty((IPersistent) object);
	}
	
	public static void dirty(IPersistent object) {
		if ((object.ODIgetState() & 2) != 0) {
			ObjectManager.dirty(object);
		}
        }

	public static void dirty(String s) {
		throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
	}

	/**
	 * Returns a shallow copy of the current instance, with its state reset and
	 * its reference cleared.
	 * 
	 * @exception ObjectException if the target object has not been fetched or dirtied.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// A copy taken while the read barrier is up would not hold the stored contents, so cloning
		// is refused.
		if (objectState < 0) {
			throw new ObjectException("The invocation of clone() must be preceded by a "
			                          + "call to either com.zenvenix.Persistent.fetch() "
			                          + "or com.zenvenix.Persistent.dirty()");
		}
		Persistent result = (Persistent) super.clone();
		// The copy starts writable with no reference, so it is not tied to the original's
		// persistent object.
		result.objectState = 0;
		result.ref = null;
		return result;
	}

    /**
     * (Internal Function) Destroys the object if it is persistent.
     */
    public final void destroyInternal() {
	if (ObjectStore.isPersistent(this)) {
	    // Passes false, as a non-ASSERT option does through ObjectStore.destroy, and does not call
	    // preDestroyPersistent.
	    boolean ignored = false;
	    ObjectManager.destroy(this, ignored);
	}
    }
    
    /** 
     * Destroys the object if it is persistent.
     */
    public void destroy() {
	destroyInternal();
    }
    
    /**
     * Callback method called before the object is destroyed.
     */
    public void preDestroyPersistent(DestroyOptions opts) {
    }

	public static boolean hasWriteBarrier(IPersistent object) {
		return (object.ODIgetState() & 2) != 0;
	}

	public static boolean hasReadBarrier(IPersistent object) {
		return object.ODIgetState() < 0;
	}

	public static boolean isCached(IPersistent object) {
		return (object.ODIgetState() & 4) != 0;
	}

	public static void makeHollow(IPersistent object) {
		object.ODIsetState((byte) -126);
	}

	public static void makeCached(IPersistent object) {
		object.ODIsetState((byte) -122);
	}

	public static void makeReadable(IPersistent object) {
		object.ODIsetState(
			isLazyObject(object)
				? (byte) 3
				: (byte) 2);
	}
	
	public static void makeWritable(IPersistent object) {
		object.ODIsetState(
			isLazyObject(object)
			? (byte) 1
			: (byte) 0);
	}

    /**
    * Obtains the transient hash code associated with this instance.
    * 
    * @return The hash code associated with the cached instance of the object.
    */
    public final int transientHashCode() {
        // Returns the identity hash from Object, which no hashCode override in a subclass affects.
        return super.hashCode();
    }

	/**
	 * Sets a cached persistent object into lazy mode (or takes it out of lazy mode).
	 */
	public static void setLazyObject(IPersistent object, boolean setIt) {
		byte objectState = object.ODIgetState();
		int newState;

		// When setting, readable 2 becomes 3, and hollow -126 or any other state becomes 1.
		// Clearing works only from 3 (to 2) or from 1 (to 0); any other state throws
		// FatalInternalException.
		if (setIt) {
			if (objectState == -126) 
				newState = 1;
			else if (objectState == 2) 
				newState = 3;
			else
				newState = 1;
		}
		
		else {
			if (objectState == 3)
				newState = 2;
			else if (objectState == 1)
				newState = 0;
			else
				throw new FatalInternalException("Attempt to set lazyObject to false, but present state is not barriersDownAndLazy or writeBarrierSetAndLazy. objectState=" + objectState);
		}
		object.ODIsetState((byte) newState);
	}

	/**
	 * Returns true/false depending on whether the current persistent object is in lazy mode.
	 * 
	 * @return Whether the current object is in lazy mode.
	 */
	public static boolean isLazyObject(IPersistent object) {
		byte objectState = object.ODIgetState();
		return objectState == 1 || objectState == 3;
	}
	
	public boolean isStale() {
		return ObjectManager.isStale(this);
	}

	public boolean isDestroyed() {
		return ObjectManager.isDestroyed(this);
	}
		
        protected transient ObjectReference ref;
        
        public final ObjectReference ODIgetRef() {
                return ref;
        }
        
        public final void ODIsetRef(ObjectReference ref) {
                this.ref = ref;
        }
        
        public final byte ODIgetState() {
                return objectState;
        }
        
        public final void ODIsetState(byte state) {
                this.objectState = state;
        }
}
