/*
 * Adds fail-fast checking to OSVectorIterator for an OSVectorList. The iterator records the list's
 * modification tick when it is created, and every operation first compares that tick with the
 * list's current tick, throwing ConcurrentModificationException if they differ. Its own add,
 * remove and set change the list through the inherited cursor logic and then re-read the tick, so
 * only changes made elsewhere make it stale.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.ListIterator;

/**
 * <code>OSVectorListIterator</code> is an implementation of
 * a {@link java.util.ListIterator} for OSVectorList that fails when the
 * list is modified while iterating.
 * 
 */
class OSVectorListIterator<E> extends OSVectorIterator<E> implements Enumeration<E>, ListIterator<E>

{
    /**
     * Tick seen at creation or after this iterator's own last change; checkStale compares it with
     * vl.getTick() before each operation.
     */
    private int modificationTick;
    /**
     * Same list as the inherited vector field, kept with its OSVectorList type so getTick() can be
     * called on it.
     */
    private OSVectorList<E> vl;

    OSVectorListIterator(OSVectorList<E> v)
    {
        super(v);
        vl = v;
        modificationTick = vl.getTick();
    }

    OSVectorListIterator(OSVectorList<E> v, int index)
    {
        super(v, index);
        vl = v;
        modificationTick = vl.getTick();
    }

    //
    // These methods are syntactic sugar to implement old-fashioned
    // forward-only Enumerations
    //
    @Override
    public boolean hasMoreElements()
    {
        checkStale();
        return super.hasMoreElements();
    }

    @Override
    public E nextElement()
    {
        checkStale();
        return super.nextElement();
    }

    @Override
    public void add(E o)
    {
        checkStale();
        super.add(o);
        // OSVectorList.insertElementAt bumps the tick, so it is re-read here to keep this
        // iterator's own insert from making it stale.
        modificationTick = vl.getTick();
    }

    @Override
    public boolean hasNext()
    {
        checkStale();
        return super.hasNext();
    }

    @Override
    public boolean hasPrevious()
    {
        checkStale();
        return super.hasPrevious();
    }

    @Override
    public E next()
    {
        checkStale();
        return super.next();
    }

    @Override
    public E previous()
    {
        checkStale();
        return super.previous();
    }

    @Override
    public int nextIndex()
    {
        checkStale();
        return super.nextIndex();
    }

    @Override
    public int previousIndex()
    {
        checkStale();
        return super.previousIndex();
    }

    @Override
    public void remove()
    {
        checkStale();
        super.remove();
        modificationTick = vl.getTick();
    }

    @Override
    public void set(E o)
    {
        checkStale();
        super.set(o);
        // OSVectorList.setElementAt also bumps the tick and marks the list dirty, so the tick is
        // re-read here just as after add and remove.
        modificationTick = vl.getTick();
    }

    //
    // Private methods
    //
    private void checkStale()
    {
        if ((modificationTick != vl.getTick()))
        {
            throw new ConcurrentModificationException("OSVectorList modified while iterating");
        }
    }
}
