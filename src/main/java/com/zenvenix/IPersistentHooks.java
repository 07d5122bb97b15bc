package com.zenvenix;

/**
 * This interface includes methods that are invoked as part of the life cycle processing of persistent objects.
 * The methods, in declaration order, are:                 
 * <br><ul><tt>postInitializeContents()<br>preFlushContents()<br>postPersisted()<br>preClearContents()<br>preDestroyPersistent(DestroyOptions destroyOptions)</tt></ul>
 * @see IPersistent
 */

public interface IPersistentHooks {
    /**
     * Holds the fully qualified name of this interface. It must change if the interface is moved
     * or renamed.
     */
    String className = "com.zenvenix.IPersistentHooks";

    /**
     * Called after the contents of the object have been initialized.
     */
    void postInitializeContents();

    /**
     * Called before the contents of the object are flushed.
     */
    void preFlushContents();

    /**
     * Called after this object has been made persistent.
     */
    void postPersisted();

    /**
     * Called just before this object's contents are cleared.
     */
    void preClearContents();

    /**
     * Called just before this object is destroyed.
     */
    void preDestroyPersistent(DestroyOptions destroyOptions);
}
