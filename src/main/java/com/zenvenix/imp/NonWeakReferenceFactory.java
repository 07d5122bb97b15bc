package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * Supplies the non-weak reference types
 * (CompactReference, StringReference, ArrayReference, GeneralReference)
 *
 */
public class NonWeakReferenceFactory extends ObjectReferenceFactory {

  public NonWeakReferenceFactory(ObjectManager om) {
	  super(om);
  }
  
  public ObjectReference createNonDMAReference(
	  Object repr,
	  Placement p,
	  int loc,
	  int afTypeCode,
	  int elementCount) {
	// Built for any type code. Like StringReference, it keeps only the element count in its 16
	// type-code bits.
	return new NonDMAStringReference(repr, p, loc, afTypeCode, elementCount);
  }
  
  /**
   * Factory function to create an appropriate non-weak ObjectReference to go
   * in a newly allocated representation.
   *
   * @param repr      the representation on which this reference is
   *                  constructed; in effect, this object's reference
   * @param p         this Object's Placement
   * @param loc       a byte offset relative to this Objects Placement
   * @param afTypeCode the object's type code, including its array dimensions
   * @param elementCount the number of array elements
   */
  public final ObjectReference create(
	  Object repr,
	  Placement p,
	  int loc,
	  int afTypeCode,
	  int elementCount) {
	// The order of tests matters. Non-arrays come first. Over-long arrays of any dimension come
	// next, because the compact array forms hold only 24 bits of count. Then come the
	// one-dimensional special forms. Everything else, including multi-dimensional arrays and
	// Strings over 65535 characters, falls through to ObjectArrayReference.
	int dims = Utilities.arrayDimensions(afTypeCode);
	if (dims == 0) {
	  // CompactReference keeps only the low 16 bits of afTypeCode.
	  return new CompactReference(repr, p, loc, afTypeCode);
	}
	// Arrays too long for the compact forms need a full-sized ObjectReference.
	if (elementCount > ArrayReference.MaximumElementCount) {
	  return new GeneralReference(
	  	repr, p, loc, afTypeCode, elementCount, dims);
	}
	if (dims == 1) {
	  int elementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
	  // 15 is the String element type code
	  if (elementTypeCode == 15
		  && elementCount <= StringReference.MaximumElementCount) {
		// afTypeCode is not stored. The length takes the 16 type-code bits, so 65535 is the
		// largest length that fits.
		return new StringReference(
	  		repr, p, loc, afTypeCode, elementCount);
	  }
	  if (Utilities.isElementValidAsInt(elementTypeCode)) {
		return new IntArrayReference(
	  		repr, p, loc, afTypeCode, elementCount);
	  }
	  if (Utilities.isElementValidAsLong(elementTypeCode)) {
		return new LongArrayReference(
	  		repr, p, loc, afTypeCode, elementCount);
	  }
	}
	return new ObjectArrayReference(
		repr, p, loc, afTypeCode, elementCount);
  }
  
  /**
   * Always false for this factory.
   */
  public boolean supportsWeakReference() {
  	return false;
  }
  
  /***************************************************************************
   *
   * Supporting class implementations.
   *
   ***************************************************************************/

