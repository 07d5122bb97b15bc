package com.zenvenix.imp;

/**
 * Implemented by persistent objects that keep transient state which must follow their contents
 * into and out of the object cache.
 */
public interface IPersistentCacheHooks {
    void preFlushContentsToCache();

    void postInitializeContentsFromCache();
}
