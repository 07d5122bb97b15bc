/*
 * Presents one OSTreeMap as a live collection of its keys, values or entries, depending on the
 * view kind passed in. Size, lookups, removals and clearing go straight to the map, and iteration
 * goes through an OSTreeMapIterator built over the same map and view kind. The view keeps no
 * elements of its own, so changes on either side show on the other. Adding throws
 * UnsupportedOperationException.
 */
package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class OSTreeMapCollectionView<E> implements Collection<E> {

    /**
     * One of OSTreeMap.KEYS, VALUES or ENTRIES; for any other value, contains and remove return
     * false.
     */
    private int viewWhat;
    private OSTreeMap map;

    OSTreeMapCollectionView(OSTreeMap map, int which) {
        this.map = map;
        this.viewWhat = which;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean contains(Object o) {
        switch (viewWhat) {
        case OSTreeMap.KEYS:
            return map.containsKey(o);
        case OSTreeMap.VALUES:
            // Scans every stored value, so the cost grows with the map's size.
            return map.contains(o);
        case OSTreeMap.ENTRIES:
            // If it's an entry we return true if the map contains
            // the key AND value.
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) o;
            // containsKey is checked first because get returns null both for a missing key and for
            // a key mapped to null; an entry with a null value matches only a real null mapping.
            return (map.containsKey(e.getKey()) && (e.getValue() == null ? map
                    .get(e.getKey()) == null : e.getValue().equals(map
                    .get(e.getKey()))));
        default:
            return false;
        }
    }

    public Iterator<E> iterator() {
        return new OSTreeMapIterator<E>(map, viewWhat);
    }

    public Object[] toArray() {
        // The array length is fixed from size() before iterating, and slots are filled in
        // iteration order.
        Object[] result = new Object[size()];
        Iterator e = this.iterator();
        for (int i = 0; e.hasNext(); i++)
            result[i] = e.next();
        return result;
    }

    public <T> T[] toArray(T[] a) {
        int size = size();
        if (a.length < size)
            a = (T[]) Array.newInstance(a.getClass()
                    .getComponentType(), size);
        Iterator it = iterator();
        for (int i = 0; i < size; i++)
            a[i] = (T) it.next();

        // A larger array gets one null after the last element: with length 5 and three elements,
        // a[3] becomes null and a[4] is left as it was.
        if (a.length > size)
            a[size] = null;
        return a;
    }

    public boolean remove(Object o) {
        switch (viewWhat) {
        case OSTreeMap.KEYS:
            // Tested first because map.remove returns null both for an absent key and for a key
            // mapped to null.
            if (map.containsKey(o)) {
                map.remove(o);
                return true;
            }
            return false;
        case OSTreeMap.VALUES:
            // Only the first mapping holding an equal value is removed.
            for (Iterator it = this.iterator(); it.hasNext();) {
                // Only one branch of the conditional runs, so each pass advances the iterator
                // exactly once, and it.remove acts on that element.
                if (o == null ? it.next() == null : o.equals(it.next())) {
                    it.remove();
                    return true;
                }
            }
            return false;
        case OSTreeMap.ENTRIES:
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) o;
            // Only an entry that matches both key and value is removed.
            if (!contains(e))
                return false;
            // The key alone is enough here, since contains has already matched the value too.
            map.remove(e.getKey());
            return true;
        default:
            return false;
        }

    }

    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException(
                "Collection.addAll not supported by Map views");
    }

    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!this.contains(o))
                return false;
        }
        return true;
    }

    public boolean removeAll(Collection<?> c) {

        boolean changed = false;
        for (Object o : c) {
            if (this.remove(o))
                changed = true;
        }
        return changed;
    }

    public boolean retainAll(Collection<?> c) {
        boolean changed = false;
        Iterator it = iterator();
        while (it.hasNext()) {
            if (!c.contains(it.next())) {
                changed = true;
                // Each element not in c is dropped through the iterator, which already points at
                // it.
                it.remove();
            }
        }
        return changed;
    }

    public boolean add(E o) {
        throw new UnsupportedOperationException(
                "Collection.add not supported by Map views");
    }

    public void clear() {
        // Empties the whole map, whatever the view kind.
        map.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Collection))
            return false;
        Collection c = (Collection) o;
        // Equal when the sizes match and every element of c is in this view; order plays no part.
        return (c.size() == map.size() && containsAll(c));
    }

    @Override
    public int hashCode() {
        int h = 0;
        try {
            for (Iterator i = this.iterator(); i.hasNext();)
                h += i.next().hashCode();
            // Without a session the elements can't be read; if
            // com.zenvenix.debugHashCodes is set, the partial sum is returned.
        } catch (NoSessionException e) {
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }
        return h;
    }

}
