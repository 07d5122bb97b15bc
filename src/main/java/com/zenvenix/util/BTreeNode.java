package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Vector;

/*
 * BTreeNode is the base class for all BTree node classes.
 * It defines methods common to all BTree node types.
 */
public abstract class BTreeNode implements IPersistent{

	static final int		 	HEADER_SIZE            = 12;

	static final int			FIND_LESS_THAN_EQUAL   = 1;
	static final int			FIND_EQUAL             = 2;
	static final int			FIND_GREATER_THAN_EQUAL= 3;
	static final int			FIND_GREATER_THAN      = 4;

	
	/**
	 * A value of -1 means there is no neighbouring leaf. Branch nodes must keep both links at -1.
	 */
	private int 				nextLeaf = -1;
	private int 				prevLeaf = -1;
	private short 			numEntries = 0;

				
	private final static int IS_LEAF 				= 0x1;
	private final static int CHILDREN_ARE_LEAVES = 0x2;
	
	private short				flags;	// combination of IS_LEAF and CHILDREN_ARE_LEAVES
	
	private byte[]				keys;

	static {
		final Field fields[] = {
			/*00*/	Field.createLocalLazyReference("nextLeaf"),
			/*01*/	Field.createLocalLazyReference("prevLeaf"),
			/*02*/	Field.createShort("numEntries"),
			/*03*/	Field.createShort("flags")
		};  
	
		classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode", fields));
	}
	
	private static final ClassInfo classInfo;
	
	private transient ObjectReference ref;
	public  transient byte    objectState;
		
	
	//-------------------------------------------------------------------------
	public void		initializeContents          (GenericObject o) {
		// Field numbers 1 to 4 follow the order of the fields array registered in the static
		// block. Changing one requires changing the other.
		nextLeaf      = o.getLocalLazyRefField (1, classInfo);
		prevLeaf      = o.getLocalLazyRefField (2, classInfo);
		numEntries    = o.getShortField        (3, classInfo);
		flags         = o.getShortField        (4, classInfo);
	}
	
	public void		flushContents               (GenericObject o) {
		o.setLocalLazyRefField (1, nextLeaf,  classInfo);
		o.setLocalLazyRefField (2, prevLeaf,  classInfo);
		o.setShortField       (3, numEntries, classInfo);
		o.setShortField       (4, flags, 	   classInfo);
	}
	
	public void		clearContents() {
		nextLeaf                = 0;
		prevLeaf                = 0;
		numEntries              = 0;
		flags                   = 0;
		keys                    = null;
	}
	

	//
	// ***************************************************************
	// BTreeNode methods
	// ***************************************************************
	//
	
	public final ObjectReference  ODIgetRef() 							  			{ return ref; 			 }
	public final void ODIsetRef( ObjectReference ref ) 					{ this.ref = ref; 	 }
		
	public final byte ODIgetState() 				 							{ return objectState; 	 }
	public final void ODIsetState( byte w ) 			   					{ objectState = w; 	 }

    protected final void fetch() {
    	// A negative state means the fields have not been loaded yet, so every accessor calls
    	// fetch before reading.
    	if ( objectState < 0 ) {
        	ObjectManager.fetch((IPersistent)this);
    	}
  	}

    protected final void dirty() {
    	// Changes are reported only when bit 2 of the state is set.
    	if ( (objectState & 2) != 0 ) {
        	ObjectManager.dirty((IPersistent)this);
    	}
  	}
    
    
	/*
	 * Methods that must be overridden by node classes
	 */
	protected abstract BTreeNode newNode(BTreeImpl bt, boolean isLeaf, 
													 boolean childrenAreLeaves);
	protected abstract String newNodeClassName(BTreeImpl bt, boolean isLeaf);
	
	protected abstract boolean isCompatible(BTreeImpl bt, boolean isLeaf);
	
