package com.galletro.dataxtend.ostore;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Database;
import com.galletro.dataxtend.ostore.imp.EntityExtentManager;
import com.galletro.dataxtend.ostore.imp.PersistentExtent;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides a read-only set view of the entity instances of a
 * class, backed by the persistent extent of its top level class. Operations
 * that modify the set are not supported.
 *
 * @param <E> The type of the class.
 */
public class EntityExtent<E> implements Set<E>
{

  private PersistentExtent persistentExtent;
  private Database db;
  private Class<E> theClass;
  /**
   * When theClass is the same Class object as topClass, methods delegate straight to the extent;
   * otherwise every element is filtered with isInstance, which makes size, isEmpty and toArray
   * walk the whole extent.
   */
  private Class topClass;

  /**
   * Constructor.
   *
   * @param persistentExtent The persistent extent of the top level class.
   * @param topClass The top level class of the extent.
   * @param theClass The class whose instances this set contains.
   */
  public EntityExtent(PersistentExtent persistentExtent, Class topClass, Class<E> theClass)
  {
    if (persistentExtent == null) {
      throw new IllegalArgumentException("The PersistentExtent instance can not be null");
    }
    if (theClass == null) {
      throw new IllegalArgumentException("The Class theClass instance can not be null");
    }
    this.persistentExtent = persistentExtent;
    // The database is captured once so a stale extent can later be fetched again through it.
    db = (Database) com.zenvenix.Database.of(this.persistentExtent);
    this.topClass = topClass;
    this.theClass = theClass;
  }

  /**
   * Static method to find an instance based on the primary key.
   *
   * @param <T> The type of the class.
   * @param db The database to use.
   * @param theClass The class type to find.
   * @param primKey The key used to find the instance.
   * @return Returns an instance of type T or null if it was not found.
   */
  public static <T> T getEntity(com.zenvenix.Database db, Class<T> theClass, Object primKey)
  {
    Database database = (Database) db;
    EntityExtentManager manager = database.getEntityExtentManager(false);
    T entityInstance = null;

    // With no manager the result is null rather than an exception.
    if (manager != null) {
      entityInstance = manager.find(theClass, primKey);
    }

    return entityInstance;
  }

  /**
   * Static method to get a Collection of instances belonging to the
   * specified class.
   * 
   * Note that this collection does not implement the remove
   * operation.
   * 
   * @param <T> The type of class
   * @param db Database to get the extent from.
   * @param theClass The class.
   * @return The extent or null if one could not be found.
   */
  public static <T> EntityExtent<T> getExtent(com.zenvenix.Database db, Class<T> theClass)
  {
    Database database = (Database) db;
    EntityExtentManager manager = database.getEntityExtentManager(false);
    EntityExtent<T> entityExtent = null;

    // With no manager the result is null rather than an exception.
    if (manager != null) {
      entityExtent = manager.getTransientExtent(theClass);
    }

    return entityExtent;
  }

  // Return the PersistentExtent, fetching it again if it is null,
  // stale, or we can tell it is no longer persistent.
  private synchronized PersistentExtent getPersistentExtent()
  {
    // Synchronized so the staleness check and the replacement of the field happen as one step for
    // each caller.
    if (isStale(persistentExtent)) {
      persistentExtent = db.getEntityExtentManager(false).getPersistentExtent(topClass);
    }
    return persistentExtent;
  }

  private boolean isStale(Object persistentExtent)
  {
    return (persistentExtent == null ||
        ObjectStore.isStale(persistentExtent) ||
        !ObjectStore.isPersistent(persistentExtent));
  }

  /**
   * Get the entity that has the primary key indicated.
   *
   * @param key The primary key.
   * @return The entity found with the specified key or null if not found
   */
  public E get(Object key)
  {
    Object object = getPersistentExtent().getPrimaryIndex().get(key);
    // The primary index covers every class in the top level extent, so a key belonging to another
    // subclass must read as not found.
    if (theClass != topClass && !theClass.isInstance(object)) {
      object = null;
    }
    return (E) object;
  }

  /**
   * Unsupported operation
   * 
   * @param o N/A
   * @return N/A but an exception is thrown always.
   */
  @Override
  public boolean add(E o)
  {
    throw new UnsupportedOperationException("add method is not supported");
  }