  /**
   * A compact, strong (non-weak) reference for non-array objects; base of
   * the other reference forms.
   */
  private static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {
	/**
	 * Packs the transaction index (bits 24-31), the flags (bits 16-23) and
	 * the AFTypeCode (bits 0-15).
	 */
	protected int TxnFlagsAFT;

	private final Placement place; // Placement reference

	private final int location;

	final static int AFTWidth = 16;
	final static int AFTOffset = 0;
	/**
	 * AFTMask = 0x0000FFFF, FlagsMask = 0x00FF0000, TxnMask = 0xFF000000.
	 */
	final static int AFTMask = ~(-1 << AFTWidth);

	final static int FlagsWidth = 8;
	final static int FlagsOffset = AFTOffset+AFTWidth;
	final static int FlagsMask = ~(-1 << FlagsWidth) << FlagsOffset; 

	final static int TxnWidth = 8;
	final static int TxnOffset = FlagsOffset+FlagsWidth;
	final static int TxnMask = ~(-1 << TxnWidth) << TxnOffset; 

	// Type code bits marking a one-dimensional array.
	final static int ArrayAFTBox =
	  Utilities.makeArrayTypeCode(1, 0);

    CompactReference(
	  Object repres, Placement p, int loc, int compactTxnFlagsAFT) {
	  super(repres);
	  place = p;
	  location = loc;
	  // Only the low 16 bits are kept. Flags and transaction index both start at 0.
	  TxnFlagsAFT = compactTxnFlagsAFT & AFTMask;
	  // Checked only when assertions are enabled. It then needs a current ObjectManager and
	  // rejects a Cluster placement under storage engine 3.
	  assert checkPlacement(p);
	}

	private boolean checkPlacement(Placement p) {
		/*
		 * Checks if it is legal to have "p" as a placement for an
		 * ObjectReference: with storage engine 3, a Cluster is not allowed.
		 */
		if (p == null)
			return true;
	
		boolean ret = true;
		ObjectManager dbs = ObjectManager.assureCurrent();
		assert dbs != null;
		if ((dbs.getStorageEngine() == 3) &&
			(p instanceof Cluster)) {
			ret = false;
		}
		return ret;
	} 

	public final int hashCode() {
		// Equal references share place, location and type code, so they hash alike.
		return (place == null ? location : place.getClusterOffset(location)) ^ getAFTypeCode();
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		ObjectReference other;
		try {
			other = (ObjectReference) obj;
		} catch (ClassCastException e) {
			return false;
		}
		return other.equals(place, location, getAFTypeCode());
	}

	public final boolean equals(Placement p, int i, int t) {
		return (place == p && location == i && getAFTypeCode() == t);
	}

	/**
	 * Get this ObjectReference's <code>Placement</code> reference.
	 *
	 * @return this ObjectReference's <code>Placement</code> reference.
	 */
	public final Placement getPlacement() {
		return place;
	}

	/**
	 * Get this ObjectReference's <code>AFTypeCode</code>.
	 *
	 * @return this ObjectReference's <code>AFTypeCode</code>.
	 */
	public int getAFTypeCode() {
		return TxnFlagsAFT & AFTMask;
	}

	/**
	 * Get this ObjectReference's location.  It will be either a cluster offset
	 * or an export ID, depending on whether this reference refers to a local or
	 * exported object.
	 *
	 * @return this ObjectReference's location.
	 */
	public final int getLocation() {
		return location;
	}

	/**
	 * Get this ObjectReference's number of array dimensions, which will
	 * be <code>0</code> for this non-array.
	 *
	 * @return  this ObjectReference's number of array dimensions.
	 */
	public int getArrayDimensions() {
		return 0;
	}

	/**
	 * Unconditionally return <code>-1</code>, indicating that the object is
	 * not an array.  This method is overridden by array subclasses.
	 *
	 * @return the value <code>-1</code>.
	 */
	public int getArrayElementCount() {
		return -1;
	}

	/**
	 * Get this ObjectReference's flags.
	 *
	 * @return this ObjectReference's flags.
	 */
	public final short getFlags() {
		// Keeps the low 24 bits, then shifts right by 16. For example, 0x05A3000F gives flags
		// 0xA3. The result is always 0 to 255.
		return (short) ((TxnFlagsAFT & ~(-1 << (FlagsWidth + FlagsOffset)))
		  >>> FlagsOffset);
	}

	/**
	 * Set this ObjectReference's flags.
	 *
	 * @param flags the new flags
	 */
	public final void setFlags(short flags) {
	  // flags is sign-extended before the shift. Any value outside 0 to 255 therefore sets bits in
	  // the transaction index byte. The flag bits used by ObjRefUtils stay within 0xFF.
	  TxnFlagsAFT = (flags << FlagsOffset)
	  	| (TxnFlagsAFT & ~(~(-1 << FlagsWidth) << FlagsOffset));
	}
	
	/**
	 * Get this ObjectReference's current transaction index.
	 *
	 * @return this ObjectReference's transaction index.
	 */
	public final short getTxnIndex() {
		// The unsigned shift keeps the result 0 to 255 even when bit 31 is set.
		return (short) ((TxnFlagsAFT & TxnMask)
		  >>> TxnOffset);
	}

	/**
	 * Set this ObjectReference's current transaction index.
	 *
	 * @param txnIndex the new transaction index
	 */
	public final void setTxnIndex(short txnIndex) {
	  // A left shift by 24 discards all but the low 8 bits of txnIndex, so only the transaction
	  // byte changes.
	  TxnFlagsAFT = (txnIndex << TxnOffset)
	  	| (TxnFlagsAFT & ~(~(-1 << TxnWidth) << TxnOffset));
	}

    /**
     * Non-arrays have no element 0, so save and restore do nothing.
     */
    public void saveElement0(Object arrObj) {
    	// Do nothing if non-String non-Array		
    }
    
    public void restoreElement0(Object arrObj) {
    	// Do nothing if non-String non-Array	
    }
    
    /**
     * Indicate whether this is a non-DMA String that should not be propagated
     * to the 'this' ptr of a String instance.
     */
    public boolean isNonDMA() {
    	return false;
    }

    public boolean isEnumReference() {
    	return false;
    }
  }

