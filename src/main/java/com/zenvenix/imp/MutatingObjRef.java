package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/**
 * MutatingObjRef - an ObjectReference whose fields can be changed in place.
 * <P>
 * Must implement ObjectReference.
 */

public final class MutatingObjRef implements ObjectReference, ObjectReference.Constants {
	
	/**
	 * Public and mutable so callers can reuse one instance by changing these fields in place.
	 * location is a cluster offset for a local reference, or an export ID for an exported one.
	 */
	public int          location;	//32 bit int
	public Placement    place;
	public int          AFTypeCode = 17;
	/**
	 * -1 marks a non-array; ObjRefUtils.isArray tests for exactly this value.
	 */
	public int          arrayElementCount = -1;
	
	/**
	 * Copied by set(ObjectReference); getTxnIndex and setTxnIndex are not kept here and always
	 * throw.
	 */
	short flags;
	
	// Object manager used to resolve placements
	private ObjectManager om;

	/**
	 * Create an uninitialized mutating ObjectReference.
	 * <P><B>For instantiating only!</B>
	 */
	MutatingObjRef() {
	};
	
	/**
	 * Create a non-array mutating ObjectReference.  No type checking is done.
	 * If the AFtypeCode is an array type, unpredictable things can happen.
	 *
	 * @param Placement placement
	 * @param int       location
	 * @param int       afTypeCode
	 *
	 * <P><B>For instantiating only!</B>
	 */
	MutatingObjRef(Placement placement, int location, int afTypeCode) {
		this.place = placement;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		// The placement must be non-null, and its session must be an ObjectManager or the cast
		// throws ClassCastException.
		om = (ObjectManager) placement.getSession();
	}
	
	/**
	 * Create a non-array mutating ObjectReference.  No type checking is done.
	 * If the AFtypeCode is an array type, unpredictable things can happen.
	 *
	 * @param Placement placement
	 * @param int       location
	 * @param int       afTypeCode
	 *
	 * <P><B>For instantiating only!</B>
	 */
	MutatingObjRef(ObjectManager om, Placement placement, int location, int afTypeCode) {
		this.place = placement;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		this.om = om;
	}

	/**
	 * Create an array mutating ObjectReference.  No type checking is done.
	 *
	 * @param Placement placement
	 * @param int       location
	 * @param int       afTypeCode
	 * @param int       arrayElementCount
	 *
	 * <P><B>For instantiating only!</B>
	 */
	MutatingObjRef(
		Placement placement,
		int location,
		int afTypeCode,
		int arrayElementCount) 
	{
		this.place = placement;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		this.arrayElementCount = arrayElementCount;
		// Same requirement as above: the placement's session supplies the ObjectManager.
		om = (ObjectManager) placement.getSession(); 
	}

	/**
	 * Create a mutating ObjectReference that copies another
	 * ObjectReference. <P><B>For instantiating only!</B>
	 */
	MutatingObjRef(ObjectReference or) {
		set(or);
	}

	/**
	 * Compute hashcode that corresponds to the "equals" function defined below.
	 */
	public int hashCode() {
		// Hashes the cluster offset rather than the raw location; a reference without a placement
		// hashes its location.
		return (place == null ? location : place.getClusterOffset(location)) ^ AFTypeCode;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		ObjectReference other;
		try {
			other = (ObjectReference) obj;
		} catch (ClassCastException e) {
			return false;
		}
		// Delegates to the other reference's three-argument equals, so each implementation
		// compares using its own reading of the type code.
		return other.equals(this.place, this.location, this.AFTypeCode);
	}

	public boolean equals(Placement p, int l, int t) {
		// Placements are compared by identity, not with equals().
		return (this.place == p && this.location == l && this.AFTypeCode == t);
	}

	/**
	 * Get this mutating ObjectReference's <code>Placement</code> reference.
	 *
	 * @return this mutating ObjectReference's <code>Placement</code> reference.
	 */
	public final Placement getPlacement() {
		return place;
	}