	protected BTreeNode init(BTreeImpl bt, boolean isLeaf, 
							 			   boolean childrenAreLeaves) {
		flags = 0;
		if (isLeaf)
			flags |= IS_LEAF;
		// The flag is only recorded when the tree uses full lazy references. setChildrenAreLeaves
		// and checkValid ignore it otherwise.
		if (childrenAreLeaves && bt.usesFullLazyReferences())
			flags |= CHILDREN_ARE_LEAVES;
		return this;
	}
	
	
	protected void copyEntries(BTreeImpl bt, int fromIndex, BTreeNode dest, int toIndex, int count) {
		fetch();
		ObjectStore.dirty((IPersistent)dest);
	
		BTreeImpl.odiAssert ( fromIndex + count <= numEntries, "Bad index");
		
		int keySizeInternal = bt.getKeySizeInternal();

		System.arraycopy(keys, fromIndex * keySizeInternal, 
							dest.keys, toIndex * keySizeInternal, 
							 count * keySizeInternal);
		copyValues(bt, fromIndex, dest, toIndex, count);
	}

	/* copy leaf values to the destination node */
	protected abstract void copyValues(BTreeImpl bt, int fromIndex, BTreeNode dest, int destIndex, int count);
	
	
	/* Clear them so that the data isn't being held by this object */
	protected abstract void nullValues(BTreeImpl bt, int index, int count);
	
	
	
	/**
	 * Compare the given key to the key stored at the given index of this node.
	 * 
	 * @param bt - BTree being searched
	 * @param key - key to compare
	 * @param index - index of the node entry to compare to; numEntries is allowed
	 * @return <0 if the given key is less than the key stored in the given node.
	 *         >0 if the given key is greater than the key stored in the given node.
	 *         0  if the given key is equal to the key stored in the given node.
	 */
	protected int compareKey(BTreeImpl bt, byte[] key, int index) {
		fetch();
		int r;
		if (index < numEntries) {
			int keySizeInternal = bt.getKeySizeInternal();
			r = BTreeImpl.compareKeys(key, 0, key.length, 
								 keys, index * keySizeInternal, keySizeInternal);
		} else if (index == numEntries) {
			// the position just past the last entry compares as greater
			r = 1;
		} else {
			throw new FatalInternalException ("Bad index");
		}
		return r;
	}

	int findSubstringMatch(BTreeImpl bt, int offset, byte[] substring, boolean firstHalf) {
		throw new FatalInternalException ("findSubstringMatch called on BTree with fixed sized keys");
	}
	
	/*
	 * Compare a value to the value at the specified leaf entry.  Return true if
	 * the values match and false if they do not.
	 */
	protected abstract boolean compareValue(BTreeImpl bt, int index, ObjectReference value);

	/*
	 * Compare the key at the specified index within this node to the key at the
	 * specified index within the dest.
	 */
	protected int compareKey(BTreeImpl bt, int index, BTreeNode dest, int destIndex) {
		fetch();
		if (index >= numEntries || destIndex >= dest.getNumEntries()) {
			throw new FatalInternalException ("Bad index");
		}
		int keySizeInternal = bt.getKeySizeInternal();
		ObjectStore.fetch((IPersistent)dest);
		
		return	BTreeImpl.compareKeys(keys, index * keySizeInternal, 
			keySizeInternal, dest.getKeysInternal(), destIndex * keySizeInternal, keySizeInternal);
	}
	
	protected byte[] getKey(BTreeImpl bt, int index, byte[] dest) {
		fetch();
		BTreeImpl.odiAssert (index < numEntries, "Bad index");
		int keySizeInternal = bt.getKeySizeInternal();
		return BTreeImpl.dupKey(keys, index * keySizeInternal, 
								keySizeInternal, dest);
	}
				
	protected void updateKey(BTreeImpl bt, int index, BTreeNode dbKey) {
		dirty();
		int keySizeInternal = bt.getKeySizeInternal();
		// The source key is always taken from offset 0, that is, the first key of dbKey.
		System.arraycopy(dbKey.keys, 0, keys, 
						   index * keySizeInternal, 
						   keySizeInternal);
	}

	protected void setKey(BTreeImpl bt, int index, byte[] key) {
		dirty();
		int keySizeInternal = bt.getKeySizeInternal();
		// The key is copied into a fixed slot of keySizeInternal bytes at index * keySizeInternal.
		BTreeImpl.copyKey(key, 0, BTreeImpl.keyLength(key), keys, index * keySizeInternal, keySizeInternal);
	}


	protected short computeMaxEntries(BTreeImpl bt) {
		return computeMaxEntries(bt.getKeySizeInternal(), bt.getPageSize());
	}

