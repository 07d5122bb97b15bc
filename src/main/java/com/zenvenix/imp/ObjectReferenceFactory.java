package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.Placement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class keeps track of the most efficient ways to create references to persistent
 * objects as well as how to mutate them.
 */
public abstract class ObjectReferenceFactory {

	/** This class name if WeakReferences are used. */
	private static final String weakReferenceFactory = "com.zenvenix.imp.WeakReferenceFactory";

	/** This class name if SoftReferences are used. */
	private static final String softReferenceFactory = "com.zenvenix.imp.SoftReferenceFactory";

	protected ObjectManager om;
	private ObjectReference nullObjectReference;

	/**
	 * Create a factory for the given object manager, together with its null reference.
	 */
	protected ObjectReferenceFactory(ObjectManager objectManager) {
		om = objectManager;
		// The null reference has no placement and a zero location and type code. getNull always
		// returns this one instance.
		nullObjectReference = new MutatingObjRef(om, null, 0, 0);
	}

	/**
	 * Answer the reference factory which should be used. It is an error if
	 * the selected factory class cannot be located. If weak references are
	 * disabled, an instance of the NonWeakReferenceFactory class is used instead.
	 */
	static ObjectReferenceFactory createFactory(ObjectManager om) {
		// This stays null when either weak-reference property is true, which selects
		// NonWeakReferenceFactory below.
		Class factoryClass = null;
		// just NonWeakReferences if weak references are disabled.
		if (Boolean.valueOf(om.getProperty("com.zenvenix.disableWeakLinks","false")).booleanValue() ||
		    Boolean.valueOf(om.getProperty("com.zenvenix.disableWeakReferences", "false")).booleanValue()) {
			;
		
		} else { 
			String factoryName = null;
			// we now have WeakReferences and SoftReferences so if
			// SoftReferences are not disabled we will use them
			//
			if(!Boolean.valueOf(om.getProperty("com.zenvenix.disableSoftReferences", "false")).booleanValue()) {
				factoryName = softReferenceFactory;
			}
			else {
				factoryName = weakReferenceFactory;
			}
			
			if (factoryName != null) {
				// The class lookup is tried twice before a missing class is treated as fatal.
				for (int i=0;i<2;++i) {
					try {
						factoryClass = Class.forName(factoryName);
						break;
					} catch (ClassNotFoundException ignored) { }
				}
				if (factoryClass == null) {
					throw new FatalInternalException( "Reference factory class not found: " + factoryName );
				}
			}
		}
		
		return (factoryClass == null) ?
			(ObjectReferenceFactory)new NonWeakReferenceFactory(om) :
			createFactory(om,factoryClass);
	}

	/**
	 * The class needs a public constructor taking a single ObjectManager. Reflection failures are
	 * rethrown as FatalInternalException. A class that is not an ObjectReferenceFactory fails the
	 * cast with ClassCastException instead.
	 */
	public static ObjectReferenceFactory createFactory(ObjectManager om, Class factoryClass) {
		try {
			Constructor constructor =
				factoryClass.getConstructor(new Class[] {
					ObjectManager.class
				});
			Object factoryObject = constructor.newInstance(new Object[] {
				om
			});
			return (ObjectReferenceFactory) factoryObject;
		} catch (NoSuchMethodException e) {
			throw new FatalInternalException(
				"Can't find constructor for " + factoryClass);
		} catch (SecurityException e) {
			throw new FatalInternalException(
				"Security exception while locating constructor for "
					+ factoryClass);
		} catch (InvocationTargetException e) {
			throw new FatalInternalException(
				"InvocationTargetException  while locating constructor for "
					+ factoryClass);
		} catch (IllegalAccessException e) {
			throw new FatalInternalException(
				"IllegalAccessException  while locating constructor for "
					+ factoryClass);
		} catch (InstantiationException e) {
			throw new FatalInternalException(
				"InstantiationException  while locating constructor for "
					+ factoryClass);
		}
	}

	/** Create a reference from the six integer components which can be used to access
	 *  the reference.
	 * 
	 * databaseId, segmentId and cluster number indentify the cluster in which the object
	 * is located. The location specifies the offset within the cluster where the object
	 * begins. The typeCode is the typedef's slot number for the object. The
	 * arrayElementCount is used only for arrays of types which cannot be identified by
	 * a reference.
	 */
	private final ObjectReference create(
		Object targetObject,
		int databaseId,
		int segment,
		int cluster,
		int location,
		int typeCode,
		int arrayElementCount) {

		return create(
			targetObject,
			om.getPlacement(databaseId, segment, cluster, location),
			location,
			typeCode,
			arrayElementCount);
	}

	/**
	 * Create a reference from the components extracted from another reference,
	 * but set the argument as the target of the reference.
	 */
	public final ObjectReference create(Object targetObject, ObjectReference sourceRef) {
		return create(
			targetObject,
			sourceRef.getPlacement(),
			sourceRef.getLocation(),
			sourceRef.getAFTypeCode(),
			sourceRef.getArrayElementCount());
	}

