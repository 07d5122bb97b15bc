package com.zenvenix.imp;

/**
 * An object that a Pool hands out and takes back: a byte array with a requested size, a link for
 * the pool's free list, and auxiliary data naming its owner.
 */
public interface PoolElement {

    void initialize(int size);

    PoolElement getNext();

    void setNext(PoolElement next);

    int getSize();

    void setSize(int size);

    byte[] getData();

    void setData(byte[] data);

    Object getAuxData();

    void setAuxData(Object auxData);
}