	protected void remove(BTreeImpl bt, int index) {
		dirty();

		BTreeNode node;
		
		// A leaf child is unlinked from the leaf chain before it is deallocated, so that its
		// neighbours never point at a freed node. A value of -1 means no neighbour.
		if (!getIsLeaf()) {
			// If the child is a leaf, unlink it from the chain of leaves.
			node = getChildNode(bt, index);
			if (node.getIsLeaf()) {
				if (node.getPrevLeafRef() != -1)
					node.getPrevLeaf(bt).setNextLeafRef(node.getNextLeafRef());
				if (node.getNextLeafRef() != -1)
					node.getNextLeaf(bt).setPrevLeafRef(node.getPrevLeafRef());
			}
			
			// Release the child node.
			bt.deallocateNode(node);
		}
		
		// Shift the node entries down to overwrite the entry being removed
		// and clear the node entry that is now empty.
		if (numEntries > index + 1)
			copyEntries(bt, index + 1, this, index, numEntries - index - 1);
		// The freed last slot is reset so that checkValid's test of unused slots still holds.
		clearEntries(bt, numEntries - 1, 1);
		numEntries--;
	}
	
	protected KeyByteIterator keyByteIterator(BTreeImpl bt, int index) {
		return new KeyByteIterator(bt, this, index);
	}
	
	/*
	 * Return the array that holds the keys.  The caller must not modify the
	 * values in the array and must not hold onto the array across calls to any
	 * of the BTreeNode methods.
	 */
	protected final byte[] getKeysInternal() {
		return keys;
	}
	
	protected final void setKeysInternal(byte[] keys) {
		this.keys = keys;
	}

	static void initTopNode(BTreeImpl bt) {
		ObjectManager s = (ObjectManager) Segment.of(bt).getSession();
		BTreeNode top;
		
		boolean fixedSizeKeys = bt.getFixedSizeKeys();
		int keySizeInternal = bt.getKeySizeInternal();
		boolean lazyRefsFull = s.supportsFullLazyReferences();

		// Only 4- and 8-byte fixed keys have their own node classes. Every other key layout is
		// stored as a variable key in a 28-byte slot.
		if (fixedSizeKeys && keySizeInternal == 4) {
			if (lazyRefsFull) {
				top = new BTreeNode4ByteKeyFullReferences();
			} else {
				top = new BTreeNode4ByteKey();
			}
		} else if (fixedSizeKeys && keySizeInternal == 8) {
			if (lazyRefsFull) {
				top = new BTreeNode8ByteKeyFullReferences();
			} else {
				top = new BTreeNode8ByteKey();
			}
		} else {
			fixedSizeKeys = false;
			keySizeInternal = 28;
			
			if (lazyRefsFull) {
				top = new BTreeNode28ByteVariableKeyFullReferences();
			} else {
				top = new BTreeNode28ByteVariableKey();
			}
		}
		
		bt.init(top, fixedSizeKeys, keySizeInternal);
	}
	
	static BTreeNode duplicateNodes(BTreeImpl bt, BTreeNode src, BTreeImpl destBT, Cluster c, int id) {
		BTreeNode dest = src.newNode(destBT, src.getIsLeaf(), src.getChildrenAreLeaves());
		ObjectManager.migrate((IPersistent)dest, c, false, id);
		destBT.init(dest, bt.getFixedSizeKeys(), bt.getKeySizeInternal());
		
		ObjectManager mgr = (ObjectManager) ObjectManager.getCurrent();
		duplicateNode(bt, src, destBT, dest, c, id, mgr);
		
		// duplicateNode copies no leaf links, so the copied leaves are collected, sorted with
		// BTreeNodeComparator and chained again here.
		Vector v = new Vector();
		collectLeafNodes(destBT, dest, v);
		Collections.sort(v, new BTreeNodeComparator(destBT));
		linkLeaves(destBT, v);
		
		return dest;
	}

