/*
 * Supplies the bulk Collection operations by building each one from size(), iterator(), contains()
 * and remove(), which subclasses provide. add() throws UnsupportedOperationException unless a
 * subclass overrides it, so addAll() then throws on any non-empty argument.
 */
package com.zenvenix.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class is analagous to the java.util class AbstractCollection.
 */

abstract class OSAbstractCollection<E> implements java.util.Collection<E>
{
public boolean
	isEmpty()
{
	return size() == 0;
}

public Object[]
	toArray()
{
	Object result[] = new Object[size()];
	Iterator iter = iterator();
	int i = 0;
	while (iter.hasNext())
		{
		result[i] = iter.next();
		++i;
		}
	return result;
}

public <T> T[]
    toArray(T[] array)
{
    final int size = size();
    // A too-small array is replaced by a new one of the same component type. When the array is
    // larger than needed, the slot just after the last element is set to null.
    if (array.length < size) array = (T[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(),size);
    final Iterator i = iterator();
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
		// add() is evaluated before the || so it runs for every element, even after an earlier one
		// returned true; removeAll below uses the same order.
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
            // Removal goes through the iterator, so the subclass iterator must support remove().
            j.remove();
            }
        }
    return result;
}

public boolean add(E o)
{
	throw new java.lang.UnsupportedOperationException();
}
}
