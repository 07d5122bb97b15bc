package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/** A hash table of buckets whose elements are weakly referenced, so entries
 * can be broken by Java Garbage Collection.
 * <p>
 * Buckets can also be chained into one of the following lists:
 * <dl>
 * <dt>(Writable)<dd>see makeWritable.
 * <dt>(Readable)<dd>see makeReadable.
 * <dt>(cached)<dd>see makeCached; ordered oldest first.
 * </dl>
 */
abstract public class WeakCache
{
    /** The owning ObjectManager. */
    private ObjectManager om;


    /**
     * The cache is simply a resizable hash table.
     */
    protected HashBucket[] table;

    /** the average number of entries per slot before the table grows. */
    private final int entriesPerSlot = 7;
    /** the number of entries stored in the table. */
    private int nEntries;

    /** statistic information on the scavenger. */
    int nScavengedBuckets = 0;
    /** statistic information on the scavenger. */
    int nScannedBuckets = 0;
    /** the number of entries at which the table grows. */
    protected int reorgThreshold;

    /**
     * Operations since the last scavenger pass.
     */
    private int nOperations = 0;

    /**
     * A change in the JVM heap size is taken as a sign of a garbage
     * collection, so we keep track of the last seen sizes.
     */
    private Runtime runTime = Runtime.getRuntime();
    /** used in the GCEvent implementation. */
    private long lastTotalMemory;
    /** used in the GCEvent implementation. */

    private long lastFreeMemory;

    /**
     * The slot which the scavenger is currently working on.
     */
    private int currentBucket = 0;
    /** the slot which the scavenger is trying to get to. */
    private int goalBucket = 0;
    /**
     * Counts completed scavenger rounds, one each time goalBucket is reached.
     */
    int bucketScavenges = 0; // statistic

    /**
     * Head buckets of the lists that buckets can be chained into.
     */
    private HashBucket writeableList;
    private HashBucket readableList;
    /** Cached list, oldest first; cachedListTail marks its end. */
    private HashBucket cachedList;
    private HashBucket cachedListTail;

     public static Constructor bucketConstructor = null;

     boolean runBucketScavenger = false;

     /** Weakly held object; when it has been collected, a GC has happened. */
     HashBucket gcSentinel = null;

     Object lastFindBucketObject = null;


     /** Creates a new WeakCache. */
     public WeakCache(ObjectManager theOm, int size)
     {
          if (size <= 0)
          {
              throw new IllegalArgumentException();
          }

          this.om = theOm;

          // The list heads are empty buckets that only anchor their lists and are never put into
          // the table.
          writeableList = (HashBucket)om.objRefFactory.create(null, null,0,0,0);
          readableList = (HashBucket)om.objRefFactory.create(null, null,0,0,0);
          cachedList = (HashBucket)om.objRefFactory.create(null, null,0,0,0);
          cachedListTail = (HashBucket)om.objRefFactory.create(null, null,0,0,0);
          // cachedList and cachedListTail bracket the cached list. makeCached links at the tail,
          // so the bucket right after cachedList is the oldest.
          cachedList.setNextInChain(cachedListTail);
          cachedListTail.setPrevInChain(cachedList);

          // This is the sentinel reference stored in our own Buckets.

          runBucketScavenger = om.objRefFactory.supportsWeakReference();
          // The sentinel's element is a new Object with no other reference. When the factory holds
          // it weakly, a collection clears it and GCEvent then reports a GC.
          gcSentinel = (HashBucket)om.objRefFactory.create(
               new Object(), null, 0,0,0);

          // Sets the heap baselines that GCEvent compares against.
          GCEvent();    // By definition "there was" one
     }


     /** Returns the index of the slot corresponding to a raw hash.
     * @param rawhash  hashcode
     */
     protected final int slotIndex(int rawhash)
     {
          // Force unsigned modulus - (x % y) in Java returns negative results on negative x.
          return (rawhash & 0x7fffffff) % table.length;
     }

     /**
      * For example, a table of 100 slots asks for 100 * 3 / 2 = 150, and Primes.nextPrime then
      * picks the actual size.
      */
     private void grow()
     {
          // Grow by half; reorg rounds the size up to a prime.
          reorg(table.length * 3 / 2);
     }