	/*
	 * Create copy of this node and its children.  All of the new nodes
	 * are allocated in the given cluster (with the given cluster ID) so that the 
	 * duplicate tree does not share any pages with the original tree.
	 */
	private static void duplicateNode(BTreeImpl bt, BTreeNode src, BTreeImpl destBT, BTreeNode dest,
					Cluster cluster, int clusterID, ObjectManager mgr) {
		BTreeNode child;
		int n;
		
		src.fetch();
		byte[] keys = src.getKeysInternal();
		// The dest key array must be at least as long as the source key array.
		System.arraycopy(keys, 0, dest.getKeysInternal(), 0, keys.length);
		n = src.getNumEntries();
		dest.numEntries = src.numEntries;
		dest.flags = src.flags;

		if (src.getIsLeaf()) {
			src.copyValues(bt, 0, dest, 0, n);
		}
		else {
			for (int i = 0; i < n; i++) {
				child = src.getChildNode(bt, i);
				BTreeNode dupChild = child.newNode(destBT, child.getIsLeaf(), child.getChildrenAreLeaves());
				// Each copy is placed in the target cluster before its reference is stored in the
				// parent and before its own children are copied.
				ObjectManager.migrate((IPersistent)dupChild, cluster, false, clusterID);
				dest.setValue(destBT, i, mgr.getObjRef((IPersistent)dupChild, true));
				duplicateNode(bt, child, destBT, dupChild, cluster, clusterID, mgr);
			}
		}
	}
	private static void collectLeafNodes(BTreeImpl bt, BTreeNode node, Vector v) {
		int n, i;
		BTreeNode child;

		if (node.getIsLeaf())
			v.add(node);
		else {
			n = node.getNumEntries();
			for (i = 0; i < n; i++) {
				child = node.getChildNode(bt, i);
				collectLeafNodes(bt, child, v);
			}
		}
	}
	private static void linkLeaves(BTreeImpl bt, Vector v) {
		int n = v.size();
		BTreeNode node, prevNode = null;
		for (int i = 0; i < n; ++i) {
			node = (BTreeNode) v.elementAt(i);
			if (prevNode != null) {
				node.setPrevLeaf(bt, prevNode);
				prevNode.setNextLeaf(bt, node);
			}
			prevNode = node;
		}
	}
											   

	/*
	 * Find the index of the specified key in this node.  The type parameter
	 * tells the matching criteria.  It should be one of the following:
	 *    FIND_EQUAL               - entry must equal the given key
	 *    FIND_LESS_THAN_EQUAL     - entry must be less than or equal to the given key
	 *    FIND_GREATER_THAN_EQUAL  - entry must be greater than or equal to the given key
	 *    FIND_GREATER_THAN        - entry must be greater than the given key                 
	 *
	 * If matchValue is true, an entry with an equal key only matches if its
	 * value (or a value in its subtree) matches the given value.
	 *
	 * Returns the index or -9999 if the key could not be found.
	 */
	
	final int find(BTreeImpl bt, byte[] keyValue, boolean matchValue, ObjectReference value, int type) {
			fetch();
			int s = 0;
			int e = numEntries - 1;
			int m, half, cmp;
			
			// binary search of the current page
			while (s <= e) {
				m = (s + e) / 2;
				cmp = compareKey(bt, keyValue, m);
				if (cmp < 0) {
					e = m - 1;
					continue;
				}
				if (cmp > 0) {
					s = m + 1;
					continue;
				}
				
				if (!matchValue) {
					// An exact key match can never satisfy FIND_GREATER_THAN within this node.
					if (type == FIND_GREATER_THAN) {
						return	-9999;
					}
					
					return	m;
				}
		
				/*
				 * If the key matches more than one entry, then there might be 
				 * an entry to the right or left that has the same key and the 
				 * matching value OR one of the children of the subtree to the
				 * left or right might contain the key with the matching value.
				 */
				int found = -1;
				boolean leaves = getIsLeaf();
				
				// Search to the right through the entries that have the same key.
				e = m;
				while (true) {
					if (!leaves) {
						if (getChildNode(bt, e).find(bt, keyValue, true, value, FIND_EQUAL) >= 0) {
							found = e;
							break;
						}
					} else if (compareValue(bt, e, value)) {
						found = e;
						break;
					}
					if (e + 1 >= numEntries || compareKey(bt, keyValue, e + 1) != 0) {
						break;
					}
					e++;
				}
				
				/*
				 * Search to the left.  The child of an entry is searched before
				 * checking whether the entry still has the same key.
				 */
				if (found < 0) {
					// A parent entry's key is the first key of its child, so a child whose entry
					// key is smaller can still hold keyValue. That is why the child is searched
					// before the key test ends the scan.
					for (s = m - 1; s >= 0; --s) {
						int c = compareKey(bt, keyValue, s);
						if (!leaves && getChildNode(bt, s).find(bt, keyValue, true, value, FIND_EQUAL) >= 0) {
							found = s;
							break;
						}
						if (c != 0) {
							break;
						}
						if (compareValue(bt, s, value)) {
							found = s;
							break;
						}
					}
				}
			
				if (found >= 0) {
					if (type == FIND_GREATER_THAN) {
						return	-9999;
					}
						
					return	found;
				}
				
				// The entries that match the key do not have a matching value.
				switch (type) {
				case FIND_LESS_THAN_EQUAL:
					return	s;
				case FIND_EQUAL: 
					return	-9999;
				case FIND_GREATER_THAN_EQUAL:
				case FIND_GREATER_THAN:
					return	e;
				default:
					continue;
				}
			}
			
			/*
			 * The code below is reached when the keyValue does not match anything
			 * stored in this node.
			 */
			if (type == FIND_EQUAL) {
				return	-9999;
			}
			
			half = s;
			cmp = (half < numEntries) ? compareKey(bt, keyValue, half) : -1;
			
			// After the search loop, s is the first entry whose key is greater than keyValue, so
			// cmp is negative whenever s is in range. Entries 10, 20, 30 and key 25 give s = 2:
			// FIND_LESS_THAN_EQUAL returns 1 and the other types return 2. Key 5 returns -1 for
			// FIND_LESS_THAN_EQUAL, not -9999, and key 35 returns 3 (numEntries) for the
			// greater-than types.
			return	(type == FIND_LESS_THAN_EQUAL) ? ((cmp < 0) ? half - 1 : half) :
										  			 ((cmp < 0) ? half : half + 1);
	}

