package com.galletro.dataxtend.ostore.imp;

import com.galletro.dataxtend.ostore.IPersistentEntity;

/**
 * A node of the doubly linked list kept by EntitySorter. Nodes are kept in
 * ascending order number; a new node links itself between prev and next.
 */
class EntitySorterNode {

	IPersistentEntity object;
	long order;
	EntitySorterNode prev;
	EntitySorterNode next;

	EntitySorterNode(IPersistentEntity object, long order, EntitySorterNode prev, EntitySorterNode next) {
		this.object = object;
		this.order = order;
		this.prev = prev;
		this.next = next;
		if (prev != null)
			prev.next = this;
		if (next != null)
			next.prev = this;
	}
}
