package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.List;
import java.util.ListIterator;

/**
 * The implementation of a List interface based on a growable array of objects.
 *
 * OSVectorList also contains a modification tick that is incremented every
 * time a modifying method is called. OSVectorListIterator uses this tick
 * to detect that the list was modified while iterating.
 * 
 */
public class OSVectorList<E> extends OSVector<E> implements List<E>
{

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = 4544854216707710375L;

    private static final ClassInfo classinfo = ClassInfo.register(
            ClassInfo.getDynamic(OSVectorList.class.getName()));

    /**
     * Every mutating override below increments this, and iterators compare it with their snapshot.
     * It is persisted as int field 1.
     */
    int modificationTick;

//  ****************** Internal seralisation methods *******************
    
    public OSVectorList(ClassInfo ci) {}

    // gets all needed fields from GenericObject
    @Override
    public void initializeContents(GenericObject defobj)
    {
        super.initializeContents(defobj);
        // Field 1 must match the index used in flushContents.
        this.modificationTick = defobj.getIntField(1, OSVectorList.classinfo);
    }

    // sets all needed fields to GenericObject
    @Override
    public void flushContents(GenericObject defobj)
    {
        super.flushContents(defobj);
        defobj.setIntField(1, this.modificationTick, OSVectorList.classinfo);
    }

    // clean up fields
    @Override
    public void clearContents()
    {
        super.clearContents();
        modificationTick = 0;
    }

    //
    // Public constructors
    //

    // for client-specified elementHint & capacityIncrement
    public OSVectorList(int elementHint, int capacityIncrement)
    {
        super(elementHint, capacityIncrement);
        modificationTick = 0;
    }

    // for client-specified elementHint
    public OSVectorList(int elementHint)
    {
        super(elementHint);
        modificationTick = 0;
    }

    // for default elementHint
    public OSVectorList()
    {
        super();
        modificationTick = 0;
    }

//  ******************  List interface methods *******************

    @Override
    public synchronized void addElement(E value)
    {
        super.addElement(value);
        // Incremented only after the superclass call returns, so a call that throws leaves the
        // tick unchanged.
        ++modificationTick;
    }

    @Override
    public synchronized void setSize(int newsize)
    {
        super.setSize(newsize);
        ++modificationTick;
    }

    @Override
    public synchronized void setElementAt(E value, int index)
    {
        super.setElementAt(value, index);
        // Tells ObjectStore this object changed before the tick moves.
        ObjectStore.dirty(this);
        ++modificationTick;
    }

    @Override
    public synchronized void removeElementAt(int index)
    {
        super.removeElementAt(index);
        ++modificationTick;
    }

    @Override
    public synchronized void insertElementAt(E value, int index)
    {
        super.insertElementAt(value, index);
        ++modificationTick;
    }

    @Override
    public synchronized void removeAllElements()
    {
        super.removeAllElements();
        ++modificationTick;
    }

    //
    // Comparison and hashing methods.
    //
    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }

        // Follows the List contract, so any List with equal elements in the same order is equal,
        // whatever its class.
        if (!(other instanceof List))
        {
            return false;
        }

        List otherlist = (List) other;
        if (this.size() != otherlist.size())
        {
            return false;
        }

        // element-wise comparison
        for (int i = 0; i < this.size(); ++i)
        {
            Object a = get(i);
            Object b = otherlist.get(i);
            // A null element equals only a null element.
            if (a == null)
            {
                if (b != null)
                {
                    return false;
                }
            }
            else
            {
                if (!a.equals(b))
                {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Compute the hash code of the list as specified in the javadoc for
     * the <code>List.hashCode()</code> method.
     * 
     * A <code>NoSessionException</code> is rethrown unless the system property
     * <code>com.zenvenix.debugHashCodes</code> is set to true, in which case the
     * hash computed so far is returned.
     */
    @Override
    public int hashCode()
    {
        int hash = 1;
        try
        {
            for (Object o : this)
            {
                // Follows the List.hashCode formula. For example, one element with hash 5 gives 31
                // * 1 + 5 = 36, and an empty list gives 1. Overflow wraps silently.
                hash = 31 * hash + (null == o ? 0 : o.hashCode());
            }
        }
        catch (NoSessionException e)
        {
            // Boolean.getBoolean reads the system property. Any value other than "true" rethrows.
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
            {
                throw e;
            }
        }

        return hash;
    }

    //
    //  Some internal methods.
    //
    @Override
    public synchronized ListIterator<E> listIterator()
    {
        return new OSVectorListIterator<E>(this);
    }

    // iterator that starts at the given position
    @Override
    public synchronized ListIterator<E> listIterator(int index)
    {
        // index == size is allowed and places the cursor after the last element.
        if (index < 0 || index > size())
        {
            throw new IndexOutOfBoundsException("listIterator(" + index + ")");
        }
        return new OSVectorListIterator<E>(this, index);
    }

    // returns the current modification tick
    int getTick()
    {
        // Loads the persistent state first, so the tick read matches the stored one.
        ObjectStore.fetch(this);
        return modificationTick;
    }

}  // end OSVectorList class.