	final boolean insert(BTreeImpl bt, byte[] key, ObjectReference value, int index) {
		fetch();
		
		/* Check for room before proceeding */
		if (numEntries == bt.getMaxNodeEntries()) {
			// A full node is left unchanged, and false tells the caller that no entry was added.
			return	false;
		}
		
		BTreeImpl.odiAssert (index <= numEntries, "Bad index");
		dirty();
	
		/* Shift the remaining entries to make room at the specified index */
		if (index < numEntries)
			copyEntries(bt, index, this, index + 1, numEntries - index);
	
		/*
		 * Put the new value at the specified index.  This might replace an 
		 * existing value if this is the special case where we are inserting a 
		 * null entry as the node is split.
		 */
		setValue(bt, index, value);
	
		/* Update the key and remaining pointers*/
		++numEntries;
		if (getIsLeaf()) {
			setKey(bt, index, key);
		} else {
			BTreeNode other = (BTreeNode) bt.om.findObject(value);
			int ref = bt.getLazyRef(other);

			// A branch entry's key is always the first key of its child.
			updateKey(bt, index, other);
			
			if (other.getIsLeaf()) {
				BTreeImpl.odiAssert (numEntries > 1 || this == bt.getTop(), "No other leaves");
	
				// A leaf child added as the last entry is linked in after the previous child's
				// leaf. Otherwise it is linked in before the next child's leaf. A lone entry at
				// index 0 gets no links.
				if (index == numEntries - 1) {
					if (index != 0) {
							int prevChildRef = getNonLeafLazyValue(bt, index - 1);
							BTreeNode prevChild = bt.resolveBTreeNodeLazyRef(prevChildRef, true);
							
							// The new leaf's links are read from the neighbour before the
							// neighbour's own link is overwritten below. Reversing these steps
							// would lose the old neighbour.
							other.setPrevLeafRef(prevChildRef);
							other.setNextLeafRef(prevChild.getNextLeafRef());
							
						if (prevChild.getNextLeafRef() != -1) {
								prevChild.getNextLeaf(bt).setPrevLeafRef(ref);
						}
	
						prevChild.setNextLeafRef(ref);
					}
				} else {
						int nextChildRef = getNonLeafLazyValue(bt, index + 1);
						BTreeNode nextChild = bt.resolveBTreeNodeLazyRef(nextChildRef, true);
						
						other.setPrevLeafRef(nextChild.getPrevLeafRef());
						other.setNextLeafRef(nextChildRef);
						
						if (nextChild.getPrevLeafRef() != -1) {
							nextChild.getPrevLeaf(bt).setNextLeafRef(ref);
						}
					
						nextChild.setPrevLeafRef(ref);
				}
			}
		}
	
		return	true;
	}