     /**
      * Expand the bucketTable to newSize entries.
      * @param newSize  size to try to set
      */
     private void reorg(int newSize)
     {
          HashBucket newBuckets[] = new HashBucket[Primes.nextPrime(newSize)];
          // The threshold follows the final prime size; for example, a 151-slot table allows 151 *
          // 7 = 1057 entries before the next grow.
          reorgThreshold = newBuckets.length * entriesPerSlot;

          // Move all entries from the current bucket array to the new one
          for (int i = 0; i < table.length; ++i)
          {
               HashBucket entry = table[i];
               for (HashBucket nextentry = null; entry != null; entry = nextentry)
               {
                   nextentry = getNext(entry);
                   Object key = getKey(entry);
                   // Stale buckets, whose key or element is already gone, are dropped instead of
                   // rehashed. nEntries is lowered so that it counts only what is moved.
                   if (key == null || getElement(entry) == null)
                   { // entry is stale
                        entry.unchain(); // need to remove from other lists.
                        setNext(entry, null);
                        nEntries--; // the entry is gone
                   }
                   else
                   {
                        // The stored hash is used with the same mask as slotIndex. slotIndex
                        // cannot be called here, because table still points at the old array.
                        int slot = (getHash(entry) & 0x7fffffff) % newBuckets.length;
                        // Add entry to new bucket table
                        setNext(entry, newBuckets[slot]);
                        newBuckets[slot] = entry;
                   }
               }
               // Any enumeration still holding the old array finds nothing in the slots it has not
               // reached yet.
               table[i] = null;
          }

          // Release old table and install new one
          table = newBuckets;
          nOperations = 0;

          // need to force the scavenger into a good place for operation.
          GCEvent();
          // GCEvent has taken up any pending GC signal and goal now equals current. No scavenger
          // pass runs until the next GC is seen, and the reorg has just dropped the stale entries
          // anyway.
          goalBucket = 0;
          currentBucket = 0;
     }


     /**
     * Returns the number of entries in this dictionary.
     */
     public int size()
     {
          return nEntries;
     }

     /**
     * Tests for emptiness.
     * Returns <code>true</code> if there are no entries, <code>false</code> if there are entries.
     */
     public boolean isEmpty()
     {
          return nEntries == 0;
     }

     /** Finds an entry with the supplied key, returns it's value.
     *
     * @param key = key to seek
     * @returns the element corresponding to a key, or null if not found.
     */
     public Object get(Object key)
     {
          HashBucket e = findBucket(key);
          if (e == null)
          {
              return null;
          }
          Object element = getElement(e);
          return element;
     }


     /** Marks an entry as hollow - i.e. an empty placeholder.
     *
     * @param e HashBucket
     */
     void makeHollow(HashBucket e)
     {
          e.makeHollow();
          maybeScavengeBuckets();
     }

     /** Marks an entry as being writable state.
     *
     * @param e HashBucket
     */
     void makeWritable(HashBucket e)
     {
          e.makeWritable(writeableList);
     }

     /** Marks an entry as being readable state.
     *
     * @param e HashBucket
     */
     void makeReadable(HashBucket e)
     {
          e.makeReadable(readableList);
     }

     /** Marks an entry as being cached state.
     *
     * @param e HashBucket
     */
     void makeCached(HashBucket e)
     {
          e.makeCached(cachedListTail);
     }

     /** Put a key into weak cache.
     * @param entry = HashBucket
     * May cause a rehash
     */
     public void put(HashBucket entry)
     {
          if (nEntries >= reorgThreshold)
          {
              grow();
          }
          Object key = getKey(entry);
          // put never looks for a bucket with an equal key; a second put for the same key chains a
          // new bucket in front of the old one.
          int slot = slotIndex(computeHashCode(key));

          // Add entry to bucket table
          setNext(entry, table[slot]);
          table[slot] = entry;
          ++nEntries;
          maybeScavengeBuckets();
     }

     /** Remove the bucket from the WeakCache and unchain it from
     * the list it is in.
     * @param entry = HashBucket
     */
     public void remove(HashBucket entry)
     {
          maybeScavengeBuckets();

          Object key = getKey(entry);

          // computeHashCode(key) has to give the hash the bucket was stored with; otherwise the
          // search misses the slot and throws.
          int slot = slotIndex(computeHashCode(key));

          HashBucket e = table[slot];
          HashBucket prev = null;
          while (e != null)
          {
               if (e == entry)
               {
                   // Remove from bucket table
                   if (prev != null)
                   {
                        setNext(prev, getNext(e));
                   }
                   else
                   {
                        table[slot] = getNext(e);
                   }
                   --nEntries;
                   // Unchaining takes the bucket off the writable, readable or cached list as
                   // well.
                   e.unchain();
                   setNext(e, null);
                   return;
               }
               prev = e;
               e = getNext(e);
          }
          // we really, really should have found the object, if we got here
          throw new FatalInternalException("Bucket not found in ObjectTable");
     }


