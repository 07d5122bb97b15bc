package com.zenvenix.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock on top of java.util.concurrent's ReentrantReadWriteLock: both locks are
 * reentrant, a writer may also take the read lock, and queued writers go before new readers.
 */
public class ReentrantWriterPreferenceReadWriteLock {

    /** One side of the lock. */
    public static final class Sync {
	private final Lock lock;

	Sync(Lock lock) {
	    this.lock = lock;
	}

	public void acquire() {
	    lock.lock();
	}

	public void release() {
	    lock.unlock();
	}
    }

    private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    private final Sync readLock = new Sync(rw.readLock());
    private final Sync writeLock = new Sync(rw.writeLock());

    public Sync readLock() {
	return readLock;
    }

    public Sync writeLock() {
	return writeLock;
    }
}