  /**
   * Unsupported operation
   * 
   * @param c N/A
   * @return N/A but an exception is thrown always.
   */
  @Override
  public boolean addAll(java.util.Collection<? extends E> c)
  {
    throw new UnsupportedOperationException("addAll method is not supported");
  }

  /**
   * Unsupported operation
   * 
   * @param key N/A
   * @return N/A but an exception is thrown always.
   */
  @Override
  public boolean remove(Object key)
  {
    throw new UnsupportedOperationException("remove method is not supported");
  }

  /**
   * Unsupported operation
   * 
   * @param c N/A
   * @return N/A but an exception is thrown always.
   */
  @Override
  public boolean removeAll(java.util.Collection<?> c)
  {
    throw new UnsupportedOperationException("removeAll method is not supported");
  }

  /**
   * Unsupported operation
   * 
   * @param c N/A
   * @return N/A but an exception is thrown always.
   */
  @Override
  public boolean retainAll(java.util.Collection<?> c)
  {
    throw new UnsupportedOperationException("retainAll method is not supported");
  }

  /**
   * Unsupported operation; an exception is thrown always.
   */
  @Override
  public void clear()
  {
    throw new UnsupportedOperationException("clear method is not supported");
  }

  /**
   * Returns true if this set contains the specified element.
   * 
   * @param object element whose presence in this set is to be tested.
   * @return <tt>true</tt> if this set contains the specified element.
   * @see java.util.Collection#contains
   */
  @Override
  public boolean contains(Object object)
  {
    // Objects of other types, and null, return false without touching the store.
    if (theClass != topClass && !theClass.isInstance(object)) {
      return false;
    }
    return getPersistentExtent().contains(object);
  }

  /**
   * Returns true if this collection contains all of the elements in the
   * specified collection.
   *
   * @param collection to be checked for containment in this collection.
   * @return true if this collection contains all of the elements in the
   * specified collection.
   * @see java.util.Collection#contains
   */
  @Override
  public boolean containsAll(java.util.Collection<?> collection)
  {
    // A single element of another type makes the answer false before the extent is queried.
    if (theClass != topClass) {
      for (Iterator i = collection.iterator(); i.hasNext();) {
        if (!theClass.isInstance(i.next())) {
          return false;
        }
      }
    }
    return getPersistentExtent().containsAll(collection);
  }

  /**
   * Compares the specified object with this set for equality. Returns true if
   * the specified object is also an EntityExtent whose underlying persistent
   * extent equals the persistent extent of this set.
   *
   * @param o Object to be compared for equality with this set.
   * @return true if the specified Object is equal to this set.
   */
  public boolean equals(Object o)
  {
    // Only the persistent extents are compared and theClass is ignored, so views of two subclasses
    // over one extent are equal.
    if (o != null && (o instanceof EntityExtent)) {
      EntityExtent entityExtent = (EntityExtent) o;
      return getPersistentExtent().equals(entityExtent.getPersistentExtent());
    }
    return false;
  }

  /**
   * Returns the hash code value for this set, which is the hash code of the
   * underlying persistent extent.
   *
   * @return the hash code value for this set.
   */
  public int hashCode()
  {
    // Uses the same value as equals, so equal views share a hash code.
    return getPersistentExtent().hashCode();
  }