	/**
	 * Get this mutating ObjectReference's <code>AFTypeCode</code>.
	 *
	 * @return this mutating ObjectReference's <code>AFTypeCode</code>.
	 */
	public final int getAFTypeCode() {
		return AFTypeCode;
	}

	/**
	 * Get this mutating ObjectReference's location.  It will be either a
	 * cluster offset or an export ID, depending on whether this reference
	 * refers to a local or exported object.
	 *
	 * @return this mutating ObjectReference's location.
	 */
	public final int getLocation() {
		return location;
	}

	/**
	 * Get this mutating ObjectReference's number of array dimensions, which
	 * will be <code>0</code> for a non-array.
	 *
	 * @return  this mutating ObjectReference's number of array dimensions.
	 */
	public final int getArrayDimensions() {
		return Utilities.arrayDimensions(this.AFTypeCode);
	}

	/**
	 * Get this mutating ObjectReference's array element count, or <code>-1</code>
	 * if the object is not an array.
	 *
	 * @return this mutating ObjectReference's length, or <code>-1</code> if the object
	 *         is not an array.
	 */
	public final int getArrayElementCount() {
		return arrayElementCount;
	}

	/**
	 * Get this mutating ObjectReference's flags.
	 *
	 * @return this mutating ObjectReference's flags.
	 */
	public final short getFlags() {
		return this.flags;
	}

	/**
	 * Unimplemented method error
	 */
	public short getTxnIndex() {
		// A mutating reference has no transaction index or saved element 0; this method and the
		// three below always throw.
		throw new com.zenvenix.FatalInternalException(
			"getTxnIndex called for MutatingObjectReference");
	}

	/**
	 * Unimplemented method error
	 */
	public void setTxnIndex(short index) {
		throw new com.zenvenix.FatalInternalException(
			"setTxnIndex called for MutatingObjectReference");
	}

	/**
	 * Unimplemented method error
	 */
	public void saveElement0(Object arrObj) {
		throw new com.zenvenix.FatalInternalException(
			"saveElement0 called for MutatingObjectReference");
	}

	/**
	 * Unimplemented method error
	 */
	public void restoreElement0(Object arrObj) {
		throw new com.zenvenix.FatalInternalException(
			"restoreElement0 called for MutatingObjectReference");
	}
	
	/**
	 * Not supported for a mutating reference; always throws.
	 */
	public boolean isNonDMA() {
		throw new com.zenvenix.FatalInternalException(
		"Invalid Mutating ObjectReference to non DMA string");
	}

	/**
	 * Set this mutating ObjectReference's flags.
	 *
	 * @param short flags
	 */
	public final void setFlags(short flags) {
		this.flags = flags;
	}

	/**
	 * Set this mutating ObjectReference's Placement and location.
	 *
	 * @param Placement   the new this mutating ObjectReference's Placement.
	 * @param int         the new this mutating ObjectReference's location
	 */
	public final void setObjectId(Placement p, int l) {
	  place = p;
	  location = l;
	}

	/**
	 * Set this mutating ObjectReference's to those of the
	 * <code>ObjectReference</code> passed in.
	 *
	 * @param ObjectReference   the new this mutating ObjectReference's.
	 */
	public final void set(ObjectReference or) {
	  // om is not copied. An instance built by MutatingObjRef(ObjectReference) has no
	  // ObjectManager, so it needs setObjectId or the setters below rather than the decoding
	  // setAttributes overloads or setFullLocation.
	  place = or.getPlacement();
	  location = or.getLocation();
	  AFTypeCode = or.getAFTypeCode();
	  arrayElementCount = or.getArrayElementCount();
	  flags = or.getFlags();
	}

	/**
	 * Read this mutating ObjectReference from an encoded ObjectReference
	 * in a byte array, without an export offset.
	 *
	 * @param byte[] the encoded bytes
	 * @param int    the byte offset of the ObjectReference in the bytes
	 */
	public final void setAttributes(int location, byte[] c, int co) {
	  // An export offset of 0 disables the destroyed-container redirection in the overload below.
	  setAttributes(location, c, co, 0);
	}
		
