package com.galletro.dataxtend.ostore.imp;

import com.galletro.dataxtend.ostore.IEntitySorter;
import com.galletro.dataxtend.ostore.IPersistentEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

/**
 * A class used to sort persistent entities into an order in which
 * each entity comes before the entities it targets.
 */
public class EntitySorter implements IEntitySorter, Iterable<IPersistentEntity> {

	EntitySorterNode head;
	EntitySorterNode tail;
	long tailOrder = 0;
	Map<IPersistentEntity, EntitySorterNode> map = new HashMap<IPersistentEntity, EntitySorterNode>();

	//Transient data members
	Set<? extends IPersistentEntity> cascadeSet; //Set of entities that take part in the current insert
	EntitySorterNode first; //Temporary pointer to first node inserted during insertBeforeTargets
	Stack<IPersistentEntity> trail = new Stack<IPersistentEntity>();  // used to protect against circular references

	/**
	 * New tail nodes get orders 2^32 apart, so about 32 midpoint inserts can land in one gap
	 * before a renumber is needed.
	 */
	static final long orderSpacing = 1L << 32; //Space orderNumbers out by 2^32

	public EntitySorter() {}
	
	public EntitySorter(final Set<? extends IPersistentEntity> cascadeSet) {
		for(IPersistentEntity pe : cascadeSet) {
			insert(pe, cascadeSet);
			}
	}

	public void insert(IPersistentEntity e, final Set<? extends IPersistentEntity> cascadeSet) {
		// The first entity goes straight to the tail without visiting its targets. Later entities
		// are placed before whichever of their targets are already in the list.
		if (head == null) {
			insertAtTail(e);
		} else {
			this.cascadeSet = cascadeSet;
			this.first = null;
			trail.clear();
			insertBeforeTargets(e);
			this.cascadeSet = null;
			this.first = null;       //Just to be safe
			trail.clear();
		}
	}

	public int size() {
		int n = 0;
		for (EntitySorterNode n1 = head; n1 != null; n1 = n1.next)
			++n;
		return n;
	}

	public Iterator<IPersistentEntity> iterator() {
		return new EntitySorterIterator();
	}
	
	private class EntitySorterIterator implements Iterator<IPersistentEntity> {

		private EntitySorterNode current;
		
		EntitySorterIterator() {
			current = head;
		}

		public boolean hasNext() {
			return current != null;
		}

		/**
		 * Walks the live node chain, with no concurrent-modification check.
		 */
		public IPersistentEntity next() {
			if (current == null)
				throw new NoSuchElementException();
			IPersistentEntity object = current.object;
			current = current.next;
			return object;
		}

		public void remove() {
			throw new UnsupportedOperationException("EntitySorter does not support remove");
		}
		
	}
	
	
	
	/** Insert e into the sequence of objects so it comes before
	 *  all its target objects.  Recursive.
	 */
	private void insertBeforeTargets(IPersistentEntity e) {
		trail.push(e);
		// e stays on the trail while its targets are visited, so a target that leads back to e is
		// not recursed into again.
		e.dxFindTargetEntities(this); //Recursive
		trail.pop();

		// Skips an entity already placed during an earlier recursion. With no placed target it
		// goes to the tail, otherwise directly before the earliest target.
		if (! map.containsKey(e)) {
			if (first == null)
				insertAtTail(e);
			else
				insertBefore(e, first);
		}
	}

	public void targetEntity(IPersistentEntity e) {
		// Null targets and targets outside the cascade set are ignored.
		if (e != null && cascadeSet.contains(e)) {
			EntitySorterNode t = map.get(e);
			// An unplaced target still on the trail is part of a cycle and is skipped, which
			// breaks the cycle.
			if (t == null && ! trail.contains(e)) {
				// The nested placement needs its own earliest-target pointer, so the caller's is
				// saved and restored.
				EntitySorterNode save = first;
				first = null;
				insertBeforeTargets(e); //Recursion
				first = save;
				t = map.get(e);
			}
			if (t != null) {
				if (first == null || t.order < first.order)
					first = t;
			}
		}
	}

	/** Insert e into the sequence of objects so it directly preceeds the
	 *  given EntitySorterNode
	 */
	private void insertBefore(IPersistentEntity e, EntitySorterNode t) {
		long priorOrder;
		// Before the head, the prior order counts as 0, and every order stays above 0.
		if (t.prev == null)
			priorOrder = 0; //Always less than njOrder
		else
			priorOrder = t.prev.order;
		long njOrder = t.order;

		// The new order must fall strictly between its neighbours. Prior 5 and target 6 leave no
		// value, so all nodes are renumbered and the insert is retried.
		if (njOrder < priorOrder + 2) { //No room
			renumber();
			insertBefore(e, t);
		} else {
			long newOrder = (priorOrder + njOrder) / 2;
			EntitySorterNode q = new EntitySorterNode(e,newOrder, t.prev, t);
			if (t == head)
				head = q;
			map.put(e,q);
		}
	}


	/** Insert e into the sequence of objects at the tail
	 */
	private void insertAtTail(IPersistentEntity e) {
		tailOrder += orderSpacing;
		EntitySorterNode q = new EntitySorterNode(e,tailOrder,tail,null);
		tail = q;
		if (head == null)
			head = q;
		map.put(e, q);
	}

	/** Change the orderNumbers of all the nodes.  Used when nodes get too
	 * tightly packed such that insertBefore fails.
	 */
	private void renumber() {
		// Only reached from insertBefore, so head is non-null. Leaves tailOrder equal to the
		// tail's order, so insertAtTail keeps the spacing.
		tailOrder = orderSpacing;
		for (EntitySorterNode p = head; true; p = p.next) {
			p.order = tailOrder;
			if (p == tail) break;
			tailOrder += orderSpacing;
		}
	}

}