	final void moveEntries(BTreeImpl bt, int fromIndex, BTreeNode dest, int toIndex, int count) {
		fetch();
		ObjectStore.dirty((IPersistent)dest);
		
		BTreeImpl.odiAssert (this != dest, "Move to this");
	
		// Steps must stay in this order: open a gap in dest, copy into it, close the gap in this
		// node, then clear the freed tail slots. For example, moving 2 entries from index 1 of a
		// 5-entry node shifts entries 3 and 4 down to 1 and 2, clears slots 3 and 4, and leaves 3
		// entries.
		if (dest.numEntries > toIndex) {
			dest.copyEntries(bt, toIndex, dest, toIndex + count, dest.numEntries - toIndex);
		}
		
		copyEntries(bt, fromIndex, dest, toIndex, count);
		
		if (fromIndex + count < numEntries) {
			copyEntries(bt, fromIndex + count, this, fromIndex, numEntries - fromIndex - count );
		}
		
		clearEntries(bt, numEntries - count, count );
		numEntries -= count;
		dest.numEntries += count;
	}


	/*
	 * Compare the key at index in this node to key.
	 *
	 * If the key matches and compareValue is true, then compare the value as
	 * well.
	 */
	final boolean compareLeafEntry(BTreeImpl bt, byte[] key, boolean compareValue, ObjectReference value, int index) {
		fetch();
		BTreeImpl.odiAssert (getIsLeaf(), "Not leaf");
	
		if (compareKey(bt, key, index) != 0) {
			return	false;
		}
		
		if (!compareValue) {
			return	true;
		}
		
		return	compareValue(bt, index, value);
	}

	/*
	 * Return the lazy reference for the value at the specified index in this
	 * non-leaf node.
	 */
	protected abstract int getNonLeafLazyValue(BTreeImpl bt, int index);

	protected abstract Object getValue(BTreeImpl bt, int i);

	protected abstract void setValue(BTreeImpl bt, int i, ObjectReference value);
	
	public final BTreeNode getChildNode(BTreeImpl bt, int i) {
		fetch();
		
		return bt.resolveBTreeNodeLazyRef(getNonLeafLazyValue(bt, i), 
											   getChildrenAreLeaves());
	}

	final void printContents(BTreeImpl bt, PrintStream ps, int indent){
		fetch();
		String x;
		byte[] key = new byte[bt.getKeySizeInternal()];
		
		if (getIsLeaf()) {
			for (int i = 0; i < indent; i++)
				ps.print("  ");
			x = (prevLeaf == -1) ? "null" : String.valueOf(prevLeaf);
			ps.println("Prev: (" + x + ")");
		}
	
		for (int i = 0; i < numEntries; i++) {
			for (int j = 0; j < indent; j++)
				ps.print("  ");
			ps.print(i + ": " + keyToString(getKey(bt, i, key)));
			
			if (getIsLeaf()) {
				ps.println(" => " + getValue(bt, i));
			} else {
				int ref = getNonLeafLazyValue(bt, i);
				ps.println(" => (" + ref + ")");
				
				BTreeNode child = bt.resolveBTreeNodeLazyRef(ref, getChildrenAreLeaves());
				child.printContents(bt, ps, indent + 1);
			}
		}
	
		if (getIsLeaf()) {
			for (int j = 0; j < indent; j++)
				ps.print("  ");
			x = (nextLeaf == -1) ? "null" : String.valueOf(nextLeaf);
			ps.println("Next: (" + x + ")");
		}
	}
			
