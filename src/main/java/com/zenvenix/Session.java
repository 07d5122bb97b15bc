package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
*  A Session supervises transactions over a set of databases.
*  <P>
*  Sessions maintain a mapping from Threads to Sessions; a thread
*  can be associated with at most one session at a time.
*  At most one global session can exist, and it cannot be created
*  while other sessions are active.
*/
public abstract class Session {
  private String name;
  private boolean isActive = true;
  private boolean beingTerminated = false;
  private boolean isTerminatedFatal = false; // If isActive false and this true,
                                             // then session was terminated by fatal exception.
  private boolean makeGlobal;        // does session become global when started?
  private int nThreads = 0;          // # threads using this session
  static private ObjectManager globalSession = null;

  /**
  * table maps thread ojects to sessions.
  */
  static private Hashtable table = new Hashtable(3);

  /**
  * activeSessions is a vector of created sessions that are not terminated.
  */
  static private Vector activeSessions = new Vector();

  static protected int numExpectedSessions = 1;
  static protected boolean sessionCreated = false;
  static private int nameCounter = 0;
  static private boolean createCalled = false;
  static private boolean createSchemaEvolveCalled = false;


  /**
  *  Create a session for the given path and application properties.
  *  Cannot be used in an application that has called createSchemaEvolve.
  */
  public static Session create(String path, Properties appProperties) {
    return create(path, appProperties, null);
  }

  /**
   * Create a session with the given name.
   */
  public static Session create(String path, Properties appProperties, String sessionName) {
    // The flag check happens before the lock is taken, so this guard and the one in
    // createSchemaEvolve are not atomic with each other.
    if (createSchemaEvolveCalled)
      throw new FatalApplicationException ("createSchemaEvolve has already been called in this application\ncreateSchemaEvolve and create cannot both be called in the same application");
    createCalled = true;
    synchronized (table) {
      return new ObjectManager(path, appProperties, sessionName, false);
    }
  }

  /**
   * Create a global session.
   * There can be at most one global session at a time.
   * When a global session is created, there must be no active sessions.
   */
  public static Session createGlobal(String path, Properties appProperties) {
    synchronized (table) {
      return new ObjectManager(path, appProperties, "GlobalSession", true);
    }
  }

  /**
  * Create a schema evolution session.
  * Cannot be used in an application that has called create.
  */
  public static Session createSchemaEvolve(String path, int majorNumber, int minorNumber, int releaseNumber, Properties appProperties) {
    // Mirrors the check in create: once either create or createSchemaEvolve has run, the other
    // always throws for the rest of the application.
    if (createCalled)
      throw new FatalApplicationException ("create has already been called in this application\ncreateSchemaEvolve and create cannot both be called in the same application");
    createSchemaEvolveCalled = true;
    synchronized (table) {
      return new ObjectManager(path, majorNumber, minorNumber, releaseNumber, appProperties, null, false);
    }
  }

   /**
   * Terminate this session.
   * Once terminated, the session cannot be used anymore.
  */
  public void terminate () {
    terminate(false);
  }

  /**
   * End the schema evolution session.
   */
  public void terminateSchemaEvolve() {
    terminateSE(false);
  }

  /**
  * Causes the current Thread to join this session.
  * The thread must not already be joined to another session.
  * If the thread is already joined to this session,
  * this method does nothing.
  */
  public void join() {
    this.joinInternal();
  }

  /**
  * Causes the current thread to leave its session, if any.
  */
  public static void leave() {
    // Does nothing when the thread has no session; leaving never terminates the session, even if
    // it was the last thread.
    Thread currentThread = Thread.currentThread();
    Session session = ofThreadInternal(currentThread);
    if (session != null) {
      session.removeThreadInternal(currentThread);
    }
  }

  /** The current transaction for this session, if any, and null otherwise. */
  public abstract Transaction currentTransaction()              ;

  /**
  * Returns true if some thread associated with this session is
  * currently in a transaction.
  */
  public abstract boolean inTransaction()                       ;

