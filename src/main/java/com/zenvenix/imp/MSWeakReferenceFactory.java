/*
 * Builds weakly held object references for an ObjectManager and picks the most compact reference
 * class that fits each object. create routes scalars, very large arrays, short one-dimensional
 * string-coded arrays, int or long element arrays, and other arrays to separate subclasses. Each
 * subclass packs its type code, flags, transaction index, dimensions or length into int fields.
 * Every reference is also a BucketImpl: a weak reference to the object plus an optional strong
 * pin. It carries links that let hash tables and chain lists thread through it without extra node
 * objects.
 */
package com.zenvenix.imp;

import com.ms.vm.WeakReference;
import com.zenvenix.Placement;

public class MSWeakReferenceFactory extends ObjectReferenceFactory {

    public MSWeakReferenceFactory(ObjectManager om) {
        super(om);
    }

    /*
     * Chooses the most compact reference for the object: scalars get a
     * CompactReference, arrays with more than
     * ArrayReference.MaximumElementCount elements a GeneralReference, and
     * 1-d arrays a String, Int or Long reference where the element type
     * allows it.  All other arrays get an ObjectArrayReference.
     */
    public final ObjectReference create(Object obj, Placement p, int loc, 
				  int typeCode, int elementCount) {
// Worked cases: a scalar gives a CompactReference. A 1-d array of 20,000,000 elements exceeds
// 16777215 and gives a GeneralReference. A 1-d element-code-15 array of 70000 elements is over
// 65535, so it skips StringReference and falls through to the int, long and object checks.
int arrayDims = Utilities.arrayDimensions(typeCode);
if (arrayDims==0) {
    return new CompactReference(obj, p, loc, typeCode);
} else if (elementCount > ArrayReference.MaximumElementCount) {
    return new GeneralReference(obj, p, loc, typeCode, elementCount, arrayDims);
} else {
    if (arrayDims == 1) {
	int elementTypeCode = Utilities.arrayElementTypeCode(typeCode);
	if (elementTypeCode==15 && 
	     elementCount <= StringReference.MaximumElementCount) {
	    return new StringReference(obj, p, loc, typeCode, elementCount);
	} else if (Utilities.isElementValidAsInt(elementTypeCode)) {
	    return new IntArrayReference(obj, p, loc, typeCode, elementCount);
	} else if (Utilities.isElementValidAsLong(elementTypeCode)) {
	    return new LongArrayReference(obj, p, loc, typeCode, elementCount);
	}
    }
    // This is reached by every array of two or more dimensions within the count limit, and by 1-d
    // arrays whose element type matches none of the checks above.
    return new ObjectArrayReference(obj, p, loc, typeCode, elementCount);
}
   

}

    public ObjectReference createNonDMAReference(Object obj, Placement p, int loc,
						 int typeCode, int elementCount) {
	// Always a string reference, whatever typeCode says; elementCount is stored in 16 bits, so it
	// must not exceed StringReference.MaximumElementCount.
	return new NonDMAStringReference(obj, p, loc, typeCode, elementCount);
    }



/* Alternative implementations for ObjectReference -- 
 * see create above
 */

static class StringReference extends CompactReference {

    // The element count is stored in the AFTypeCode bits.
    StringReference(Object impl, Placement p, int loc, 
		    int typeCode, int elementCount) {
	// The count is passed in the type code slot, and CompactReference keeps its low 16 bits, which
	// is why MaximumElementCount is 65535.
	super(impl, p, loc, elementCount);
    }

    public int getArrayDimensions() {
	return 1;
    }

    public int getArrayElementCount() {
	// The inherited type code bits hold the element count here, not a type code.
	return super.getAFTypeCode();
    }

    public int getAFTypeCode() {
	// Every string reference reports the same type code; hashCode and equals in CompactReference
	// use this overridden value.
	return 12648463;
    }

    static final int MaximumElementCount = 65535;
}

// A StringReference to a string the server keeps outside the database's mapped memory.
static final class NonDMAStringReference extends StringReference {
    NonDMAStringReference(Object impl, Placement p, int loc, int typeCode, int elementCount) {
	super(impl, p, loc, typeCode, elementCount);
    }