  /** The most optimized ObjectReference form for Strings. */
  private final static class StringReference extends CompactReference {

	/**
	 * The "Untyped" value of a String's ObjectReference is a 16 bit count
	 * of the number of characters of the String.  Longer strings need
	 * another ObjectReference form.
	 */
	final static int MaximumElementCount = 0xFFFF;

	/** Initialize this StringReference; the element count is kept in the AFT bits. */
	StringReference(
	  Object repres, Placement p, int loc, int afTypeCode,
	  int elementCount) {
	  // The element count, not afTypeCode, is passed as the type-code word; getArrayElementCount
	  // reads it back.
	  super(repres, p, loc, elementCount);
	}

	/**
	 * Get the entire AFTypeCode of this (String) ObjectReference.
	 *
	 * @return this ObjectReference's <code>AFTypeCode</code>.
	 */
	public int getAFTypeCode() {
	  // Every StringReference reports this same type code, because the stored bits hold the
	  // length.
	  return 12648463;
	}

	/**
	 * Get the one dimension of a String.
	 *
	 * @return <code>1</code>
	 */
	public int getArrayDimensions() {
	  return 1;
	}

	/**
	 * Get the String's element count, which is the same as the String's length.
	 *
	 * @return the String's length.
	 */
	public int getArrayElementCount() {
	  // The base class's type-code bits hold the length, from 0 to 65535.
	  return super.getAFTypeCode();
	}
  }

  /** The most optimized ObjectReference form for non-DMA Strings. */
  private final static class NonDMAStringReference extends CompactReference {
	/**
	 * The "Untyped" value of a String's ObjectReference is a 16 bit count of
	 * the number of characters of the String.
	 */
	final static int MaximumElementCount = 0xFFFF;

	/**
	 * Initialize this non-DMA StringReference; the element count is kept in
	 * the AFT bits.
	 */
	NonDMAStringReference(
	  Object repres, Placement p, int loc, int afTypeCode,
	  int elementCount) {
	  // The element count occupies the type-code bits, as in StringReference.
	  super(repres, p, loc, elementCount);
	}

	/**
	 * Get the entire AFTypeCode of this (String) ObjectReference.
	 *
	 * @return this ObjectReference's <code>AFTypeCode</code>.
	 */
	public int getAFTypeCode() {
	  return 12648463;
	}
	
	/**
	 * Get the one dimension of a String.
	 *
	 * @return <code>1</code>
	 */
	public int getArrayDimensions() {
	  return 1;
	}

