/*
 * Presents a range of an OSVector as a List. Indexes from callers are shifted by offset before
 * they reach the backing vector, and every change is written through to it. The view keeps its own
 * size, which only its own methods update, so changes made to the vector by other code are not
 * reflected in it. Searches run on the backing vector and keep only hits inside [offset, offset +
 * size).
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** 
 * SubList provides a view onto an OSVector that can be used to remove objects from the OSVector
 * <p>
 * See {@link java.util.AbstractList#subList(int, int) subList} for more information.
 * 
 * 
 */
class SubList<E> implements List<E> {

    private OSVector<E> list;
    private int offset;
    /**
     * Number of elements in the view; view index i maps to backing index offset + i.
     */
    private int size;

    /**
     * Bounds are checked against the whole backing vector; fromIndex == toIndex gives an empty
     * view.
     */
    SubList(OSVector<E> list, int fromIndex, int toIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        if (toIndex > list.size())
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        if (fromIndex > toIndex)
            throw new IndexOutOfBoundsException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        this.list = list;
        offset = fromIndex;
        size = toIndex - fromIndex;
    }

    public E set(int index, E element) {
        rangeCheck(index);
        return list.set(index + offset, element);
    }

    public E get(int index) {
        rangeCheck(index);
        return list.get(index + offset);
    }

    public int size() {
        return size;
    }

    /**
     * index == size is allowed and appends at the view's end, before whatever follows it in the
     * vector.
     */
    public void add(int index, E element) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }
        list.add(index + offset, element);
        size++;
    }

    public E remove(int index) {
        rangeCheck(index);
        E result = list.remove(index + offset);
        size--;
        return result;
    }

    /**
     * Both bounds are view-relative: removing [1, 3) drops backing elements offset+1 and offset+2
     * and reduces size by 2.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        list.removeRange(fromIndex + offset, toIndex + offset);
        size -= (toIndex - fromIndex);
    }

    public boolean remove(Object o) {
        int index = indexOf(o);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    public boolean addAll(Collection<? extends E> c) {
        return addAll(size, c);
    }

    /**
     * An empty collection returns false without touching the vector; otherwise the whole
     * collection is inserted at offset + index and size grows by its count.
     */
    public boolean addAll(int index, Collection<? extends E> c) {
        if (index < 0 || index > this.size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
        }

        int numNew = c.size();
        if (numNew == 0) {
            return false;
        }

        list.addAll((offset + index), c);

        this.size += numNew;
        return true;
    }

    /**
     * Indexes shift after each removal, so indexOf is re-run after every delete until the element
     * no longer occurs inside the view; all duplicates are removed.
     */
    public synchronized boolean removeAll(Collection<?> c) {
        boolean modified = false;
        for (Object obj : c) {
            int index = indexOf(obj);
            // go through all the instances of this object in the subList
            while (index != -1) {
                modified = true;
                list.removeElementAt(index + offset);
                size--;
                index = indexOf(obj);
            }
        }
        return modified;
    }

    /**
     * Removal goes through the view's own iterator, so size is decremented and the cursor stays on
     * the following element.
     */
    public synchronized boolean retainAll(Collection<?> c) {
        boolean modified = false;
        Iterator<E> e = iterator();
        while (e.hasNext()) {
            if (!c.contains(e.next())) {
                modified = true;
                e.remove();
            }
        }
        return modified;
    }

    public synchronized boolean containsAll(Collection<?> c) {
        for (Object obj : c) {
            if (contains(obj) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * The backing search starts at offset, and a hit past offset + size counts as absent. Example:
     * with offset 2 and size 3, a match at backing index 4 returns 2, and a match at 6 returns -1.
     */
    public synchronized int indexOf(Object o) {
        int index = -1;
        if (size == 0) {
            return index;
        }
        index = list.indexOf(o, offset);
        if (index >= offset && index < offset + size) {
            index -= offset;
        } else {
            index = -1;
        }
        return index;
    }

    public synchronized int lastIndexOf(Object o) {
        int index = -1;
        if (size == 0) {
            return index;
        }
        // One past the view's last backing index; a result is kept only if it falls below this
        // bound.
        int mod_offset = offset + size;

        index = list.lastIndexOf(o, mod_offset);
        if (index >= offset && index < mod_offset) {
            index -= offset;
        } else {
            index = -1;
        }
        return index;
    }

    public boolean contains(Object o) {
        int index = list.indexOf(o, offset);
        return index >= offset && index < offset + size;
    }

    public void clear() {
        // Walks from the last backing index down to offset, so the positions still to be removed
        // do not shift.
        for (int index = offset + size - 1; index >= offset; index--) {
            list.removeElementAt(index);
        }
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public synchronized Object[] toArray() {
        return toArray(new Object[size]);
    }

    public <T> T[] toArray(T[] a) {
        // A too-small array is replaced by a new one of the same component type, exactly size
        // long.
        if (a.length < size) {
            Class<?> ct = a.getClass().getComponentType();

            T[] result;
            @SuppressWarnings("unchecked")
            final T[] temp = (T[]) Array.newInstance(ct, size);
            result = temp;
            a = result;
        }

        Iterator<E> e = iterator();
        for (int i = 0; i < size; i++) {
            a[i] = (T) e.next();
        }
        // A larger array gets null just after the copied elements, marking where they end.
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    public boolean add(E obj) {
        // Inserting at offset + size places the element directly after the view's current last
        // element.
        list.insertElementAt(obj, offset + size);
        size++;
        return true;
    }

    public Iterator<E> iterator() {
        return listIterator();
    }

    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    public ListIterator<E> listIterator(final int index) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return new ListIterator<E>() {

            // Cursor on the backing vector starting at offset + index; its indexes are translated
            // back to view indexes by subtracting offset.
            private ListIterator<E> delegate = list.listIterator(index + offset);

            // This check and the one in hasPrevious keep the cursor inside the view. Example:
            // offset 2, size 3, listIterator(1) starts the delegate at 3, so nextIndex() is 1 and
            // next() succeeds twice before nextIndex() reaches 3.
            public boolean hasNext() {
                return nextIndex() < size;
            }

            public E next() {
                if (hasNext()) {
                    return delegate.next();
                }
                throw new NoSuchElementException();
            }

            public boolean hasPrevious() {
                return previousIndex() >= 0;
            }

            public E previous() {
                if (hasPrevious()) {
                    return delegate.previous();
                }
                throw new NoSuchElementException();
            }

            public int nextIndex() {
                return delegate.nextIndex() - offset;
            }

            public int previousIndex() {
                return delegate.previousIndex() - offset;
            }

            // Throws only when the cursor has left the view's range; after a removal the view's
            // size shrinks by one to match the vector.
            public void remove() {
                if (nextIndex() < 0 || previousIndex() >= size) {
                    throw new NoSuchElementException();
                }

                delegate.remove();
                size--;
            }

            public void set(E e) {
                if (nextIndex() < 0 || previousIndex() >= size) {
                    throw new NoSuchElementException();
                }

                delegate.set(e);
            }

            public void add(E e) {
                delegate.add(e);
                size++;
            }
        };
    }

    /**
     * Bounds are translated to backing positions and then checked against the whole vector by the
     * constructor.
     */
    public List<E> subList(int fromIndex, int toIndex) {
        return new SubList<E>(list, offset + fromIndex, offset + toIndex);
    }

    private void rangeCheck(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ",Size: " + size);
        }
    }

}