  /** get the currently active global session */
  public static Session getGlobal() {
    synchronized(table) {
      // A global session that has been terminated is reported as absent, even while the static
      // field still refers to it.
      if (globalSession == null || !globalSession.isActive()) {
        return null;
      }
      return globalSession;
    }
  }

  /**
  * returns the isActive flag.
  * @return isActive    the current value of the isActive flag.
  */
  final public boolean isActive() {
    return this.isActive;
  }

  /** get an enumeration of all the active sessions */
  public static Enumeration activeSessions() {
    synchronized(table) {
      // The copy is taken under the lock, so the returned enumeration is unaffected by sessions
      // created or terminated afterwards.
      Vector vc = (Vector) Session.activeSessions.clone();
      return vc.elements();
    }
  }

  /**
  * @return the segment of the preFlushContents object
  */
  public abstract Segment segmentOfpreFlushContentsObject();

  /**
   * Returns null for no sessions, the session itself for one, or an ObjectManager array for
   * several; callers tell these apart by type, and the single-session case avoids allocating an
   * array.
   */
  private static Object activeSessionsInternal() {
    synchronized(table) {
      switch (activeSessions.size()) {
      case 0:
          return null;
      case 1:
          return activeSessions.elementAt(0);
      default:
        ObjectManager [] sessions = new ObjectManager[activeSessions.size()];
        activeSessions.copyInto(sessions);
        return sessions;
      }
    }
  }


  /**
   * Returns the current Session or null if not in a Session.
   * @return            the session associated with this thread or null
   * if no such session exists.
   */
  public static Session getCurrent () {
    return Session.ofThread (Thread.currentThread());
  }


  /**
   * Returns the active session being used by the given Thread, or null
   * if that thread is not currently associated with any active session.
   * @param    thread  the queried thread.
   * @return            the session being used by the given thread
   * or null if the thread has not joined any session.
   */
  public static Session ofThread (Thread thread) {
    if (thread == null) {
      Utilities.throwNullArgumentException
            ("Session",
             "ofThread",
             "thread");
    }

    // A thread still mapped to a terminated session is reported as having no session.
    ObjectManager session = ofThreadInternal(thread);
    if (session != null) {
      if (session.isActive()) {
        // Everything OK, return the session currently associated with thread.
        return session;
      }
    }
    return null;
  }

  /**
  * @return the name of the session
  */
  final public String getName() {
    return name;
  }

  /**
  * Returns the Session of a persistent object.
  * @param p           the object to be looked up.
  * @return session    the Session of the object, or null if it is null,
  * transient, destroyed or stale.
  */
  public static Session of(Object p) {
    if (p == null) {
      return null;
    }

    // Persistent objects carry their own reference, so their session comes from its placement
    // without consulting the active sessions.
    if (p instanceof IPersistent) {
      IPersistent pObj = (IPersistent) p;

      ObjectReference ref = pObj.ODIgetRef();
      if ( ref == null) { // null if transient object.
        return null;
      }

      if (ObjRefUtils.isDestroyed (ref)) {
        return null;
      }

      if (ObjRefUtils.isStale (ref)) {
        return null;
      }

      return ref.getPlacement().getSession();
    }

    // Other objects are resolved by asking each active session whether it owns the object.
    Object sessionsArray = Session.activeSessionsInternal();
    if ( sessionsArray != null) {
      if ( sessionsArray instanceof Session)  {
        // only one active session
        ObjectManager sess = (ObjectManager) sessionsArray;
        if ( sess.isPersistentThisSession(p)) {
          if (sess.isObjectDestroyed(p)) {
            return null;
          }
          return sess;
        }
      } else {
        // several active sessions, sessionsArray holds a Session []
        Session[] sessionArray = (Session[]) sessionsArray;
        for (int i = 0; i < sessionArray.length; i++) {
          ObjectManager sess = (ObjectManager) sessionArray[i];
          if (sess.isPersistentThisSession(p)) {
            // The first session that claims the object decides; if it is destroyed there, null is
            // returned without checking further sessions.
            if (sess.isObjectDestroyed(p)) {
              return null;
            }
            return sess;
          }
        }
      }
    }
    return null;
  }

