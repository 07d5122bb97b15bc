/*
 * Static helpers that read an ObjectReference's placement-derived ids, change and test its flag
 * bits, and format it for display. A reference whose placement is a Segment is in exported form:
 * its location is an export id and its cluster id is reported as -4; otherwise the placement is
 * expected to yield a Cluster. Each flag setter reads getFlags, changes only its own bits and
 * writes the result back through setFlags, and the predicates further down test those same bits.
 * typeString and OIDString build the two halves of the text that typedOIDString joins.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

public class ObjRefUtils implements ObjectReference.Constants {

  /**
   * Nullness depends only on a type code of 0, not on the placement, so the formatting methods
   * test it before calling the id getters, which dereference the placement.
   */
  public static boolean isNull(ObjectReference or) {
	return or.getAFTypeCode() == 0;
  }

  public static Database getDatabase(ObjectReference or) {
	return getSegment(or).getDatabaseInternal();
  }

  public static int getDatabaseId(ObjectReference or) {
	return getDatabase(or).getDatabaseId();
  }

  public static Segment getSegment(ObjectReference or) {
	Placement place = or.getPlacement();
	return (Segment) place.getSegment();
  }

  public static int getSegmentId(ObjectReference or) {
	Placement place = or.getPlacement();
	return place.getSegment().getSegmentId();
  }

  /**
   * A failed cast of the placement's cluster is turned into a FatalInternalException rather than
   * escaping as a ClassCastException.
   */
  public static Cluster getCluster(ObjectReference or) {
	Placement place = or.getPlacement();
	try {
	  return (Cluster) place.getCluster();
	} catch (ClassCastException e) {
	  throw new FatalInternalException(
		"Attempt to get the cluster of an exported object reference.");
	}
  }

  public static int getClusterId(ObjectReference or) {
	// An exported-form reference has no cluster, so -4 is returned here instead of calling
	// getCluster, which would throw.
	if (ObjRefUtils.isExportedForm(or)) {
	  return -4;
	} else {
	  return getCluster(or).getClusterId();
	}
  }
	
  public static int getExportId(ObjectReference or) {
	if (!ObjRefUtils.isExportedForm(or))
	  throw new FatalInternalException("getExportId() on an unexported ObjectReference");
	return or.getLocation();
  }

  /**
   * This relies on non-array references reporting -1 as their element count, so a zero-length
   * array still counts as an array.
   */
  public static boolean isArray(ObjectReference or) {
	return or.getArrayElementCount() != -1;
  }
  
  /**
   * Clears 0x1 (tested by hasRB) and 0x80 (tested by isCached), sets 0x2 (tested by hasWB), and
   * keeps every other bit; for example, flags 0x83 become 0x02.
   */
  public static void makeReadable(ObjectReference or) {
	or.setFlags((short) ((or.getFlags() & ~(0x1 | 0x80)) | 0x2));
  }

  public static void makeCached(ObjectReference or) {
	or.setFlags((short) (or.getFlags() | 0x1 | 0x2 | 0x80));
  }

  /**
   * Clears 0x1, 0x2 and 0x80 together; for example, 0x87 becomes 0x04, so stale and other bits
   * survive.
   */
  public static void makeWritable(ObjectReference or) {
	or.setFlags((short) ((or.getFlags() & ~(0x1 | 0x80)) & ~0x2));
  }

  /**
   * Sets both 0x1 and 0x2 but drops 0x80, so a hollow reference differs from a cached one only in
   * that bit.
   */
  public static void makeHollow(ObjectReference or) {
	or.setFlags((short) ((or.getFlags() & ~0x80) | 0x2 | 0x1));
  }

  /**
   * Marking a reference stale also drops the cached bit.
   */
  public static void setStale(ObjectReference or) {
	or.setFlags((short) ((or.getFlags() & ~0x80) | 0x4));
  }

  public static void setDestroyed(ObjectReference or, boolean value) {
	short oldFlags = or.getFlags();
	// Setting destroyed clears the stale bit at the same time; isInvalid reports true for either
	// bit.
	short newFlags = (short) (value ? ((oldFlags | 0x8) & ~0x4)
						   : (oldFlags & ~0x8));
	or.setFlags(newFlags);
  }

  public static void setNewlyPersistent(ObjectReference or, boolean value) {
	short oldFlags = or.getFlags();
	short newFlags = (short) (value ? (oldFlags | 0x10)
						   : (oldFlags & ~0x10));
	or.setFlags(newFlags);
  }

  public static void setNewlyExported(ObjectReference or, boolean value) {
	short oldFlags = or.getFlags();
	short newFlags;
	if (value) {
	  // The newly-exported bit may only be set on a local-form reference; clearing it is allowed
	  // on either form.
	  if (isExportedForm(or))
	  	throw new FatalInternalException(
	  		"newlyExported bit should only be set for the local " +
			"reference form of an ObjectReference");
	  newFlags = (short) (oldFlags | 0x20);
	} else {
	  newFlags = (short) (oldFlags & ~0x20);
	}
	or.setFlags(newFlags);
  }

  public static void setHasExportedForm(ObjectReference or, boolean value) {
	short oldFlags = or.getFlags();
	short newFlags;
	if (value) {
	  if (isExportedForm(or))
	  	throw new FatalInternalException(
	  		"HAS_EXPORTED_FORM_BIT bit should only be set for the local " +
			"reference form of an ObjectReference");
	  newFlags = (short) (oldFlags | 0x40);
	} else {
	  newFlags = (short) (oldFlags & ~0x40);
	}
	or.setFlags(newFlags);
  }

  public static boolean hasRB(ObjectReference or) {
	return (or.getFlags() & 0x1) != 0;
  }

  public static boolean hasWB(ObjectReference or) {
	return (or.getFlags() & 0x2) != 0;
  }

  public static boolean isCached(ObjectReference or) {
	return (or.getFlags() & 0x80) != 0;
  }

  public static boolean isNewlyPersistent(ObjectReference or) {
	return (or.getFlags() & 0x10) != 0;
  }

  public static boolean isStale(ObjectReference or) {
	return (or.getFlags() & 0x4) != 0;
  }

  public static boolean isDestroyed(ObjectReference or) {
	return (or.getFlags() & 0x8) != 0;
  }

  public static boolean isNewlyExported(ObjectReference or) {
	return (or.getFlags() & 0x20) != 0;
  }

  public static boolean isInvalid(ObjectReference or) {
	return (or.getFlags() & (0x4 | 0x8)) != 0;
  }

  public static boolean hasExportedForm(ObjectReference or) {
	return (or.getFlags() & 0x40) != 0;
  }

	public static int getStorageOffset(ObjectReference or) {
		ObjectManager db = ObjectManager.assureCurrent();
		int result = db.sv.serverGetStorageOffset(or);
		return result;
	}

  /**
   * Return <code>true</code> if this object is an exported object, which is
   * either it is expressed relative to a <code>Segment</code>, or it
   * HAS_EXPORTED_FORM.
   */
  public static boolean isExportedObject(ObjectReference or) {
	return isExportedForm(or) || hasExportedForm(or);
  }

  /**
   * Return <code>true</code> if this object is an exported object, which is
   * expressed relative to a <code>Segment</code>.
   */
  public static boolean isExportedForm(ObjectReference or) {
	return or.getPlacement() instanceof Segment;
  }

  public static boolean isTransient(ObjectReference or) {
  	return ObjRefUtils.getSegment(or).isTransient();
  }

  public static String typeString(ObjectReference or) {
	SchemaManager schemaManager = ((ObjectManager)ObjectManager.getCurrent()).schemaManager;
	String result;
	String prefix;
	int afTypeCode = or.getAFTypeCode();
	int dims = or.getArrayDimensions();
	// A null non-array reference yields an empty string rather than a schema lookup for type code
	// 0.
	if (dims == 0) {
	  return isNull(or) ? "" : schemaManager.getTypeName(afTypeCode);

	} else if (dims == 1 && Utilities.isStringTypeCode(afTypeCode)) {
	  return "String";

	} else {
	  // The element count goes in the first bracket pair, and one empty pair is added for each
	  // further dimension; for example, 3 dimensions with 5 elements give the element type name
	  // followed by "[5][][]".
	  prefix = "[" + or.getArrayElementCount() + "]";
	  if (dims == 1) {
		return schemaManager.getTypeName(Utilities.arrayElementTypeCode(afTypeCode)) + prefix;
	  } else {
		int etc = Utilities.arrayElementTypeCode(afTypeCode);
		int stc = Utilities.arrayElementTypeCode(Utilities.getStringTypeCode());
		result = prefix;
		if (etc == stc) {
		  // The loop starts at 2 because a String itself has one dimension; with 2 dimensions and
		  // 5 elements the result is "String[5]".
		  for (int i = 2; i < dims; i++) {
			result = result + "[]";
		  }
		  return "String" + result;
		} else {
		  for (int i = 1; i < dims; i++) {
			result = result + "[]";
		  }
		  return schemaManager.getTypeName(etc) + result;
		}
	  }
	}
  }

  static String nullOIDString = "<null>";
  public static String OIDString(ObjectReference or) {
	String result;
	if (isNull(or)) {
	  result = nullOIDString;
	} else if (isExportedForm(or)) {
	  result =
		"<" +
		  getDatabaseId(or) + "|" +
		  getSegmentId(or) + "|" +
		  or.getLocation() +
		">";
	} else {
	  result =
		"<" +
		  getDatabaseId(or) + "|" +
		  getSegmentId(or) + "|" +
		  getClusterId(or) + "|" +
		  or.getPlacement().getClusterOffset(or.getLocation()) +
		">";
	}
	return result;
  }

  public static String typedOIDString(ObjectReference or) {
	String result;
	if (isNull(or)) {
	  result = nullOIDString;
	} else {
	  result = "( " + ObjRefUtils.typeString(or) + " )" + ObjRefUtils.OIDString(or);
	}
	return result;
  }

}