    public boolean isNonDMA() {
	return true;
    }
}
    	
// Base class for three *ArrayReference classes
static class ArrayReference extends CompactReference {
    /**
     * ADimsLength keeps the dimension count in bits 24-31 and the length in bits 0-23; for
     * example, 2 dimensions and 100 elements pack to (2<<24)|100 = 33554532.
     */
    public int getArrayDimensions() { return (ADimsLength & ADimsMask) >>> ADimsOffset; }

    public int getArrayElementCount() { return ADimsLength & ALengthMask; }

    public int getAFTypeCode() {
	int arrayDims = (ADimsLength & ADimsMask) >>> ADimsOffset;
	// The inherited code is the element type code, so 1-d arrays add the ArrayAFTBox bits to it
	// and deeper arrays are rebuilt through makeArrayTypeCode.
	return (arrayDims == 1) ?
	    ArrayAFTBox | super.getAFTypeCode() :
	    Utilities.makeArrayTypeCode(arrayDims,super.getAFTypeCode());
    }
	
    ArrayReference(Object obj, Placement p, int loc, int typeCode, int elementCount) {
	super(obj, p, loc, 
	      Utilities.arrayElementTypeCode(typeCode));
	// elementCount is ORed in unmasked, so it must fit in 24 bits; create ensures this by routing
	// larger counts to GeneralReference.
	ADimsLength = Utilities.arrayDimensions(typeCode)<<ADimsOffset | elementCount;
    }

    protected int ADimsLength;

    static final int ALengthWidth = 24;
    static final int ALengthOffset = 0; // lowest bits
    static final int ALengthMask = (1<<ALengthWidth) - 1;
				      
    static final int ADimsWidth = 32 - ALengthWidth;
    static final int ADimsOffset = ALengthWidth;
    static final int ADimsMask = ((1<<ADimsWidth) - 1) << ADimsOffset;

    static final int MaximumElementCount = (1<<ALengthWidth) - 1;
}


static class IntArrayReference extends ArrayReference { 
    IntArrayReference(Object obj, Placement p, int loc, int typeCode, int elementCount) {
	super(obj, p, loc, typeCode, elementCount);
    }
    public void saveElement0(Object obj) {
	// Empty arrays have no element 0, so nothing is read.
	if (getArrayElementCount() != 0) {		
	    element0 = 
		Utilities.getElement0AsInt(obj, Utilities.arrayElementTypeCode(getAFTypeCode()));
	}
    }
    public void restoreElement0(Object obj) {
	if (getArrayElementCount() != 0) {
	    // The element type is recovered from this reference's own type code, so it matches the
	    // type used when saving.
	    Utilities.setElement0FromInt(obj, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
	}
    }

    protected int element0;
}

static class LongArrayReference extends ArrayReference {
    LongArrayReference(Object obj, Placement p, int loc, int typeCode, int elementCount) {
	super(obj, p, loc, typeCode, elementCount);
    }
    public void saveElement0(Object obj) {
	if (getArrayElementCount() != 0) {		
	    element0 = Utilities.getElement0AsLong(obj, Utilities.arrayElementTypeCode(getAFTypeCode()));
	}
    }
    public void restoreElement0(Object obj) {
	if (getArrayElementCount() != 0) {
	    Utilities.setElement0FromLong(obj, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
	}
    }

    protected long element0;
}

static class ObjectArrayReference extends ArrayReference {
    ObjectArrayReference(Object obj, Placement p, int loc, int typeCode, int elementCount) {
	super(obj, p, loc, typeCode, elementCount);
    }

    public void saveElement0(Object obj) {
	// Saving moves slot 0 into element0 and nulls the slot; restoreElement0 reverses this and
	// clears the field, so the two calls must be paired in that order.
	Object [] objs = (Object[]) obj;
	if (objs.length != 0) {
	    element0 = objs[0];
	    objs[0] = null;
	}
    }
    public void restoreElement0(Object obj) {
	Object [] objs = (Object[]) obj;
	if (objs.length != 0) {
	    objs[0] = element0;
	    element0 = null;
	}
    }

