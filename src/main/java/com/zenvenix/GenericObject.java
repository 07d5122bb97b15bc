/*
 * Declares an abstract interface for reading and writing an object's fields by integer index
 * rather than by name. Each getter and setter pair covers one field kind, matching the type
 * constants in Field: the primitives, String, local lazy reference, class, array, interface and
 * enum. Every accessor takes a ClassInfo alongside the index. Embedded class, array, local lazy
 * reference array and string fields have their own accessors.
 */
package com.zenvenix;

/**
 *
 * This class provides access to the fields of an object by field index.
 * @see IPersistent
 **/
public abstract class GenericObject {

    /**
     * Declared to throw ClassNotFoundException, so callers must handle the case where the object's
     * class cannot be resolved.
     */
    public abstract Class getGenericObjectClass() throws ClassNotFoundException;

    public abstract byte getByteField(int idx, ClassInfo cInfo);
    public abstract char getCharField(int idx, ClassInfo cInfo);
    public abstract short getShortField(int idx, ClassInfo cInfo);
    public abstract int getIntField(int idx, ClassInfo cInfo);
    /**
     * A local lazy reference is read and written as a plain int, not as an object.
     */
    public abstract int getLocalLazyRefField(int idx, ClassInfo cInfo);
    public abstract long getLongField(int idx, ClassInfo cInfo);
    public abstract float getFloatField(int idx, ClassInfo cInfo);
    public abstract double getDoubleField(int idx, ClassInfo cInfo);
    public abstract boolean getBooleanField(int idx, ClassInfo cInfo);
    public abstract String getStringField(int idx, ClassInfo cInfo);
    public abstract Object getClassField(int idx, ClassInfo cInfo);
    public abstract Object getArrayField(int idx, ClassInfo cInfo);
    public abstract Object getInterfaceField(int idx, ClassInfo cInfo);
    public abstract java.lang.Enum getEnumField(int idx, ClassInfo cInfo);

    /**
     * Setters mirror the getters one for one, so each field kind needs both halves implemented.
     */
    public abstract void setByteField(int idx, byte v, ClassInfo cInfo);
    public abstract void setCharField(int idx, char v, ClassInfo cInfo);
    public abstract void setShortField(int idx, short v, ClassInfo cInfo);
    public abstract void setIntField(int idx, int v, ClassInfo cInfo);
    public abstract void setLocalLazyRefField(int idx, int v, ClassInfo cInfo);
    public abstract void setLongField(int idx, long v, ClassInfo cInfo);
    public abstract void setFloatField(int idx, float v, ClassInfo cInfo);
    public abstract void setDoubleField(int idx, double v, ClassInfo cInfo);
    public abstract void setBooleanField(int idx, boolean v, ClassInfo cInfo);
    public abstract void setStringField(int idx, String v, ClassInfo cInfo);
    public abstract void setClassField(int idx, Object v, ClassInfo cInfo);
    public abstract void setArrayField(int idx, Object v, ClassInfo cInfo);
    public abstract void setInterfaceField(int idx, Object v, ClassInfo cInfo);
    public abstract void setEnumField(int idx, java.lang.Enum v, ClassInfo cInfo);

    // -----------------------------------------------------------------
    // Accessors for embedded fields

    public abstract Object getEmbeddedClassField(int idx, ClassInfo cInfo, IPersistent srcObj);
    /**
     * Embedded getters for class, array and local lazy reference array fields also take the source
     * object, typed IPersistent only for class fields. The embedded string getter takes no source
     * object.
     */
    public abstract Object getEmbeddedArrayField(int idx, ClassInfo cInfo, Object srcObj);
    public abstract Object getEmbeddedLocalLazyRefArrayField(int idx, ClassInfo cInfo, Object srcObj);
    public abstract String getEmbeddedStringField(int idx, ClassInfo cInfo);
    /**
     * Embedded setters take only the index, the value and the class info, with no source object.
     */
    public abstract void setEmbeddedClassField(int idx, IPersistent v, ClassInfo cInfo);
    public abstract void setEmbeddedArrayField(int idx, Object v, ClassInfo cInfo);
    public abstract void setEmbeddedLocalLazyRefArrayField(int idx, Object v, ClassInfo cInfo);
    public abstract void setEmbeddedStringField(int idx, String v, ClassInfo cInfo);
}
