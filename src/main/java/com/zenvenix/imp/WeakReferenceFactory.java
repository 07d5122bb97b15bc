/*
 * Builds the object references used to track persistent objects: each is a weak reference that
 * also serves as an entry in a hash table and in a doubly linked chain. The strongRef field pins
 * an object against collection while it is writable or cached, and makeHollow or makeReadable
 * releases it. CompactReference packs the type code, flags and transaction index into one int.
 * Subclasses keep array dimensions and lengths compactly, and create picks the smallest subclass
 * that can hold the given dimensions and length. The saveElement0/restoreElement0 pair holds an
 * array's first element in a field and later puts it back.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.WeakReference;

/**
 * Chooses a reference subclass from the type code and length, and passes the ObjectManager to the
 * superclass.
 */
public class WeakReferenceFactory extends ObjectReferenceFactory {
    public WeakReferenceFactory(ObjectManager om) {
	super(om);
    }

    /**
     * Weak reference that also serves as a bucket of the object cache.
     * While the object is writable or cached, a strong reference keeps
     * it from being collected.
     */
    private static class BucketImpl extends WeakReference implements HashBucket {
	protected BucketImpl(Object referent) {
	    super(referent);
	}

	////////////////////////////////////
	//
	// Implementation of the HashBucket methods
	//
        private HashBucket next = null;
        private HashBucket next2 = null;
        /**
         * Links for the chain that holds writable, readable and cached buckets. Each is null while
         * the bucket is hollow or has been unchained.
         */
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;
        /**
         * Has three states: null means only the weak reference holds the object, the bucket itself
         * is the cleared-flag sentinel, and any other value is the pinned object.
         */
        Object strongRef = null;

        final public Object getKey() {
            return this; // identity is semantic key
        }
        final public Object getElement() {
            // When the sentinel is set, the result is null even if the weak referent survives.
            // Otherwise the pinned object is preferred over get(), which may already have returned
            // null after collection.
            return (strongRef == this) ? null : (strongRef != null ? strongRef : get());
        }
        final public void makeWritable(HashBucket head) {
            // Pins the object before chaining; if get() returned null, the object is gone and
            // cannot be made writable.
            strongRef = getElement();
            if (strongRef == null) {
                throw new FatalInternalException("Attempt to make the object "
                                                 + ObjRefUtils.typedOIDString((ObjectReference)this)
                                                 + " writable, but it has already been GC'd");
            }
            makeChained(head);
        }
        final public void makeReadable(HashBucket head) {
            // Drops the pin so the object can be collected again, yet keeps the bucket in the
            // chain near the head.
            strongRef = null;
            makeChained(head);
        }
        final public void makeCached(HashBucket head) {
            // Pins only if not already pinned, so a writable object keeps its existing pin when it
            // moves to the cached position.
            if (strongRef == null) {
                strongRef = getElement();
            }
            makeChainedAtTail(head);
        }
        final public void makeHollow() {
            // Unpins and leaves every chain, so the next state change relinks the bucket from
            // scratch.
            strongRef = null;
            unchain();
        }
        final public HashBucket getNext() {
            return next;
        }
        final public void setNext(HashBucket h) {
            next = h;
        }
        final public HashBucket getNext2() {
            return next2;
        }
        final public void setNext2(HashBucket h) {
            if (this == h) {
                new Exception().printStackTrace();
            }
            next2 = h;
        }
        final public void unchain() {
            // Splices the neighbours together before clearing this bucket's own links, so calling
            // it on an unlinked bucket does nothing.
            if (prevInChain != null) prevInChain.setNextInChain(nextInChain);
            if (nextInChain != null) nextInChain.setPrevInChain(prevInChain);
            nextInChain = prevInChain = null;
        }
        private void makeChained(HashBucket head) {
            // Unchains first so a bucket already in the chain moves instead of being linked twice;
            // it is then placed directly after head.
            unchain();
            nextInChain = head.getNextInChain();
            prevInChain = head;
            head.setNextInChain(this);
            if (nextInChain != null) nextInChain.setPrevInChain(this);
        }
        private void makeChainedAtTail(HashBucket head) {
            // Places the bucket as head's predecessor, the opposite end from where makeChained
            // inserts.
            unchain();
            prevInChain = head.getPrevInChain();
            nextInChain = head;
            head.setPrevInChain(this);
            if (prevInChain != null) prevInChain.setNextInChain(this);
        }
        final public HashBucket getNextInChain() {
            return nextInChain;
        }
        final public void setNextInChain(HashBucket next) {
            nextInChain = next;
        }
        final public HashBucket getPrevInChain() {
            return prevInChain;
        }
        final public void setPrevInChain(HashBucket prev) {
            prevInChain = prev;
        }

