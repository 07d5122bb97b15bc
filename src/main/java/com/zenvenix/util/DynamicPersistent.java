package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;

import java.lang.reflect.Field;

/**
 *<p>
 *Abstract base class for persistent classes whose fields are read and written through reflection
 *by generic code. The fields of subclasses must be accessible via reflection.
 *</p>
 *
 *<p>
 *Static and transient fields are skipped when the contents are initialized, flushed or cleared.
 *</p>
 *
 */

public abstract class DynamicPersistent extends Persistent {
  final public static String className = "com.zenvenix.util.DynamicPersistent";

  /**
   * An instance field is persistent only when neither bit of this mask is set in its modifiers.
   */
  static final private int staticOrTransient = java.lang.reflect.Modifier.STATIC | java.lang.reflect.Modifier.TRANSIENT;
  
  /**
   * This is resolved once per instance. It is null when the runtime class has no public field of
   * that name.
   */
  transient Field ODITheHashCodeField = findODITheHashCodeField();
  /**
   * Sets the fields of all classes below DynamicPersistent from the handle.
   * Transient and static fields are not initialized.
   */  
  private transient ApplyToPersistentFields initializeContents = new ApplyToPersistentFields() { 
    // The ClassInfo fields array is 0-based while the handle numbers fields from 1, hence
    // implindex + 1.
    void fieldAction(java.lang.reflect.Field f, int implindex) {initializeField(f, ci, fields[implindex], implindex + 1, handle);}
  };
  
  private transient ApplyToPersistentFields flushContents = new ApplyToPersistentFields() { 
    void fieldAction(java.lang.reflect.Field f,  int implindex) {flushField(f, ci, fields[implindex], implindex + 1, handle); }
  };
  
  /** 
   * Resets the persistent fields of the DynamicPersistent to their default values.
   */  
  private transient ApplyToPersistentFields clearContents = new ApplyToPersistentFields() { 
    void fieldAction(java.lang.reflect.Field f, int implindex) {clearField(f, fields[implindex]); }
  };

  /** 
   * Class constructor
   */
  public DynamicPersistent() {
  }

  /**
   * Constructor taking class info; it does not initialize any fields.
   */
  public DynamicPersistent(ClassInfo ci) {}

  /**
   * Sets the fields in all classes below DynamicPersistent from the handle.
   * Transient and static fields are not initialized.
   */  
  synchronized public void initializeContents(GenericObject handle) {
    // The walk starts at the runtime class and climbs through each superclass. It stops before
    // DynamicPersistent, so that class's own fields are never visited.
    initializeContents.apply(getClass(), handle);
  }
  /**
   * Writes the fields in all classes below DynamicPersistent to the handle.
   * Transient and static fields are not flushed.
   */  
  synchronized public void flushContents(GenericObject handle) {
    flushContents.apply(getClass(), handle);
  }
  
  /** 
   * Resets the persistent fields of the DynamicPersistent to their default values.
   */  
  synchronized public void clearContents() {
    // No handle is needed, because clearing neither reads nor writes one.
    clearContents.apply(getClass(), null);
  }
  
  /**
   * Returns the value of the public ODITheHashCode field if the class has one,
   * otherwise the identity hash code.
   */
  public int hashCode() {
     if(ODITheHashCodeField != null) {
       try {
         // The object is fetched before the field is read, as HashPersistent.hashCode does.
         ObjectStore.fetch(this);
         return ODITheHashCodeField.getInt(this);
       }
       catch(IllegalAccessException iae) {
          throw new ObjectStoreException(getClass().getName() + ".hashCode() was inaccessible");
       }
     }
     return System.identityHashCode(this);
  }
      
  
  /**
   * Returns a string representation of the Dynamic Persistent.
   * The string is formed by the fully qualified name of the object's class
   * followed by the object's identity hash code.
   */
  public String toString() {
    return getClass().getName() + "@" + System.identityHashCode(this);
  }
 