     /**
      * Removes all of the objects in the readable list, clearing it.
      */
     void resetReadableList(boolean pure)
     {
         if (pure)
         {
             // The readable list is expected to be empty here.
             Enumeration e = readableElements();
             // readableElements skips buckets whose element was collected, so only live readable
             // buckets fail this check. The writable check below looks at the raw chain.
             if (e.hasMoreElements())
             {
                 throw new FatalInternalException ("expected empty readable list");
             }
         }

         // Each pass unchains the head's current successor, and the loop ends once the head links
         // to nothing.
         while(readableList.getNextInChain() != null)
         {
             readableList.getNextInChain().unchain();
         }
     }

     /**
      * Removes all of the objects in the writable list, clearing it.
      */
     void resetWritableList(boolean pure)
     {
         if (pure && writeableList.getNextInChain() != null)
         {
             throw new FatalInternalException ("expected empty writable list");
         }

         while(writeableList.getNextInChain() != null)
         {
             writeableList.getNextInChain().unchain();
         }
     }

     /**
      * Pick off next object in the writable list.  This
      * method does *not* unchain() the bucket from the lists
      */
     HashBucket pickWritableList()
     {
          return writeableList.getNextInChain();
     }

     /**
      * Query the heap and the sentinel to see whether a garbage
      * collection has happened since the last call.
      */
     private boolean GCEvent()
     {
         // A GC is assumed when the heap's total size has changed or its free memory has grown
         // since the last call.
         boolean ret =  runTime.totalMemory() != lastTotalMemory ||
                runTime.freeMemory() > lastFreeMemory;
         lastTotalMemory = runTime.totalMemory();
         lastFreeMemory = runTime.freeMemory();
         // A cleared sentinel also counts as a GC; a new sentinel is made so that the next
         // collection can be seen.
         if (gcSentinel.getElement() == null)
         {
             gcSentinel  = (HashBucket)om.objRefFactory.create(
               new Object(), null, 0,0,0);
             ret = true;
         }
         return ret;
     }

    /**
    * Removes buckets whose elements have been collected.
    * Runs once every 1000 operations. After a GC event the goal is
    * set to just behind the current slot, so a full round is made;
    * each pass scans at most a tenth of the slots.
    */
    private void maybeScavengeBuckets()
    {
        if (!runBucketScavenger)
        {
            return;
        }
        // Calls made while the counter is 0 to 999 return early, so a pass runs on every 1001st
        // call.
        if (nOperations++ < 1000)
        {
            return;
        }

        nOperations = 0;
        if (GCEvent() == true)
        {
            // Setting the goal one slot behind current makes the pass wrap around the whole table;
            // with current at 0, the goal is the last slot.
            goalBucket = currentBucket > 0 ? currentBucket -1 : table.length -1;
        }
        // The goal has already been reached and no GC has been seen since, so there is nothing to
        // do.
        if (goalBucket == currentBucket)
        {
            return;
        }
        // Each pass scans table.length / 10 slots, for example 100 of 1009, so a full round takes
        // about ten passes. With fewer than 10 slots this is 0, and no slot is scanned.
        int loopCounter = table.length / 10;

        while (loopCounter-- > 0)
        {
            currentBucket++;
            if (currentBucket >= table.length)
            {
                currentBucket = 0;
            }
            HashBucket entry = table[currentBucket];

            HashBucket prev = null;
            for (HashBucket nextentry = null; entry != null; entry = nextentry)
            {
                nScannedBuckets++;
                nextentry = getNext(entry);
                Object obj = entry.getElement();
                // Only the element is checked here; reorg also drops buckets whose key is null.
                if (obj == null)
                {
                    // entry is stale
                    if (prev != null)
                    {
                        setNext(prev, nextentry);
                    }
                    else
                    {
                        table[currentBucket] = nextentry;
                    }

                    entry.unchain(); // need to remove from other lists.
                    setNext(entry, null);
                    nEntries--; // the entry is gone

                    nScavengedBuckets++;
                }
                else
                {
                    prev = entry;
                }
            }

            // Reaching the goal ends the round. Goal then equals current, so later passes wait for
            // the next GC event.
            if (currentBucket ==  goalBucket)
            {
                bucketScavenges ++;
                return;
            }
        }
    }
    //--------------------------------------------------------------------------------------
    /**
     * Enumeration registries can be obtained for this weak cache dictionary.
     * Mutating the dictionary while a registry is active is prohibited.
     * Order and duplicate elimination are not guaranteed for a registry query.
     */
    interface WeakCacheEnumeration extends Enumeration
    {
        Object currentKey() throws NoSuchElementException;
        Object currentElement() throws NoSuchElementException;
    };