	public final void setAttributes(int li, GenericObject go, int co, int od) {
		// Must run before go.rep is read, so the bytes decoded are the ones held after any
		// refetch.
		go.maybeRefetchObject();
		setAttributes(li, go.rep, co, od);
	}
	
	public final void setAttributes(int li, byte[] c, int co, int od) {
		ObjectManager myOM = this.om;
		ObjectAccess da = myOM.objectAccess;
		// Null encoding: the same null state as typeCode 0 below. ObjRefUtils.isNull tests only
		// AFTypeCode == 0.
		if (da.isNull(c, co)) { 
			this.place = null;
			this.location = 0;
			this.AFTypeCode = 0;
			this.arrayElementCount = -1;
		} else {
			int exportId = da.decodeObjRefLocation(c,co);
			Placement p =
				myOM.getPlacement(
					da.decodeObjRefDatabaseId(c, co),
					da.decodeObjRefSegmentId(c, co),
					da.decodeObjRefClusterId(c, co),
					exportId);
			// Computed here but used only when the container is not redirected below.
			int clusterOffset = p.getPlacementOffset(exportId);
	
			this.AFTypeCode = da.decodeObjRefTypeCode(li, c, co);
			// Redirect only when all three hold: the container is destroyed, an export offset was
			// supplied, and the type is not an enum type code.
			if (p.isDestroyedContainer() && (od != 0)
				&& !myOM.schemaManager.isEnumTypeCode(this.AFTypeCode)) {
				// The referenced container is destroyed; use the
				// exported object id instead
				int[] exportIds = da.getExportedObjectId(co + od);
				// exportIds[0], [1] and [2] are used as database ID, segment ID and export ID.
				// Cluster ID -4 is the value ObjRefUtils.getClusterId reports for the exported
				// form.
				Placement exportSeg =
					myOM.getPlacement(exportIds[0], exportIds[1], -4, 0);
				setObjectId(exportSeg, exportIds[2]);
			} else {
	  			setObjectId(p, clusterOffset);
			}  
	
			// The element count is decoded only for array type codes; a non-array gets -1.
			this.arrayElementCount =
				(Utilities.arrayDimensions(AFTypeCode) > 0)
					? da.decodeObjRefArrayElementCount(c, co)
					: -1;
		}
	}
	
	public final void setAttributes(
		int databaseId,
		int segmentId,
		int clusterId,
		int location,
		int typeCode,
		int elementCount) 
	{
		// typeCode 0 means a null reference, and all other arguments are ignored.
		if (typeCode == 0) {
			this.place = null;
			this.location = 0;
			this.AFTypeCode = 0;
			this.arrayElementCount = -1;
		} else {
			this.place =
				om .getPlacement(databaseId, segmentId, clusterId, location);
			// This path converts with getChunkOffset, while the byte-array path uses
			// getPlacementOffset.
			this.location = place.getChunkOffset(location);
			this.AFTypeCode = typeCode;
			this.arrayElementCount = elementCount;	
		}
	}

	public void setPlacement(Placement p) {
		this.place = p;
	}

	public void setLocation(int l) {
		this.location = l;
	}

	public void setAFTypeCode(int afTypeCode) {
		this.AFTypeCode = afTypeCode;
	}
	
	public void setFullLocation(int databaseId, int segmentId, int clusterId, int location) {
		com.zenvenix.Segment exportSeg = om.getDatabase(databaseId).getSegment(segmentId);
		// Segment ID -3 or cluster ID -4 makes the Segment itself the placement, which
		// ObjRefUtils.isExportedForm treats as the exported form. location is stored unchanged in
		// both branches.
		if (segmentId == -3 || clusterId == -4) {
			place = exportSeg;
		} else {
			// The cast to this package's Segment is needed to reach getClusterInternal.
			this.place = ((Segment) exportSeg).getClusterInternal(clusterId);
		}
		this.location = location;
	}
}
