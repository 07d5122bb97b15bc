/*
 * Holds one persistent object's fields as a flat byte array and turns typed field reads and writes
 * into encodings at byte offsets taken from a per-type mapping table. Instances come from the
 * ObjectManager's pool through the static allocate methods. These size the buffer from the
 * schema's linear representation size, then call initialize to bind a reference and mapping table
 * and to reset per-use state; deallocate hands the instance back to the pool. Scalars and enums go
 * through ObjectAccess, while references and strings go through the ObjectManager; embedded
 * arrays, objects and strings are laid out inside the same buffer. Diagnostic methods walk the
 * schema's reference enumeration to validate each reference slot or to print sizes and targets.
 * Subclasses supply fetch, the server store calls and the storage size.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

/**
 * Abstract pool element bound for life to one ObjectManager; the pool links free instances through
 * next and reuses rep and cachedObjRef, so per-use references are reset in initialize rather than
 * in the constructor.
 */
public abstract class GenericObject extends com.zenvenix.GenericObject implements PoolElement {

    // representation of this GenericObject
    protected byte[] rep;
    /**
     * Size last requested by the pool through setSize; rep may be longer, and getSize reports
     * rep.length instead of this value.
     */
    protected int length;

    // mapping table for this kind of object
    protected int[] mappingTable;

    // Cached reference to ObjectManager
    protected ObjectManager objectManager;

    // Pointer to next GenericObject in Pool list
    PoolElement next;

    /**
     * Reference bound by initialize on each allocation; nearly every method reads its type code,
     * element count, placement or database from it.
     */
    protected ObjectReference objRef;

    /**
     * Created once per pooled instance by the placement-based allocate and overwritten in place on
     * every later allocation by that path, so a reference taken from getObjRef after it changes
     * when the instance is reused.
     */
    private MutatingObjRef cachedObjRef;

    // Offset used by stream transactions to locate an embedded object
    protected int objLocationOffset = 0;

    // Location used by stream transactions to identify object location in server's cache
    protected int objLocation = -1;

    /**
     * Starts false and is only read here, through isFetched.
     */
    protected boolean fetched = false;


    // hold on to a non-updatable object to check against when updating an object so that
    // we don't bother storing if the update doesn't change any data.
    protected GenericObject readOnlyGenericObject = null;

    /**
     * Only caches the manager; the mapping table and reference stay null until an allocate path
     * runs initialize, so field accessors cannot be used before that.
     */
    protected GenericObject(ObjectManager om) {
        objectManager = om;
    }

    /**
     * Resolves the Java class from the bound reference's type code, so objRef must already be set
     * by an allocate path.
     */
    public Class getGenericObjectClass() throws ClassNotFoundException{
        return objectManager.schemaManager.getClassDescriptor(objRef.getAFTypeCode());
    }

    // allocate a new GenericObject from heap
    private final static GenericObject allocate(ObjectManager om, ObjectReference objRef, boolean storeMode) {
        int typeCode = objRef.getAFTypeCode();

        // The array element count feeds the size, so a 10-element and a 1-element array of the
        // same type ask the pool for different buffer sizes.
        int size = om.schemaManager.linearRepSize(typeCode, objRef.getArrayElementCount());

        // The pool may return null; initialize is then skipped and null goes back to the caller.
        GenericObject go = (GenericObject)om.theGOPool.get(om, size, storeMode);
        if (go != null) {
            go.initialize(om, objRef, typeCode, 0);
        }

        return go;
    }

    /*
     * Allocate embedded GenericObject
     */
    static GenericObject allocateEmbedded(ObjectManager om,
                                          ObjectReference topObjRef,
                                           int typeCode,
                                           int embElemOffset,
                                           GenericObject topGO) {

        // Sized with an element count of zero, that is, as a single instance of typeCode.
        int size = om.schemaManager.linearRepSize(typeCode, 0);

        GenericObject go = (GenericObject)om.theGOPool.get(om, size, false);
        // The embedded object shares the enclosing object's reference and is positioned by
        // embElemOffset, but in this class setObjLocationOffset ignores that value and stores
        // zero.
        go.initialize(om, topObjRef, typeCode, embElemOffset);
        // Takes its location from the enclosing object; in this class getEmbeddedObjLocation
        // returns -1 and setObjLocation stores -1 whatever it is given.
        go.setObjLocation(topGO.getEmbeddedObjLocation());

        return go;
    }

    /**
     * Allocate a new GenericObject from heap, sized for the given java object.
     */
    public final static GenericObject allocate(ObjectManager om,
                                         Placement placement,
                                         Object javaObj,
                                         boolean newObject) {

        // Type code and element count both come from the live Java object, so the buffer matches
        // its current array length.
        int classTypeCode = om.schemaManager.getAFTypeCode(javaObj);
        int elementCount = om.computeArrayElementCount(javaObj);
        int size = om.schemaManager.linearRepSize(classTypeCode, elementCount);

        // newObject is passed in the pool's third argument, the same slot the reference-based
        // allocate fills with storeMode.
        GenericObject go = (GenericObject)om.theGOPool.get(om, size, newObject);
        if (go == null)
            return null;

        // The mutable reference is built on first use only and then rewritten in place on each
        // later allocation of this pooled instance.
        if (go.cachedObjRef == null) {
            go.cachedObjRef = om.objRefFactory.createMutating();
        }

        go.cachedObjRef.place = placement;
        go.cachedObjRef.AFTypeCode = classTypeCode;
        go.cachedObjRef.arrayElementCount = elementCount;

        // Binds the freshly filled reference as objRef; its placement later supplies the database
        // for getDatabaseId and the cluster for reference writes.
        go.initialize(om, go.cachedObjRef, classTypeCode, 0);

        return go;
    }

