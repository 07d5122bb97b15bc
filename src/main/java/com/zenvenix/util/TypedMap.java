package com.zenvenix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * <h2>Strongly-typed Map</h2>
 * 
 * TypedMap is a version of <code>java.util.Map</code> with
 * strongly-typed keys and values.
 * It is created with a specified key and value class, and can only contain
 * keys and values of that type; other keys and values cause a
 * <code>ClassCastException</code>.
 *
 * <p>
 * A map can optionally allow or disallow null keys and values.
 * If nullkeys or nullvalues are false,
 * attempts to insert null will throw NullPointerException.
 *
 * <p>
 * Note that querying the map with a particular key or value will not
 * result in that key or value being added. 
 *
 * <blockquote><pre>
 *
 *	// create a map with a String key and a Date value
 *	TypedMap cache = new TypedMap(10, String.class, Date.class, false, false);
 *
 *	... initialize cache ...
 *
 *	// look for a file name in the map
 *	Date newest = (Date) cache.get(filename);
 *
 *	if (newest == null || newest.getTime() < filedate) {
 *	    // entry isn't there or too old; update it
 *	        cache.put(filename, new Date(filedate));
 *	}
 *
 *	// every once in a while...
 *	clear();
 * </pre></blockquote>
 * 
 */

public class TypedMap implements Map, Cloneable, Serializable {

    /**
     * The options for <code>iterate</code> enumeration..
     */
    final static int KEYS = 0;
    /**
     * These flags select what the enumerators, views and iterators return. ENTRIES applies only to
     * views and iterators.
     */
    final static int VALUES = 1;
    final static int ENTRIES = 2;

    static final long serialVersionUID = 6748488955223602099L;

    /**
     * The table holding the actual keys and values.
     */
    private Hashtable table;

    /**
     * The object used to represent a null key or value.
     * @serial
     */
    PrivateNull privatenull;

    /**
     * Key class.
     * @serial
     */
    private Class keytype;

    /**
     * Value class.
     * @serial
     */
    private Class valuetype;

    /**
     * Value of nullkeys constructor argument.
     * @serial
     */
    boolean nullkeys;

    /**
     * Value of nullvalues constructor argument.
     * @serial
     */
    boolean nullvalues;

    //
    // Private methods
    //

    // error checks null and type of key, and replaces key with privatenull
    // if nullkeys is set.  Returns the new key (or the old one if it's not null).
    private Object inputKey(Object key)
    {
        // Only non-null keys are type-checked, so this check lets null through.
        if (key == null || keytype.isInstance(key)) {
            // keep on doing stuff

        } else {
            throw new ClassCastException("Key is not of class " + keytype);
        }

        // When nullkeys is false, null is passed on, and Hashtable throws NullPointerException for
        // it. This applies to lookups as well as puts.
        if (nullkeys && key == null) {
            return privatenull;
        }

        return key;
    }

    // error checks null and type of value, and replaces value with privatenull
    // if nullvalues is set.  Returns the new value (or the old one if it's not null).
    private Object inputValue(Object value)
    {
        // Only non-null values are type-checked, so this check lets null through.
        if (value == null || valuetype.isInstance(value)) {
            // keep on doing stuff

        } else {
            throw new ClassCastException("Value is not of class " + valuetype);
        }

        // When nullvalues is false, null is passed on, and Hashtable throws NullPointerException
        // for it.
        if (nullvalues && value == null) {
            return privatenull;
        }

        return value;
    }

    // translates keys from internal format to public format.  This does not
    // have to worry about errors, since they were caught when inputting
    Object outputKey(Object in)
    {
        // Compared by identity with this map's own sentinel instance.
        if (nullkeys && in == privatenull) {
            return null;
        }

        return in;
    }

    // translates values from internal format to public format.  This does not
    // have to worry about errors, since they were caught when inputting
    Object outputValue(Object in)
    {
        if (nullvalues && in == privatenull) {
            return null;
        }

        return in;
    }

    //
    // Public methods
    //

    /**
     * Constructs a new empty TypedMap with the specified initial capacity
     * and key/value class types.
     */
    public TypedMap(int initialCapacity, Class keyclass, Class valueclass,
                           boolean nullkeys, boolean nullvalues)
    {
        // Hashtable rejects a negative initial capacity with IllegalArgumentException.
        this.table = new Hashtable(initialCapacity);
        this.keytype = keyclass;
        this.valuetype = valueclass;
        this.nullkeys = nullkeys;
        this.nullvalues = nullvalues;
        // Each map gets its own sentinel, because Hashtable cannot store null keys or values.
        this.privatenull = new PrivateNull();
    }

    public int size()
    {
        return this.table.size();
    }

    public boolean isEmpty()
    {
        return this.table.isEmpty();
    }

    public void clear()
    {
        this.table.clear();
    }