    /**
     * An enumeration over a chained list that has to be terminated
     * when it is no longer used.
     */
    interface ChainedBucketEnumeration extends Enumeration
    {
        void terminate();
    };


    /**
     * Enumerates a chained list by moving a marker bucket along it.
     */
    static class ChainedBucketEnumerationImpl
    implements ChainedBucketEnumeration
    {
        /**
         * A marker created with a null element, as in oldestCachedElementBuckets, is skipped by
         * WeakCacheChainedBucketEnumeration when that walks the same list.
         */
        private HashBucket markerBucket;

        /**
         * The marker is linked in just before head; when head has no predecessor, the marker
         * starts the chain.
         */
        ChainedBucketEnumerationImpl(HashBucket markerBucket, HashBucket head)
        {
            this.markerBucket = markerBucket;
            if (head != null)
            {
                // Insert the marker just before the head.

                HashBucket prev = head.getPrevInChain();

                markerBucket.setNextInChain(head);
                markerBucket.setPrevInChain(prev);
                if (prev != null)
                {
                    prev.setNextInChain(markerBucket);
                }
                head.setPrevInChain(markerBucket);
            }
        }

        /**
         * terminate has to be called, because until then the marker stays linked into the list.
         */
        public void terminate()
        {
            // this will unchain from both places
            markerBucket.unchain();
        }

        public boolean hasMoreElements()
        {
            return (markerBucket.getNextInChain() != null);
        }

        public Object nextElement()
        throws NoSuchElementException
        {
            HashBucket curElt = markerBucket.getNextInChain();
            if (curElt == null)
            {
                throw new NoSuchElementException("No more hash buckets in chained list");
            }

            // Get the element that would follow the current, if there is one.
            HashBucket ne = curElt.getNextInChain();

            // move the marker past the current element
            markerBucket.unchain();
            // After this step the marker sits right after the returned bucket, so the next call
            // continues from there.
            markerBucket.setNextInChain(ne);
            markerBucket.setPrevInChain(curElt);
            curElt.setNextInChain(markerBucket);
            if (ne != null)
            {
                ne.setPrevInChain(markerBucket);
            }
            return curElt;
        }


     };

    /** A bucket enumerator for a hashtable */
    private class WeakCacheBucketEnumeration implements Enumeration
    {
         /** The bucket table to enumerate, cannot change. */
         HashBucket[] table;

         /** current slot */
         int slot = -1;

         /** The next entry to return. */
         HashBucket nextEntry;

         /* The associated cache */
         WeakCache cache;

         /** Ensures that the Element will exist until object is finished */
         Object keep;

         /** return a WeakCacheBucketEnumeration over the table t */
         WeakCacheBucketEnumeration(HashBucket[] t,
              WeakCache weakCache)
         {
              this.table = t;
              this.cache = weakCache;
              nextEntry = null;
              findNextEntry();
         }

         public boolean hasMoreElements()
         {
              return (nextEntry != null);
         }

         public Object nextElement()
         {
              if (nextEntry == null)
              {
                  throw new NoSuchElementException("WeakCacheBucketEnumeration");
              }

              HashBucket entry = nextEntry;
              findNextEntry();
              return entry;
         };

         void findNextEntry()
         {
              if (nextEntry != null)
              {
                   nextEntry = cache.getNext(nextEntry);
              }
              // while nextBucket has entries, and none are found, continue looking.
              while (nextEntry != null || slot < table.length - 1)
              {
                   if (nextEntry == null)
                   {
                        // slot is below table.length - 1 before the increment, so the index never
                        // runs past the end.
                        nextEntry = table[++slot];
                   }
                   else
                   {
                        // this pins the object from GC until the
                        // finder goes to the next element.
                        keep = nextEntry.getElement();
                        // Buckets whose element has been collected are skipped. keep holds the
                        // found element strongly until the next step, so the bucket returned by
                        // nextElement still has it.
                        if (keep != null)
                        {
                            return;
                        }

                        nextEntry = cache.getNext(nextEntry);
                   }
              }
              // don't set nextentry to null, it is already set.
         }
    }


