package com.zenvenix.imp;

/**
 * A hash table from int keys to objects, with chained entries. The table grows by about half,
 * to a prime size, when it holds more than twice as many entries as slots.
 */
public class SimpleHashtable {

    private static final class Entry {
	final int key;
	Object value;
	Entry next;

	Entry(int key, Object value, Entry next) {
	    this.key = key;
	    this.value = value;
	    this.next = next;
	}
    }

    private Entry[] table;
    private int count;

    public SimpleHashtable(int initialSize) {
	table = new Entry[Primes.nextPrime(Math.max(initialSize, 1))];
    }

    private int slot(int key, int length) {
	return (key & 0x7fffffff) % length;
    }

    public synchronized Object get(int key) {
	for (Entry e = table[slot(key, table.length)]; e != null; e = e.next) {
	    if (e.key == key) {
		return e.value;
	    }
	}
	return null;
    }

    /** Associates value with key and returns the value it had before, or null. */
    public synchronized Object put(int key, Object value) {
	int s = slot(key, table.length);
	for (Entry e = table[s]; e != null; e = e.next) {
	    if (e.key == key) {
		Object old = e.value;
		e.value = value;
		return old;
	    }
	}
	table[s] = new Entry(key, value, table[s]);
	if (++count > table.length * 2) {
	    rehash();
	}
	return null;
    }

    /** Removes key and returns its value, or null. */
    public synchronized Object remove(int key) {
	int s = slot(key, table.length);
	for (Entry e = table[s], prev = null; e != null; prev = e, e = e.next) {
	    if (e.key == key) {
		if (prev == null) {
		    table[s] = e.next;
		} else {
		    prev.next = e.next;
		}
		count--;
		return e.value;
	    }
	}
	return null;
    }

    public synchronized void clear() {
	for (int i = 0; i < table.length; i++) {
	    table[i] = null;
	}
	count = 0;
    }

    private void rehash() {
	Entry[] newTable = new Entry[Primes.nextPrime(table.length * 3 / 2 + 1)];
	for (int i = 0; i < table.length; i++) {
	    for (Entry e = table[i], next; e != null; e = next) {
		next = e.next;
		int s = slot(e.key, newTable.length);
		e.next = newTable[s];
		newTable[s] = e;
	    }
	}
	table = newTable;
    }
}