	/**
	 * Get the String's element count, which is the same as the String's
	 * length.
	 *
	 * @return the String's length.
	 */
	public int getArrayElementCount() {
	  return super.getAFTypeCode();
	}

	public boolean isNonDMA() {
		return true;
	}
  }

  /** Superclass of compact array references. */
  private static class ArrayReference extends CompactReference {
	/*
	 * Array dimension count (bits 24-31) and array length (bits 0-23),
	 * so the length is limited to 2^24-1 elements.
	 */
	protected int ADimsLength;

	final static int ALengthWidth = 24;
	final static int ALengthOffset = 0;
	final static int ALengthMask = ~(-1 << ALengthWidth);

	final static int ADimsWidth = 8;
	final static int ADimsOffset = ALengthOffset+ALengthWidth;
	final static int ADimsMask = ~(-1 << ADimsWidth) << ADimsOffset; 

	final static int MaximumElementCount = 0xFFFFFF;

	/** Initialize this ArrayReference. */
	ArrayReference(
	  Object repres, Placement p, int loc,
	  int afTypeCode, int elementCount) {
	  // The base stores only the element type code; the dimensions are kept in ADimsLength.
	  super(repres, p, loc, Utilities.arrayElementTypeCode(afTypeCode));
	  int dimensions = Utilities.arrayDimensions(afTypeCode);
	  // The count must not exceed 0xFFFFFF or it overwrites the dimension byte; the factory
	  // ensures this. For example, 2 dimensions and 1000 elements give 0x020003E8.
	  ADimsLength = (dimensions << ADimsOffset) | elementCount;
	}

	/**
	 * Get the entire AFTypeCode of this ObjectReference.
	 *
	 * @return this ObjectReference's <code>AFTypeCode</code>.
	 */
	public int getAFTypeCode() {
	  int dims = (ADimsLength & ADimsMask)
	  	>>> ADimsOffset;
	  // A single dimension is rebuilt by OR-ing in the one-dimensional array bits; other dimension
	  // counts go through makeArrayTypeCode.
	  return dims == 1 ?
	  	(super.getAFTypeCode() | ArrayAFTBox) :
	  	Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
	}

	/**
	 * Get this ObjectReference's number of array dimensions, which will
	 * be <code>&gt;0</code> for this array.
	 *
	 * @return  this ObjectReference's number of array dimensions.
	 */
	public int getArrayDimensions() {
		return (ADimsLength & ADimsMask)
		  >>> ADimsOffset;
	}

	/**
	 * Get this ObjectReference's array's element count, which is its length.
	 *
	 * @return the array's element count.
	 */
	public int getArrayElementCount() {
	  // The low 24 bits, so the count is 0 to 0xFFFFFF.
	  return (ADimsLength & ~(-1 << (ALengthWidth + ALengthOffset)));
	}
  }
  
    /** One-dimensional array with elements that fit in an <code>int</code>. */
  private static class IntArrayReference extends ArrayReference {
	/**
	 * Saved value of element 0 as an int.
	 */
	protected int element0;

	/** Initialize this IntArrayReference. */
	IntArrayReference(
	  Object repres, Placement p, int loc, int afTypeCode, int elementCount) {
	  super(repres, p, loc, afTypeCode, elementCount);
	}


	public void saveElement0(Object arrObj) {
    	// Empty arrays have no element 0 and are skipped. The element type decides how the value
    	// is read as an int.
    	if (getArrayElementCount() != 0)
			element0 = Utilities.getElement0AsInt(arrObj,
											   Utilities.arrayElementTypeCode(
												 getAFTypeCode()));
    }
    
    public void restoreElement0(Object arrObj) {
    	// Must follow a saveElement0 on the same reference, or the value written back is 0.
    	if (getArrayElementCount() != 0)
			Utilities.setElement0FromInt(arrObj,
										 Utilities.arrayElementTypeCode(getAFTypeCode
											 ()), element0);
    }

  }
	
	/** One-dimensional array with elements that fit in a <code>long</code>. */
	private static class LongArrayReference extends ArrayReference {
		/**
		 * Saved value of element 0 as a long.
		 */
		protected long element0;
	