    /**
     * Enumeration registries can be obtained for this weak cache dictionary.
     * Mutating the dictionary while a registry is active is prohibited.
     * Order and duplicate elimination are not guaranteed for a registry query.
     */
    private final class WeakCacheEnumerationImpl
    extends WeakCacheBucketEnumeration
    implements WeakCacheEnumeration
    {
        /** Whether the object enumerated is a key or element */
        private boolean enumerateKeys;
        private Object nextKey;
        /** The entry last returned. */
        private HashBucket currEntry;

        /** Create an enumeration
         * @param t table to enumerate, immutable
         * @param enumerateKeys if true, return keys otherwise values
         */
        WeakCacheEnumerationImpl(HashBucket[] t, boolean enumerateKeys,
            WeakCache cache)
        {
            super(t, cache);
            this.enumerateKeys = enumerateKeys;
            currEntry = null;
        }

        public  Object nextElement()
        {
            if (nextEntry == null)
            {
                throw new NoSuchElementException("WeakCacheEnumerationImpl");
            }
            // The value is read before findNextEntry, which replaces keep and so releases the hold
            // on this element.
            Object obj = enumerateKeys ? cache.getKey(nextEntry) : cache.getElement(nextEntry);
            currEntry = nextEntry;
            findNextEntry();
            return obj;
        }

        public Object currentKey()
        throws NoSuchElementException
        {
            return cache.getKey(currEntry);
        }

        public Object currentElement()
        throws NoSuchElementException
        {
            return cache.getElement(currEntry);
        }

    }


    private final class WeakCacheChainedBucketEnumeration
    implements WeakCacheEnumeration
    {
        /** The entry last returned. */
        private HashBucket currEntry;
        /** The next entry to return. */
        private HashBucket nextEntry;

        private Object currEntryElement;
        private Object nextEntryElement; // protects from needing to check presence twice
        private WeakCache cache;
        private boolean enumerateKeys;



        /** Create an enumeration
         * @param nextBucket head bucket of the list to enumerate
         * @param enumerateKeys if true, return keys otherwise values
         */
        WeakCacheChainedBucketEnumeration (HashBucket nextBucket,
            boolean enumerateKeys, WeakCache cache)
        {
            this.enumerateKeys = enumerateKeys;
            this.nextEntry = nextBucket;

            // The first nextEntry is the list head itself; advance moves past it, so the head is
            // never returned.
            this.nextEntryElement = nextEntry.getElement();// to be safe
            currEntry = null;
            this.currEntryElement = null;

            this.cache = cache;
            advance();
        }

        private void advance() // helper function to maintain get/hasElement integrity
        {
            while (nextEntry != null)
            {
                nextEntry = nextEntry.getNextInChain();
                if (nextEntry == null)
                {
                    return;
                }

                // Each element is read once and kept strongly, so the element returned is the one
                // seen here even if the bucket is cleared in between.
                nextEntryElement = nextEntry.getElement();
                if (nextEntryElement == null)   // whoops, GC'd, keep going
                {
                    continue;
                }
                return;
            }
        }
        public boolean hasMoreElements()
        {
            return (nextEntry != null);
        }

        public  Object nextElement()
        {
           Object obj;

            while (true) // we exit inside if with  return , or exception
            {
                if (nextEntry == null)
                {
                    currEntry = null;
                    throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
                }
                // When enumerating keys, a bucket with a null key is skipped by looping. For
                // elements, obj is never null here, because advance only stops on live buckets.
                obj = enumerateKeys ? nextEntry.getKey() : nextEntryElement;
                // we know our meat, advance one before returning
                currEntry = nextEntry;
                currEntryElement = nextEntryElement;
                advance();

                if (obj != null)
                {
                    return obj;
                }
                // if it was null, then we don't return, and loop again
            }
        }

        public Object currentKey()
        throws NoSuchElementException
        {
            if (currEntry == null)
            {
                throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
            }
            return currEntry.getKey();
        }

        public Object currentElement()
        throws NoSuchElementException
        {
            if (currEntry == null)
            {
                throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
            }
            // This gives back the element saved when the bucket was returned, even if the bucket
            // has since been cleared.
            return currEntryElement;
        }
    }

