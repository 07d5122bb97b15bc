/*
 * Holds a set of non-null elements, compared by identity, in four inline fields while it has at
 * most four members, and moves them into a separate set from the persistence library when a fifth
 * one arrives. Public methods call fetch() before they read the fields. The Set methods call
 * dirty() whenever they change this object's own fields. The inline fields stay packed from
 * member1 upward, and add, remove, size and the iterator all depend on that. The mutating methods
 * synchronize on the set, and the iterator's remove() locks the same monitor.
 */
package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSAbstractSet;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.OSSmallSet;
import com.zenvenix.util.OSTreeSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Thread-safe implementation of the {@link java.util.Set} interface which stores
 * up to four members inline, compared by identity.
 *    
 * When a fifth member is added, the set mutates into an {@link OSSmallSet} that is
 * held in member2 while member1 is null.  When an element is added to that
 * external set, it is replaced:
 *  
 *  -by an {@link OSHashSet} if it is an OSSmallSet with 200 or more elements.
 *  
 *  -by an {@link OSTreeSet} if it is an OSHashSet with 2000 or more elements
 *   and the set object itself is persistent.
 *      
 * The object is only marked dirty when it is actually modified.
 */

public class DXSet<E> extends OSAbstractSet<E> implements Set<E>, FastContains, IPersistent {


	/**
	 * Inline members fill member1 to member4 with no gaps, so the first null slot ends the set.
	 * When member1 is null and member2 is not, member2 holds the external set and members 3 and 4
	 * are null.
	 */
	private Object member1;
	private Object member2; 
	private Object member3; 
	private Object member4; 

	private static int maxInlineSize   = 4;
	/**
	 * An external OSSmallSet that already holds 200 elements is swapped for an OSHashSet on the
	 * next add. An OSHashSet that holds 2000 is swapped for an OSTreeSet on the next add, but only
	 * while this set is persistent.
	 */
	private static int maxSmallSetSize = 200;
	private static int maxHashSetSize  = 2000;
	
	
	