  /**
   * Returns true if this set contains no elements.
   *
   * @return True if this set contains no elements.
   */
  public boolean isEmpty()
  {
    if (theClass == topClass) {
      return (getPersistentExtent().isEmpty());
    } else {
      // Returns at the first match; with no match the whole extent is scanned.
      for (Object item : getPersistentExtent()) {
        if (theClass.isInstance(item)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Returns the number of elements in this set.
   *
   * @return the number of elements in this set.
   * @see java.util.Set#size
   */
  public int size()
  {
    if (theClass == topClass) {
      return (getPersistentExtent().size());
    } else {
      int size = 0;
      // Counting a subclass view visits every element of the extent on each call.
      for (Object object : getPersistentExtent()) {
        if (theClass.isInstance(object)) {
          size++;
        }
      }
      return size;
    }
  }

  /**
   * Returns an array containing all of the elements in this set. Obeys the
   * general contract of the Collection.toArray method.
   *
   * @return an array containing all of the elements in this set.
   * @see java.util.Set#toArray
   */
  public Object[] toArray()
  {
    if (theClass == topClass) {
      return getPersistentExtent().toArray();
    } else {
      Vector<Object> matching = new Vector<Object>();
      for (Object item : getPersistentExtent()) {
        if (theClass.isInstance(item)) {
          matching.add(item);
        }
      }
      return matching.toArray();
    }

  }

  /**
   * Returns an array containing all of the elements in this set; the runtime
   * type of the returned array is that of the specified array.
   *
   * @param <T> The type of the generic set 
   * @param a the array into which the elements of this set are to be stored, if
   *          it is big enough; otherwise, a new array of the same runtime type is
   *          allocated for this purpose.
   * @return an array containing the elements of this set.
   * @see java.util.Set#toArray
   */
  public <T> T[] toArray(T[] a)
  {
    if (theClass == topClass) {
      return (T[]) getPersistentExtent().toArray(a);
    } else {
      int arrayIdx = 0;
      int size = 0;
      T[] given = a;
      for (Object item : getPersistentExtent()) {
        if (theClass.isInstance(item)) {
          if (arrayIdx >= a.length) {
            // size counts the non-matching items skipped so far
            int newSize = persistentExtent.size() - size;
            T[] newArray = (T[]) Array.newInstance(a.getClass().getComponentType(), newSize);
            // Only the filled prefix is copied; the new array is cut to the matches below.
            System.arraycopy(a, 0, newArray, 0, arrayIdx);
            a = newArray;
          }
          a[arrayIdx++] = (T) item;
        } else {
          size++;
        }
      }
      if (a != given) {
        a = Arrays.copyOf(a, arrayIdx);
      } else if (arrayIdx < a.length) {
        a[arrayIdx] = null;
      }
      return a;
    }
  }

  /**
   * Returns an iterator over the elements of this extent. The ordering of
   * elements returned is undefined, it is iterated over the top level class.
   *
   * @return an iterator over the collection.
   * @see java.util.Set#iterator
   */
  public Iterator<E> iterator()
  {
    // The iterator walks the extent as it is at the moment of this call.
    return new EntityExtentIterator(getPersistentExtent().iterator());
  }

  /**
   * Set iterator.
   */
  public class EntityExtentIterator<E> implements Iterator<E>
  {

    private Iterator iterator;
    /**
     * Holds a match found by hasNext but not yet returned; null means nothing is buffered, and
     * null elements never match isInstance.
     */
    private E nextResult;

    private EntityExtentIterator(Iterator iterator)
    {
      this.iterator = iterator;
      this.nextResult = null;
    }

    /**
     * Return true if the interation has more elements.
     * 
     * @return True if the interation has more elements.
     */
    @Override
    public boolean hasNext()
    {
      if (theClass == topClass) {
        return iterator.hasNext();
      } else {
        // A buffered match makes repeated hasNext calls return true without advancing the
        // underlying iterator.
        if (nextResult != null) {
          return true;
        } else {
          while (iterator.hasNext()) {
            Object object = iterator.next();
            if (theClass.isInstance(object)) {
              nextResult = (E) object;
              return true;
            }
          }
        }
        return false;
      }
    }

    /**
     * Return the next object.
     * 
     * @return The next object.
     * @throws NoSuchElementException
     *           If there are no more elements.
     */
    @Override
    public E next() throws NoSuchElementException
    {
      if (theClass == topClass) {
        return (E) iterator.next();
      } else {
        // When nothing is buffered, hasNext fills the buffer first, and the buffer is cleared
        // before the element is returned.
        if (nextResult != null || hasNext()) {
          Object object = nextResult;
          nextResult = null;
          return (E) object;
        } else {
          throw new NoSuchElementException();
        }
      }
    }

    /**
     * Remove is not supported.
     * 
     * @throws UnsupportedOperationException
     *           Always throws this exception, remove is not supported.
     */
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException("remove operation is not supported");
    }
  }
}