		/** Initialize this LongArrayReference. */
		LongArrayReference(
		  Object repres, Placement p, int loc, int afTypeCode, int elementCount) {
		  super(repres, p, loc, afTypeCode, elementCount);
		}
	
	
		public void saveElement0(Object arrObj) {
    		// Same rules as IntArrayReference, using a long.
    		if (getArrayElementCount() != 0)
				element0 = Utilities.getElement0AsLong(arrObj,
										   Utilities.arrayElementTypeCode(
											   getAFTypeCode()));
    	}
	    
    	public void restoreElement0(Object arrObj) {
    		if (getArrayElementCount() != 0)
				Utilities.setElement0FromLong(arrObj,
										  Utilities.arrayElementTypeCode(getAFTypeCode
											  ()), element0);
    	}

	}
  
  /** Array with reference elements or more than one dimension. */
  private static class ObjectArrayReference extends ArrayReference {
	/**
	 * Element 0, held here while the array's first slot is cleared.
	 */
	protected Object element0;

	/** Initialize this ObjectArrayReference. */
	ObjectArrayReference(
	  Object repres, Placement p, int loc, int afTypeCode, int elementCount) {
	  super(repres, p, loc, afTypeCode, elementCount);
	}


	public void saveElement0(Object arrObj) {
		// The array must be an Object[]; multi-dimensional arrays always are.
		Object[] a = (Object[]) arrObj;
		if (a.length != 0) {
			element0 = a[0];
			// After saving, slot 0 is cleared, so the array does not hold element 0 until
			// restoreElement0.
			a[0] = null;
		}
    }
    
    public void restoreElement0(Object arrObj) {
		Object[] a = (Object[]) arrObj;
		if (a.length != 0) {
			a[0] = element0;
			// The held copy is dropped so this reference does not keep element 0 reachable.
			element0 = null;
		}
    }

  }
  
  /** Arrays with more than 0xFFFFFF elements. */
  private final static class GeneralReference extends CompactReference {
	/** Number of dimensions of this array. May be greater than 1. */
	private final int arrayDimensions;

	/** Number of elements in this array, which may be greater than 0xFFFFFF. */
	private final int arrayElementCount;

	/** Initialize this GeneralReference. */
	
	GeneralReference(
	  Object repres, Placement p, int loc, int afTypeCode,
	  int arrayElementCount, int arrayDimensions) {
	  // Only the low 16 bits of the type code are kept; the dimensions and count are held in full
	  // below.
	  super(repres, p, loc, afTypeCode & 0xFFFF);
	  this.arrayElementCount = arrayElementCount;
	  this.arrayDimensions = arrayDimensions;
	}

	/**
	 * Get the entire AFTypeCode of this ObjectReference.
	 *
	 * @return this ObjectReference's <code>AFTypeCode</code>.
	 */
	public int getAFTypeCode() {
	  return arrayDimensions == 1 ?
	  	super.getAFTypeCode() | ArrayAFTBox :
	  	Utilities.makeArrayTypeCode(
	  		arrayDimensions, super.getAFTypeCode());
	}

	/**
	 * Get this ObjectReference's number of array dimensions, which will
	 * be <code>&gt;0</code> for this array.
	 *
	 * @return  this ObjectReference's number of array dimensions.
	 */
	public int getArrayDimensions() {
	  return arrayDimensions;
	}

	/**
	 * Get this ObjectReference's array's element count, which is its length.
	 *
	 * @return the array's element count.
	 */
	public final int getArrayElementCount() {
	  return arrayElementCount;
	}

	/** Saved element 0. */
	Object element0;

	public void saveElement0(Object arrObj) {
	  // super.getAFTypeCode() is the stored low 16 bits, not the full array type code. There is no
	  // empty check because these arrays always exceed 0xFFFFFF elements.
	  element0 = Utilities.getElement0AsObject(
	  	arrObj, super.getAFTypeCode());
    }
    
