package com.zenvenix.util;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * <h2>Iterator (enumerator) for OSVector</h2>
 * 
 * <code>OSVectorIterator</code> implements both {@link java.util.ListIterator}
 * and {@link java.util.Enumeration} over an OSVector.
 */
class OSVectorIterator<E> implements Enumeration<E>, ListIterator<E>
{

    /**
     * The cursor sits between elements nextindex - 1 and nextindex; nextindex ranges from 0 to
     * size.
     */
    private int nextindex;
    private int lastindex; // -1 means no "last" index has been set
    private OSVector<E> vector;

    //
    // These methods are syntactic sugar to implement old-fashioned
    // forward-only Enumerations
    //
    @Override
    public boolean hasMoreElements()
    {
        return hasNext();
    }

    @Override
    public E nextElement()
    {
        return next();
    }

    /**
     * Starts before the first element with no last element, so remove and set throw until next or
     * previous is called.
     */
    OSVectorIterator(OSVector<E> v)
    {
        vector = v;
        nextindex = 0;
        lastindex = -1;
    }

    /**
     * The index is not range-checked here; OSVectorList.listIterator checks it before calling.
     */
    OSVectorIterator(OSVector<E> v, int index)
    {
        vector = v;
        nextindex = index;
        lastindex = -1;
    }

    @Override
    public void add(E o)
    {
        // The new element goes before the cursor, so next() still returns the element it would have.
        vector.insertElementAt(o, nextindex++);
        lastindex = -1;
    }

    @Override
    public boolean hasNext()
    {
        return (nextindex < vector.size());
    }

    @Override
    public boolean hasPrevious()
    {
        return (nextindex > 0);
    }

    @Override
    public E next()
    {
        try
        {
            // Read first, so a failed read leaves the cursor where it was.
            E element = vector.elementAt(nextindex);
            lastindex = nextindex++;
            return element;
        }
        catch (IndexOutOfBoundsException e)
        {
            // An out-of-range read is reported as NoSuchElementException, as the Iterator contract
            // requires.
            throw new NoSuchElementException("OSVectorIterator");
        }
    }

    @Override
    public E previous()
    {
        try
        {
            E element = vector.elementAt(nextindex - 1);
            lastindex = --nextindex;
            return element;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new NoSuchElementException("OSVectorIterator");
        }
    }

    @Override
    public int nextIndex()
    {
        return nextindex;
    }

    @Override
    public int previousIndex()
    {
        return nextindex - 1;
    }

    @Override
    public void remove()
    {
        if (lastindex == -1)
        {
            throw new IllegalStateException("OSVectorIterator");
        }
        vector.removeElementAt(lastindex);
        nextindex = lastindex; // after next() or previous(), the cursor sits where the element was
        lastindex = -1; // cannot remove again without intervening next/previous
    }

    @Override
    public void set(E o)
    {
        if (lastindex == -1)
        {
            throw new IllegalStateException("OSVectorIterator");
        }
        // lastindex is kept, so set may be repeated on the same element.
        vector.setElementAt(o, lastindex);
    }
}