	final boolean checkValid(BTreeImpl bt, PrintStream ps, BTreeCheckValidInfo i) {
		fetch();
		
		if (i == null) {
			i = new BTreeCheckValidInfo(ps);
			i.prevLeaf = bt.getTop();
		}
		
		int maxEntries = bt.getMaxNodeEntries();
		// The top node may hold any number of entries. Every other node must be at least half
		// full.
		int minEntries = this == bt.getTop() ? 0 : (maxEntries / 2);
		if (numEntries < minEntries || numEntries > maxEntries) {
			i.assertFailure ("Node has " + numEntries + " entries");
		}
		
		// if the BTree fits in a single node, then the top must be a leaf
		if (this == bt.getTop() &&
		 		bt.size() < bt.getMaxNodeEntries()) {
			i.odiAssert (getIsLeaf(), "Single node is not leaf");
		}
		
		// check that class name is correct
		if (!getClass().getName().equals(newNodeClassName(bt, getIsLeaf()))) {
			i.assertFailure ("Node class is " + getClass().getName() + " but should be " + newNodeClassName(bt,  getIsLeaf()));
		}

		// Check linked list of leaves.
		if (!getIsLeaf()) {
			i.odiAssert (nextLeaf == -1, "Non-null nextLeaf field in branch");
			i.odiAssert (prevLeaf == -1, "Non-null prevLeaf field in branch");
		} else {
			// The first leaf visited (nItems == 0) has no predecessor to check. After that, each
			// leaf must be linked both ways to the leaf visited before it.
			i.odiAssert (i.nItems == 0 || i.prevLeaf.getNextLeaf(bt) == this, "Incorrect next leaf link");
			i.odiAssert (i.nItems == 0 || i.prevLeaf == getPrevLeaf(bt), "Incorrect last leaf link");
			i.prevLeaf = this;
		}
		
		int k;
		boolean leaf;

		// check children of node
		final boolean childrenAreLeaves = getChildrenAreLeaves();
		// Only branch nodes of variable-key trees carry overflow keys. A child's overflow key 0
		// must equal this node's overflow key j.
		int overflowKeys[] = (!bt.getFixedSizeKeys() && !getIsLeaf()) ? ((BTreeNodeVariableKey) this).getOverflowKeysInternal() : null;
		
		for (int j = 0; j < numEntries; ++j ) {
			// lastKey carries across nodes in key order. The first entry of a child equals its
			// parent's key and so compares as 0 there.
			k = compareKey(bt, i.lastKey, j);
			
			// check if out of order
			if (k > 0) {
				i.assertFailure ("Key " + keyToString(i.lastKey) + " appears before key " + keyToString(getKey(bt, j, null)));
			}
			else if (k < 0) {
				if (i.checkValue && j == 0)
					i.assertFailure ("Parent key " + keyToString(i.lastKey) + " does not match first child key " + keyToString(getKey(bt, j, null)));
			}
			// check if duplicate
			else if (k == 0) {
				if (!bt.getDuplicateKeys()) {
					if (j != 0)
						i.assertFailure ("Key " + keyToString(i.lastKey) + " is duplicated");
				}
				else if (getIsLeaf()) {
					// duplicate keys allow multiple values for the same key, but not the same value twice
					if (i.checkValue && i.lastKeyValues.contains(getValue(bt, j)))
						i.assertFailure("Duplicate entry for key " + keyToString(getKey(bt, j, null)) + ", value " +  getValue(bt, j));
				}
			}
			
			i.lastKey = getKey(bt, j, null);
			
			// The set of seen values only covers the current run of equal keys.
			if (k != 0)
				i.lastKeyValues.clear();
			
			// check children.
			if (getIsLeaf()) {
				i.lastKeyValues.add(getValue(bt, j));
				i.checkValue = true;
				++i.nItems;
			} else {
				BTreeNode child = getChildNode(bt, j);
				
				if (bt.usesFullLazyReferences()) {
					leaf = child.getIsLeaf();
					i.odiAssert (leaf == childrenAreLeaves, 
								"The childrenAreLeaves flag is " + childrenAreLeaves 
									+ " but child.getIsLeaf() is " + leaf);
				}
				
				child.checkValid(bt, ps, i);
				
				// check overflow of key 0
				if (overflowKeys != null) {
					i.odiAssert (((BTreeNodeVariableKey) child).getOverflowKeysInternal()[0] == overflowKeys[j],
								"Different key 0 overflow in child");
				}
			}
		}
		
		// check that non-used entries are zeroed out
		for (int j = numEntries; j < maxEntries; ++j ) {
			i.odiAssert (getValue(bt, j) == null, "Value beyond node length was not null.");
			if (overflowKeys != null) {
				i.odiAssert (overflowKeys[j] == -1, "Overflow key beyond node length was not null.");
			}
		}
		
		
		// check consistency with top object.
		if (this == bt.getTop() &&
			 		bt.size() != i.nItems) {
			i.assertFailure ("Found " + i.nItems + " items but size is " + bt.size());
		}
			
		return	i.ok;
	}

