package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.imp.ObjectReference;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is analagous to the java.util class AbstractSet.
 * It implements the set operations of Collection.
 */

public abstract class OSAbstractSet<E> implements IPersistent, IPersistentHooks, java.util.Set<E>
{

// IPersistent implementation

private transient ObjectReference ODIRef;
public final ObjectReference ODIgetRef() { return this.ODIRef; }
public final void ODIsetRef(ObjectReference ref) { this.ODIRef = ref;  }

public transient byte ODIObjectState;
public final byte ODIgetState() { return this.ODIObjectState; }
public final void ODIsetState(byte state) { this.ODIObjectState = state; }

static
{
	// Registers the class info when the class is loaded.
	com.zenvenix.ClassInfo.register(com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSAbstractSet"));
}

// IPersistentHooks implementation

public void initializeContents(GenericObject o) { }
public void postInitializeContents() { }
public void flushContents(GenericObject o) { }
public void preFlushContents() { }
public void clearContents() { }
public void preClearContents() { }
public void preDestroyPersistent(DestroyOptions o) { }
public void postPersisted() { }




public Object[] toArray()
{
	Object[] result = new Object[size()];
	Iterator<E> iter = iterator();
	int i = 0;
	while (iter.hasNext())
		{
		result[i] = iter.next();
		++i;
		}
	return result;
}


public <T> T[] toArray(T[] array)
{
    final int size = size();
    if (array.length < size) array = (T[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(),size);
    final Iterator<E> i = iterator();
    for (int j = 0; j < size; ++j)
        array[j] = (T)i.next();
    if (array.length > size)
        array[size] = null;
    return array;
}


public boolean
	containsAll(Collection<?> c)
{
	for (Object e : c)
		{
		if (!contains(e))
			return false;
		}
	return true;
}

// from java.util.Collection

public boolean addAll(Collection<? extends E> c)
{
	if (!c.isEmpty())
		{
		boolean result = false;
		// add(e) comes first so that short-circuiting never skips an element.
		for (E e : c)
		    result = add(e) || result;
		return result;
		}
	else
		return false;
}

public boolean removeAll(Collection<?> c)
{
	if (!c.isEmpty())
		{
		boolean result = false;
		for (Object e : c)
			result = remove(e) || result;
		return result;
		}
	else
		return false;
}

public boolean retainAll(Collection<?> c)
{
    boolean result = false;
    for (final Iterator j = iterator(); j.hasNext();)
        {
        if (!c.contains(j.next()))
            {
            result = true;
            // retainAll works only if the iterator supports remove.
            j.remove();
            }
        }
    return result;
}

// These methods are mandated by the Set interface

public boolean
	equals(Object o)
{
	// This is a deep equals test: the contents of the sets are compared.
	if (this == o)
		return true;
	// Any java.util.Set with the same size whose elements are all contained here is equal,
	// whatever its class.
	if (!(o instanceof java.util.Set))
		return false;
	final Set<?> s = (Set<?>)o;
	return s.size() == size() && this.containsAll(s);
}

public int
	hashCode()
{
	// The sum of element hash codes, with null counted as 0. Sets that are equal under equals
	// therefore share a hash code.
	int result = 0;
	try {
	    for (E o : this)
	        {
	    	if (o != null)	// null elements in a set are allowed
		    	result += o.hashCode();
	        }
	    }
	catch (NoSessionException e)
	    {
	    // Without a session the exception is rethrown unless the system property
	    // com.zenvenix.debugHashCodes is true. In that case the partial sum so far is returned.
	    if (java.lang.Boolean.getBoolean("com.zenvenix.debugHashCodes") == false)
	        throw e;
	    }
	return result;
}

public String
	toString()
{
	// Uses the identity hash so that toString never iterates the contents.
	return getClass().getName() + "@" + Integer.toHexString(java.lang.System.identityHashCode(this));
}

}