	// ------------- Private Methods --------------------
	private Set<E> getExternalSet() {
		// Returns null while the set is inline, which includes the empty set, where both member1
		// and member2 are null.
		return member1 == null ? (Set) member2 : null;
	}
	
	
	/**
	 * The new OSSmallSet is built while the four inline members are still in place, and they are
	 * cleared only afterwards. The caller then adds the fifth element to the returned set, which
	 * member2 now holds.
	 */
	private Set<E> mutate() {
		Set<E> set = new OSSmallSet<E>(this);
		dirty();
		member1 = null;
		member2 = set;
		member3 = null;
		member4 = null;
		return set;
	}
	  
	
	/**
	 * The size is checked before the add, so the swap happens on the add that meets a threshold.
	 * Example: with 200 elements in the small set, they are copied into a hash set sized 400. The
	 * old set is then destroyed with a check that nothing else still refers to it, member2 is
	 * repointed, and finally obj is added.
	 */
	@SuppressWarnings("unchecked")
	private boolean addToExternalSet(E obj){
		Set<E> set = getExternalSet();
		if(set instanceof OSSmallSet && set.size() >= maxSmallSetSize){
			Set<E> temp = new OSHashSet<E>(2 * maxSmallSetSize);
			temp.addAll(set);
			ObjectStore.destroy(set, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
			dirty();
			set = temp;
			member2 = set;
		}else{
			if(set instanceof OSHashSet && set.size() >= maxHashSetSize) {
				// If this set is not persistent, the hash set is kept and simply grows past 2000.
				if(ObjectStore.isPersistent(this)) {
					Set<E> temp = new OSTreeSet<E>(Segment.of(this));
					temp.addAll(set);
					ObjectStore.destroy(set, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
					dirty();
					set = temp;
					member2 = set;
				}
			}
		}
		return set.add(obj);
	}
	

	// -------------- Public Methods --------------------

	public DXSet() { }

	public DXSet(Collection<? extends E> c){
		addAll(c);
	}
	
	
	/**
	 * Elements are compared with ==, not equals(). Because the slots are packed, the first empty
	 * slot is where obj goes, and every slot before it has already been checked for a duplicate.
	 * Example: with a, b, c and d inline, adding e finds member4 set and not e, so mutate()
	 * creates the external set and e is added to it.
	 */
	public synchronized boolean add(E obj){
		if(obj == null){
			Utilities.throwNullArgumentException("DXSet", "add", "obj");
		}
		fetch();
		if(member1 == null){
			if(member2 != null){
				return addToExternalSet(obj);
			}else{
				member1 = obj;
			}
		}else if(member1 == obj){
			return false;
		}else if(member2 == null){
			member2 = obj;
		}else if(member2 == obj){
			return false;
		}else if(member3 == null){
			member3 = obj;
		}else if(member3 == obj){
			return false;
		}else if(member4 != null){
			if(member4 == obj){
				return false;
			}
			return mutate().add(obj);
		}else{
			member4 = obj;
		}
		dirty();
		return true;
	}

	
	/**
	 * With an inline set, the elements go through add() one at a time. A collection that takes the
	 * size past four therefore mutates the set partway, and add() routes the remaining elements to
	 * the external set.
	 */
	public synchronized boolean addAll(Collection<? extends E> c) {
		fetch();
		Set<E> set = getExternalSet();
		if(set != null){
			return set.addAll(c);
		}
		boolean changed = false;
		for(E obj : c){
			if(add(obj)){
				changed = true;
			}
		}
		return changed;
	}

	
	/**
	 * Destroys the external set's storage before the reference is dropped, which leaves the set
	 * inline and empty.
	 */
	public synchronized void clear() {
		fetch();
		Set set = getExternalSet();
		if(set != null){
			ObjectStore.destroy(set, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
		}
		dirty();
		member1 = member2 = member3 = member4 = null;
	}

	
	/**
	 * A null argument returns false here, while add and remove reject null.
	 */
	public synchronized boolean contains(Object obj) {
		if(obj == null){
			return false;
		}
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.contains(obj);
		}
		if(member1 == obj){
			return true;
		}
		if(member2 == obj){
			return true;
		}
		if(member3 == obj){
			return true;
		}
		if(member4 == obj){
			return true;
		}
		return false;
	}

	
	public boolean containsAll(Collection<?> c) {
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.containsAll(c);
		}
		for(Object obj : c){
			if(! contains(obj)){
				return false;
			}
		}
		return true;
	}

	
	public boolean isEmpty() {
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.isEmpty();
		}
		return member1 == null;
	}

	
	public Iterator<E> iterator() {
		fetch();
		Set<E> set = getExternalSet();
		if(set != null){
			return set.iterator();
		}
		// The inline iterator reads the member fields on each call rather than taking a copy.
		return new DXSetIterator();
	}

	
	/**
	 * Removal shifts the later members down to keep the slots packed. Example: with a, b and c
	 * inline, removing b leaves member2 = c and member3 = null. An external set is never turned
	 * back into inline storage, however small it gets.
	 */
	public synchronized boolean remove(Object obj) {
		if(obj == null){
			Utilities.throwNullArgumentException("DXSet", "remove", "obj");
		}
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.remove(obj);
		}
		if(member4 == obj){
			dirty();
			member4 = null;
			return true;
		}else if(member3 == obj){
			dirty();
			member3 = member4;
			member4 = null;
			return true;
		}else if(member2 == obj){
			dirty();
			member2 = member3;
			member3 = member4;
			member4 = null;
			return true;
		}else if(member1 == obj){
			dirty();
			member1 = member2;
			member2 = member3;
			member3 = member4;
			member4 = null;
			return true;
		}
		return false;
	}

	
	public synchronized boolean removeAll(Collection<? extends Object> c) {
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.removeAll(c);
		}
		boolean changed = false;
		for(Object obj : c){
			if(remove(obj)){
				changed = true;
			}
		}
		return changed;
	}

	
	/**
	 * Removes through the inline iterator, whose remove() shifts the members down and steps back
	 * one slot, so no member is skipped.
	 */
	public synchronized boolean retainAll(Collection<? extends Object> c) {
		fetch();
		Set set = getExternalSet();
		if(set != null){
			return set.retainAll(c);
		}
		boolean changed = false;
		Iterator iterator = iterator();
		while(iterator.hasNext()){
			if(! c.contains(iterator.next())){
				iterator.remove();
				changed = true;
			}
		}
		return changed;
	}

	
	public int size() {
		fetch();
		if(member1 == null){
			if(member2 == null){
				return 0;
			}
			return getExternalSet().size();
		}
		if(member2 == null){
			return 1;
		}
		if(member3 == null){
			return 2;
		}
		if(member4 == null){
			return 3;
		}
		return 4;
	}

	
	/**
	 * position is the 1-based slot that next() will return. currentRemoved blocks a second
	 * remove() for the same element.
	 */
	private class DXSetIterator implements Iterator<E> {
		
		private int position = 1;
		private boolean currentRemoved = false;

		@Override
		public boolean hasNext() {
			switch(position){
			case 1:
				return member1 != null;
			case 2:
				return member2 != null;
			case 3:
				return member3 != null;
			case 4:
				return member4 != null;
			default:
				return false;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public E next() {
			if(! hasNext()){
				throw new NoSuchElementException("DXSetIterator has no next");
			}
			currentRemoved = false;
			switch(position++){
			case 1:
				return (E)member1;
			case 2:
				return (E)member2;
			case 3:
				return (E)member3;
			case 4:
				return (E)member4;
			default:
				return null;
			}
		}

		/**
		 * position - 1 is the slot that next() returned last, and an empty slot there means next()
		 * was not called. Example: after next() returned member2, position is 3. remove() sets it
		 * to 2 and moves member3 and member4 down, so the next call to next() returns the former
		 * member3.
		 */
		@Override
		public void remove(){
			synchronized(DXSet.this){
				Object tempHold = null;
				switch(position - 1){
				case 1:
					tempHold = member1;
					break;
				case 2:
					tempHold = member2;
					break;
				case 3:
					tempHold = member3;
					break;
				case 4:
					tempHold = member4;
					break;
				default:
					break;
				}
				if(currentRemoved || tempHold == null) {
					throw new IllegalStateException("DXSetIterator.remove()");
				}
				dirty();
				position--;
				// Shift the following members down by one; the cases fall through on purpose.
				switch(position){
				case 1:
					member1 = member2;
				case 2:
					member2 = member3;
				case 3:
					member3 = member4;
				case 4:
					member4 = null;
				default:
					break;
				}
				currentRemoved = true;
			}
		}
	}
	
	
	// ------------- IPersistent Methods and Fields -------------------

	//
	//  Code to make this object persistent
	//
	public DXSet(ClassInfo classInfo) {
		
	}
	
	
	/**
	 * Fields 1 to 4 of the stored object map to member1 to member4, in the same order in
	 * initializeContents and flushContents.
	 */
	private static final ClassInfo classInfo = ClassInfo.register (ClassInfo.getDynamic ("com.galletro.dataxtend.ostore.imp.DXSet"));

	
	public void initializeContents (GenericObject gObj) {
		member1 = gObj.getClassField (1, classInfo);
		member2 = gObj.getClassField (2, classInfo);
		member3 = gObj.getClassField (3, classInfo);
		member4 = gObj.getClassField (4, classInfo);
	}


	public void flushContents (GenericObject gObj) {
		gObj.setClassField (1, member1, classInfo);
		gObj.setClassField (2, member2, classInfo);
		gObj.setClassField (3, member3, classInfo);
		gObj.setClassField (4, member4, classInfo);
	}


	public void clearContents() {
		member1 = member2 = member3 = member4 = null;
	}

	
	//-----------------------------------------------------------------------------------------------------------------------------------

	private boolean hasReadBarrier() {
		return ODIObjectState < 0;
	}

	private boolean hasWriteBarrier() {
		// Changes are reported through ObjectStore.dirty() only when bit value 2 of the state byte
		// is set.
		return (ODIObjectState & 2) != 0;
	}
	
	
	private void fetch() {
		if(hasReadBarrier()){
			ObjectStore.fetch(this);
		}
	}

	
	private void dirty() {
		if(hasWriteBarrier()){
			ObjectStore.dirty(this);
		}
	}
}