	static short computeMaxEntries(int keySizeInternal, int pageSize) {
		// Each entry costs 4 bytes plus the key, after a 12-byte header. With a 4096-byte page,
		// 8-byte keys give 4084 / 12 = 340 entries, and 28-byte keys give 4084 / 32 = 127, rounded
		// down to 126. An even count keeps maxEntries / 2, the minimum checkValid requires of
		// non-top nodes, exact.
		int m = (pageSize - HEADER_SIZE) / (4 + keySizeInternal);

		BTreeImpl.odiAssert (m <= Short.MAX_VALUE, "Too many entries");
		
		// Round down to an even number
		return	(short) ((m / 2) * 2);
	}

	final void clear(BTreeImpl bt) {
		dirty();
		
		clearEntries(bt, 0, numEntries);
		numEntries = 0;
	}


	public final boolean getIsLeaf() {
		fetch();
		
		return (flags & IS_LEAF) != 0;
	}


	final boolean getChildrenAreLeaves() {
		fetch();
		
		return (flags & CHILDREN_ARE_LEAVES) != 0;
	}

	final void setChildrenAreLeaves(BTreeImpl bt, boolean childrenAreLeaves) {
		fetch();
		if (!bt.usesFullLazyReferences()) {
			return;
		}
		dirty();
		if (childrenAreLeaves)
			flags |= CHILDREN_ARE_LEAVES;
		else
			flags &= ~CHILDREN_ARE_LEAVES;
	}


	public final BTreeNode getNextLeaf(BTreeImpl bt) {
		fetch();
		
		return 	bt.resolveBTreeNodeLazyRef(nextLeaf, true);
	}

	final int getNextLeafRef() {
		fetch();
		
		return nextLeaf;
	}

	final void setNextLeaf(BTreeImpl bt, BTreeNode node) {
		dirty();
		nextLeaf = bt.getLazyRef(node);		
	}

	final void setNextLeafRef(int ref) {
		dirty();
		nextLeaf = ref;		
	}


	final BTreeNode getPrevLeaf(BTreeImpl bt) {
		fetch();
		
		return 	bt.resolveBTreeNodeLazyRef(prevLeaf, true);
	}

	final int getPrevLeafRef() {
		fetch();
		
		return prevLeaf;
	}

	final void setPrevLeaf(BTreeImpl bt, BTreeNode node) {
		dirty();
		prevLeaf = bt.getLazyRef(node);		
	}

	final void setPrevLeafRef(int ref) {
		dirty();
		prevLeaf = ref;		
	}


	public final int getNumEntries() {
		fetch();
		
		return numEntries;
	}

	final void setNumEntries(short numEntries) {
		dirty();
		this.numEntries = numEntries;
	}
	
	
	private void clearEntries(BTreeImpl bt, int from, int count) {
		dirty();
		
		int j = from + count;
	
		for (int i = from; i < j; ++i) {
			// Each cleared slot receives nullKey, and its value is cleared by nullValues.
			setKey(bt, i, BTreeImpl.nullKey);
		}
		nullValues(bt, from, count);
	}
	
	
	
	private static String keyToString(byte[] key) {
		StringBuffer buffer = new StringBuffer (2 + key.length * 2 );
		buffer.append ("0x");
		
		for (int i = 0; i < key.length; ++i ) {
			// Each byte becomes two lowercase hex digits, so the bytes 0x0A, 0xFF print as
			// "0x0aff".
			int w = key[i] & 0xFF;
			buffer.append (Character.forDigit( w >>> 4, 16 ));
			buffer.append (Character.forDigit( w & 0xF, 16 ));
		}
		return	buffer.toString();
	}
	
				
				
	//-----------------------------------------------------------------------
	static class KeyByteIterator extends ByteIterator {
		
		protected KeyByteIterator( BTreeImpl bt, BTreeNode node, int index ) {
			keySize = bt.getKeySizeInternal();
			reset( node, index );
		}

		public boolean hasNext() {
			return pos < keySize;
		}
		
		public byte next() {
			// The node's key array is read on every call rather than being copied once.
			if( pos < keySize ) return node.getKeysInternal()[startOffset + pos++];
			throw new NoSuchElementException();
		}
		
		protected void reset( BTreeNode node, int index ) {
			this.node 		= node;
			// Entry 3 with 8-byte keys starts at byte 24 and covers bytes 24 to 31.
			this.startOffset 	= index * keySize;			
			pos              	= 0;
			ObjectStore.fetch((IPersistent)node);
		}

	  	protected int keySize;
		protected BTreeNode node;
		protected int startOffset;
		protected int pos;
	}

			
}