  /**
   *  Return a copy of the statistics collected by the session.
   *
   * @param  reset      whether the collected counters should be
   * reset after getting the copy.
   * @return   properties that refer to each counter by name.
   */
  public abstract Properties getCounters(boolean reset);

  protected Session(String localName, boolean global) {
    synchronized (table) {

      name = localName;
      makeGlobal = global;
      // Both checks run here, but the session joins activeSessions only later, in registerSession,
      // in a separate locked section.
      if (globalSession != null && globalSession.isActive()) {
        // Active global session, no way we can create another session.
        throw new ObjectStoreException("Attempt to create a session while there is an existing global session.");
      }
      int n = activeSessions.size();

      if (makeGlobal && (n != 0)) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
          sb.append(((Session)activeSessions.elementAt(i)).getName());
          sb.append("\n");
        }
        throw new ObjectStoreException("Attempt to create a global session while the following active sessions exist: \n" +
          sb.toString());
      }
    }
  }

  /**
  * register a new session in the list of active sessions
  */
  protected void registerSession() {
    // Unnamed sessions are numbered in creation order; the first becomes "Session1", the next
    // "Session2".
    if (name == null) {
      name = "Session" + (++nameCounter);
    }
    synchronized (table) {

      // add it to the active session list
      activeSessions.addElement(this);

      if (makeGlobal) {
        // Set global session static and clear thread associations
        globalSession = (ObjectManager) this;
        // Registering a global session drops every existing thread association; threads then reach
        // it through lookupGlobal.
        table.clear();
      } else {
        // A non-global registration clears the global reference; the constructor has already
        // rejected the case where an active global session exists.
        globalSession = null;
      }
    }
    sessionCreated = true;
  }

  public String toString() {
    // Produces the class name, the session name in parentheses, then "@" and the hash code in hex.
    return this.getClass().getName() + "(" + name + ")" + "@" +
      Integer.toHexString(this.hashCode());
  }

  /**
  * The procedure for finishing a session.
  * It is used by terminate and terminateSE.
  * If property com.zenvenix.printCounters is true,
  * then the final counters are printed to System.err.
  * @param fatal true in case of fatal exception.
  * @return the exception thrown while aborting the transaction, or null.
  */
  protected Exception preTerminate(boolean fatal) {
    ObjectManager objectManager = (ObjectManager) this;
    // An absent property yields false, so counters are printed only when it is set to "true".
    boolean p = Boolean.valueOf(objectManager.getProperty("com.zenvenix.printCounters")).booleanValue();
    if (p) {
       getCounters(false).list(System.err);
    }

    Exception thrown = null;
    // No abort is attempted when product is 3.
    if (objectManager.product != 3) {
      try {
         abortTransactionInTerminate();
      } catch (Exception ex) {
        // The exception is held rather than thrown, so the bookkeeping below always runs;
        // terminate rethrows it after terminateInternal.
        thrown = ex; // remember exception to be thrown
      }
    }

    synchronized (table) {
      isActive = false;
      isTerminatedFatal = fatal;
      // The count is reset here, so removeThreadInternal skips its decrement once the session is
      // inactive.
      nThreads = 0;

      // remove the session from the list of active sessions
      activeSessions.removeElement(this);
      // Remove globalSession if it is being terminated
      if (this == globalSession) {
        globalSession = null;
      }

    }

    return thrown;
  }

  /**
   * Terminate session.
   * @exception FatalInternalException   if aborting the transaction failed.
   */
  protected synchronized void terminate(boolean fatal) {
    // The flag is never cleared, so a session terminates at most once; the method's monitor is
    // reentrant, so this also stops a nested terminate from the same thread.
    if (beingTerminated) {
      return;
    }
    beingTerminated = true;

    Exception thrown = preTerminate(fatal);
    terminateInternal();

    if (thrown != null) {
      // Matched by class name, so the class need not be loadable; it is rethrown unchanged, while
      // any other exception is wrapped.
      if (thrown.getClass().getName().equals("com.zenvenix.test.ObjectStore.DebugException")) {
        throw (RuntimeException)thrown;
      } else {
        throw new FatalInternalException("Exception occurred while aborting transaction " +
          thrown);
      }
    }
  }

  /**
   * Terminate schema evolution session.
   */
  protected synchronized void terminateSE(boolean fatal) {
    if (beingTerminated) {
      return;
    }
    beingTerminated = true;
    // Unlike terminate, an exception from the abort is discarded here.
    preTerminate(fatal);
    terminateInternalSE();
  }

  /**
   * Joins the current thread to the session associated with the given thread.
   *
   * @param targetThread the thread whose session is joined.
   * @return true if the current thread joined the session, false if it
   * was already joined to it.
   */
  protected static boolean maybeJoinInternal(Thread targetThread) {
        if (targetThread == null) {
          Utilities.throwNullArgumentException
            ("ObjectManager",
             "initialize",
             "targetThread");
        }
      ObjectManager newSession = Session.ofThreadInternal(targetThread);
      if (newSession != null) {
        return newSession.joinInternal();
      } else {
        // The message differs depending on whether the caller named its own thread or another one.
        if (Thread.currentThread() == targetThread) {
          throw new NoSessionException("Attempt to join the session associated with the current thread (" +
                                       targetThread +
                                       ") but the current thread is not associated with a session.");
        } else {
          throw new NoSessionException("Attempt to join the session of a thread (" +
                                       targetThread +
                                       ") that is not associated with a session.");
        }
      }
  }

  /**
   * Removes the current thread from this session and terminates the
   * session if requested or if no threads remain.
   */
  protected synchronized void leaveAndMaybeTerminate(boolean domonitor) {
    removeThreadInternal( Thread.currentThread() );

    // With domonitor true the session always terminates; otherwise only when the last thread has
    // left.
    if (domonitor || nThreads == 0) {
        terminate();
    }
  }

  /**
  * if the calling thread is associated with a session then return it.
  * otherwise, join the global session and return it.
  */
  protected static ObjectManager assureCurrent() {
    ObjectManager sess = Session.ofThreadInternal(Thread.currentThread());
    if (sess != null) {
      // ofThreadInternal may return a terminated session, so this throws NoSessionException rather
      // than handing it back.
      sess.assureActive("perform an operation in");
      return sess;
    } else {
      // With no session of its own, the current thread joins the active global session as a side
      // effect.
      ObjectManager globalSession = Session.lookupGlobal();
      if (globalSession != null) {
        return globalSession;
      } else {
        throw new NoSessionException("Attempt to perform an operation from " +
          "a thread (" + Thread.currentThread() + ") that is not associated " +
          "with a session.");
      }
    }
  }

  /**
  * Returns the global Session if one is currently running. If a global
  * session is running, the calling thread will join that global session.
  * Otherwise null is returned.
  */
  public static ObjectManager lookupGlobal() {
    Session globalSession = Session.getGlobal();
    if (globalSession != null) {
      // The session monitor is taken before the table lock, the same order as
      // removeThreadInternal; the global session is rechecked because it may have been terminated
      // or replaced before the locks were held.
      synchronized (globalSession) {
        synchronized (table) {
          if (globalSession != Session.getGlobal()) {
            return null;
          }
          globalSession.join();
          return Session.globalSession;
        }
      }
    } else {
      return null;
    }
  }

  /*
  Allow detection of a session after it has outlived its usefulness.
  Called for any action which is semantically correct only on an active session.
  */
  protected void assureActive(String whatAction) {
        if ( !isActive ) {
        throw new NoSessionException
               ("Attempt to " + whatAction + " session " + name +
                ", which was terminated" +
                (isTerminatedFatal ? " by a fatal exception." : "."));
        }
    }


   /**
   * end the session
   */
   protected abstract void terminateInternal      ()     ;

   /**
   * end the schema session
   */
   protected abstract void terminateInternalSE      ()     ;


  /**
  * Returns the session associated with the given thread, or null.
  */
  private static ObjectManager ofThreadInternal   (Thread t) {
    Session session = (Session) table.get( t );

    // Entries for dead threads are removed on lookup, which also calls the supervisor's leave for
    // them.
    if ( !t.isAlive() && t != Thread.currentThread()) {
      // Defense against threads that terminate
      // by some other means than calling leave or terminate.
      if (session != null) {
        session.removeThreadInternal(t);
      }
      session = null;
    }

    return (ObjectManager) session;
  }

 /**
  * Return true if the calling thread did the join; false if it was already joined.
  * Also joins the thread with the Supervisor.
  */
  protected synchronized boolean joinInternal ()       {
    assureActive("join");
    Thread thrd = Thread.currentThread ();
    // ofThread treats a terminated session as none, so a thread still mapped to one may join this
    // session.
    Session refSession = Session.ofThread (thrd);
    if (refSession == this) {
      return false;
    } else if (refSession == null) {
      ObjectManager newSv = (ObjectManager)this;

      // The supervisor join comes first; if it throws, the thread is not put in the table and
      // nThreads is unchanged.
      newSv.sv.join();
      Session.table.put(thrd, this);
      nThreads++;
      return true;
    } else {
      throw new WrongSessionException
            ("Attempt to join session " +
             name +
             ", but the calling thread (" +
             thrd +
             ") is already associated with session " +
             refSession.getName() +
             ".");
    }
  }

  /**
  * Leaves session and removes thread from table.
  */
  private synchronized void removeThreadInternal (Thread thrd) {
    synchronized (table) {
      ObjectManager om = (ObjectManager)this;
      // The supervisor's leave runs whether or not the table maps thrd to this session.
      om.sv.leave();
      if ( table.get(thrd) == this) {
        table.remove(thrd);
        // After termination nThreads is already 0; decrementing then would make it negative.
        if (isActive) { // otherwise reset already
          nThreads--;
        }
      }
    }
  }

  /**
   * Aborts the current transaction while the session is terminated.
   */
  protected abstract void abortTransactionInTerminate();

  /**
  * Remaps the given persistent object.
  * @param  p      the object
  * @return        the remapped object
  */
  public IPersistent remapObject (IPersistent p) {
    return ((ObjectManager)this).remapObjectInternal(p);
  }

  /**
   * Return a copy of the Session's properties.
   */
  public abstract Properties getSessionProperties();

  /**
   * Return the value of a session property.
   * @param  key       the property to look up
   */
  public abstract String getSessionProperty(String key);

  /**
   * Add a Transaction synchronization object.
   * @param s  the synchronizing object to be added.
   */
  public abstract void addTransactionSynchronization(TransactionSynchronization s);

  /**
   * Remove a Transaction synchronization object.
   * @param s  the synchronizing object to be removed.
   */
  public abstract void removeTransactionSynchronization(TransactionSynchronization s);


  /**
	 * get the page size of the Store
	 * @return page size in bytes
	 */
  public static int getPageSize() {
    // Uses the current thread's session, or else joins the global one; throws NoSessionException
    // if neither exists.
    return assureCurrent().sv.getPageSize();
  }

  /**
   * Returns the default cluster size for the session.
   */
  public long getDefaultClusterSize() {
    return ((ObjectManager)this).sv.getDefaultClusterSize();
  }

  /**
   * Sets the default cluster size for the session.
   */
  public void setDefaultClusterSize(long clusterSize) {
    ((ObjectManager)this).sv.setDefaultClusterSize(clusterSize);
  }
}