    /**
     * This method is the same as contains(Object).
     */
    public boolean containsValue(Object value)
    {
        // Hashtable.contains searches values, so this scan takes linear time.
        return this.table.contains(inputValue(value));
    }

    /**
     * Returns true if this TypedMap maps one or more keys to this value.
     *
     * Note that this is a linear-time operation.
     */
    public boolean contains(Object value)
    {
        return this.table.contains(inputValue(value));
    }

    public boolean containsKey(Object key)
    {
        return this.table.containsKey(inputKey(key));
    }

    public Enumeration elements()
    {
        return new TypedMapEnumerator(this.table.elements(), VALUES);
    }

    public Enumeration keys()
    {
        return new TypedMapEnumerator(this.table.keys(), KEYS);
    }

    public Object get(Object key)
    {
        // Returns null both for a missing key and for a key mapped to null.
        return outputValue(this.table.get(inputKey(key)));
    }

    public Object put(Object key, Object value)
    {
        // Returns the previous value in public form, or null if the key was absent.
        return outputValue(this.table.put(inputKey(key), inputValue(value)));
    }

    public Object remove(Object key)
    {
        return outputValue(this.table.remove(inputKey(key)));
    }

    public void putAll(Map t)
    {
        // Always throws, so entries can be added only one at a time through put.
        throw new UnsupportedOperationException();
    }

    public Set keySet()
    {
        return new TypedMapSetView(this, TypedMap.KEYS);
    }

    public Collection values()
    {
        return new TypedMapCollectionView(this, TypedMap.VALUES);
    }

    public Set entrySet()
    {
        return new TypedMapSetView(this, TypedMap.ENTRIES);
    }
    
    // alias for entrySet()
    public Set entries()
    {
        return entrySet();
    }

    //
    // Comparison and hash code methods.
    //
    @Override
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Map)) {
            return false;
        }
        Map othermap = (Map)other;

        Set mykeys = keySet();
        Set otherkeys = othermap.keySet();

        // Key sets are compared first, and values only when the key sets match.
        if (!mykeys.equals(otherkeys)) {
            return false;
        }

        // compare values
        for (Object key : mykeys)
        {
            if (get(key) == null && othermap.get(key) != null) {
                    return false;

            } else if (get(key) != null && !get(key).equals(othermap.get(key))) {
                    return false;
            }

        }
        return true;
    }

    /**
     * Computed as the sum of the hash codes of all the entries.
     */
    @Override
    public int hashCode()
    {
        int h = 0;

        for (Object entry : entries())
        {
            // The sum is independent of iteration order, and overflow wraps.
            h += entry.hashCode();
        }

        return h;
    }

    //
    // Enumerations
    //

    // Enumerates the keys or values of the underlying Hashtable in public format
    class TypedMapEnumerator implements Enumeration {

        private Enumeration enumerator;
        private int enumerateWhat;

        TypedMapEnumerator(Enumeration e, int enumerateWhat)
        {
            this.enumerator = e;
            this.enumerateWhat = enumerateWhat;
            // Enumerators handle only keys or values. ENTRIES is rejected here.
            if (this.enumerateWhat != TypedMap.KEYS &&
                this.enumerateWhat != TypedMap.VALUES) {
                throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
            }
        }

        public boolean hasMoreElements()
        {
            return this.enumerator.hasMoreElements();
        }

        public Object nextElement()
        {
            switch (this.enumerateWhat) {
            case TypedMap.KEYS:
                // Keys and values are translated back, so the sentinel is returned as null.
                return TypedMap.this.outputKey(this.enumerator.nextElement());
            case TypedMap.VALUES:
                return TypedMap.this.outputValue(this.enumerator.nextElement());
            default:
                throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
            }
        }
    }

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // readObject must read fields in this exact order.
        out.writeObject(this.table);
        out.writeObject(this.privatenull);
        out.writeObject(this.keytype);

        // Object.class is written as a marker string, see readObject
        if (this.valuetype == Object.class) {
            out.writeObject("ObjectClass");
        } else {
            out.writeObject(this.valuetype);
        }

        out.writeBoolean(this.nullkeys);
        out.writeBoolean(this.nullvalues);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        this.table = (Hashtable)in.readObject();
        // Serialization keeps shared references within one stream, so this is the same instance
        // that the table entries refer to.
        this.privatenull = (PrivateNull)in.readObject();
        this.keytype = (Class)in.readObject();

        // a String marker stands for Object.class
        Object valuetypeobj = in.readObject();
        if (valuetypeobj instanceof String) {
            this.valuetype = Object.class;
        } else {
            this.valuetype = (Class)valuetypeobj;
        }

        this.nullkeys = in.readBoolean();
        this.nullvalues = in.readBoolean();
    }

    //
    // Placeholder class for a null key or value.
    //
    static class PrivateNull implements Serializable {
        /**
         * Has no fields, so only its identity distinguishes it.
         */
        static final long serialVersionUID = 8337855163722157559L;
    }
}