    // public enumerations methods-----------------------------------------
    /**
     * Return an enumeration for all keys/elements.
     */
    public WeakCacheEnumeration keys()
    {
         return new WeakCacheEnumerationImpl(table, true, this);
    }

    public WeakCacheEnumeration elements()
    {
         return new WeakCacheEnumerationImpl(table, false, this);
    }

    public Enumeration buckets()
    {
         return new WeakCacheBucketEnumeration(table, this);
    }

    /**
     * Returns an enumeration for all readable keys.
     */
    public WeakCacheEnumeration readableKeys()
    {
         return new WeakCacheChainedBucketEnumeration(readableList, true, this);
    }

    /**
     * Returns an enumeration for all readable elements.
     */
    public WeakCacheEnumeration readableElements()
    {
         return new WeakCacheChainedBucketEnumeration(readableList, false, this);
    }

    /**
     * Return an enumeration for all writable keys.<br>
     * <p>
     * Note: it is an error to mutate the cache while
     *       an enumeration is active.
     */
    public WeakCacheEnumeration writableKeys()
    {
         return new WeakCacheChainedBucketEnumeration(writeableList, true, this);
    }

    /**
     * Return an enumeration for all writable elements.<br>
     * <p>
     * Note: it is an error to mutate the cache while
     *       an enumeration is active.
     */
    public WeakCacheEnumeration writableElements()
    {
         return new WeakCacheChainedBucketEnumeration(writeableList, false, this);
    }

    /**
     * returns an enumeration for oldest cached elements.<br>
     * <p>
     * Note: it is an error to mutate the cache while
     *       an enumeration is active.
     */
     public  WeakCacheEnumeration oldestCachedElements()
     {
          return new WeakCacheChainedBucketEnumeration(cachedList, false, this);
     }

     Object oldestCachedObject()
     {
          HashBucket bkt = cachedList.getNextInChain();
          // This may return null while the oldest bucket is still listed, when its element has
          // been collected.
          return (bkt == null) ? null : bkt.getElement();
     }

     ObjectReference oldestCachedObjectReference()
     {
          HashBucket bkt = cachedList.getNextInChain();
          // Keys on the cached list have to be ObjectReference instances, or this cast throws
          // ClassCastException.
          return (bkt == null) ? null : (ObjectReference)bkt.getKey();
     }

     ChainedBucketEnumeration oldestCachedElementBuckets()
     {
          // a new bucket serves as the marker
          HashBucket bkt = (HashBucket)om.objRefFactory.create(
               null, null,0,0,0);
          // The marker is a new empty bucket, linked in just before cachedList.
          return new ChainedBucketEnumerationImpl(bkt, cachedList);
     }


     // these are simple calls, followed by general purpose operations
     abstract Object getKey(HashBucket e);
     abstract Object getElement(HashBucket e);
     abstract HashBucket getNext(HashBucket e);
     abstract HashBucket getOtherNext(HashBucket e);
     abstract void setNext(HashBucket e, HashBucket nextEntry);
     /**
      * getHash(e) has to equal computeHashCode(getKey(e)), since put and remove place buckets by
      * computeHashCode while reorg uses getHash.
      */
     abstract int getHash(HashBucket e);
     // these take care of the difference between case sensitive
     // and case insensitive weak caches
     abstract int computeHashCode(Object e);
     abstract boolean compareKeys(Object k1,Object k2);
     abstract HashBucket findBucket(Object key);

     void updateCounters(Properties counters, boolean reset)
     {
          // Update our ObjectTable statistics
          StringBuffer keySB = new StringBuffer("com.zenvenix.imp.ObjectTable.count");
          Utilities.putIntegerProperty(counters, keySB, "ScavengePasses", bucketScavenges);
          Utilities.putIntegerProperty(counters, keySB, "Entries", size());
          Utilities.putIntegerProperty(counters, keySB, "ScavengedBuckets", nScavengedBuckets);
          Utilities.putIntegerProperty(counters, keySB, "ScannedBuckets", nScannedBuckets);
          // The scavenger counters restart after a reset report; Entries is the live count and is
          // not reset.
          if (reset)
          {
          	bucketScavenges = 0;
          	nScavengedBuckets = 0;
          	nScannedBuckets = 0;
          }
     }


}