  /**
   * getFields returns only public fields, inherited ones included. A non-public ODITheHashCode is
   * not found, and hashCode then falls back to the identity hash.
   */
  private java.lang.reflect.Field findODITheHashCodeField(){
     java.lang.reflect.Field f[] = getClass().getFields();
     for(int i = 0; i < f.length; i++ ) {
       if(f[i].getName().equals("ODITheHashCode"))
         return f[i];
     }
     return null;
  }

  /**
   * This always throws, so the catch blocks that call it end their method with this exception.
   */
  private void illegalAccessException(Exception e){
     throw new ObjectStoreException("Subclasses of " + DynamicPersistent.class.getName() + 
       " must be public and have public fields, or they must use the " +
       " JDK 1.2 access control mechanism to enable access");
  }

  /**
   * Sets the reflected field from the handle's field at the given index, according to the type of f.
   */
  void initializeField(java.lang.reflect.Field field, ClassInfo ci, com.zenvenix.Field f, int implindex, GenericObject handle) {
    // Fields are paired by position, not by name. A name mismatch means the ClassInfo order and
    // the declared-field order disagree.
    if(!f.getName().equals(field.getName()))
      throw new FatalInternalException("fields don't match at field number: " + implindex + 
                                       " ClassInfo field: " + f.getName() + " versus reflection API field:" + field.getName());
    try {
      // Codes 4 and 10 are both read as int. Code 11 reads nothing and leaves the field unchanged.
      switch(f.getType()) {
        case 8: // boolean
          field.setBoolean(this, handle.getBooleanField(implindex, ci));
          return;
        case 1: // byte
          field.setByte(this, handle.getByteField(implindex, ci));
          return;
        case 2: // char
          field.setChar(this, handle.getCharField(implindex, ci));
          return;
        case 3: // short
          field.setShort(this, handle.getShortField(implindex, ci));
          return;
        case 4: // int
 	case 10:
          field.setInt(this, handle.getIntField(implindex, ci));
          return;
        case 5: // long
          field.setLong(this, handle.getLongField(implindex, ci));
          return;
        case 6: // float
          field.setFloat(this, handle.getFloatField(implindex, ci));
          return;
        case 7: // double
          field.setDouble(this, handle.getDoubleField(implindex, ci));
          return;
        case 9: // String
          field.set(this, handle.getStringField(implindex, ci));
          return;
        case 12: // class reference
          field.set(this, handle.getClassField(implindex, ci));
          return;
        case 13: // interface reference
          field.set(this, handle.getInterfaceField(implindex, ci));
          return;
        case 14: // array
 	  field.set(this, handle.getArrayField(implindex, ci));
          return;
	case 15: // enum
          field.set(this, handle.getEnumField(implindex, ci));
	  return;
        case 11:
          return;
        default:
          throw new FatalInternalException("Unrecognized Field type: " + f.getType());
      }
    }
    catch(IllegalAccessException iae) { illegalAccessException(iae); }
  }