    public void restoreElement0(Object arrObj) {
		Utilities.setElement0FromObject(
		  arrObj, super.getAFTypeCode(), element0);
    }

  }

  /**
   * A hash bucket holding an element, with links for hash chains and a
   * doubly linked chain into which it can be inserted after or before a
   * given link, or from which it can be removed.
   */
  private static class BucketImpl implements HashBucket {
	/** A reference to the hashed object, which is private. */
	private Object element;
	/** Link for single-hit hash chains. */
	private HashBucket next = null;
	/** Link for multi-hit hash chains. */
	private HashBucket next2 = null;
	/** Link to the next bucket on the chain. */
	private HashBucket nextInChain = null;
	/** Link to the previous bucket on the chain. */
	private HashBucket prevInChain = null;
  
	public BucketImpl(Object element) {
	  this.element = element;
	}

	public final Object getKey() {
	  // this bucket is its own key
	  return this;
	}
	/** Get this bucket's object. */
	public final Object getElement() {
	  return element;
	}

	/**
	 * Set this bucket's object.
	 *
	 * @param element the object
	 */
	public final void setElement(Object element) {
	  this.element = element;
	}

	/**
	 * Chain this bucket right after the given link.
	 */
	public final void makeWritable(HashBucket headOfReadableBucketsList) {
	  // makeWritable and makeReadable both insert right after the given head; makeCached inserts
	  // right before the given link.
	  makeChained(headOfReadableBucketsList);
	}

	/**
	 * Chain this bucket right after the given link.
	 */
	public final void makeReadable(HashBucket headOfCachedBucketsList) {
		makeChained(headOfCachedBucketsList);
	}

	/**
	 * Chain this bucket right before the given link.
	 */
	public final void makeCached(HashBucket headOfCachedBucketsList) {
		makeChainedAtTail(headOfCachedBucketsList);
	}

	/**
	 * Move this invalidated bucket off any of the chains.
	 */
	public final void makeHollow() {
		unchain();
	}

	public final HashBucket getNext() {
	  return next;
	}
	  
	public final void setNext(HashBucket next) {
	  this.next = next;
	}

	public final HashBucket getNext2() {
	  return next2;
	}
	  
	public final void setNext2(HashBucket next) {
	  this.next2 = next;
	}

	/**
	 * Links the neighbours to each other, then clears both links. On an unlinked bucket it only
	 * clears the links.
	 */
	public final void unchain() {
	  if (prevInChain != null) {
		prevInChain.setNextInChain(nextInChain);
	  }
	  if (nextInChain != null) {
		nextInChain.setPrevInChain(prevInChain);
	  }
	  nextInChain = prevInChain = null;
	}

	private void makeChained(HashBucket chainLink) {
	  // Unchaining first keeps the bucket on at most one chain and leaves its old neighbours
	  // linked to each other.
	  unchain();
	  nextInChain = chainLink.getNextInChain();
	  prevInChain = chainLink;
	  chainLink.setNextInChain(this);
	  // The given link may be the last on its chain.
	  if (nextInChain != null) {
		nextInChain.setPrevInChain(this);
	  }
	}
	  
	private void makeChainedAtTail(HashBucket chainLink) {
	  unchain();
	  prevInChain = chainLink.getPrevInChain();
	  nextInChain = chainLink;
	  chainLink.setPrevInChain(this);
	  // The given link may be the first on its chain.
	  if (prevInChain != null ) {
		prevInChain.setNextInChain(this);
	  }
	}
	  
		public final HashBucket getNextInChain() {
		  return this.nextInChain;
		}
	  
		public final void setNextInChain(HashBucket chainLink) {
		  this.nextInChain = chainLink;
		}
	  
		public final HashBucket getPrevInChain() {
		  return this.prevInChain;
		}

		public final void setPrevInChain(HashBucket chainLink) {
		  this.prevInChain = chainLink;
		}

		public final void clearReferenceObject() {
		  // Only the element is dropped; hash and chain links are left unchanged.
		  element = null;
		}

  	}

}
