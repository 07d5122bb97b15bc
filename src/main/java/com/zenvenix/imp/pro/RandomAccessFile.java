package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A RandomAccessFile that tracks which object managers hold read or write
 * locks on it, and that extends the file with zeroes when seeking past its end.
 */

public class RandomAccessFile extends java.io.RandomAccessFile
{

    private LockingOMsInfo lockingOMs = null; // OMs with lock on this file
    private String canonicalPath; // Canonical path to this file (rel to CWD)

    /**
     * Chunk size used when zero-filling the file in seek.
     */
    private static final int sectorLength = 1000;

    public void forceOutput() throws IOException{
        this.getFD().sync();
    }

    RandomAccessFile(String file, String mode, boolean forceForParameterSake)
	throws IOException {
	super(file, mode);
        canonicalPath = new File(file).getCanonicalPath();
	lockingOMs = new LockingOMsInfo();
        closed = false;
    }

    // The exclusive lock is a directory next to the database file.
    static File getExclusiveLock(String odbName) {
        // odbName must contain a '.', otherwise substring(0, -1) throws. mkdir fails when the
        // directory already exists, and that is reported as the database being locked.
        int index = odbName.lastIndexOf(".");
        odbName = odbName.trim();

        String lockDirName = odbName.substring(0, index) + ".odx";

	File lockFile = new File(lockDirName);
	if (!lockFile.mkdir ())
	    {
                throw new DatabaseLockedException(odbName.substring(0, index), true);

            } else {
		return lockFile;
	    }
    }

    static void clearExclusiveLock(File lockFile) {
    	lockFile.delete ();
    }

    /**
     * Never written to, so it stays all zeroes.
     */
    private static byte [] oneSector = new byte[sectorLength];
    private long lastKnownLength = 0;
    // this stores the position in the file up to which it is known to
    // be long enough

    public void seek(long pos) throws IOException {
	// lastKnownLength avoids calling length() for positions already known to lie inside the file.
	if (pos > lastKnownLength) {
	    long len = length();

	    if (pos > len) {
		// pos is past end of file, expand
		long nBytes = pos - len;
		// Zero-fills from the current end; e.g. with length 2500 and pos 4700, the 2200 bytes go
		// out as two 1000-byte chunks and then 200. The writes leave the pointer at pos, so no
		// final seek is needed.
		super.seek(len);
		for (int i=0; i<(nBytes/sectorLength); i++)
		    super.write(oneSector);

		super.write(oneSector, 0, (int)(nBytes % sectorLength));
		lastKnownLength = pos;
		return;
	    } else {
		lastKnownLength = len;
	    }
	}
	super.seek(pos);
    }

    public void close(Session om) throws IOException
    {
        // Guards against unlocking twice; the flag is false once construction finishes.
        if (!closed) {
	    closed = true;
            unlock(om);
        }
	super.close();
    }

    private boolean closed = true;

    /** Finalizes this RandomAccessFile by closing it. */
    protected void finalize() throws Throwable, IOException{
	// The no-argument close releases the file but removes no entry from lockingOMs.
	close();
	super.finalize();
    }

    /** Locks the file for a particular om.  The lock can be a read lock
    	or a write lock.  A read lock means that the file can be shared
    	by multiple OMs, and a write lock means that there can be only
    	one OM with a write lock on the file.  */

    void lock(boolean writeLock, boolean exceptionOnFailure) {
	if (!lockingOMs.addOM(writeLock, exceptionOnFailure)) {
            String realPath = canonicalPath.trim();
            // Drops the last four characters of the canonical path and reports the name with
            // ".odb".
            realPath = realPath.substring(0, realPath.length()-4);
	    throw new DatabaseLockedException(realPath+".odb");
        }
    }

    /** Tells whether a particular om has a lock on this object.  */
    boolean hasLock(Session om){
	return lockingOMs.hasLock(om);
    }

    /** Unlocks a particular om from the file.  */
    void unlock(Session om){
	lockingOMs.removeOM(om);
    }