    public final static GenericObject allocate(ObjectManager om,
                                            ObjectReference objRef) {

        // Shorthand that requests a non-store allocation from the pool.
        return allocate(om, objRef, false);
    }

    public void deallocate() {
        // The snapshot built by isFieldModified goes back to the pool first, so it does not keep a
        // pooled buffer after this object is returned; an instance without a manager is simply not
        // pooled.
        if (readOnlyGenericObject != null) {
            readOnlyGenericObject.deallocate(true);
        }
        if (objectManager != null) {
            objectManager.theGOPool.ret(this);
        }
    }

    /**
     * Forwards to deallocate() without reading the flag.
     */
    public void deallocate(boolean returnToPool) {
        deallocate();
    }

    public void setDefaultContents() {
        setDefaultContents(true);
    }

    public void setDefaultContents(boolean updateReferences) {
        int size = rep.length;
        // Clears the whole array rather than only length bytes, so any slack beyond the requested
        // size is zeroed too.
        for (int i=0; i<size; i++) {
            rep[i] = 0x0;
        }
        // With updateReferences false the reference slots stay all-zero; initialize uses that
        // form.
        if (updateReferences)
            makeReferencesNull();
    }

    /**
     * Visits every reference slot for the current type and element count and writes the null form
     * for its kind: full lazy slots through the ObjectManager, local lazy and ordinary slots
     * straight into rep.
     */
    public void makeReferencesNull() {
        ObjectReferencesEnumeration orefs =
            objectManager.schemaManager.getObjectReferencesEnumeration(objRef.getAFTypeCode(),
                                                                       objRef.getArrayElementCount());
        // A null enumeration means the schema reports no reference slots, so there is nothing to
        // reset.
        if (orefs == null){
            return;
        }
        while (orefs.hasMoreElements()) {
            int offset = orefs.nextElement();
            if (orefs.isFullLazyRef()) {
                objectManager.setFullLazyRef(objRef, offset, objectManager.objRefFactory.getNull());
            } else if (orefs.isLocalLazyRef()) {
                objectManager.objectAccess.encodeLocalLazyNull(rep, offset);
            } else {
                objectManager.objectAccess.encodeNull(rep, offset);
            }
        }
    }

    /**
     * Prints an element index for arrays and a raw byte offset otherwise; the index is the offset
     * divided by the element reference size, e.g. offset 24 with a size of 8 names element 3.
     */
    private void explainBadReference(PrintStream ps, ObjectReference target, String reason, int offset) {
        ps.println("");
        int typeCode = objRef.getAFTypeCode();
        if (Utilities.isArrayTypeCode(typeCode)) {
            ps.print("The array element " +
                               (offset / objectManager.objectAccess.getArrayElementReferenceSize(objRef.getAFTypeCode())));
        } else {
            ps.print("The data member at offset " + offset);
        }
        ps.println(" in the object" + ObjRefUtils.typedOIDString(objRef) +
                           " contains the invalid reference to " + ObjRefUtils.OIDString(target) + ".\n" +
                           "The reference is invalid because " + reason);
    }

    /**
     * Same message layout as explainBadReference, but with no target identifier, because a full
     * lazy reference is not decoded from rep here.
     */
    private void explainBadFullLazyReference(PrintStream ps, String reason, int offset) {
        ps.println("");
        int typeCode = objRef.getAFTypeCode();
        if (Utilities.isArrayTypeCode(typeCode)) {
            ps.print("The array element " +
                               (offset / objectManager.objectAccess.getArrayElementReferenceSize(objRef.getAFTypeCode())));
        } else {
            ps.print("The data member at offset " + offset);
        }
        ps.println(" in the object" + ObjRefUtils.typedOIDString(objRef) +
                           " contains an invalid reference.\n" +
                           "The reference is invalid because " + reason);
    }

    private boolean verifyReference(PrintStream ps, int offset) {

        // Null, immediate and enum slots are accepted as they are, without contacting the
        // validator; any other slot is decoded into a fresh reference and checked through
        // objectManager.sv.
        if (objectManager.objectAccess.isNull(rep, offset)) {
            return true;
        }
        if (objectManager.objectAccess.isImmediateObject(rep, offset)) {
            return true;
        }
        if (objectManager.objectAccess.isEnumValue(rep, offset)) {
            return true;
        }

        MutatingObjRef target = objectManager.objRefFactory.createMutating();
        // The target is decoded from this object's rep at offset; the last argument is 0 here,
        // where getObjectReferenceField passes getObjLocation().
        target.setAttributes(getDatabaseId(), this, offset, 0);
        try {
            // Long immediate strings are checked by their stored length rather than as an ordinary
            // target.
            if (objectManager.objectAccess.isLongImmediate(rep, offset)) {
                int strLength = objectManager.objectAccess.getLongImmediateStringLength(rep, offset);
                objectManager.sv.validateLongImmediateString(target, strLength);
            } else {
                objectManager.sv.validate(target, false);
            }
            return true;

        } catch (ObjectException oe) {
            // A failing reference is reported to ps and yields false instead of propagating, so
            // check moves on to the next slot.
            explainBadReference(ps, target, oe.getMessage(), offset);
            return false;
        }
    }


