/*
 * Builds soft-referenced object references that double as hash buckets, picking a subclass from a
 * type code's array dimensions, element type and length. create sends non-arrays to
 * CompactReference, which packs a 16-bit type code, 8 flag bits and an 8-bit transaction index
 * into one int. Arrays go to string, int, long or object variants that add a packed
 * dimensions/length word, or to GeneralReference when the length exceeds the 24-bit limit. Every
 * variant inherits BucketImpl, which holds the referent softly, can pin it through strongRef, and
 * links the bucket into hash and doubly linked chains.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.SoftReference;

public class SoftReferenceFactory extends ObjectReferenceFactory {
    public SoftReferenceFactory(ObjectManager om) {
        super(om);
    }

    /**
     * The checks run in a fixed order: non-arrays first, then over-long arrays, then
     * one-dimensional specializations. A multi-dimensional array within the length limit falls
     * through to ObjectArrayReference; for example, dimensions 2 with length 10 skips the 1-D
     * block entirely.
     */
    public ObjectReference create(Object object, Placement place,
                                  int location, int typeCode, int length) {

        int dimensions = Utilities.arrayDimensions(typeCode);

        if(dimensions == 0)
            return new CompactReference(object, place, location, typeCode);

        // ArrayReference keeps the length in 24 bits, so MaximumElementCount is 16777215. A length
        // of 16777216 or more needs GeneralReference, which stores the count in a full int.
        if(length > ArrayReference.MaximumElementCount)
            return new GeneralReference(object, place, location, typeCode,
                                        length, dimensions);

        if(dimensions == 1) {

            int elemTypeCode = Utilities.arrayElementTypeCode(typeCode);

            // String element arrays short enough to keep the length in the type code field
            if(elemTypeCode == 15
               && length <= StringReference.MaximumElementCount)
                return new StringReference(object, place, location, typeCode, length);

            // Int is tried before long, so an element type valid as both ends up in the int
            // variant.
            if(Utilities.isElementValidAsInt(elemTypeCode))
                return new IntArrayReference(object, place, location,
                                             typeCode, length);

            if(Utilities.isElementValidAsLong(elemTypeCode))
                return new LongArrayReference(object, place, location,
                                              typeCode, length);
        }

        return new ObjectArrayReference(object, place, location,
                                        typeCode, length);
    }

    /**
     * Yields a NonDMAStringReference whatever the type code says. The length travels through the
     * type-code slot, so only values up to 65535 are kept intact; for example, length 300 is
     * stored and later read back as 300.
     */
    public ObjectReference createNonDMAReference(Object object, Placement place,
    		int location, int typeCode, int length) {
    	
    	return new NonDMAStringReference(object, place, location, typeCode, length);
    	
    }

    //
    // Compact reference for non-array objects; packs the transaction
    // index, flags and type code into a single word.
    //

    public static class CompactReference extends BucketImpl
            implements ObjectReference, ObjectReference.Constants {

        /**
         * Packed word: bits 0-15 hold the type code (an element count in the string variants),
         * bits 16-23 the flags, and bits 24-31 the transaction index.
         */
        protected int TxnFlagsAFT;
        private final Placement place;
        private final int location;

        /**
         * AFTMask is 0x0000FFFF, FlagsMask 0x00FF0000 and TxnMask 0xFF000000. Each setter clears
         * its own field with the inverted mask before OR-ing in the new value.
         */
        static final int AFTWidth = 16, AFTOffset = 0,
                AFTMask = ((1 << AFTWidth) - 1) << AFTOffset;
        static final int FlagsWidth = 8, FlagsOffset = 16,
                FlagsMask = ((1 << FlagsWidth) - 1) << FlagsOffset;
        static final int TxnWidth = 8, TxnOffset = 24,
                TxnMask = ((1 << TxnWidth) - 1) << TxnOffset;
        /**
         * The 1-D array variants build their type code by OR-ing this with the stored element code
         * rather than calling makeArrayTypeCode.
         */
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode(1, 0);

        public CompactReference(Object obj, Placement place, int location,
                                int typeCode) {
            super(obj);
            this.place = place;
            this.location = location;
            // Only the low 16 bits of typeCode are kept; the flags and the transaction index start
            // at zero.
            TxnFlagsAFT = typeCode & AFTMask;
            // Runs only when assertions are enabled; the placement is not checked otherwise.
            assert checkPlacement(place);
        }

        private boolean checkPlacement(Placement place) {

            // A null placement is legal (memory-only)
            if(place == null)
                return true;

            // Cluster placements are rejected on storage engine 3
            ObjectManager om = ObjectManager.assureCurrent();
            assert om != null;
            // The outcome depends only on the current ObjectManager's storage engine: with engine
            // 3, a Cluster placement makes the assertion fail.
            if(om.getStorageEngine() == 3
               && place instanceof Cluster)
                return false;

            // Otherwise, it's all good
            return true;
        }

        /**
         * Mixes the location, translated through the placement's cluster offset when there is a
         * placement, with the full type code. References that satisfy equals (same placement,
         * location and type code) therefore hash alike.
         */
        public final int hashCode() {
            return (place == null ? location : place.getClusterOffset(location))
                    ^ getAFTypeCode();
        }

        /**
         * Delegates to the other reference's three-argument equals, so the comparison uses that
         * object's own type-code computation. Any non-ObjectReference yields false through the
         * caught cast.
         */
        public final boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            ObjectReference objRef;
            try {
                objRef = (ObjectReference) obj;
            } catch(ClassCastException cce) {
                return false;
            }
            return objRef.equals(place, location, getAFTypeCode());
        }

        /**
         * The placement is compared by identity, not by equals.
         */
        public final boolean equals(Placement place, int location, int typeCode) {
            return this.place == place && this.location == location
                    && getAFTypeCode() == typeCode;
        }

        public final Placement getPlacement() {
            return place;
        }

        /**
         * Subclasses override this. Array variants treat the stored 16 bits as an element type
         * code, and the string variants treat them as an element count.
         */
        public int getAFTypeCode() {
            return (TxnFlagsAFT & AFTMask) >>> AFTOffset;
        }

        public final int getLocation() {
            return location;
        }

        public int getArrayDimensions() {
            return 0;
        }

        public int getArrayElementCount() {
            return -1;
        }

        public final short getFlags() {
            return (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
        }

        public void setFlags(short flags) {
            // Clears bits 16-23 and ORs in the shifted flags; for example, flags 0x05 on word
            // 0x00000012 gives 0x00050012.
            TxnFlagsAFT = (flags << FlagsOffset) | (TxnFlagsAFT & ~FlagsMask);
        }

        public final short getTxnIndex() {
            // The unsigned shift of an 8-bit field always yields 0-255, so the short never comes
            // out negative.
            return (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
        }

        public final void setTxnIndex(short index) {
            // Bits of index above the lowest eight shift out past bit 31; for example, index 3 on
            // word 0x00050012 gives 0x03050012.
            TxnFlagsAFT = (index << TxnOffset) | (TxnFlagsAFT & ~TxnMask);
        }

        /**
         * No-op for non-arrays; the array variants override this pair to move element 0 aside and
         * put it back.
         */
        public void saveElement0(Object arr) {
        }

        public void restoreElement0(Object arr) {
        }

		public boolean isNonDMA() {

			return false;
		}
    }

    //
    // Reference for arrays of Strings of up to 65535 elements
    //

    private static final class StringReference extends CompactReference {
        /**
         * The element count lives in the inherited 16-bit type-code slot, which limits it to
         * 65535.
         */
        static final int MaximumElementCount = 65535;

        StringReference(Object obj, Placement place, int location,
                        int typeCode, int length) {
            // Passing length as typeCode stores it in the low 16 bits. getArrayElementCount reads
            // it back through super.getAFTypeCode, while this class's getAFTypeCode returns a
            // fixed code instead.
            super(obj, place, location, length); // Element type code = length
        }

        public int getAFTypeCode() {
            return 12648463;
        }

        public int getArrayDimensions() {
            return 1;
        }

        public int getArrayElementCount() {
            return super.getAFTypeCode();
        }
    }
    
    //
    // Reference for non-DMA string arrays.
    //
    private static final class NonDMAStringReference extends CompactReference {
        static final int MaximumElementCount = 65535;

        /**
         * Same packing as StringReference; the only difference is that isNonDMA reports true.
         */
        NonDMAStringReference(Object obj, Placement place, int location,
                        int typeCode, int length) {
            super(obj, place, location, length); 
        }

        public int getAFTypeCode() {
            return 12648463;
        }

        public int getArrayDimensions() {
            return 1;
        }

        public int getArrayElementCount() {
            return super.getAFTypeCode();
        }

        public boolean isNonDMA() {
        	return true;
        }
    }

    //
    // Array reference, packs the dimension count and the element
    // count into one additional word.
    //

    private static class ArrayReference extends CompactReference {

        /**
         * Packed word: bits 0-23 hold the element count and bits 24-31 the dimension count.
         */
        protected int ADimsLength;

        static final int ALengthWidth = 24, ALengthOffset = 0,
                ALengthMask = ((1 << ALengthWidth) - 1) << ALengthOffset;
        static final int ADimsWidth = 8, ADimsOffset = 24,
                ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;

        static final int MaximumElementCount = (1 << ALengthWidth) - 1;

        ArrayReference(Object obj, Placement place,
                       int location, int typeCode, int length) {
            // The parent's 16-bit slot holds the element type code, and the dimensions go into
            // ADimsLength.
            super(obj, place, location, Utilities.arrayElementTypeCode(typeCode));
            // length is OR-ed in unmasked, which is why create sends lengths above
            // MaximumElementCount to GeneralReference instead.
            ADimsLength = (Utilities.arrayDimensions(typeCode) << ADimsOffset) | length;
        }

        /**
         * Rebuilds the full array type code from its two stored parts. For example, dims 1 gives
         * the element code OR ArrayAFTBox, and dims 2 calls makeArrayTypeCode(2, element code).
         */
        public int getAFTypeCode() {
            int dims = (ADimsLength & ADimsMask) >>> ADimsOffset;
            return dims == 1 ? super.getAFTypeCode() | ArrayAFTBox :
                    Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
        }

        public int getArrayDimensions() {
            return (ADimsLength & ADimsMask) >>> ADimsOffset;
        }

        public int getArrayElementCount() {
            return ADimsLength & ALengthMask;
        }
    }

    //
    // Reference for arrays of elements that fit in an int
    //

    private static class IntArrayReference extends ArrayReference {

        /**
         * Copy of element 0 taken by saveElement0 and written back by restoreElement0.
         */
        protected int element0;

        IntArrayReference(Object obj, Placement place,
                       int location, int typeCode, int length) {
            super(obj, place, location, typeCode, length);
        }

        /**
         * Empty arrays are skipped because they have no element 0. The element type comes from the
         * rebuilt array type code, so save and restore use the same conversion.
         */
        public void saveElement0(Object arr) {
            if(getArrayElementCount() != 0)
                element0 = Utilities.getElement0AsInt(arr,
                        Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void restoreElement0(Object arr) {
            if(getArrayElementCount() != 0)
                Utilities.setElement0FromInt(arr,
                        Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    //
    // Reference for arrays of elements that fit in a long
    //

    private static class LongArrayReference extends ArrayReference {

        protected long element0;

        LongArrayReference(Object obj, Placement place,
                           int location, int typeCode, int length) {
            super(obj, place, location, typeCode, length);
        }

        /**
         * Same scheme as the int variant but with a long slot; a zero-length array leaves element0
         * untouched.
         */
        public void saveElement0(Object arr) {
            if(getArrayElementCount() != 0)
                element0 = Utilities.getElement0AsLong(arr,
                        Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void restoreElement0(Object arr) {
            if(getArrayElementCount() != 0)
                Utilities.setElement0FromLong(arr,
                        Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    //
    // Reference for arrays of object elements
    //

    private static class ObjectArrayReference extends ArrayReference {

        protected Object element0;

        ObjectArrayReference(Object obj, Placement place,
                             int location, int typeCode, int length) {
            super(obj, place, location, typeCode, length);
        }

        /**
         * Moves element 0 out and nulls the slot. restoreElement0 puts it back and drops the
         * field's hold, so calls must alternate save then restore; a restore without a prior save
         * writes null into slot 0.
         */
        public void saveElement0(Object arr) {
            Object[] oa = (Object[]) arr;
            if(oa.length != 0) {
                element0 = oa[0];
                oa[0] = null;
            }
        }

        public void restoreElement0(Object arr) {
            Object[] oa = (Object[]) arr;
            if(oa.length != 0) {
                oa[0] = element0;
                element0 = null;
            }
        }
    }

    //
    // General reference, used for arrays too long for the packed form
    //

    private final static class GeneralReference extends CompactReference {
        /**
         * Dimensions and count are kept in full ints rather than the packed word, so arrays longer
         * than 24 bits can be represented.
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
            return arrayDimensions == 1 ? super.getAFTypeCode()
                                           | ArrayAFTBox
                           : Utilities.
                                   makeArrayTypeCode(arrayDimensions,
                                                     super.getAFTypeCode());
        }

        /**
         * Passes the stored 16-bit code from super.getAFTypeCode rather than the rebuilt array
         * type code.
         */
        public void saveElement0(Object arr) {
            element0 = Utilities.getElement0AsObject(arr,
                                                     super.getAFTypeCode());
        }

        public void restoreElement0(Object arr) {
            Utilities.setElement0FromObject(arr, super.getAFTypeCode(), element0);
        }

        GeneralReference(Object obj, Placement place, int location,
                         int typeCode, int arrayElementCount,
                         int arrayDimensions) {
            // The mask equals AFTMask. The dimension and count parts are held in the fields
            // assigned below.
            super(obj, place, location, typeCode & 0xffff);
            this.arrayElementCount = arrayElementCount;
            this.arrayDimensions = arrayDimensions;
        }
    }

    /**
     * Soft-referenced hash bucket. The bucket is linked into two hash
     * chains (next and next2) and into a doubly linked chain
     * (nextInChain/prevInChain). strongRef pins the element while it is
     * writable or cached; it points to the bucket itself once the
     * reference object has been cleared.
     */

    private static class BucketImpl extends SoftReference
            implements HashBucket {

        private HashBucket next = null;
        private HashBucket next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;
        Object strongRef = null;

        protected BucketImpl(Object obj) {
            super(obj);
        }

        public final Object getKey() {
            return this;
        }

        /**
         * Returns null once clearReferenceObject has set the marker. Otherwise it returns the
         * pinned element if there is one, or else whatever the soft reference still holds, which
         * may be null after garbage collection.
         */
        public final Object getElement() {
            return (strongRef == this)
                    ? null
                    : ((strongRef != null) ? strongRef : get());
        }

        /**
         * Pins the element before relinking. If the collector has already cleared it, this throws
         * rather than chain a bucket that has no element. The bucket is placed right after chain.
         */
        public final void makeWritable(HashBucket chain) {
            strongRef = getElement();
            if(strongRef == null)
                throw new FatalInternalException("Attempt to make the object "
                        + ObjRefUtils.typedOIDString((ObjectReference) this)
                        + " writable, but it has already been GC'd");
            makeChained(chain);
        }

        /**
         * Drops the pin so the element becomes softly reachable again, then moves the bucket right
         * after chain.
         */
        public final void makeReadable(HashBucket chain) {
            strongRef = null;
            makeChained(chain);
        }

        /**
         * Pins only when not already pinned, which leaves a cleared marker (strongRef == this)
         * intact. The bucket is then inserted just before chain.
         */
        public final void makeCached(HashBucket chain) {
            if(strongRef == null)
                strongRef = getElement();
            makeChainedAtTail(chain);
        }

        /**
         * Unpins the element and removes the bucket from the doubly linked chain; the next and
         * next2 links are left untouched.
         */
        public final void makeHollow() {
            strongRef = null;
            unchain();
        }

        public final HashBucket getNext() {
            return next;
        }

        public final void setNext(HashBucket b) {
            next = b;
        }

        public final HashBucket getNext2() {
            return next2;
        }

        public final void setNext2(HashBucket b) {
            next2 = b;
        }

        /**
         * Leaves the neighbours alone when the bucket is already unlinked, since both pointers are
         * then null.
         */
        public final void unchain() {
            if(prevInChain != null)
                prevInChain.setNextInChain(nextInChain);
            if(nextInChain != null)
                nextInChain.setPrevInChain(prevInChain);

            nextInChain = prevInChain = null;
        }

        /**
         * Unchaining first keeps the bucket from appearing twice when it moves between chains or
         * within one.
         */
        private void makeChained(HashBucket chain) {
            unchain();
            nextInChain = chain.getNextInChain();
            prevInChain = chain;
            chain.setNextInChain(this);
            if(nextInChain != null)
                nextInChain.setPrevInChain(this);
        }

        private void makeChainedAtTail(HashBucket chain) {
            unchain();
            prevInChain = chain.getPrevInChain();
            nextInChain = chain;
            chain.setPrevInChain(this);
            if(prevInChain != null)
                prevInChain.setNextInChain(this);
        }

        public final HashBucket getNextInChain() {
            return nextInChain;
        }

        public final void setNextInChain(HashBucket b) {
            nextInChain = b;
        }

        public final HashBucket getPrevInChain() {
            return prevInChain;
        }

        public final void setPrevInChain(HashBucket b) {
            prevInChain = b;
        }

        /**
         * Legal only while unpinned. It marks the bucket so getElement returns null from then on,
         * even if the soft reference still holds the object.
         */
        public final void clearReferenceObject() {
            if(strongRef != null)
                throw new FatalInternalException("Attempt to clear a strong reference");
            strongRef = this;
        }
    }
}
