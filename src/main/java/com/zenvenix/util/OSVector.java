package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/// <summary>
/// The OSVector class is a persistent dynamic array.
/// The elements are kept in buckets (OSVectorEntry objects) of
/// <b>entryTableSize</b> elements each; <b>elementEntryData</b> holds
/// the buckets. When more room is needed, the number of buckets grows
/// by at least <b>bucketIncrement</b>.
/// <p>
/// <b>Lazy Allocations</b><br>
/// A lazily allocated vector creates no buckets until an element is
/// added; until then <b>elementCount</b> holds the negated number of
/// buckets to create. The default is set with setLazyAllocationDefault
/// and read with getLazyAllocationDefault; the OSVector(int,int,boolean)
/// constructor takes the flag directly.
/// <p>
/// <b>Performance Note:</b> OSVector does not dirty itself
/// on read operations; only methods that modify the vector dirty it.
/// </summary>
public class OSVector<E>
    implements Collection<E>, IPersistent, IPersistentHooks, Cloneable, Serializable {

    static final long serialVersionUID = 2271938799889113703L;
    private int ODITheHashCode; // See hashCode()
    private transient ObjectReference ref;
    public transient byte objectState = 0;

    /// <summary>
    /// The array of buckets into which the components of
    /// the vector are stored.
    /// </summary>
    private OSVectorEntry elementEntryData[];

    /// <summary>
    /// The number of valid components in the vector
    /// </summary>
    protected int elementCount;

    /// <summary>
    /// The amount by which the capacity of the vector is
    /// expanded when its size grows.
    ///
    /// Values correspond to number of entries allocated when expanding.
    /// The number of elements is the bucketIncrement times the
    /// entryTableSize.
    /// </summary>
    int bucketIncrement;
    int entryTableSize; // Number of elements per bucket

    /// <summary>
    /// Controls the default behavior when creating OSVector
    /// objects. If set to true, the default behavior of OSVector
    /// construction is to allocate items on a "as needed" basis.
    /// </summary>
    private static boolean lazyAllocationDefault = false;

    /// <summary>
    /// Boundaries for entries
    /// </summary>
    final static int TINY_ENTRY_TABLE_SIZE   =   8;
    final static int SMALL_ENTRY_TABLE_SIZE  =  32;
    final static int MEDIUM_ENTRY_TABLE_SIZE =  64;
    final static int LARGE_ENTRY_TABLE_SIZE  = 128;

    private static final ClassInfo OSVI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector"));

    /**
     * Field numbers 1 to 5 must match flushContents and the layout registered for OSVI. If they
     * drift apart, stored values load into the wrong members.
     */
    public void initializeContents(GenericObject go) {
        ODITheHashCode = go.getIntField(1, OSVI);
        elementEntryData = (OSVectorEntry[]) go.getArrayField(2, OSVI);
        elementCount = go.getIntField(3, OSVI);
        bucketIncrement = go.getIntField(4, OSVI);
        entryTableSize = go.getIntField(5, OSVI);
    }

    public void flushContents(GenericObject go) {
        go.setIntField(1, ODITheHashCode, OSVI);
        go.setArrayField(2, elementEntryData, OSVI);
        go.setIntField(3, elementCount, OSVI);
        go.setIntField(4, bucketIncrement, OSVI);
        go.setIntField(5, entryTableSize, OSVI);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        elementEntryData = null;
        elementCount = 0;
        bucketIncrement = 0;
        entryTableSize = 0;
    }

    public void postInitializeContents() {
    }
    public void preFlushContents() {
    }
    public void preClearContents() {
    }
    public void postPersisted() {
    }
    
    public final ObjectReference ODIgetRef()  {
        return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte newState) {
        objectState = newState;
    }

    // Fetch this object.
    private void fetch() {
        // A negative state means the fields are not loaded yet. Every read path calls this before
        // it touches elementCount or elementEntryData.
        if (objectState < 0) {
            ObjectManager.fetch(this);
        }
    }
    // Dirty this object.
    private void dirty() {
        // The store is told about a change only when bit 2 of the state is set. A transient vector
        // or a clone has state 0, so for them this does nothing.
        if ((objectState & 2) != 0) {
            ObjectManager.dirty(this);
        }
    }


  /// <summary>
  /// Custom Constructor
  /// </summary>
  public OSVector(int bucketIncrement1, int entryTableSize1)
  {
     this(bucketIncrement1, entryTableSize1, lazyAllocationDefault);
  }

  /// <summary>
  /// Figure out what size arrays to use based on the initial capacity.
  /// </summary>
  private int computeEntryTableSize(int startBucket)
  {
      // Picks the smallest bucket size that holds the requested capacity in one bucket. Zero and
      // negative requests give 8, and anything above 64 gives 128.
      if (startBucket <= TINY_ENTRY_TABLE_SIZE)
          return TINY_ENTRY_TABLE_SIZE;
      if (startBucket <= SMALL_ENTRY_TABLE_SIZE)
          return SMALL_ENTRY_TABLE_SIZE;
      if (startBucket <= MEDIUM_ENTRY_TABLE_SIZE)
          return MEDIUM_ENTRY_TABLE_SIZE;

      return LARGE_ENTRY_TABLE_SIZE;
  }


  /// <summary>
  /// Custom Constructor
  /// </summary>
  public OSVector(int bucketIncrement1, int entryTableSize1, boolean lazy1)
  {
     // Taken once from the identity hash and stored with the object, so the value stays the same
     // after the object is reloaded.
     this.ODITheHashCode = super.hashCode();
     // Sized from the initial capacity before it is clamped; values below 1 still map to 8. For
     // example, OSVector(100, 200) gives 128 slots per bucket, one initial bucket, and a
     // bucketIncrement of (199/128)+1 = 2.
     entryTableSize = computeEntryTableSize(bucketIncrement1);

    // Clamped so the ceiling division below yields at least one bucket. In the lazy branch,
    // elementCount then holds that bucket count negated.
    if (bucketIncrement1 < 1) {
        bucketIncrement1 = 1;
    }

    // Number of buckets needed for the initial capacity.
    int bucketLength = ((bucketIncrement1 - 1) / entryTableSize) + 1;

    // Compute the increment of buckets
    this.bucketIncrement = ((entryTableSize1 - 1) / entryTableSize) + 1;

    // If lazy, don't allocate the buckets
    if (lazy1) {
        // Don't allocate buckets yet, just note how many you will want.
        elementCount = -bucketLength;
    }
    else {
        allocateBuckets(bucketLength);
    }
  }

  /// <summary>
  /// Create and allocate the buckets where the data will be
  /// kept.
  ///
  /// Each bucket is an OSVectorEntry object.
  /// </summary>
  private void allocateBuckets(int bucketLength)
  {
    // Each bucket gets its own element array of entryTableSize slots, all null. The vector relies
    // on every slot at or past elementCount being null.
    elementEntryData = new OSVectorEntry[bucketLength];
    for (int i=0; i < bucketLength; i++) {
        elementEntryData[i] = new OSVectorEntry(entryTableSize);
    }

    // This overwrites the negated bucket count of the lazy state, so callers must read
    // -elementCount before calling.
    elementCount = 0;
  }

  /// <summary>
  /// Custom Constructor
  /// </summary>
  public OSVector(int initialCapacity)
  {
     // The initial capacity also serves as the growth amount. OSVector() means 10, which gives one
     // bucket of 32 slots that grows by one bucket.
     this(initialCapacity, initialCapacity);
  }
  public OSVector()
  {
     this(10);
  }    
    
    public OSVector(ClassInfo ci) {}
    protected OSVector(char c) {}

  /// <summary>
  /// Given the index of an element within the vector,
  /// determine the index of the entry that houses it.
  /// </summary>
  final int GetElementEntryIndex(int IndexIntoVector)
  {
     // With entryTableSize 32, index 70 is in bucket 2 at slot 6. Integer division truncates
     // toward zero, so -1 maps to bucket 0 and slot -1.
     return (IndexIntoVector / entryTableSize);
  }

  /// <summary>
  /// Given the index of an element within the vector,
  /// determine the index of the underlying array within the entry.
  /// </summary>
  final int GetElementDataIndex(int IndexIntoVector)
  {
     return (IndexIntoVector % entryTableSize);
  }

    /**
     * Fetches the bucket table and the given bucket, and returns
     * the bucket's element array.
     */
    private Object[] fetchTableAndBucket(int bucketIndex)
    {
        // ref is null for a transient vector, which makes no store calls. Otherwise the table is
        // fetched before it is indexed, and the entry before its elementData is read.
        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData);
            ObjectStore.fetch(this.elementEntryData[bucketIndex]);
            ObjectStore.fetch(this.elementEntryData[bucketIndex].elementData);
        }
        return this.elementEntryData[bucketIndex].elementData;
    }

    private Object[] fetchBucket(int bucketIndex)
    {
        // The caller must already have fetched the bucket table.
        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData[bucketIndex]);
            ObjectStore.fetch(this.elementEntryData[bucketIndex].elementData);
        }
        return this.elementEntryData[bucketIndex].elementData;
    }

    /**
     * Fetches the given bucket and dirties its element array.
     */
    private Object[] dirtyBucket(int bucketIndex)
    {
        // This marks only the element array. A change to the header also needs dirty().
        Object[] bucket1 = fetchTableAndBucket(bucketIndex);
        if (this.ref != null) {
            ObjectStore.dirty(bucket1);
        }
        return bucket1;
    }

  /*****************************************************************
   * ODI Specific Persistence Methods
   *****************************************************************/

  /// <summary>
  /// Destroy this object
  /// </summary>
  public synchronized void destroy()
  {
     ObjectStore.destroy(this);
  }

  /// <summary>
  /// Called to Destroy this object
  /// </summary>
  public void preDestroyPersistent(DestroyOptions odi1)
  {
     if (ref == null) return;  // Was transient.

     fetch();

     if (elementEntryData == null) return; // Was lazy and nothing ever added.

     // Each entry destroys its element array and then itself. The table is destroyed last because
     // the loop reads from it.
     ObjectStore.fetch(elementEntryData);
     for (int i=0; i < elementEntryData.length; i++) {
         elementEntryData[i].destroy(odi1);
     }
     // Destroy the bucket table itself.
     ObjectStore.destroy(elementEntryData,odi1);
  }



  /*****************************************************************
   * Methods from Vector
   *****************************************************************/

  /// <summary>
  /// Adds the specIfied component to the end of this vector,
  /// increasing its size by one.
  /// </summary>
  public synchronized void addElement(E valueIn)
  {
    // Dirty first so that the change to elementCount and to the bucket table is recorded.
    dirty();

    if (elementEntryData == null) {
        // Lazy allocation, create buckets for -elementCount buckets
        allocateBuckets(-elementCount);
    }
    else {
        // Increase number of buckets if necessary
        ensureCapacity(elementCount + 1);
    }

    // elementCount is the index of the new element; right after lazy allocation it is 0.
    int bucketIndex = GetElementEntryIndex(elementCount);
    int entryIndex = GetElementDataIndex(elementCount);
    Object[] bucket = dirtyBucket(bucketIndex);
    bucket[entryIndex] = valueIn;
    elementCount++;
  }

  /// <summary>
  /// Returns the current capacity of this vector
  /// </summary>
  public final synchronized int capacity()
  {
    fetch();

    // For the lazy state this is the planned capacity, e.g. -(-2) * 32 = 64.
    if (elementEntryData == null)
        return (-elementCount * entryTableSize);
    else
        return (elementEntryData.length * entryTableSize);
  }


  /// <summary>
  /// Tests if the specified object is a component in this vector
  /// </summary>
  public final boolean contains(Object elem)
  {
    return indexOf(elem, 0) >= 0;
  }

  /// <summary>
  /// Copies the components of this vector into the specified array.
  /// The array must be big enough to hold all the objects in this
  /// vector
  /// </summary>
  /// <param name="anArray">the array into which the components get copied</param>
  public final synchronized void copyInto(Object[] anArray)
  {
    fetch();

    if (elementEntryData == null) {
        // Lazy and nothing ever inserted.
        return;
    }

    if (anArray == null && elementCount > 0) {
        throw new NullPointerException("The anArray argument to OSVector.copyInto is null.");
    }

    if (this.ref != null) {
        ObjectStore.fetch(elementEntryData);
    }
    ObjectStore.dirty(anArray);

    // The inner loop advances i and stops mid-bucket at elementCount; the outer loop moves to the
    // next bucket.
    for (int i=0, bucketIndex=0; i < elementCount; bucketIndex++) {
        Object[] bucket = fetchBucket(bucketIndex);
        for (int d=0; d < entryTableSize && i < elementCount; d++,i++) {
            anArray[i] = bucket[d];
        }
    }
  }

  /// <summary>
  /// Returns the component at the specified index
  ///
  /// Throws an ArrayIndexOutOfBoundsException if the index
  /// is out of range
  /// </summary>
  /// <param name="index">an index into this vector</param>
  public final synchronized E elementAt(int index)
  {
    fetch();

    if (elementEntryData == null || index >= elementCount || index < 0) {
        throw new ArrayIndexOutOfBoundsException("elementAt(" + index + ")");
    }

    int bucketIndex = GetElementEntryIndex(index);
    int elementIndex = GetElementDataIndex(index);
    @SuppressWarnings("unchecked")
    E element = (E)fetchTableAndBucket(bucketIndex)[elementIndex];
    return element;
  }

  /// <summary>
  /// Returns the first component (the itm at index 0) of this vector
  ///
  /// Throws a NoSuchElementException if the vector is empty
  /// </summary>
  public final synchronized E firstElement()
  {
    fetch();

    // The negative counts of the lazy state also count as empty here.
    if (elementCount <= 0) {
        throw new NoSuchElementException();
    }

    @SuppressWarnings("unchecked")
    E element = (E)fetchTableAndBucket(0)[0];
    return element;
  }

  /// <summary>
  /// Increases the capacity of this vector, if necessary,
  /// to ensure that it can hold at least the number of components
  /// specIfied by the minimum capacity argument
  /// </summary>
  /// <param name="minCapacity">the desired minimum capacity</param>
  public final synchronized void ensureCapacity(int minCapacity)
  {
      // If less than the current capacity then we have nothing to do.
      if (minCapacity <= capacity()) {
          return;
      }

      // Reached only when growing, so callers that merely check the capacity leave the vector
      // clean.
      dirty();

      // Cover lazy allocation
      if (elementEntryData == null) {
          // The vector is lazy: only record how many buckets to create.
          entryTableSize = computeEntryTableSize(minCapacity);
          // No bucket exists yet, so the bucket size may still change. For example, minCapacity 40
          // gives 64 slots and elementCount -1, meaning one bucket to create later.
          elementCount = -(((minCapacity-1) / entryTableSize) + 1);
          return;
      }

      // Number of buckets needed for minCapacity.
      int requiredBucketLength = ((minCapacity-1) / entryTableSize) + 1;

      if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
      }
      OSVectorEntry[] oldData = elementEntryData;
      // Grows by at least bucketIncrement buckets, or more if minCapacity needs it. With 2 buckets
      // of 32, an increment of 1 and minCapacity 130, it gets (129/32)+1 = 5 buckets.
      int newEntryCount = elementEntryData.length + bucketIncrement;
      if (newEntryCount < requiredBucketLength) {
          newEntryCount = requiredBucketLength;
      }

      // Create a new array and copy the old elements to it.
      elementEntryData = new OSVectorEntry[newEntryCount];
      // Existing buckets are kept by reference. Only the table is replaced, so no element is
      // copied.
      System.arraycopy(oldData, 0, elementEntryData, 0, oldData.length);

      for (int i = oldData.length; i < newEntryCount; i++) {
          elementEntryData[i] = new OSVectorEntry(entryTableSize);
      }


      // Destroy the old bucket table, which is no longer referenced.
      ObjectStore.destroy(oldData);
  }

  /// <summary>
  /// Searches for the first occurence of the given argument,
  /// beginning the search at 0 index, testing for equality
  /// using the equals method
  ///
  /// Returns -1 if the object is not found
  /// </summary>
  public final int indexOf(Object elem)
  {
    return indexOf(elem, 0);
  }

  /// <summary>
  /// Searches for the first occurence of the given argument,
  /// beginning the search at index, testing for equality
  /// using the equals method
  ///
  /// Returns -1 if the object is not found
  /// </summary>
  /// <param name="elem">an object</param>
  /// <param name="index">the index to start searching from</param>
  public final synchronized int indexOf(Object elem, int index)
  {
    fetch();

    if (elementEntryData == null) {
        // Lazy allocation, nothing yet, never.
        if (index != 0)
            throw new IndexOutOfBoundsException("indexOf(" + index + ")");
        return -1;
    }

    // index == elementCount is accepted and finds nothing. It returns before elementCount-1 is
    // used, so an empty vector never reaches the loop.
    if (index < 0 || index > elementCount) {
        throw new IndexOutOfBoundsException("indexOf(" + index + ")");
    }

    if (index == elementCount) {
        return -1;
    }

    if (elem != null) {
        // The argument, and each non-null element below, is fetched before equals runs, so equals
        // sees loaded fields.
        ObjectStore.fetch(elem);
    }

    int bucketIndex = GetElementEntryIndex(index);
    int elementIndex = GetElementDataIndex(index);
    // Last entry may not be full.  Need to recompute.
    int lastBucketIndex = GetElementEntryIndex(elementCount-1);

    if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
    }

    // For example, elementCount 70, entryTableSize 32 and start 40 scan bucket 1 from slot 8 to
    // 31, then bucket 2 from slot 0 through 69%32 = 5.
    int e = elementIndex;
    // Optimize inner loop, computing last array index differently for the last bucket.
    int max = entryTableSize;
    for (int b = bucketIndex; b <= lastBucketIndex; b++) {
        Object[] bucket = fetchBucket(b);
        if (b == lastBucketIndex)
            max = GetElementDataIndex(elementCount-1)+1;
        for (int i = e; i < max; i++) {
            if (bucket[i] != null) ObjectStore.fetch(bucket[i]);
            // A null argument matches only null slots. Otherwise elem.equals decides, with elem as
            // the receiver.
            if ((elem == null && bucket[i] == null) || (elem != null && elem.equals(bucket[i])))
                return i + (b*entryTableSize);
        }
        // Next time through, we start at 0 index.
        e = 0;
    }
    return -1;
  }

    /// <summary>
    /// Returns the index of the last occurrence of the specIfied object
    /// in this vector, searching backwards from the end of the vector
    ///
    /// @param elem an object
    /// Returns the index of the last occurrence of the specIfied object
    ///  in this vector, or -1 if the object is not found
    /// </summary>
    public final synchronized int lastIndexOf(Object elem)
    {
      fetch();

      // A lazy vector accepts only 0 as the start index, so 0 is passed instead of the negative
      // count.
      int searchIndex = (elementEntryData == null ? 0 : elementCount);
      return lastIndexOf(elem, searchIndex);
    }

    /// <summary>
    /// Searches for the last occurrence of the given argument,
    /// beginning the search at the index specIfied,
    /// testing for equality using the equals method
    ///
    /// @param elem an object
    /// @param index the index to start searching backwards from
    /// @return the index of the last occurrence of the specIfied object,
    ///  or -1 if the object is not found
    ///
    /// Throws an IndexOutOfBoundsException if the index is out of range
    /// </summary>
    public final synchronized int lastIndexOf(Object elem, int index)
    {
      fetch();

      if (elementEntryData == null) {
          // Lazy allocation, nothing yet, never.
          if (index != 0)
              throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");
          return -1;
      }

      if (index < 0 || index > elementCount) {
          throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");
      }

      if (elem != null) {
          ObjectStore.fetch(elem);
      }


      // The index is exclusive on entry and from here is the last position examined. An index of 0
      // becomes -1, and the loop below is skipped.
      index--;

      int b = GetElementEntryIndex(index);
      int loDataIndex = GetElementDataIndex(index);

      if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
      }

      while (index >= 0) {
          Object[] bucket = fetchBucket(b);
          for (int i= loDataIndex; i >= 0; i--) {
              if (bucket[i] != null) ObjectStore.fetch(bucket[i]);
              if ((elem == null && bucket[i] == null) || (elem != null && elem.equals(bucket[i])))
                  return i + (b*entryTableSize);
          }
          // Did part or all of bucket
          index -= (loDataIndex + 1);
          // After the first bucket, whole buckets are scanned from the top. From start 70 with 32
          // slots, it checks slots 5 to 0 of bucket 2, then index becomes 69-6 = 63 and it checks
          // slots 31 to 0 of bucket 1.
          loDataIndex = entryTableSize-1;
          b--;
      }
      return -1;
    }

  /// <summary>
  /// Returns the last component of the vector, that is, the component at
  /// index ((size() - 1))
  ///
  /// Throws a NoSuchElementException if the vector is empty
  /// </summary>
  public final synchronized E lastElement()
  {
    fetch();

    if (elementEntryData == null || elementCount == 0) {
        throw new NoSuchElementException();
    }

    int bIndex = GetElementEntryIndex(elementCount-1);
    int eIndex = GetElementDataIndex(elementCount-1);

    @SuppressWarnings("unchecked")
    E element = (E)fetchTableAndBucket(bIndex)[eIndex];
    return element;
  }

  /// <summary>
  /// Sets the size of this vector
  ///
  /// If the new size is greater than the current size, new null items
  /// are added to the end of the vector
  ///
  /// If the new size is less than the current size, all components
  /// beyond the new size fall off the end of the vector
  /// </summary>
  /// <param name="newSize">the new size of this vector</param>
  public synchronized void setSize(int newSize)
  {
    dirty();

    // After this elementCount is 0, so a lazy vector is resized as an empty one.
    if (elementEntryData == null) {
        // Allocate the buckets noted for lazy allocation
        allocateBuckets(-elementCount);
    }

    // Growing relies on the slots past elementCount already being null, so the new positions read
    // as null without being written.
    if (newSize > elementCount) {
        ensureCapacity(newSize);
    } else {
        // Shrinking, or keeping the same size, nulls every slot from newSize to the end of the
        // last used bucket. That keeps the null rule and drops references to removed elements. For
        // example, 70 down to 40 with 32 slots clears bucket 1 from slot 8, then all of bucket 2.
        int bIndex = GetElementEntryIndex(newSize);
        int eIndex = GetElementDataIndex(newSize);
        int end = GetElementEntryIndex(elementCount-1);

        if (this.ref != null) {
            ObjectStore.fetch(this.elementEntryData);
        }
        for (int b = bIndex; b <= end; b++) {
            Object[] bucket = dirtyBucket(b);
            for (int e = eIndex; e < entryTableSize; e++) {
                bucket[e] = null;
            }
            // For each entry after first
            eIndex = 0;
        }  
    }
    
    elementCount = newSize;
  }

  /// <summary>
  /// Returns the number of components in this vector
  /// </summary>
  public final int size()
  {
    fetch();

    // The lazy state keeps a negative count in elementCount, so it is reported as 0.
    return (elementEntryData == null) ? 0 : elementCount;
  }

  /// <summary>
  /// Tests if this vector has no components.
  /// </summary>
  public final boolean isEmpty()
  {

    fetch();

    // Also true in the lazy state, where elementCount is negative.
    return elementCount <= 0;
  }

  /// <summary>
  /// Trims the capacity of this vector to be the vector's current size
  ///
  /// If the capacity of this vector is larger than its current size,
  /// then the capacity is changed to equal the size
  ///
  /// An application can use this operation to minimize the storage of a vector
  /// </summary>
  public final synchronized void trimToSize()
  {

        // Determine length of entries currently in use.
        int newBucketLength = ((size()-1) / entryTableSize) + 1;

        // The bucket count above is at least 1 even for an empty vector, because -1/entryTableSize
        // truncates to 0. A lazy vector is reduced to one planned bucket of 8 slots.
        if (elementEntryData == null) {
            // Lazy with nothing inserted or removed ever.
            dirty();
            elementCount = -1;
            entryTableSize = computeEntryTableSize(0);
            return;
        }

        if (newBucketLength < elementEntryData.length) {
            // Reduce the number of entries we are using.
            dirty();

            // Create a new array for the bucket and copy the old elements to it.
            OSVectorEntry[] newBucket = new OSVectorEntry[newBucketLength];

            // Force access to old data
            if (this.ref != null) {
                ObjectStore.fetch(this.elementEntryData);
            }
            // Copy references
            System.arraycopy(elementEntryData, 0, newBucket, 0, newBucketLength);

            // Destroy extra buckets
            for (int i=newBucketLength; i < elementEntryData.length; i++) {
                // Buckets past the kept ones hold only nulls, so destroying them loses no element.
                // The old table is destroyed after the loop has read from it.
                elementEntryData[i].destroy();
            }
            ObjectStore.destroy(elementEntryData);

            // Set bucket to newly sized bucket.
            this.elementEntryData = newBucket;
        }
    }

    public final synchronized Enumeration<E> elements() {
        return new OSVectorIterator<E>(this);
    }

    /// <summary>
    /// Sets the component at the specified index of this
    /// vector to be the specified object
    ///
    /// Throws an IndexOutOfBoundsException if the index is out of range
    /// </summary>
    /// <param name="obj">what the component is to be set to</param>
    /// <param name="index">the specified index</param>
    public synchronized void setElementAt(E obj, int index)
    {
    fetch();

    if (elementEntryData == null || index >= elementCount || index < 0) {
        throw new IndexOutOfBoundsException("setElementAt(" + index + ")");
    }
    if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
    }
    dirtyBucket(GetElementEntryIndex(index))[GetElementDataIndex(index)] = obj;
  }

  /// <summary>
  /// Deletes the component at the specified index of this vector
  ///
  /// Shifts any subsequent components to the left (subtracts one from
  /// their indices)
  ///
  /// Throws an IndexOutOfBoundsException if the index is out of range
  /// </summary>
  /// <param name="index">the index of the object to delete</param>
  public synchronized void removeElementAt(int index)
  {
    fetch();

    if (elementEntryData == null || index >= elementCount || index < 0) {
        throw new IndexOutOfBoundsException("removeElementAt(" + index + ")");
    }

    // Dirty the header.
    dirty();

    // This is one past the last used bucket.
    int endBucketIndex = GetElementEntryIndex(elementCount-1) + 1;

    if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
    }
    int bucketIndex = GetElementEntryIndex(index);
    int e = GetElementDataIndex(index);
    // Shifts everything left by one across buckets. With 8 slots, removing index 3 of 10 moves
    // bucket 0 slots 4-7 to 3-6, bucket 1 slot 0 into bucket 0 slot 7, and bucket 1 slots 1-7 to
    // 0-6.
    for (int b=bucketIndex; b < endBucketIndex; b++) {
        Object[] bucket = dirtyBucket(b);
        if (b != bucketIndex) {
            // Bucket b-1 was dirtied on the previous pass, so this write is recorded.
            elementEntryData[b-1].elementData[entryTableSize-1] = bucket[0];
        }
        int numToCopy = (entryTableSize - e) - 1;
        if (numToCopy > 0) {
            System.arraycopy(bucket, e+1, bucket, e, numToCopy);   
        }
        e = 0;
    }
    // The last slot of the last used bucket is nulled so that slots past elementCount stay null.
    elementEntryData[endBucketIndex-1].elementData[entryTableSize-1] = null;
    elementCount--;
  }

    /// <summary>
    /// Inserts the specIfied object as a component in this vector
    /// at the specified index
    ///
    /// Shifts the components that were previously at index and higher up
    /// (adds one to their indices)
    ///
    /// Throws an IndexOutOfBoundsException if the index is out of range
    /// </summary>
    /// <param name="obj">what the component is to be set to</param>
    /// <param name="index">the specified index</param>
    public synchronized void insertElementAt(E obj, int index)
    {
    fetch();

    if (elementEntryData == null) {
        // Cover the lazy bucket case: dirty the header and allocate
        // the buckets.  Resets the element count.
        dirty();
        allocateBuckets(-elementCount);
    }
    
    // Bounds are checked after lazy allocation has reset the count, so a lazy vector accepts only
    // index 0.
    if (index > elementCount || index < 0) {
        throw new IndexOutOfBoundsException("insertElementAt(" + index + ")");
    }

    // Dirty the header.
    dirty();

    // startOfLastSpace below counts the used slots in the bucket that will hold the new last
    // element. It is read before ensureCapacity may add that bucket.
    int bucketIndex = GetElementEntryIndex(index);
    int b = GetElementDataIndex(index);
    // Number of elements in use in the last bucket.
    int startOfLastSpace = GetElementDataIndex(elementCount);

    // Will resize or nothing if capacity is adequate.
    ensureCapacity(elementCount+1);

    if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
    }
    int elementIndexLimit;
    // Works from the last bucket back to the insertion bucket, so each move lands in space that is
    // already free. With 8 slots, 8 elements and index 2, bucket 1 is new and nothing shifts in
    // it. Then bucket 0 slot 7 moves to bucket 1 slot 0, and slots 2-6 move to 3-7.
    int lastIndex = GetElementEntryIndex(elementCount);
    int startAtElement = 0;
    for (int bindex=lastIndex; bindex >= bucketIndex; bindex--) {
        Object[] bucket = dirtyBucket(bindex);
        if (bindex != lastIndex) {
            // Move this bucket's last element into slot 0 of the
            // following bucket.
           elementEntryData[bindex+1].elementData[0] = bucket[entryTableSize-1];
        }

        // Full buckets before the last one shift entryTableSize-1 elements. The last bucket shifts
        // only its used slots.
        elementIndexLimit = startOfLastSpace;

        if (bindex == bucketIndex) {
            // In the insertion bucket, only the elements from the
            // insertion point on are shifted.
            elementIndexLimit -= b;
            startAtElement = b; 
        }
        // Shift the elements from startAtElement up by one.
        if (elementIndexLimit > 0) {
            System.arraycopy(bucket, startAtElement, bucket, startAtElement+1, elementIndexLimit);
        }
        startOfLastSpace = entryTableSize-1;
    }

    // After the shifts, the slot at the insertion point is free.
    elementEntryData[bucketIndex].elementData[b] = obj;
    elementCount++;
  }

  /// <summary>
  /// Removes the first (lowest-indexed) occurrence of the argument
  /// from this vector
  /// </summary>
  /// <param name="obj">the component to be removed</param>
  /// <returns>true if the component was found and removed</returns>
  public final synchronized boolean removeElement(Object obj)
  {
    int index = indexOf(obj);
    if (index >= 0) {        
        removeElementAt(index);
        return true;          
    }  
    return false;    
  }

  /// <summary>
  /// Removes all components from this vector and sets its
  /// size to zero
  /// </summary>
  public synchronized void removeAllElements()
  {
    dirty();

    // Only happens if lazy
    if (elementEntryData == null) {
        return;
    }

    // Starting at the 0th entry, and for each valid element set all the
    // values for that entry to null.
    if (this.ref != null) {
        ObjectStore.fetch(this.elementEntryData);
    }
    // Clears every slot of each used bucket. With elementCount 0 this is bucket 0, which holds
    // only nulls.
    int lastEntryIndex = GetElementEntryIndex(elementCount-1);
    for (int bIndex = 0; bIndex <= lastEntryIndex; bIndex++) {
        Object[] bucket = dirtyBucket(bIndex);
        for (int i = 0; i < entryTableSize; i++) {
            bucket[i] = null;
        }
    }

    elementCount = 0;
  }

    /// <summary>
    /// Returns the hash code assigned at construction (or clone),
    /// so it does not change with the contents of the vector.
    /// </summary>
    @Override
    public int hashCode()
    {
        // Without a session the fetch fails; the stored hash code is
        // still returned when com.zenvenix.debugHashCodes is set.
        try {
            fetch();
        } catch (NoSessionException e) {
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
                throw e;
            }
        }
        return ODITheHashCode;
    }

    /**
     * Creates a shallow copy.
     *
     * The copy gets its own hash code and is transient.
     */
    public synchronized Object clone() {
    fetch();
    OSVector<?> tmp = null;
    try {
      // super.clone copies every field, including ref and objectState, so both are reset below to
      // make the copy transient.
      tmp = (OSVector<?>)super.clone();

      // Give the clone its own hash code.
      tmp.recomputeHashCode();

      // Now clear its identity (oref and session has been copied)
      tmp.ODIsetRef(null);
      tmp.ODIsetState((byte) 0);

      // Now clear the table so a new one can be built
      if (elementEntryData == null) {
          return tmp;
      }

      if (this.ref != null) {
          ObjectStore.fetch(this.elementEntryData);
      }

      // Each bucket is cloned so the copy has its own element arrays; the elements themselves are
      // shared. A lazy original returned above, and its copy keeps the same planned bucket count.
      tmp.elementEntryData = new OSVectorEntry[this.elementEntryData.length];
      for (int i=0; i < elementEntryData.length; i++) {
              tmp.elementEntryData[i] = (OSVectorEntry) this.elementEntryData[i].clone();
      }
      }
      catch(CloneNotSupportedException e) {
           throw new FatalInternalException("Attempt to clone OSVector failed");
      }
      return tmp;
    }

    /**
     * Returns the string version of the object.
     * Format is:
     * "["+(obj != null ? obj.toString() : "(null)") + "]"
     * each element is separated by a comma.
     */
    public final synchronized String toString() {

    StringBuffer buff = new StringBuffer();

    fetch();
    Object obj;
    buff.append("[");
    for (int i = 0; i < elementCount; i++) {
        if (i > 0) buff.append(", ");
        // Each call goes through elementAt and refetches the bucket. In the lazy state the count
        // is negative, so the loop does not run.
        obj = elementAt(i);
        if (obj == null)
            buff.append("(null)");
        else {
            ObjectStore.fetch(obj);
            buff.append(obj.toString());
        }
    }
    buff.append("]");
    return buff.toString();
  }

    // Used by clone to give the copy its own hash code.
    private void recomputeHashCode() {
        this.ODITheHashCode = super.hashCode();
    }

    /// <summary>
    /// Sets the default lazy allocation property
    /// for all subsequently constructed instances.
    /// </summary>
    public static void setLazyAllocationDefault(boolean value)
    {
        lazyAllocationDefault = value;
    }

    /// <summary>
    /// Gets the specified default lazy allocation property
    /// for new <b>instances</b> of OSVector.
    /// </summary>
    public static boolean getLazyAllocationDefault()
    {
        return lazyAllocationDefault;
    }

    /**
     * Get whether this object is lazy.
     */
    public boolean isLazy() {
        return (elementEntryData == null);
    }

    public synchronized Iterator<E> iterator() {
        return new OSVectorIterator<E>(this);
    }

    public synchronized Object[] toArray() {
        Object[] array = new Object[size()];
        copyInto(array);
        return array;
    }

    public <T> T[] toArray(T[] array) {
        int size = size();
        // A new array is made only when the given one is too short. Otherwise the caller's array
        // is filled, and the slot after the last element is set to null.
        if (array.length < size) {
            array = (T[])Array.newInstance(array.getClass().getComponentType(), size);
        }
        Iterator it = iterator();
        for (int i = 0; i < size; ++i) {
            array[i] = (T)it.next();
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public boolean add(E element) {
        addElement(element);
        return true;
    }

    public boolean remove(Object element) {
        return removeElement(element);
    }

    public synchronized boolean containsAll(Collection<?> coll) {
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            if (!contains(it.next()))
                return false;
        }
        return true;
    }

    public synchronized boolean addAll(Collection<? extends E> coll) {
        // An empty collection returns false without touching the vector.
        if (coll.size() == 0)
            return false;
        Iterator<? extends E> it = coll.iterator();
        while (it.hasNext()) {
            add(it.next());
        }
        return true;
    }

    public synchronized boolean removeAll(Collection<?> coll) {
        boolean changed = false;
        Iterator it = coll.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            // Removes every occurrence of each element of coll, from the last one down.
            for (int i = lastIndexOf(element); i != -1; i = lastIndexOf(element)) {
                changed = true;
                removeElementAt(i);
            }
        }
        return changed;
    }

    public synchronized boolean retainAll(Collection<?> coll) {
        boolean changed = false;
        Iterator it = iterator();
        while (it.hasNext()) {
            if (!coll.contains(it.next())) {
                changed = true;
                it.remove();
            }
        }
        return changed;
    }

    public void clear() {
        removeAllElements();
    }

    public E get(int index) {
        return elementAt(index);
    }

    public synchronized E set(int index, E element) {
        // The old value is read first because setElementAt overwrites it.
        Object tmp = elementAt(index);
        setElementAt(element, index);
        return (E)tmp;
    }

    public void add(int index, E element) {
        insertElementAt(element, index);
    }

    public synchronized E remove(int index) {
        Object tmp = elementAt(index);
        removeElementAt(index);
        return (E)tmp;
    }

    public synchronized void removeRange(int fromIndex, int toIndex) {
        // An empty range (fromIndex == toIndex, up to the size) removes nothing.
        if (fromIndex < 0 || fromIndex > size() || toIndex > size() || toIndex < fromIndex) {
            throw new IndexOutOfBoundsException("removeRange(" + fromIndex + "," + toIndex + ")");
        }
        for (int i = fromIndex; i < toIndex; ++i) {
            // Always removes at fromIndex, because each removal shifts the next element into that
            // position.
            removeElementAt(fromIndex);
        }
    }

    public synchronized boolean addAll(int index, Collection<? extends E> coll) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("addAll(" + index + ",...)");
        }
        if (coll.size() == 0)
            return false;
        Iterator<? extends E> it = coll.iterator();
        while (it.hasNext()) {
            // Incrementing index keeps the inserted elements in the collection's iteration order.
            insertElementAt(it.next(), index++);
        }
        return true;
    }

    public List<E> subList(int fromIndex, int toIndex) {
        return new SubList<E>(this, fromIndex, toIndex);
    }

    public synchronized ListIterator<E> listIterator() {
        return new OSVectorIterator<E>(this);
    }

    public synchronized ListIterator<E> listIterator(int index) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("listIterator(" + index + ")");
        }
        return new OSVectorIterator<E>(this, index);
    }
}