    private boolean verifyLocalLazyReference(PrintStream ps, int offset) {

        // The refetch hook runs before rep is read; it is empty in this class.
        maybeRefetchObject();

        // A local lazy null slot counts as valid without validation.
        if (objectManager.objectAccess.isLocalLazyNull(rep, offset)) {
            return true;
        }

        // validate receives true as its second argument here and false in verifyReference.
        ObjectReference target = objectManager.objRefFactory.createLocalLazyReference(this, objRef, objectManager.objectAccess, rep, offset);

        try {
            objectManager.sv.validate(target, true);
            return true;

        } catch (ObjectException oe) {
            explainBadReference(ps, target, oe.getMessage(), offset);
            return false;
        }
    }

    /**
     * The objRef parameter shadows the field; check passes the field itself, and the slot offset
     * serves as the full lazy reference number.
     */
    private boolean verifyFullLazyReference(PrintStream ps, ObjectReference objRef, int fullLazyRefNumber) {
        try {
            objectManager.sv.validateFullLazyRef(objRef, fullLazyRefNumber);
            return true;
        } catch (ObjectException oe) {
            explainBadFullLazyReference(ps, oe.getMessage(), fullLazyRefNumber);
            return false;
        }
    }

    /**
     *  Check followers for valid references
     **/
    boolean check(PrintStream ps) {
        boolean valid = true;
        ObjectReferencesEnumeration orefs =
            objectManager.schemaManager.getObjectReferencesEnumeration(objRef.getAFTypeCode(),
                                                                       objRef.getArrayElementCount());
        // No reference slots means nothing can be invalid, so the result is true.
        if (orefs == null){
            return valid;
        }
        // Each slot is dispatched on its kind, and &= does not short-circuit, so every slot is
        // verified and every bad one reported even after the first failure.
        while (orefs.hasMoreElements()) {
            int offset = orefs.nextElement();
            if (orefs.isLocalLazyRef()) {
                valid &= verifyLocalLazyReference(ps, offset);
            } else if (orefs.isFullLazyRef()) {
                valid &= verifyFullLazyReference(ps, this.objRef, offset);
            } else {
                valid &= verifyReference(ps, offset);
            }
        }
        return valid;
    }

