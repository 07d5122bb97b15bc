package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

class OSHashtableIterator<E> implements Enumeration<E>, IndexIterator<E>
{

	private OSHashtable hashtable;		// containing hashtable being iterated

	// result descriminator, should be one of the following:
	//
	//	0 - keys
	//	1 - elements
	//	2 - entries
	//
	private int enumerateWhat;

	private int slot;							// current slot in the table
	private OSHashtableEntry currEntry;			// set by advance, or null
	private OSHashtableEntry nextEntry;			// entry returned by the next advance, or null
	private StringCharIterator stringKeyCharIterator; // created lazily when String keys used
	private int modificationTick; // for fail fast itrators

	OSHashtableIterator(OSHashtable h, int enumerate)
	{
		hashtable = h;
		ObjectStore.fetch(hashtable);
		ObjectStore.fetch(hashtable.table);
		enumerateWhat = enumerate;
		// Starting at -1 lets the pre-increment in findNextEntry examine slot 0 first.
		slot = -1;
		currEntry = null;
		nextEntry = null;
		// Snapshot of the table's tick. Any later change not made through this iterator's remove
		// makes checked calls throw.
		modificationTick = hashtable.getTick();
		// Loads the first entry now so hasNext is correct before any call to next.
		findNextEntry();
	}
	
	// Implement Enumeration

	public boolean hasMoreElements()
	{
		return hasNext();
	}

	// Implement IndexIterator
	
	public boolean hasNext()
	{
		return nextEntry != null;
	}

	public E nextElement()
	{
		return next();
	}


	// --------------------------------------------------------------------------------
	// ------------------------ findNextEntry -----------------------------------------
	// --------------------------------------------------------------------------------

	/**
	 * findNextEntry - determine the next valid nextEntry in the hashtable: the next
	 * entry on the same hash chain, or else the head of the next non-empty slot.
	 */
	private void findNextEntry()
	{
		// Continues along the current chain before moving on to later slots.
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
			nextEntry = nextEntry.next;
		}

		if (nextEntry == null) {
			// at end of current chain
			ObjectStore.fetch(hashtable);
			ObjectStore.fetch(hashtable.table);
			// The bound is length-1 because slot is incremented before use. With length 8, the
			// last slot read is 7. An empty table leaves nextEntry null.
			for (;slot < hashtable.table.length-1; ) {
				if (hashtable.table[++slot] != null) {
					nextEntry = hashtable.table[slot];
					break;
				}
			}
		}
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
		}
	}


	////////////////////////////////////////////////////////////////////
	// Implement IndexIterator

	public E next()
	{
		advance();
		Object result = null;
		switch (enumerateWhat) {
			case 0:
				result = currEntry.key;
				break;
			case 1:
				result = currEntry.element;
				break;
			case 2:
				// Each call builds a new pair object rather than returning the stored entry.
				result = new OSHashMapEntry<>(currEntry.key, currEntry.element);
				break;
			// Any other selector makes next return null.
			default:
				break;
		}
		return (E) result;
	}


	// --------------------------------------------------------------------------------
	// ----------------------------- current -----------------------------------------
	// --------------------------------------------------------------------------------

	/**
	 * advance - locate the next element in the iteration and mark it the current
	 * element.  Valid for next, currentKey, compareKey, currentValue and remove
	 * operations on the iterator.
	 **/
	public void advance()
	{
		checkTick();
		if (nextEntry == null) {
			throw new NoSuchElementException("OSHashtableIterator");
		}
		currEntry = nextEntry;
		ObjectStore.fetch(currEntry);
		findNextEntry();
	}

	public Object currentKey()
	{
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		return currEntry.key;
	}

	/**
	 * compareKey - compare the current element's key against key.  If collection key is
	 * equal to key, 0 is returned, otherwise 1.
	 * @throws IllegalStateException if there is no current element.
	 */
	public int compareKey(Object key) {
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		// Only equality is tested, so this never returns a negative value.
		return currEntry.key.equals(key) ? 0 : 1;
	}

	/**
	 * currentStringKeyCharIterator returns an iterator over the contents of the
	 * current key, which must be a String.  The iterator is reused, so it is only
	 * valid until you call any other methods on this object.
	 */
	public CharIterator currentStringKeyCharIterator() {
		if (stringKeyCharIterator == null) {
			// One char iterator is reused across calls, so an earlier result is reset by the next
			// call.
			stringKeyCharIterator = new StringCharIterator((String) currentKey());
		} else {
			stringKeyCharIterator.reset((String) currentKey());
		}
		return stringKeyCharIterator;
	}
	
	public Object currentValue()
	{
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		return currEntry.element;
	}

	public void remove()
	{
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		Object key = currEntry.key;
		// nextEntry was found before the removal, so iteration resumes from it.
		hashtable.remove(key);
		// Clearing currEntry makes a second remove throw IllegalStateException.
		currEntry = null;
		// Refreshing the snapshot keeps this iterator's own removal from tripping checkTick.
		modificationTick = hashtable.getTick();
	}

	private void checkTick() {
		if (modificationTick != hashtable.getTick()) {
			throw new ConcurrentModificationException("Collection modified while iterating");
		}
	}
	
	/**
	 * advanceToSubstringMatch - not supported by this iterator; always throws
	 * FatalInternalException.
	 */
	@SuppressWarnings("unused")
	public boolean advanceToSubstringMatch(String substring, boolean caseSensitive) {
		throw new FatalInternalException("OSHashtableIterator");
	}
}
