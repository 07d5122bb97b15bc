/*
 * Wraps one byte array as a pool element linked through next; initialize allocates the array, and
 * the reported size always follows the array's length, so setSize and setAuxData have no effect.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.PoolElement;

// A pooled byte buffer.
class
GCBuffer
    implements PoolElement
{
    byte[] bytes;
    PoolElement next;

    /* ignored */
    public GCBuffer(Object pool)
    {
    }

    public void initialize(int length)
    {
	bytes = new byte[length];
    }

    public PoolElement getNext()
    {
	return next;
    }

    public void setNext(PoolElement PE)
    {
	next = PE;
    }

    public int getSize()
    {
	// Needs initialize or setData to have set bytes first, or this throws NullPointerException.
	return bytes.length;
    }

    public void setSize(int size)
    {
    }

    public byte[] getData()
    {
	return bytes;
    }

    public void setData(byte[] data)
    {
	// Stores the given array itself, so getSize then reports its length.
	bytes = data;
    }

    public Object getAuxData()
    {
	return null;
    }

    public void setAuxData(Object aux)
    {
    }
}