    /**
     *  Catalogs object sizes, using the storage size as seen by the server.
     *
     * @param reference Object reference
     * @param ps PrintStream for displaying results
     * @param lacc Accumulator for building histogram
     * @param showTypes to show individual type information
    * @param showRefs to show reference information inside objects
     **/
    void showObj(ObjectReference reference,
                 PrintStream ps,
                 Accumulator lacc,
                 boolean showTypes, boolean showRefs) {

        // The size added to the histogram is the server storage size supplied by the subclass, not
        // rep.length.
        int storageSize = serverStorageSize();

        // One mutable reference is reused for every printed target, and each setAttributes call
        // overwrites the previous one.
        MutatingObjRef target = objectManager.objRefFactory.createMutating();

        int af = reference.getAFTypeCode();

        // Arrays are named from their element type plus one "[]" per remaining dimension; other
        // objects take their name from ObjRefUtils.typeString.
        if (Utilities.isArrayTypeCode(af)) {
            int elemType = Utilities.arrayElementTypeCode(af);
            int elemCount = reference.getArrayElementCount();
            objectManager.objectAccess.getReferenceSize(elemType);

            int dim = Utilities.arrayDimensions(af);

            boolean stringMode = false;
            String name = null;
            // For strings one dimension is removed: a one-dimensional array ends with dim 0, name
            // java.lang.String and stringMode true, while a two-dimensional one ends with dim 1,
            // name java.lang.String[] and stringMode false.
            if (Utilities.isStringTypeCode(af) || elemType == 15) {
                name = "java.lang.String";
                stringMode = (dim == 1);
                dim--;
                if (dim == 0) stringMode = true;
            }
            else {
                name = objectManager.schemaManager.getTypeName(elemType);
            }
            // Example: a two-dimensional array whose element type is named T keeps dim 2 and is
            // named T[][].
            for (int i=0; i < dim; i++)
                name += "[]";

            // Every call adds to the histogram even when showTypes is false, so totals build up
            // while the per-object lines are suppressed.
            lacc.Accumulate(name, storageSize);

            if (showTypes) {
                // One line per object: the identifier padded or truncated to 12 characters, then
                // storage offset, element count and storage size to 10 each, then two spaces and
                // the type name.
                ps.println(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(reference), 12, true) +
                               AccumulatorEntry.padOrTruncate(Integer.toString(ObjRefUtils.getStorageOffset(reference)),    10, false) +
                               AccumulatorEntry.padOrTruncate(Integer.toString(elemCount),                                   10, false) +
                               AccumulatorEntry.padOrTruncate(Integer.toString(storageSize),                                 10, false) +
                               "  " + name);

                if (showRefs) {
                    if (stringMode) {

                        // In string mode the element count is the character count, and the
                        // characters are decoded from byte 0 of rep.
                        int strLen = objRef.getArrayElementCount();
                        ps.println("  Value: \"" +
                                           ObjectAccess.decodeString(rep, 0, strLen, new char[strLen]) +
                                           "\"");
                    } else if (!Utilities.isPrimitiveOrWrapperTypeCode(elemType)) {
                        ps.println(" Contains references to: ");

                        ObjectAccess oa = objectManager.objectAccess;

                        // The array's server location is looked up once and used to decode every
                        // immediate element.
                        int remLocation = objectManager.sv.getArrayFieldLocation(
                                                                                 reference.getPlacement().getPlacementLocation(
                                                                                                                               reference.getLocation()));

                        // The printed positions are byte offsets into rep, not element indexes:
                        // with a step of 4 and three elements they are 0, 4 and 8.
                        int stepSize = oa.getReferenceSize(elemType);
                        int limit = stepSize * elemCount;
                        for (int pos = 0; pos < limit; pos += stepSize) {
                            // Each element is classified in the same order as verifyReference:
                            // null, immediate, enum, and otherwise an identifier decoded from the
                            // slot.
                            if (oa.isNull(rep, pos)) {
                                ps.println("  " + pos + ": null");
                            } else if (oa.isImmediateObject(rep, pos)) {
                                ps.println("  " + pos + ": " + objectManager.decodeImmediateObject(remLocation, rep, pos));
                            } else if (oa.isEnumValue(rep, pos)) {
                                ps.println("  " + pos + ": " +
                                                   objectManager.objectAccess.decodeEnumValue(getDatabaseId(), rep, pos));
                            } else {
                                target.setAttributes(getDatabaseId(), this, pos, 0);
                                ps.println("  " + pos + ": " + ObjRefUtils.OIDString(target));
                            }
                        }
                    }
                }
            }
        }
        else {
            String name = ObjRefUtils.typeString(reference);

            lacc.Accumulate(name, storageSize);

            if (showTypes) {
                // The element-count column is left blank for non-array objects.
                ps.println(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(reference),                  12, true) +
                               AccumulatorEntry.padOrTruncate(Integer.toString(ObjRefUtils.getStorageOffset(reference)), 10, false) +
                               AccumulatorEntry.padOrTruncate("",                                                         10, false) +
                               AccumulatorEntry.padOrTruncate(Integer.toString(storageSize),                              10, false) +
                               "  " + name);

                // Primitive and wrapper types skip the reference listing.
                if (showRefs && !Utilities.isPrimitiveOrWrapperTypeCode(af)) {
                    ObjectReferencesEnumeration orefs = objectManager.schemaManager.getObjectReferencesEnumeration(af, 0);
                    if (orefs != null && orefs.hasMoreElements()) {
                        // The location comes from getObjLocation, which returns -1 in this class.
                        int remLocation = getObjLocation();

                        ps.println(" Contains references to: ");

                        while (orefs.hasMoreElements()) {
                            int offset = orefs.nextElement();
                            // The separator after the offset tells the kinds apart: "::" for local
                            // lazy, ":::" for full lazy and ":" for ordinary slots.
                            ps.print("  " + offset);
                            if (orefs.isLocalLazyRef()) {
                                // A local lazy slot is printed as its raw int value and is not
                                // resolved.
                                if (objectManager.objectAccess.isLocalLazyNull(rep, offset))
                                    ps.println(":: null");
                                else
                                    ps.println(":: " + objectManager.objectAccess.decodeInt(rep, offset));
                            } else if (orefs.isFullLazyRef()) {
                                // A failing full lazy lookup prints the exception in place of the
                                // target instead of ending the listing.
                                try {
                                    // target receives the resolved full lazy reference before it
                                    // is printed.
                                    objectManager.getFullLazyRef(reference, offset, false, false, target);
                                    ps.println("::: " + ObjRefUtils.OIDString(target));
                                } catch (Exception e) {
                                    ps.println("::: Error: " + e);
                                }

                            } else {
                                if (objectManager.objectAccess.isNull(rep, offset)) {
                                    ps.println(": null");
                                } else if (objectManager.objectAccess.isImmediateObject(rep, offset)) {
                                    ps.println(": " + objectManager.decodeImmediateObject(remLocation, rep, offset));
                                } else if (objectManager.objectAccess.isEnumValue(rep, offset)) {
                                    ps.println(": " +
                                                       objectManager.objectAccess.decodeEnumValue(getDatabaseId(), rep, offset));
                                } else {
                                    target.setAttributes(getDatabaseId(), this, offset, 0);
                                    ps.println(": " + ObjRefUtils.OIDString(target));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // initialize the GenericObject for use
    private void initialize(ObjectManager om, ObjectReference objRef, int typeCode, int objLocationOffset) {
        // Resets per-use state on a pooled instance: the reference and mapping table are replaced,
        // and the buffer is zeroed (without writing reference nulls) only when the type has
        // indexable fields.
        this.objRef = objRef;
        this.mappingTable = om.schemaManager.getMappingTable(typeCode);
        if (om.schemaManager.hasIndexableFields(typeCode)) {
            setDefaultContents(false);
        }
        setObjLocationOffset(objLocationOffset);
        // -1 matches what setObjLocation stores in this class.
        objLocation = -1;
        // The previous snapshot was already handed back by deallocate, so only the field is
        // cleared here.
        readOnlyGenericObject = null;
    }

    public final byte getByteField(int fieldIndex, ClassInfo ci) {
        // Every typed accessor finds its byte offset as mappingTable[fieldIndex +
        // ci.fieldNumberOffset]; for example, field 2 of a class whose fieldNumberOffset is 3 uses
        // mappingTable[5].
        return objectManager.objectAccess.decodeByte(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final char getCharField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeChar(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final short getShortField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeShort(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final int getIntField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeInt(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final int getLocalLazyRefField(int fieldIndex, ClassInfo ci) {

        // Local lazy slots are read only after the refetch hook, unlike the plain scalar getters.
        maybeRefetchObject();

        return objectManager.objectAccess.decodeLocalLazyRef(this, rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final long getLongField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeLong(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final float getFloatField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeFloat(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final double getDoubleField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeDouble(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }

    public final boolean getBooleanField(int fieldIndex, ClassInfo ci) {
        return objectManager.objectAccess.decodeBoolean(rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
    }


    /*
     * Get a string field
     */
    public final String getStringField(int fieldIndex, ClassInfo ci) {
        int dbId = getDatabaseId();

        // Strings are resolved through the ObjectManager with this object's location and database
        // rather than decoded from rep here.
        String result = (String)objectManager.getJavaReference(getObjLocation(), dbId, this, mappingTable[fieldIndex+ci.fieldNumberOffset]);
        return result;
    }

    /*
     * Get a regular (non-string) class field
     */
    public final Object getClassField(int fieldIndex, ClassInfo ci) {
        // An enum is stored in the slot itself, so this is checked first and decoded directly
        // instead of being resolved as a reference.
        if (objectManager.objectAccess.isEnumValue(rep, mappingTable[fieldIndex+ci.fieldNumberOffset])) {
            return getEnumField(fieldIndex, ci);
        }
        int dbId = getDatabaseId();
        Object result = objectManager.getJavaReference(getObjLocation(), dbId, this, mappingTable[fieldIndex+ci.fieldNumberOffset]);
        return result;
    }

    public final Object getArrayField(int fieldIndex, ClassInfo ci) {

        int dbId = getDatabaseId();
        Object result = objectManager.getJavaReference(getObjLocation(), dbId, this, mappingTable[fieldIndex+ci.fieldNumberOffset]);
        return result;
    }

    public final Object getInterfaceField(int fieldIndex, ClassInfo ci) {

        int dbId = getDatabaseId();
        Object result = objectManager.getJavaReference(getObjLocation(), dbId, this, mappingTable[fieldIndex+ci.fieldNumberOffset]);
        return result;
    }

    public final Enum getEnumField(int fieldIndex, ClassInfo ci) {

        int dbId = getDatabaseId();
        Enum result = objectManager.objectAccess.decodeEnumValue(dbId, rep, mappingTable[fieldIndex+ci.fieldNumberOffset]);
        return result;
    }

    public final ObjectReference getObjectReferenceField(int fieldIndex, ClassInfo ci) {

        int offset = mappingTable[fieldIndex+ci.fieldNumberOffset];
        // Immediate and null slots both give null, so a null result does not tell which of the two
        // the slot held; otherwise a new reference is built on every call.
        if (objectManager.objectAccess.isImmediateObject(rep, offset) ||
            objectManager.objectAccess.isNull(rep, offset)) {

            return null;
        }

        MutatingObjRef target;
        target = objectManager.objRefFactory.createMutating();
        // Unlike verifyReference, the object's location is passed as the last argument.
        target.setAttributes(getDatabaseId(), this, offset, getObjLocation());

        return target;
    }


    public final ObjectReference getLocalLazyObjectReferenceField(int fieldIndex, ClassInfo ci) {
        // Maps the field index to its byte offset and defers to the offset-based form.
        return getLocalLazyObjectReferenceField(getFieldOffset(fieldIndex, ci));
    }

    public final ObjectReference getLocalLazyObjectReferenceField(int offset) {

        maybeRefetchObject();

        if (objectManager.objectAccess.isLocalLazyNull(rep, offset)) {
            return null;
        }

        MutatingObjRef target;
        // The slot holds an int that is resolved within this object's own placement; the server
        // validator then elaborates the reference before it is returned.
        target = objectManager.objRefFactory.createMutating(objRef.getPlacement(),
                                           objectManager.objectAccess.decodeInt(rep, offset));

        objectManager.sv.elaborateLocalLazyReference(target, true);

        return target;
    }

    public final int getFieldOffset(int fieldIndex, ClassInfo ci) {
        // Exposes the same mapping every accessor uses, so callers can reach the offset-based
        // overloads.
        return mappingTable[fieldIndex+ci.fieldNumberOffset];
    }

    //--- Embedded field methods
    public final Object getEmbeddedClassField(int fieldIndex, ClassInfo ci, IPersistent embeddedObject ) {

        maybeRefetchObject();

        // Embedded accessors index ci.getFields() with fieldIndex - 1 while the mapping table uses
        // fieldIndex + fieldNumberOffset, so the same index counts from 1 in the field list and is
        // shifted by the class offset in the table.
        ClassField f = (ClassField)ci.getFields()[fieldIndex-1];

        // Non-embedded fields are rejected before any bytes are read.
        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        String fieldTypeName = f.getClassName();

        // The instance passed in must be exactly the declared class; a subclass has a different
        // name and is rejected.
        if (!fieldTypeName.equals(embeddedObject.getClass().getName())) {
            throw new IllegalArgumentException("The declared type of the embedded field \"" + fieldTypeName +
                                               "\" differs from the type of the \"" + embeddedObject + "\" argument.");
        }

        int offset = mappingTable[fieldIndex+ci.fieldNumberOffset];
        // Decoding is handed to the ObjectManager with the caller's instance and the embedded
        // offset.
        return objectManager.getEmbeddedObject(this, offset, embeddedObject);
    }

    public final Object getEmbeddedArrayField(int fieldIndex, ClassInfo ci, Object embeddedArray )  {

        maybeRefetchObject();

        ArrayField f = (ArrayField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        // The caller supplies the destination array, which must pass verifyEmbeddedArray;
        // decodeArrayContents gets that array, and the same array is returned.
        if (!f.verifyEmbeddedArray(embeddedArray)) {
            throw new IllegalArgumentException("the type of the array argument:" + embeddedArray.getClass() +
                                               "is incompatible with the embedded array field declaration: " + f.getTypeName());
        }

        objectManager.objectAccess.decodeArrayContents(this, mappingTable[fieldIndex+ci.fieldNumberOffset], embeddedArray);
        return embeddedArray;
    }

    public final Object getEmbeddedLocalLazyRefArrayField(int fieldIndex, ClassInfo ci, Object embeddedArray )  {

        maybeRefetchObject();

        ArrayField f = (ArrayField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        // Same checks as the plain embedded array getter; only the decoding call differs, handling
        // local lazy references.
        if (!f.verifyEmbeddedArray(embeddedArray)) {
            throw new IllegalArgumentException("the type of the array argument:" + embeddedArray.getClass() +
                                               "is incompatible with the embedded array field declaration: " + f.getTypeName());
        }

        objectManager.objectAccess.decodeLocalLazyRefArrayContents(this, mappingTable[fieldIndex+ci.fieldNumberOffset], embeddedArray);
        return embeddedArray;
    }

    public final String getEmbeddedStringField(int fieldIndex, ClassInfo ci) {

        maybeRefetchObject();

        StringField f = (StringField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:" + f.getName());
        }

        int offset = mappingTable[fieldIndex+ci.fieldNumberOffset];

        // first short contains string length
        short strLen = objectManager.objectAccess.decodeShort(rep, offset);
        // -32768 is the marker setEmbeddedStringField writes for a null value, and no character
        // bytes are read after it.
        if (strLen == -32768) {
            return null;
        }

        // advance past str length to str data
        offset += 2;

        String result;
        // The character buffer comes from the ObjectManager, and it is filled and copied into the
        // String while the manager's monitor is held.
        synchronized (objectManager)
        {
            char[] strRep = objectManager.getCharBuffer(strLen);

            for (int i = 0; i < strLen; i++) {
                // Each character takes two bytes, high byte first: bytes 0x00 and 0x41 give 'A',
                // so a string of n characters spans 2 + 2n bytes from the slot start.
                strRep[i] = (char)((((rep[offset] & 0xff) << 8) | (rep[offset+1] & 0xff)));
                offset+=2;
            }
            result = new String(strRep, 0, strLen);
        }
        return result;
    }


    public final void setByteField(int fieldIndex, byte value, ClassInfo ci) {
        // Scalar setters mirror the getters and write through ObjectAccess at the same mapped
        // offset; they neither consult readOnlyGenericObject nor record a change.
        objectManager.objectAccess.encodeByte(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }


    public final void setCharField(int fieldIndex, char value, ClassInfo ci) {
        objectManager.objectAccess.encodeChar(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }


    public final void setShortField(int fieldIndex, short value, ClassInfo ci) {
        objectManager.objectAccess.encodeShort(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setIntField(int fieldIndex, int value, ClassInfo ci) {
        objectManager.objectAccess.encodeInt(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setLocalLazyRefField(int fieldIndex, int value, ClassInfo ci) {
        // Unlike its getter, this setter does not call maybeRefetchObject first.
        objectManager.objectAccess.encodeLocalLazyRef(this, rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setLongField(int fieldIndex, long value, ClassInfo ci) {
        objectManager.objectAccess.encodeLong(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setFloatField(int fieldIndex, float value, ClassInfo ci) {
        objectManager.objectAccess.encodeFloat(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setDoubleField(int fieldIndex, double value, ClassInfo ci) {
        objectManager.objectAccess.encodeDouble(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setBooleanField(int fieldIndex, boolean value, ClassInfo ci) {
        objectManager.objectAccess.encodeBoolean(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setStringField(int fieldIndex, String value, ClassInfo ci) {

        // Both string setters pass the reference's cluster and the negated peer-query setting;
        // they differ only in the final flag, true here and false in setUniqueStringField.
        objectManager.putJavaStringReference(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value,
                 ObjRefUtils.getCluster(objRef), !ci.getAllowsPeerQueries(), true);
    }


    public final void setUniqueStringField(int fieldIndex, String value, ClassInfo ci) {

        objectManager.putJavaStringReference(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value,
                  ObjRefUtils.getCluster(objRef), !ci.getAllowsPeerQueries(), false);
    }

    /*
     * Generic field setter
     */
    public final void setClassField(int fieldIndex, Object value, ClassInfo ci) {

        // Order matters: Strings and Enums are diverted before the generic reference write, so a
        // String assigned to an Object-typed field still takes the string path.
        if (value instanceof String) {
            setStringField(fieldIndex, (String)value, ci);
            return;
        }
        else if (value instanceof Enum) {
            setEnumField(fieldIndex, (Enum)value, ci);
            return;
        }

        // store the object's reference
        objectManager.putJavaReference(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value,
                ObjRefUtils.getCluster(objRef), !ci.getAllowsPeerQueries());
    }

    public final void setArrayField(int fieldIndex, Object value, ClassInfo ci) {
        // Array fields always pass false where setClassField passes the negated peer-query
        // setting.
        objectManager.putJavaReference(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value, ObjRefUtils.getCluster(objRef), false);
    }

    public final void setInterfaceField(int fieldIndex, Object value, ClassInfo ci) {
        // Long, Double and Enum values are refused before anything is written, so the slot is left
        // unchanged.
        if (value instanceof Long || value instanceof Double || value instanceof Enum)
            throw new ObjectStoreException("Attempt to store a Long, Double or Enum into a field declared as an interface.  This is not currently allowed.");
        objectManager.putJavaReference(rep, mappingTable[fieldIndex+ci.fieldNumberOffset], value, ObjRefUtils.getCluster(objRef), false);
    }

    public final void setEnumField(int fieldIndex, Enum em, ClassInfo ci) {
        // The database id comes from objRef through ObjRefUtils, whereas getEnumField uses
        // getDatabaseId().
        objectManager.objectAccess.encodeEnumValue(ObjRefUtils.getDatabaseId(objRef), rep, mappingTable[fieldIndex+ci.fieldNumberOffset], em);
    }

    //--- Embedded field setter methods
    public final void setEmbeddedClassField(int fieldIndex, IPersistent value, ClassInfo ci) {
        // Same 1-based field lookup and exact class-name check as the embedded getter.
        ClassField f = (ClassField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        String fieldTypeName = f.getClassName();
        if (!fieldTypeName.equals(value.getClass().getName())) {
            throw new IllegalArgumentException("The declared type of the embedded field \"" + fieldTypeName +
                                               "\" differs from the type of the \"" + value + "\" argument.");
        }

        // Encoding is handed to the ObjectManager at the field's mapped offset.
        objectManager.setEmbeddedObject(this, mappingTable[fieldIndex+ci.fieldNumberOffset], value);

    }
    public final void setEmbeddedArrayField(int fieldIndex, Object value, ClassInfo ci) {
        ArrayField f = (ArrayField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        // The array must pass verifyEmbeddedArray before its contents are encoded into rep at the
        // mapped offset.
        if (!f.verifyEmbeddedArray(value)) {
            throw new IllegalArgumentException("the type of the array argument:" + value.getClass() +
                                               "is incompatible with the embedded array field declaration: " + f.getTypeName());
        }

        objectManager.objectAccess.encodeArrayContents(this, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setEmbeddedLocalLazyRefArrayField(int fieldIndex, Object value, ClassInfo ci) {
        ArrayField f = (ArrayField)ci.getFields()[fieldIndex-1];

        if (!f.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + f.getName());
        }

        if (!f.verifyEmbeddedArray(value)) {
            throw new IllegalArgumentException("the type of the array argument:" + value.getClass() +
                                               "is incompatible with the embedded array field declaration: " + f.getTypeName());
        }

        objectManager.objectAccess.encodeLocalLazyRefArrayContents(this, mappingTable[fieldIndex+ci.fieldNumberOffset], value);
    }

    public final void setEmbeddedStringField(int fieldIndex, String value, ClassInfo ci) {

        Field f = (Field)ci.getFields()[fieldIndex-1];
        StringField sf = (StringField)ci.getFields()[fieldIndex-1];

        // Unlike the other embedded setters, a non-embedded string field raises
        // ObjectStoreException rather than IllegalArgumentException.
        if (!sf.isEmbedded()) {
            throw new ObjectStoreException("setEmbeddedStringField() on non-embedded field:" + sf.getName());
        }

        int offset = mappingTable[fieldIndex+ci.fieldNumberOffset];

        // dump embedded String in array as strings and store length:short at front

        if (value == null) {
            // A null value writes only the -32768 marker; any character bytes already after it are
            // left as they were.
            objectManager.objectAccess.encodeShort(rep, offset, (short)-32768);
            return;
        }

        // The limit is checked against value.length(), not the short cast, so an over-long value
        // is rejected before any length is written.
        short strLen = (short)value.length();
        if (value.length() > sf.getMaxEmbeddedLength()) {
            throw new ObjectStoreException("string length:" +
                                           value.length() +
                                           " exceeds maximum the maximum length:" +
                                           sf.getMaxEmbeddedLength() +
                                           " for field:" +
                                           sf.getName());
        }
        // The length goes first and the characters start at offset + 2, the layout the embedded
        // getter expects.
        objectManager.objectAccess.encodeShort(rep, offset, strLen);
        offset += 2;

        synchronized (objectManager)
        {
            // The characters come from the ObjectManager helper under its monitor, as in the
            // getter.
            char[] strRep = objectManager.getChars(value, strLen);

            for (int i = 0; i < strLen; i++) {
                char thechar =  strRep[i];
                // High byte then low byte: 'A' (0x0041) is stored as 0x00 then 0x41.
                rep[offset] = (byte)(thechar >> 8);
                rep[offset+1] = (byte)(thechar);
                offset+=2;
            }
        }
    }


    // get/put object using objRef

    public abstract void fetch();

    public void store(Object javaObj) {
        // The Java object is not read here; the subclass sends rep with flags 0, so field values
        // must already be written into rep.
        serverStore(0);
    }

    public void createFullObject(Object javaObj) {
        // Like store, ignores javaObj and delegates to the subclass with flags 0.
        serverCreateFullObject(0);
    }

    public void beginStore() {
        // no-op by default
    }

    protected abstract void serverStore(int flags);

    protected abstract void serverCreateFullObject(int flags);

    public abstract int serverStorageSize();

    /**
     * Allocates the backing rep byte array of the given size.
     * @param size int size of the internal rep byte array.
     */
    public void initialize(int size) {
        // Allocates a fresh zeroed array; any previous rep is replaced, not reused.
        rep = new byte[size];
    }

    /**
     * This method is used by the GenericObjectPool to maintain the list of available
     * GenericObjects.  This pointer is set and maintained by the pool and should not
     * be set elsewhere.
     */
    public PoolElement getNext() {
        return next;
    }

    /**
     * This method is used by the GenericObjectPool to maintain the list of available
     * GenericObjects.  This pointer is set and maintained by the pool and should not
     * be set elsewhere.
     */
    public void setNext(PoolElement next) {
      this.next = next;
    }

    /**
     * Returns the length of the backing rep array.
     */
    public int getSize() {
        // Reports the real array length, which can exceed the size recorded by setSize.
        return rep.length;
    }

    /**
     * Records the size that was requested by the pool; the backing array may be larger.
     */
    public void setSize(int size) {
        length = size;
    }

    /**
     * Returns the backing rep byte array.
     */
    public byte[] getData() {
      return rep;
    }

    public void setData(byte[] data) {
        // The caller's array itself becomes rep; the reference is stored and nothing is copied.
        rep = data;
    }


    /**
     * @return Object reference to ObjectManager
     */
    public Object getAuxData() {
        return objectManager;
    }

    /**
     * Called from GenericObjectPool to set the context for this pool element.  Once the
    * pool element is set to a certain ObjectManager, it will always be set to that
     * manager.
     *
     * @param auxData Object ObjectManager in which this GenericObject will be fetched
     *                or stored.
     */
    public void setAuxData(Object auxData) {
        // Compares by identity: the cached manager is accepted and any other object throws
        // FatalInternalException.
        if (auxData == objectManager) {
            // the agreement is the same
            return;
        }
        else throw new FatalInternalException("wrong ObjectManager");
    }

    // return objRef for this GenericObject
    public final ObjectReference getObjRef() {
        return objRef;
    }

    public final int getDatabaseId() {
        // Needs a bound reference whose placement's database is a Database; the id is read from
        // there each time rather than stored.
        return ((Database)objRef.getPlacement().getDatabase()).getDatabaseId();
    }

    // return object location (server side)
    // Not meaningful for server-side implementation
    public int getObjLocation() {
        // Returns -1 in this class; the reference and string getters pass this value on to the
        // ObjectManager.
        return -1;
    }

    // return object location (server side)
    public int getEmbeddedObjLocation() {
        return -1;
    }

    // Not meaningful for server-side implementation
    protected void setObjLocationOffset(int objLocOffset) {
        // Ignores its argument and stores 0; subclasses can override it.
        objLocationOffset = 0;
    }

    // Not meaningful for server-side implementation
    protected void setObjLocation(int objLocation) {
        // Ignores its argument and stores -1.
        this.objLocation = -1;
    }

    public boolean isFetched() {
        return fetched;
    }

    /**
     * Empty hook called before local lazy and embedded reads; a subclass can override it to reload
     * rep first.
     */
    public void maybeRefetchObject()  {
    }

    public boolean isFieldModified(int fieldIndex, Object value, ClassInfo ci) {
        // Answers true whenever sameness cannot be shown: no reference, no placement, a value with
        // no known reference, or a stored slot that is null or immediate; only when both
        // references exist are they compared with equals.
        if (objRef == null) return true;
        if (objRef.getPlacement() == null) {
            return true;
        }
        ObjectReference valueRef = objectManager.findObjRef(value);
        if (valueRef == null) return true;

        // The stored state is fetched once into a separate pooled snapshot and reused by later
        // calls until deallocate returns it, so checking two fields costs a single fetch.
        if (readOnlyGenericObject == null) {
            readOnlyGenericObject = GenericObject.allocate(objectManager, objRef);
            readOnlyGenericObject.fetch();
        }
        ObjectReference existingValueRef = readOnlyGenericObject.getObjectReferenceField(fieldIndex, ci);
        if (existingValueRef == null) {
            return true;
        }
        if (existingValueRef.equals(valueRef)) {
            return false;
        }
        return true;
    }

    private static final int
            FIND_OBJECTS = 1,
            MIGRATE_STRINGS = 2,
            THROW_NON_STRING_EXCEPTION = 3,
            THROW_ANY_EXCEPTION = 4;

    private static final int
            FOUND_STRING = 1,
            FOUND_NON_STRING = 2,
            FOUND_NOTHING = 3;
}