	/** Creates an ObjectReference from the encoded reference located at bytes[location].
	 */
	private final ObjectReference create(
		Object targetObject,
		byte[] bytes,
		int location) {
		ObjectAccess objectAccess = om.objectAccess;

		Placement placement =
			om.getPlacement(
				objectAccess.decodeObjRefDatabaseId(bytes, location),
				objectAccess.decodeObjRefSegmentId(bytes, location),
				objectAccess.decodeObjRefClusterId(bytes, location),
				objectAccess.decodeObjRefLocation(bytes, location)
				);
		// The type code is decoded against the database owning the placement, so the placement
		// must be resolved first.
		int dbId = ((Database)placement.getDatabase()).getDatabaseId();
		// The stored location is converted to an offset within the placement before the reference
		// is built.
		return create(
			targetObject,
			placement,
			placement.getPlacementOffset(objectAccess.decodeObjRefLocation(bytes, location)),
			objectAccess.decodeObjRefTypeCode(dbId, bytes, location),
			objectAccess.decodeObjRefArrayElementCount(bytes, location));
	}

	/**
	 * Subclasses decide how the reference holds targetObject.
	 */
	public abstract ObjectReference create(Object targetObject, Placement newPlacement, int objLocation, int typeCode, int arrayElementCount);

	public boolean supportsWeakReference() {
		return true;
	}


	/**
	 * The segment fills locations with two values. The first is passed to getClusterObject, and
	 * the second is the object's location within that cluster.
	 */
	public final ObjectReference createLocal(Object targetObject, ObjectReference extObjRef) {
		MutatingObjRef mutatingRef = createMutating(extObjRef);
		// Now determine the location of the local form in the segment
		int[] locations = new int[2];
		Segment segment = ObjRefUtils.getSegment(extObjRef);
		segment.getExportedObjectLocation(mutatingRef, locations);
		return create(targetObject,
			segment.getClusterObject(locations[0]),
			locations[1],
			extObjRef.getAFTypeCode(),
			extObjRef.getArrayElementCount());

	}

	/**
	 * This behaves like createExportedNoThrow, but throws ObjectNotExportedException where that
	 * method returns null.
	 */
	public final ObjectReference createExported(Object targetObject, ObjectReference localObjRef) {
		ObjectReference retval = createExportedNoThrow(targetObject, localObjRef);
		if (retval == null) {
			throw new ObjectNotExportedException(
"Object was the target of an inter-segment reference but it is not currently exported",
			targetObject,
			localObjRef);

		} else {
			return retval;
		}
	}

	/**
	 * Create, for an ObjectReference that is known to be local, an
	 * ObjectReference which exports the local object. Returns null if the
	 * object is not exported or the reference cannot be created.
	 */
	public final ObjectReference createExportedNoThrow( Object targetObject, ObjectReference localObjRef) {
		// Any exception during the export lookup is swallowed and reported as null, the same as
		// for an unexported object.
		try {
			MutatingObjRef mutatingRef = createMutating(localObjRef);
			Segment segment = ObjRefUtils.getSegment(localObjRef);
			int elementIndex = segment.getExportedObjectId(mutatingRef);
			// A result of -1 from the segment means the object has no export entry.
			if (elementIndex == -1)
				return null;
			else  { // generate the reference from the segment and the exported object id
				// The segment itself serves as the placement, and the exported id serves as the
				// location.
				return create(
                              targetObject,
                              segment, 
                              elementIndex, 
                              localObjRef.getAFTypeCode(),
                              localObjRef.getArrayElementCount());
			}
		} catch (Exception e) {
			return null;
		}
	}

	public ObjectReference getNull() {
		return nullObjectReference;
	}

	/**
	 * References without a placement use the same default type code as createMutating(Placement,
	 * int).
	 */
	public MutatingObjRef createMutating() {return new MutatingObjRef(om, null, 0, 17);}

	public MutatingObjRef createMutating(ObjectReference objRef) { return new MutatingObjRef(objRef);}

	public MutatingObjRef createMutating(Placement placement, int location) { return new MutatingObjRef(placement, location, 17);}

	public MutatingObjRef createMutating(Placement placement, int location, int typeCode) { return new MutatingObjRef(placement, location, typeCode);}

	public MutatingObjRef createMutating(Placement placement, int location, int typeCode, int flags) { return new MutatingObjRef(placement, location, typeCode, flags);}

	public MutatingObjRef createMutating(int arraySize, byte[] byteValues, int nbrBytesUsed) {
		MutatingObjRef mutatingRef = new MutatingObjRef(om, null, 0, 17);
		mutatingRef.setAttributes(arraySize, byteValues, nbrBytesUsed);
		return mutatingRef;
	}


	/**
	 * Reinitialize the MutatingObjRef to contain the array components.
	 * @param arraySize int the size of the array
	 * @param values GenericObject the generic represenation of the non-primitive array
	 * @param componentTypeCode int is the class type code for the entries in the array.
	 */
	public MutatingObjRef createMutating(int arraySize, GenericObject values, int componentTypeCode ) { 
		MutatingObjRef mutatingRef = new MutatingObjRef(om, null, 0, 17);
		// The array's location is read from values, so values must not be null.
		mutatingRef.setAttributes(arraySize, values, componentTypeCode, values.getObjLocation());
		return mutatingRef;
	}

	

	/**
	 * The decoded lazy reference is a location within the container's cluster.
	 */
	ObjectReference createLocalLazyReference(GenericObject targetObject, ObjectReference container, ObjectAccess objectAccess, byte[] hostArrayBytes, int nbrBytesUsed) {
		int lazyRef = objectAccess.decodeLocalLazyRef(targetObject, hostArrayBytes, nbrBytesUsed);
		return new MutatingObjRef(ObjRefUtils.getCluster(container), lazyRef, 17);
	}

	public abstract ObjectReference createNonDMAReference(Object targetObject, Placement newPlacement, int objLocation, int typeCode, int arrayElementCount);
}