        final public void clearReferenceObject() {
            // Only an unpinned bucket may be cleared; setting the sentinel makes getElement return
            // null from then on.
            if (strongRef != null) {
                throw new FatalInternalException("Attempt to clear a strong reference");
            }
            strongRef = this; // flag that we've cleared the weak reference
        }
     }


	////////////////////////////////////
	//
	// Implementation of the ObjectReference constructor
	// and its Methods
	//
    static public class CompactReference extends BucketImpl
    	implements ObjectReference, ObjectReference.Constants
    {
        // Instance variables of this reference object
        // in a packed representation
        protected int TxnFlagsAFT;
        private final Placement place;
        private final int location;

        // Macros for the bit fields in TxnFlagsAFT
        
        // AFT
        static final int AFTWidth = 16;
        /**
         * Packed layout: bits 0-15 type code, 16-23 flags, 24-31 transaction index. For example,
         * type code 0x1234 with flags 3 and index 5 gives 0x05031234.
         */
        static final int AFTOffset = 0; // 0
        static final int AFTMask = (1 << AFTWidth) - 1;
        // Flags
        static final int FlagsWidth = 8;
        static final int FlagsOffset = AFTOffset + AFTWidth; // 16
        static final int FlagsMask = ((1 << FlagsWidth) - 1) << FlagsOffset;
        // TxnIndex
        static final int TxnWidth = 8;
        static final int TxnOffset = FlagsOffset + FlagsWidth; // 24
        static final int TxnMask = ((1 << TxnWidth) - 1) << TxnOffset;

        // canned AFT for a single-dimensional array
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode(1, 0);

        // Simple constructor
        public CompactReference(Object obj, Placement place, int location, int AFT) {
            super(obj);

            this.place = place;
            this.location = location;
            // Only the low 16 bits are kept; subclasses that pass a length here rely on that
            // length fitting in 16 bits.
            this.TxnFlagsAFT = AFT & AFTMask;
            // The placement check runs only when assertions are enabled.
            assert(checkPlacement(place));
        }

        // False if the reference is in a cluster inconsistent with the
        // current storage engine; always true if no current database
        private boolean checkPlacement(Placement placement) {
            if (placement == null) {
                return true; // no database
            }
            ObjectManager om = ObjectManager.assureCurrent();
            assert(om != null);
            // Storage engine 3 combined with a Cluster placement is the one rejected pairing.
            if (om.getStorageEngine() == 3
                && (placement instanceof Cluster)) {
                return false;
            }
            return true;
        }
    
	// Specim impl method
    	public final int hashCode() {
    	    // Without a placement the raw location is used; otherwise the cluster offset of the
    	    // location is used, and either is XORed with the type code.
    	    return (place == null ? location : place.getClusterOffset(location))
    		    ^ getAFTypeCode();
    	}

	// Specim impl method
    	public final boolean equals(Object o) {
    	    ObjectReference other;
    	    try {
    		// Any non-reference argument is caught here and reported as unequal.
    		other = (ObjectReference)o;
    	    } catch (ClassCastException c) {
    		return false;
    	    }
    	    if (other == null) {
    		return false;
    	    }
    	    // The comparison is delegated so that the other reference's own equals(Placement, int,
    	    // int) is used.
    	    return other.equals(place, location, getAFTypeCode());
    	}

    	// Specim impl method
    	public final boolean equals(Placement filePlacement,
				    int location, int AFT) {
    	    // Placements are compared by identity, not with equals.
    	    return place == filePlacement &&
    		    this.location == location && getAFTypeCode() == AFT;
    	}

	// Specim impl method
       	public final Placement getPlacement() {
    	    return place;
    	}

    	// Specim impl method, with subclass overrides
	public int getAFTypeCode() {
    	    return TxnFlagsAFT & AFTMask;
    	}
	// Specim impl method
    	public final int getLocation() {
    	    return location;
    	}
	// Specim impl method for arrays, values here for others
    	// Concrete implementations of arrays override, so this
    	// only gets called when this really is not an array.
    	public int getArrayDimensions() {
    	    return 0;
    	}
	// Specim impl method for arrays, values here for others
    	// Concrete implementations of arrays override, so this
    	// only gets called when this really is not an array.
    	public int getArrayElementCount() {
    	    return -1;
    	}

    	// PSE private operational methods
    	public final short getFlags() {
    	    // The unsigned shift keeps the result in the range 0 to 255.
    	    return (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
        }
        public void setFlags(short fl) {
            this.TxnFlagsAFT =
                (fl << FlagsOffset)
            	| (TxnFlagsAFT & ~FlagsMask);
        }
        public final short getTxnIndex() {
            return (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
        }
        public final void setTxnIndex(short txn) {
            // The shifted index is masked, so only its low 8 bits are stored and the other fields
            // stay untouched.
            this.TxnFlagsAFT =
                ((txn << TxnOffset) & TxnMask) | (TxnFlagsAFT & ~TxnMask);
        }
        /**
         * Non-array references have no element to save, so both methods do nothing here.
         */
        public void saveElement0(Object array) {}
        public void restoreElement0(Object array) {}

        public boolean isNonDMA() { return false; }
    }
    
    final static private class StringReference extends CompactReference {
        StringReference(Object obj, Placement p1, int l1, int AFT, int length) {
            // The length is passed in the type-code slot, so it is stored in the 16-bit field. For
            // example, length 300 is stored as 300 and read back by getArrayElementCount.
            super(obj, p1, l1, length);
        }

	// Specim impl method - override parent
	public int getAFTypeCode() {
	    // The real type code is a fixed value, because the packed field holds the length.
	    return 12648463;
	}

	public int getArrayDimensions() {
	    return 1;
	}

	// the element count is kept in the 16-bit AFT field of the superclass
        static final int MaximumElementCount = 65535;

	public int getArrayElementCount() {
	    // Reads the low 16 bits of the packed field, which hold the length rather than a type
	    // code.
	    return super.getAFTypeCode();
	}
    }
    
    final static private class NonDMAStringReference extends CompactReference {
        NonDMAStringReference(Object obj, Placement p1, int l1, int AFT, int length) {
            // Stores the length in the 16-bit type-code field, as StringReference does.
            super(obj, p1, l1, length);
        }

	// Specim impl method - override parent
	public int getAFTypeCode() {
	    return 12648463;
	}

	public int getArrayDimensions() {
	    return 1;
	}

	// the element count is kept in the 16-bit AFT field of the superclass
        static final int MaximumElementCount = 65535;

	public int getArrayElementCount() {
	    return super.getAFTypeCode();
	}

        /**
         * This is the only class here that reports true.
         */
        public boolean isNonDMA() { return true; }
    }
    
    private static class ArrayReference extends CompactReference {
        protected int ADimsLength;

        // ADimsLength holds a length and a ADims value
        // ALength is in low 24 bits of ADimsLength
        // ADims is in high 8 bits of ADimsLength
        static final int ALengthWidth = 24;
        static final int ALengthOffset = 0;
        static final int ALengthMask = (1 << ALengthWidth) - 1;
        static final int ADimsWidth = 8;
        static final int ADimsOffset = ALengthWidth;
        static final int ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;

        ArrayReference(Object o, Placement p, int l, int AFT, int length) {
            // The superclass keeps only the element type code; the dimension count is kept here
            // instead.
            super(o, p, l, Utilities.arrayElementTypeCode(AFT));
            // Dimensions go in the top 8 bits and the length in the low 24 bits. create sends
            // lengths above 16777215 to GeneralReference, so the length does not spill into the
            // dimension bits.
            ADimsLength =
		(Utilities.arrayDimensions(AFT) << ADimsOffset) | length;
        }

	// Specim impl method - override parent
        public int getAFTypeCode() {
            int dims = (ADimsLength & ADimsMask) >>> ADimsOffset;
            // The full array type code is rebuilt on request; the one-dimensional case uses the
            // canned ArrayAFTBox bits instead of calling makeArrayTypeCode.
            return dims == 1
		? super.getAFTypeCode() | ArrayAFTBox
		: Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
        }

        // Specim impl method
        public int getArrayDimensions() {
            return (ADimsLength & ADimsMask) >>> ADimsOffset;
        }

        // the length has the low 24 bits of ADimsLength
        static final int MaximumElementCount =
            (1 << ALengthWidth) - 1;

	// Specim impl method
        public int getArrayElementCount() {
            return ADimsLength & ALengthMask;
        }
    }

    private static class IntArrayReference extends ArrayReference {
        protected int element0;

        IntArrayReference(Object o, Placement p, int l, int AFT, int length) {
            super(o, p, l, AFT, length);
        }

        public void saveElement0(Object array) {
	    // Empty arrays have no element 0, so nothing is read or written.
	    if (getArrayElementCount() != 0) {
                element0 =
		    Utilities.getElement0AsInt(
			array, Utilities.arrayElementTypeCode(getAFTypeCode()));
	    }
        }
        public void restoreElement0(Object array) {
	    if (getArrayElementCount() != 0) {
                Utilities.setElement0FromInt(
		    array, Utilities.arrayElementTypeCode(getAFTypeCode()),
		    element0);
	    }
        }
    }

    private static class LongArrayReference extends ArrayReference {
        protected long element0;

        LongArrayReference(Object o, Placement p, int l, int AFT, int length) {
            super(o, p, l, AFT, length);
        }

        public void saveElement0(Object array) {
	    if (getArrayElementCount() != 0) {
                element0 =
		    Utilities.getElement0AsLong(
			array, Utilities.arrayElementTypeCode(getAFTypeCode()));
	    }
        }
        public void restoreElement0(Object array) {
	    if (getArrayElementCount() != 0) {
                Utilities.setElement0FromLong(
		    array, Utilities.arrayElementTypeCode(getAFTypeCode()),
		    element0);
	    }
        }
    }

    private static class ObjectArrayReference extends ArrayReference {
        protected Object element0;

        ObjectArrayReference(Object o, Placement p, int l, int AFT, int length) {
            super(o, p, l, AFT, length);
        }

        public void saveElement0(Object array) {
            // The emptiness test uses the real array length, not the stored element count.
            Object[] objArray = (Object[])array;
	    if (objArray.length != 0) {
		element0 = objArray[0];
		// Removing element 0 from the array leaves the saved copy in element0 as the only
		// array-side reference until restore.
		objArray[0] = null;		// break the reference
	    }
        }
        public void restoreElement0(Object array) {
            Object[] objArray = (Object[])array;
	    if (objArray.length != 0) {
		objArray[0] = element0;
		// Clearing the field after restore releases this reference's hold on the element.
		element0 = null;
	    }
        }
    }

    final static private class GeneralReference extends CompactReference {
	/**
	 * Dimensions and count use full ints because this class handles lengths too large for the
	 * 24-bit packing.
	 */
	private final int arrayDimensions;
	private final int arrayElementCount;
	Object element0;

	public int getArrayDimensions() {
	    return arrayDimensions;
	}

	public final int getArrayElementCount() {
	    return arrayElementCount;
	}

	public int getAFTypeCode() {
	    return arrayDimensions == 1
		? super.getAFTypeCode() | ArrayAFTBox
		: Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
	}

	public void saveElement0(Object array) {
	    // The element type code stored in the packed field is passed, not the rebuilt array type
	    // code.
	    element0 = Utilities.getElement0AsObject(array, super.getAFTypeCode());
	}

	public void restoreElement0(Object array) {
	    Utilities.setElement0FromObject(array, super.getAFTypeCode(), element0);
	}

        GeneralReference(Object o, Placement p, int l, int AFT, int length, int dims) {
            // The 16-bit mask is applied before the superclass applies the same mask again.
            super(o, p, l, AFT & AFTMask);
	    arrayElementCount = length;
	    arrayDimensions = dims;
        }
    }

    public ObjectReference create(Object obj, Placement p, int l, int AFT, int length) {
	// Non-arrays always get a plain CompactReference, whatever the length.
	int arrayDimensions = Utilities.arrayDimensions(AFT);
        if (arrayDimensions == 0) {
            return new CompactReference(obj, p, l, AFT);
        }
	// The 24-bit limit is checked before any array kind, so an oversized array of any dimension
	// becomes a GeneralReference.
	if (length > ArrayReference.MaximumElementCount) {
	    return new GeneralReference(obj, p, l, AFT, length, arrayDimensions);
	}
	if (arrayDimensions == 1) {
	    int elementTypeCode = Utilities.arrayElementTypeCode(AFT);
	    // For example, element code 15 with length 100 gives a StringReference, while length 70000
	    // fails this test and falls through to the int/long checks.
	    if (elementTypeCode == 15 && length <= StringReference.MaximumElementCount) {
		return new StringReference(obj, p, l, AFT, length);
	    }
	    if (Utilities.isElementValidAsInt(elementTypeCode)) {
		return new IntArrayReference(obj, p, l, AFT, length);
	    } else if (Utilities.isElementValidAsLong(elementTypeCode)) {
		return new LongArrayReference(obj, p, l, AFT, length);
	    }
	}
	// Multidimensional arrays, and one-dimensional arrays whose elements are neither int- nor
	// long-valid, end up here.
	return new ObjectArrayReference(obj, p, l, AFT, length);
    }
    
    public ObjectReference createNonDMAReference(
            Object obj, Placement p, int l, int AFT, int length) {
        // The type code is not examined; the length is stored in the 16-bit field without the
        // bound that create applies.
        return new NonDMAStringReference(obj, p, l, AFT, length);
    }
}
