package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class implements a Set as an open-address, hashed,
 * collection of references to domain objects.
 * 
 * <p>
 * An <b>OSSmallSet</b> entry refers to a Java object using a direct
 * execution-time reference to the object, but is persistent: the
 * referenced object and the OSSmallSet itself can be stored in the
 * ObjectStore.
 * 
 * <p>
 * An OSSmallSet must not contain duplicate elements. The equals
 * method is used for identity comparison: an object (or value) is
 * considered to be present in a set if and only if it equals at least
 * one element of the set.
 * 
 * @see OSSmallMap
 * @see java.util.Set
 */
public class OSSmallSet<E> extends OSAbstractSet<E> implements Serializable, FastContains, IPersistentCacheHooks {

    static final long serialVersionUID = -7382884312151318213L;

    protected Object[] table;
    protected int nEntries; // nEntries < 0 means the table has not been
                            // allocated yet; its lazy size is -nEntries.

    private static final byte versionNumber = 1;
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo
            .getDynamic("com.zenvenix.util.OSSmallSet"));
    private transient int modificationTick;

    // ////////////////////////////////////////////////
    // ODI listener implementation
    // ////////////////////////////////////////////////

    /** @exclude */
    @Override
    @SuppressWarnings("unchecked")
    public void initializeContents(GenericObject go) {
        // Fields are read by position: slot 1 holds the table and slot 2 the count, matching
        // flushContents. The table is a separate stored array, so it is fetched here before any
        // probe reads its slots.
        table = (Object[]) go.getArrayField(1, classInfo);
        nEntries = go.getIntField(2, classInfo);
        if (table != null)
            ObjectStore.fetch(table);
    }

    /** @exclude */
    @Override
    public void flushContents(GenericObject go) {
        // Slots are written into the table array in place, without passing through this set's
        // write barrier. When this set is already dirty (write-barrier bit clear), the table is
        // marked dirty too so those slot writes are flushed with it.
        if (table != null && !hasWriteBarrier())
            ObjectStore.dirty(table);
        go.setArrayField(1, table, classInfo);
        go.setIntField(2, nEntries, classInfo);
    }

    /** @exclude */
    @Override
    public void clearContents() {
        table = null;
        nEntries = 0;
    }

    public OSSmallSet(ClassInfo classInfo) {
    }

    private boolean hasReadBarrier() {
        // A negative state byte means persistent with contents not yet loaded.
        return ODIObjectState < 0; // is persistent, and data not present
    }

    private boolean hasWriteBarrier() {
        return (ODIObjectState & 0x02) != 0;
    }

    private void fetch() {
        if (hasReadBarrier())
            ObjectStore.fetch(this);
    }

    private void dirty() {
        if (hasWriteBarrier())
            ObjectStore.dirty(this);
    }

    /** @exclude */
    @Override
    public void preDestroyPersistent(DestroyOptions options) {
        // Fetching first makes table reflect the stored field; the table is a separate object and
        // is destroyed with the set only when the set is persistent.
        fetch();
        if (table != null && ObjectStore.isPersistent(this)) {
            ObjectStore.destroy(table, options);
        }
    }

    /** @exclude */
    public void preFlushContentsToCache() {
    }

    /** @exclude */
    public void postInitializeContentsFromCache() {
        if (table != null) {
            ObjectStore.fetch(table);
        }
    }

    /**
     * Load limit of about three quarters. With 5 slots the limit is (15 + 1) / 4 = 4, so the table
     * grows before a fifth element goes in and at least one slot stays null; findEntry's probe
     * loop stops only at a null slot.
     */
    protected boolean needsToGrow() {
        return nEntries >= (3 * nSlots() + 1) / 4;
    }

    protected void grow() {
        // Doubling minus one keeps the length odd when it starts odd: 5, 9, 17, 33.
        reorg(2 * nSlots() - 1);
    }

    /** @exclude */
    protected int recommendedSize(int nelems) {
        // The smallest table is 5 slots. Beyond 4 elements the length is about four thirds of the
        // count, bumped to odd. Example: 10 elements give (40 + 1) / 3 = 13 slots, and the grow
        // limit for 13 is (39 + 1) / 4 = 10, so all 10 fit without growing; 6 give 25 / 3 = 8,
        // bumped to 9.
        int sz;
        if (nelems <= 4)
            sz = 5;
        else {
            sz = (4 * nelems + 1) / 3;
        }
        if (sz % 2 == 0)
            sz++;

        return sz;
    }

    protected void allocateLazyTable() {
        // Valid only while the table is unallocated and its pending length is held as the negated
        // count.
        if (nEntries >= 0)
            throw new FatalInternalException("Corrupt OSSmallSet.nEntries");
        reorg(-nEntries);
        nEntries = 0;
    }

    private int nSlots() {
        return table == null ? 0 : table.length;
    }

    private int nextSlot(int slot) {
        // Linear probing wraps from the last slot back to slot 0.
        return (slot + 1) % table.length;
    }

    // Private set method: unsynchronized, but assumes read barrier has
    // been performed.

    /**
     * Attempts to locate a specified entry in this set. Given a
     * hashcode mod table size and a search element obj, returns an
     * index of an existing slot in the table with the matching obj,
     * or (-slot-1), where 'slot' is a free slot in the table.
     */
    @SuppressWarnings("unchecked")
    private int findEntry(Object obj) {
        return findEntry(obj, false);
    }

    /**
     * With ignoreDestroyedEntries, entries whose equals fails with ObjectNotFoundException are
     * stepped over silently. Otherwise the first such failure is rethrown as
     * ReferencedObjectNotFoundException, but only when no matching entry turns up further along
     * the chain.
     */
    @SuppressWarnings("unchecked")
    private int findEntry(Object obj, boolean ignoreDestroyedEntries) {
        // Walk table
        ObjectNotFoundException firstException = null;
        // Masking the sign bit keeps the start slot non-negative for any hash, including
        // Integer.MIN_VALUE, where Math.abs would stay negative.
        int firstCollision = (Utilities.persistentHashcode(obj) & Integer.MAX_VALUE) % table.length;
        int slot = firstCollision;
        Object curr = table[slot];
        while (curr != null) {
            try {
                if (obj.equals(curr))
                    return slot;
            } catch (ObjectNotFoundException onfe) {
                if (firstException == null)
                    // no sense in polluting java call stack, only report
                    // exception for first collision entry.
                    firstException = onfe;
            } // If it throws an exception b/c the referenced object was not
            // found, curr is skipped.
            slot = nextSlot(slot);
            curr = table[slot];
        }

        if (firstException != null && !ignoreDestroyedEntries)
            throwReferencedObjectNotFound(firstException);
        // A miss is encoded as -slot - 1 so that free slot 0 becomes -1 and every miss is
        // negative. Example: free slot 3 gives -4.
        return -slot - 1;
    }

    /**
     * Deletion by backward shift, which keeps every remaining entry reachable from its hash start
     * without tombstones. Each entry in the run after the hole is looked up again. If its probe
     * now ends at the hole, it moves there and leaves a new hole. If it is still found in place,
     * it stays. A probe ending at any other free slot means the table was already inconsistent.
     */
    private void removeFromSlot(int indexToStartCompacting) {
        dirty();
        nEntries--;
        table[indexToStartCompacting] = null; // delete entry: close the
        // hole
        int holeIndex = indexToStartCompacting;
        int nextIndex = nextSlot(holeIndex);
        Object nextEntry = table[nextIndex];
        while (nextEntry != null) {
            // Pull up any one-hole collision chains, beginning at the hole
            int idx = findEntry(nextEntry, true);
            if (idx >= 0) {
                nextEntry = table[nextSlot(nextIndex)];
                nextIndex = nextSlot(nextIndex);
            } else if (-idx - 1 != holeIndex)
                throw new FatalInternalException(
                        "Corruption in OSSmallSet.remove");
            else {
                table[holeIndex] = nextEntry; // fill the hole
                table[nextIndex] = null; // open up the new hole
                holeIndex = nextIndex; // record the new hole
                nextIndex = nextSlot(nextIndex); // advance to next item
                nextEntry = table[nextIndex];
            }
        }
    }

    /**
     * Re-organize a OSSmallSet such that it is sized to hold a
     * specified number of items and re-hashed.
     * 
     * <code>
     * <font size="+1"> <pre>
     * dirty()         // no effect if it's already dirty
     * newTable = allocate/initialize (newTableSize) to null's
     * for (int i = 0; i < oldTable.size; i++)
     * 	if oldTable[i] != null
     * 	    add(oldTable[i])
     * if (ObjectStore.isPersistent(this))
     * 	    ObjectStore.destroy(oldTable)
     * </pre> </font> </code>
     *
     */
    @SuppressWarnings("unchecked")
    private void reorg(int newLength) {
        dirty();

        Object oldTable[] = table;
        int oldNEntries = nEntries;

        // Every element is re-inserted through add, so its slot is recomputed for the new length,
        // and modificationTick rises, which makes open iterators fail. If anything throws, finally
        // puts back the old table and count. The old table is destroyed only after all elements
        // were copied.
        boolean succeeded = false;
        try {
            table = new Object[newLength];
            nEntries = 0;
            if (oldTable != null) {
                for (Object oldEntry : oldTable) {
                    if (oldEntry != null)
                        // this.add() checks for duplicates, re-calcs hashcode
                        // wrt new table size, and searches for a free/open slot
                        // for us!
                        add((E) oldEntry);
                }
                // Destroy old table out from underneath.
                if (ObjectStore.isPersistent(this))
                    ObjectStore.destroy(oldTable);
            }
            succeeded = true;
        } catch (ObjectNotFoundException e) {
            // finally runs while this exception propagates, so the caller sees the set in its
            // earlier state.
            throwReferencedObjectNotFound(e);
        } finally {
            if (!succeeded) {
                table = oldTable;
                nEntries = oldNEntries;
            }
        }
    }

    private static void throwReferencedObjectNotFound(ObjectNotFoundException e) {
        // Always throws. The original stack trace is printed into the message text so the cause is
        // kept when rethrown from another frame.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bs);
        e.printStackTrace(pw);
        pw.flush();
        throw new ReferencedObjectNotFoundException(
                "An object referenced by this OSSmallSet was not found.  "
                        + "This object may have been destroyed by an earlier operation.  "
                        + "You can use the clearDestroyed() method to clear any entries from"
                        + " this OSSmallSet which reference destroyed objects.\n"
                        + "Stack trace at point of original failure:\n"
                        + "*****************************************\n" + bs
                        + "*****************************************\n");
    }

    // random externalization/internalization

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Elements are written straight from the table, so its contents must already be loaded.
        if (hasReadBarrier()) {
            throw new ObjectStoreException(
                    "OSSmallSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
        }
        // Extra fields
        os.writeByte(versionNumber);
        // Stream layout: version byte, table length, count, then each non-null element in slot
        // order. The count is negative for a lazily unallocated table, and then no elements
        // follow.
        os.writeInt(table == null ? 0 : table.length);
        os.writeInt(nEntries);
        if (table == null)
            return;
        int calculatednEntries = 0;
        int sz = table.length;
        for (int slot = 0; slot < sz; slot++) {
            Object curr = table[slot];
            if (curr != null) {
                calculatednEntries++;
                os.writeObject(curr);
            }
        }
        // A mismatch means some slots were never loaded. This is raised after the elements have
        // already gone to the stream.
        if (calculatednEntries != nEntries) {
            throw new ObjectStoreException(
                    "OSSmallSet.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count ("
                            + nEntries
                            + ") != computed count ("
                            + calculatednEntries + ")");
        }
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        int version = is.readByte();
        if (version != OSSmallSet.versionNumber)
            throw new IOException("Wrong version of OSSmallMap found.");
        // Extra fields
        int tableLength = is.readInt();
        int sz = is.readInt();
        // A negative count means the table was still lazily unallocated;
        // otherwise reinsert the elements.
        if (sz < 0) {
            table = null;
            nEntries = sz;
        } else {
            // The stored table length is reused, but elements are re-inserted with add rather than
            // placed at their old slots.
            table = new Object[tableLength];
            nEntries = 0;
            for (int i = sz; i > 0; i--) {
                add((E) is.readObject());
            }
        }
    }

    // / End external methods.

    /**
     * Constructs a new, empty set with the specified initial capacity.
     * 
     * @param initialCapacity the initial capacity of this set.
     * @exception IllegalArgumentException if initialCapacity is negative.
     */

    public OSSmallSet(int initialCapacity) {
        super();
        if (initialCapacity < 0)
            throw new IllegalArgumentException("negative initialCapacity");
        // A negative count marks the table as lazily unallocated. Example: the default constructor
        // passes 3, recommendedSize(3) is 5, so nEntries becomes -5 and 5 slots are allocated on
        // the first add.
        nEntries = -recommendedSize(initialCapacity);
    }

    /**
     * Constructs a new, empty set with the default initial capacity.
     * <p>
     * The table is allocated lazily when the first element is
     * added to the set.
     */
    public OSSmallSet() {
        this(3);
    }

    /**
     * Constructs a new set containing the elements in the specified
     * collection.
     * <p>
     * Initializes the table size lazily when the first element is
     * added.
     * 
     * @param collection the collection whose elements are
     *        placed in this set.
     */
    public OSSmallSet(Collection<? extends E> collection) {
        this(collection.size()); // Allocate a table large enough to hold all
        // elements.
        addAll(collection);
    }

    /**
     * Returns the number of elements in this set.
     * 
     * @return the number of elements in this set.
     */
    public int size() {
        fetch();
        // A negative count is the pending table length, not a size.
        if (nEntries < 0)
            return 0;
        else
            return nEntries;
    }

    /**
     * Returns <tt>true</tt> if this set contains no elements.
     * 
     * @return <tt>true</tt> if this set contains no elements.
     */
    public boolean isEmpty() {
        fetch();
        return nEntries <= 0;
    }

    /**
     * Returns <tt>true</tt> if this set contains the specified
     * element, that is an element equal to <tt>obj</tt>. Returns
     * <tt>false</tt> for a <tt>null</tt> argument.
     * 
     * @param obj element whose presence in this set is to be tested.
     * @return <tt>true</tt> if this set contains the specified
     *         element.
     */
    public boolean contains(Object obj) {
        // null is answered before fetching, so it never loads a persistent set.
        if (obj == null)
            return false;
        fetch();
        return (table != null && findEntry(obj) >= 0);
    }

    /**
     * Returns an iterator for this OSSmallSet.
     * 
     * @return an iterator for this OSSmallSet (elements of type E)
     */
    public Iterator<E> iterator() {
        return new SmallSetIterator<E>();
    }

    /**
     * Add the specified element to this set if it is not already
     * present.
     * 
     * @param obj The element to be added to this set.
     * @return <tt>true</tt> if the element was added.
     */
    public boolean add(E obj) {
        if (obj == null)
            Utilities.throwNullArgumentException("OSSmallSet", "add", "obj");
        if (obj == this) {
            throw new IllegalArgumentException(
                    "OSSmallSet: Set may not contain itself");
        }

        fetch();

        if (table == null)
            allocateLazyTable();

        // See whether we can find/store 'obj' w/o growing

        int idx = findEntry(obj);
        // Duplicates are detected before any growth, so adding an element already present never
        // resizes.
        if (idx >= 0) {
            return false;
        } // found

        // Not found; grow the collection if needed, and find insert point

        if (needsToGrow()) {
            // The slot found before growing belongs to the old table, so the element is looked up
            // again in the new one.
            grow();
            idx = findEntry(obj);
            if (idx >= 0)
                throw new FatalInternalException(
                        "Unfound obj mysteriously found after growing the OSSmallSet");
        }

        // At this point, idx < 0 indicates an empty slot.

        int where = -idx - 1;
        // The set is marked dirty before the slot is written and the count raised.
        dirty();
        nEntries++;
        modificationTick++;
        table[where] = obj;
        return true; // added
    }

    /**
     * Removes an entry from this set.
     * 
     * @param obj entry to be removed from this set.
     * @return <tt>true</tt> if this set contained the specified
     *         element.
     */
    public boolean remove(Object obj) {
        if (obj == null)
            Utilities.throwNullArgumentException("OSSmallSet", "remove", "obj");
        fetch();
        if (table == null)
            return false;
        int idx = findEntry(obj);
        if (idx < 0)
            return false;
        // Raising the tick makes open iterators fail on their next call.
        modificationTick++;
        removeFromSlot(idx);
        return true;
    }

    /**
     * Removes all elements from this set.
     */
    public void clear() {
        fetch();
        if (table == null)
            return;
        dirty();
        // The table is a separate stored object, destroyed here when the set is persistent. The
        // set then returns to the default lazy length of 5.
        if (ObjectStore.isPersistent(this))
            ObjectStore.destroy(table);
        table = null;
        nEntries = -recommendedSize(3);
        modificationTick++;
    }

    /**
     * Remove all entries from this set that reference objects which
     * have since been destroyed.
     */
    public void clearDestroyed() {
        fetch();
        if (table == null)
            return;
        boolean rehash = false;
        for (int slot = 0, bound = table.length; slot < bound; slot++) {
            // Slots are nulled in place, which breaks probe chains, so a full reorg follows
            // instead of per-slot compaction. The tick is raised once, however many entries go.
            if (ObjectStore.isDestroyed(table[slot])) {
                if (!rehash)
                    modificationTick++;
                rehash = true;
                dirty();
                nEntries--;
                table[slot] = null;
            }
        }
        // The reorg sizes the table for the remaining count.
        if (rehash)
            reorg(recommendedSize(size()));
    }

    /**
     * Rehashes this set into a table sized for its current number of
     * elements.
     * <p>
     * This method takes time proportional to the current capacity of
     * the set. Because this set maintains an open-address hash
     * table, a rehash may be profitable after a large number of uses
     * of iterator.remove() or set.remove().
     */
    public void rehash() {
        fetch();
        reorg(recommendedSize(size()));
    }

    /**
     * Adjusts the capacity of this set.
     * 
     * @param newCapacity desired capacity of this set. Must be non-negative
     * @throws IllegalArgumentException if newCapacity is negative.
     */
    public void resize(int newCapacity) {
        if (newCapacity < 0)
            throw new IllegalArgumentException("negative newCapicity");
        fetch();
        int sz = recommendedSize(Math.max(newCapacity, size()));
        // Reorg only when the recommended length is below two thirds or above three halves of the
        // current one. Example: with 13 slots the bounds are 8 and 19, so resize(10), which
        // recommends 13, leaves the table alone. An unallocated table has 0 slots, so any request
        // allocates it.
        if (sz < (2 * nSlots()) / 3 || sz > (3 * nSlots()) / 2) // Reorg rarely!
            reorg(sz);
    }

    int getTick() {
        // The set is fetched before its tick is read.
        ObjectStore.fetch(this);
        return modificationTick;
    }

    protected class SmallSetIterator<E> implements Iterator<E> {

        /**
         * Both start at -1, so the first hasNext scans from slot 0.
         */
        protected int currSlot = -1;
        protected int nextSlot = currSlot;
        protected boolean currentRemoved = false;
        private int modificationTick;

        SmallSetIterator() {
            this.modificationTick = OSSmallSet.this.getTick();
        }

        public boolean hasNext() {
            checkStale();
            OSSmallSet.this.fetch();
            if (table == null)
                return false;
            int sz = table.length;
            // nextSlot differs from currSlot only while a found element waits for next(), so
            // repeated hasNext calls do not skip ahead. After a removal, currSlot itself is
            // scanned again, since compaction may have moved a later entry into it.
            if (nextSlot == currSlot) {
                if (!currentRemoved)
                    nextSlot++;
                while (nextSlot < sz && table[nextSlot] == null)
                    nextSlot++;
            }
            return nextSlot < sz;
        }

        public E next() {
            checkStale();
            @SuppressWarnings("unused")
            Object result = null;
            if (!hasNext())
                throw new NoSuchElementException(
                        "OSSmallSet.Iterator has no next");
            else {
                currSlot = nextSlot;
                currentRemoved = false;
            }

            return (E) table[currSlot];
        }

        public void remove() {
            checkStale();
            OSSmallSet.this.fetch();
            // Rejected before any next(), on a slot emptied since, or on a second remove of the
            // same element.
            if (currSlot < 0 || table[currSlot] == null || currentRemoved)
                throw new IllegalStateException("OSSmallSet.Iterator");
            else {
                // Removing through the iterator does not raise modificationTick, so this iterator
                // stays valid. A hasNext() since next() may have moved nextSlot on; the scan must
                // restart at currSlot, which compaction may refill.
                removeFromSlot(currSlot);
                currentRemoved = true;
                nextSlot = currSlot;
            }
        }

        private void checkStale() {
            if (this.modificationTick != OSSmallSet.this.getTick())
                throw new ConcurrentModificationException(
                        "OSSmallSet modified while iterating");
        }

    }

}