    /** The class that stores the information about OMs
	with locks on a particular RandomAccessFile  */


    class LockingOMsInfo{

	private boolean forWrite = false;
	private Hashtable lockers;

	private Vector waiters;

	private class Waiter{

	    boolean forWrite;
	    ObjectManager who;

	    public String toString() {
	        return who.toString() + "(" + ((forWrite) ? "write" : "read") + ")";
	    }
	}

	LockingOMsInfo(){
	    lockers = new Hashtable(1);
	    waiters = new Vector(1);
	}


	/**
	 * If exceptionOnFailure, then it returns false instead of waiting
	 * for the lock -- effectively a "tryLock".
	 */
	synchronized boolean addOM(boolean writeLock, boolean exceptionOnFailure) {

	    // Any queued waiter blocks a new request, so later readers cannot overtake a waiting
	    // writer. A write request conflicts with any holder, and any request conflicts with a
	    // write holder.
	    if ((waiters.size() > 0) ||
		(lockers.size() > 0 &&
		 (forWrite || writeLock))) {

		if (exceptionOnFailure)
		    return false;

		waitForLock(writeLock);
	    }
	    forWrite = writeLock;
	    // detect same lock by the same OM
	    ObjectManager who = (ObjectManager)ObjectManager.getCurrent();

	    if (who==null)
	        throw new FatalInternalException("om is null when locking");

	    // A repeated request from the same OM keeps a single entry.
	    if (lockers.get(who) == null)
		lockers.put(who, new Boolean(true));

	    return true;
	}

	private void waitForLock(boolean writeLock) {
	    Waiter w = new Waiter();
	    w.forWrite = writeLock;
	    ObjectManager who = (ObjectManager)ObjectManager.getCurrent();
	    w.who = who;

	    waiters.addElement(w);

	    // removeOM grants the lock by putting this OM into lockers. wait releases the monitor held
	    // by addOM. Interrupts are ignored, so the thread keeps waiting.
	    while (lockers.get(who) == null) {
		try {
		    wait();
		} catch (InterruptedException e) {
		    // ignore
		}

	    }
	    // An OM that already held the lock never waited, so its entry is still queued.
	    waiters.removeElement(w);
	}

	/**
	 * Removes the lock of the specified om and hands the lock on to
	 * waiting OMs.
	 */

	synchronized void removeOM(Session om){

	    lockers.remove(om);

	    // Waiters are served only after the last holder leaves.
	    if (lockers.size()>0) // not the last reader with a read or write lock
		return;

	    // the last reader with a read or write lock...
	    forWrite = false;

	    boolean lastWriterPassed = false;
	    try {

		// Grants from the head of the queue: either one writer, or a run of readers up to the next
		// writer. lastWriterPassed becomes true after the first grant, so a writer is admitted
		// only at the head.
		while ( (waiters.size() > 0) && (!forWrite) ) {
		    // prev loop was ended either when one exclusive lock was satisfied,
		    // or, when a bunch of nonexclusive locks were satisfied

		    Waiter wait = (Waiter)waiters.elementAt(0); // peek

		    boolean doingWrite = wait.forWrite;

		    // If its already been serviced the last one, and it wants a lock
		    if (doingWrite && lastWriterPassed)
			break;

		    // note this one is already locked
		    waiters.removeElementAt(0); // rip off the elem

		    lockers.put(wait.who, new Boolean(true)); // set evt

		    lastWriterPassed = true;

		    if (doingWrite) {
			// don't allow any more read locks
			forWrite = true;
			break;
		    }

		}
	    } finally {
		// Wakes every waiter; each one re-checks whether it was put into lockers.
		notifyAll(); // unblock the huge amount of threads on 1 monitor
	    }

	}

	/**
	 * Tells whether the specified om has a lock
	 */
	boolean hasLock(Session om) {

	    if (lockers.get(om) != null)
		return true;

	    return false;
	}
    }
}