    protected Object element0;
}

// A reference for arrays with more than ArrayReference.MaximumElementCount
// elements.  Otherwise the same as CompactReference
static final class GeneralReference extends CompactReference {
    public int getArrayDimensions() {
	return arrayDimensions;
    }

    public final int getArrayElementCount() 
    {
        return arrayElementCount;
    }

    public int getAFTypeCode() 
    {
	return (arrayDimensions == 1) ?
	    ArrayAFTBox | super.getAFTypeCode() :
	    Utilities.makeArrayTypeCode(arrayDimensions,super.getAFTypeCode());
    }
    
    public void saveElement0(Object obj) {
	// Unlike the array subclasses this does no empty check, and it passes the stored low 16 bits
	// of the type code to Utilities.
	element0 = Utilities.getElement0AsObject(obj, super.getAFTypeCode());
    }

    public void restoreElement0(Object obj) {
	Utilities.setElement0FromObject(obj, super.getAFTypeCode(), element0);
    }

    GeneralReference(Object impl, Placement p, int loc, 
		     int typeCode, int elementCount, int dims) {
	// Only the low 16 bits of the type code are kept; dimensions and count live in the two final
	// fields instead.
	super(impl, p, loc, typeCode & AFTMask);
	arrayElementCount = elementCount; arrayDimensions = dims;
    }

    Object element0;
    private final int arrayElementCount;
    private final int arrayDimensions;
}

// A compact reference for scalar objects; the transaction index, flags
// and AFTypeCode are packed into a single int.
//
static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {
    /**
     * Scalars report -1 elements and 0 dimensions; the array subclasses override both.
     */
    public int getArrayElementCount() { return -1; }
    public int getArrayDimensions() { return 0; }

    public final void setFlags(short flags)
	{ TxnFlagsAFT = (TxnFlagsAFT & ~FlagsMask) | (flags<<FlagsOffset); }
    public final short getFlags()
	{ return (short)((TxnFlagsAFT & FlagsMask) >>> FlagsOffset); }

    public final void setTxnIndex(short txnIndex)
	{ TxnFlagsAFT = (TxnFlagsAFT & ~TxnMask) | (txnIndex<<TxnOffset); }
    public final short getTxnIndex()
	{ return (short)((TxnFlagsAFT & TxnMask) >>> TxnOffset); }

    public int getAFTypeCode() 
	{ return (TxnFlagsAFT & AFTMask); }
		
    public final Placement getPlacement() {
	return place;
    }

    public final boolean equals(Placement p, int loc, int afTypeCode) {
	// Placement is compared by identity; flags and transaction index play no part in equality.
	return p == place && 
	    loc == location && 
	    afTypeCode == getAFTypeCode();
    }

    public final int getLocation() {
	return location;
    }

    public final int hashCode() {
	// For example, location 0x100 with type code 0x12 hashes to 0x112.
	return location ^ getAFTypeCode();
    }

    public final boolean equals(Object other) {
	if (other == null)
	    return false;
	// Any object that is not an ObjectReference fails the cast and compares unequal.
	try {
	    ObjectReference or = (ObjectReference) other;
	    return or.equals(place, location, getAFTypeCode());
	} catch (ClassCastException e) {
	    return false;
	}
    }
    public void saveElement0(Object obj) {
    }
    public void restoreElement0(Object obj) {
    }
    public boolean isNonDMA() {
	return false;
    }

    CompactReference(Object impl, Placement p, int loc, int typeCode) {
	super(impl);
	place = p;
	location = loc;
	// Flags and transaction index start at zero; only the low 16 bits of the type code are kept.
	TxnFlagsAFT = typeCode & AFTMask;
    }

    protected int TxnFlagsAFT;
    
    private final Placement place;
    private final int location;

    /**
     * Layout of TxnFlagsAFT: type code in bits 0-15, flags in bits 16-23, transaction index in
     * bits 24-31.
     */
    static final int AFTWidth = 16;
    static final int AFTOffset = 0; // LOWEST BITS
    static final int AFTMask = (1<<AFTWidth)-1;
	
    static final int FlagsWidth = 8;
    static final int FlagsOffset = AFTOffset+AFTWidth; // flags next

    static final int FlagsMask = ((1<<FlagsWidth) - 1)<<FlagsOffset;

    static final int TxnWidth = 8;
    static final int TxnOffset = FlagsOffset + FlagsWidth;
	
    static final int TxnMask = ((1<<TxnWidth) - 1)<<TxnOffset; // highest bits

    /**
     * ORed onto an element type code by the 1-d array references to form their array type code.
     */
    static final int ArrayAFTBox =
        Utilities.makeArrayTypeCode(1, 0);
}

/**
 * Weak reference that also serves as a hash bucket. next and next2 are set and read by hash
 * tables, while prevInChain and nextInChain place the bucket in at most one doubly linked chain at
 * a time.
 */
private static class BucketImpl extends WeakReference implements HashBucket
{
    private HashBucket next = null;
    private HashBucket next2 = null;
    private HashBucket nextInChain = null;