  /**
   * Resets the field to its default value according to the type of f.
   */
  void clearField(java.lang.reflect.Field field, com.zenvenix.Field f) {
    // The same positional check as in initializeField, but no index is available for the message.
    if(!f.getName().equals(field.getName()))
      throw new FatalInternalException("fields don't match. ClassInfo field: " 
         + f.getName() + " versus reflection API field:" + field.getName());
    try {
      switch(f.getType()) {
        case 8: // boolean
          field.setBoolean(this, false);
          return;
        case 1: // byte
          field.setByte(this, (byte)0);
          return;
        case 2: // char
          field.setChar(this, (char)0);
          return;
        case 3: // short
          field.setShort(this, (short)0);
          return;
        case 4: // int
 	case 10:
          field.setInt(this, 0);
          return;
        case 5: // long
          field.setLong(this, (long) 0);
          return;
        case 6: // float
          field.setFloat(this, (float)0.0);
          return;
        case 7: // double
          field.setDouble(this, 0.0);
          return;
        // Every reference-typed field resets to null; only the primitive codes get a zero value.
        case 9: // String
        case 12: // class reference
        case 13: // interface reference
        case 14: // array
	case 15: // enum
          field.set(this, null);
          return;
        // Code 11 fields keep their current value.
        case 11:  return;
        default:
          throw new FatalInternalException("Unrecognized Field type: " + f.getType());
      }
    }
    catch(IllegalAccessException iae) { illegalAccessException(iae); }
  }
  /**
   * Reflectively flush the value according to the type of field f.
   */
  void flushField(java.lang.reflect.Field field, ClassInfo ci, com.zenvenix.Field f, int implindex, GenericObject handle) {
    if(!f.getName().equals(field.getName())) {
      throw new FatalInternalException("fields don't match at field number: " + implindex + 
                                       " ClassInfo field: " + f.getName() + " versus reflection API field:" + field.getName());
    }
    // the handle's field index is 1-based.
    try {
      // Type codes must stay in step with initializeField and clearField.
      switch(f.getType()) {
        case 8: // boolean
          handle.setBooleanField(implindex, field.getBoolean(this), ci);
          return;
        case 1: // byte
          handle.setByteField(implindex, field.getByte(this), ci);
          return;
        case 2: // char
          handle.setCharField(implindex, field.getChar(this), ci);
          return;
        case 3: // short
          handle.setShortField(implindex, field.getShort(this), ci);
          return;
        case 4: // int
 	case 10:
          handle.setIntField(implindex, field.getInt(this), ci);
          return;
        case 5: // long
          handle.setLongField(implindex, field.getLong(this), ci);
          return;
        case 6: // float
          handle.setFloatField(implindex, field.getFloat(this), ci);
          return;
        case 7: // double
          handle.setDoubleField(implindex, field.getDouble(this), ci);
          return;
        case 9: // String
          handle.setStringField(implindex, (String)field.get(this), ci);
          return;
        case 12: // class reference
          handle.setClassField(implindex, field.get(this), ci);
          return;
        case 13: // interface reference
          handle.setInterfaceField(implindex, field.get(this), ci);
          return;
        case 14: // array
          handle.setArrayField(implindex, field.get(this), ci);
          return;
	case 15: // enum
          // The value is cast to Enum, so a non-Enum value throws ClassCastException.
          handle.setEnumField(implindex, (Enum)field.get(this), ci);
	  return;
        case 11:
          return;
        default:
          throw new FatalInternalException("Unrecognized Field type: " + f.getType());
      }
    }
    catch(IllegalAccessException iae) { illegalAccessException(iae); }
  }


  /**
   * Applies fieldAction to each non-static, non-transient declared field of a class, paired with
   * the matching ClassInfo field, and then to the superclasses below DynamicPersistent.
   */
  private static abstract class ApplyToPersistentFields {
    /**
     * This state is overwritten by every apply call. Each instance is used only by one
     * synchronized method of its owning object, which keeps calls from interleaving.
     */
    GenericObject handle;
    ClassInfo ci;
    com.zenvenix.Field fields[];
    java.lang.reflect.Field rfields[];
    abstract void fieldAction(java.lang.reflect.Field rfield, int fieldIndex);
    
    /**
     * This recurses once per class level. Each level gets its own ClassInfo, and its field index
     * restarts at 0.
     */
    void apply(Class cls, GenericObject handle) {
      this.handle = handle;
      ci = ClassInfo.get(cls.getName());
      fields = ci.getFields();
      rfields = cls.getDeclaredFields();
      // The loop count comes from ClassInfo, not reflection. If the class declares fewer
      // persistent fields than ClassInfo lists, rfields[i] goes out of bounds.
      int i = nextPersistentField(-1);
      for(int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
        fieldAction(rfields[i], fieldIndex);
        i = nextPersistentField(i);
      }
      // Recursion ends at the direct subclass of DynamicPersistent.
      Class sup = cls.getSuperclass();
      if(sup == DynamicPersistent.class) 
        return;
      apply(sup, handle);
    }
    
    /**
     * This returns rfields.length when no persistent field remains. Example: with modifiers
     * {static, none, transient, none}, calls starting from -1 yield 1, then 3, then 4.
     */
    int nextPersistentField(int i) {
      i++;
      while(i < rfields.length) {
        if((rfields[i].getModifiers() & staticOrTransient) == 0) return i;
        i++;
      }
      return i;
    }
  }
}