    public final void clearReferenceObject() {
	setReferent(null);
    }

    public void setPrevInChain(HashBucket prev) {
	prevInChain = prev;
    }
    public HashBucket getPrevInChain() {
	return prevInChain;
    }
    public void setNextInChain(HashBucket next) {
	nextInChain = next;
    }
    public HashBucket getNextInChain() {
	return nextInChain;
    }
    private HashBucket prevInChain = null;
    public void makeHollow() {
	// Drops the strong pin and leaves the chain, so the referent is reachable again only through
	// the weak reference.
	strongRef = null;
	unchain();
    }
    public Object getElement() {
	return getReferent();
    }
    public void unchain() {
	// Neighbours are relinked to each other before the bucket's own links are cleared; a bucket in
	// no chain is left as it is.
	if (prevInChain != null) prevInChain.setNextInChain(nextInChain);
	if (nextInChain != null) nextInChain.setPrevInChain(prevInChain);
	nextInChain = prevInChain = null;
    }
    public void setNext(HashBucket bucket) {
	next = bucket;
    }
    public HashBucket getNext() {
	return next;
    }
    public void setNext2(HashBucket bucket) {
	next2 = bucket;
    }
    public HashBucket getNext2() {
	return next2;
    }

    private void makeChained(HashBucket list){
	// Leaving any current chain first keeps a bucket from being linked into two chains at once; it
	// is then inserted directly after list.
	unchain();
	nextInChain = list.getNextInChain();
	prevInChain = list;
	list.setNextInChain(this);
	if ( nextInChain != null ) nextInChain.setPrevInChain(this);
    }
    Object strongRef = null;
    BucketImpl(Object impl) {
	super(impl);
    }
    public final void makeCached(HashBucket list) {
	// An existing pin is kept; otherwise the current referent is pinned, and the bucket is moved
	// to just before list.
	if (strongRef == null) strongRef = getReferent();
	makeChainedAtTail(list);
    }
    /**
     * strongRef holds the referent so it cannot be collected while the bucket is writable or cached;
     * makeReadable and makeHollow release it.
     */
    public void makeWritable(HashBucket list){
	// Writable buckets always pin the current referent, unlike makeCached, which keeps an existing
	// pin.
	strongRef = getReferent();
	makeChained(list);
    }
    public void makeReadable(HashBucket list){
	strongRef = null;
	makeChained(list);
    }
    public Object getKey() {
	// The bucket itself is the key, so lookups match on the reference's equals and hashCode.
	return this;
    }
    private void makeChainedAtTail(HashBucket list){
	unchain();
	// Inserts between list and its former predecessor, the mirror image of makeChained.
	prevInChain = list.getPrevInChain();
	nextInChain = list;
	list.setPrevInChain(this);
	if ( prevInChain != null ) prevInChain.setNextInChain(this);
    }

}
}
