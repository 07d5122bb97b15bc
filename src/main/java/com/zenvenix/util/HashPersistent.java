package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.Persistent;

import java.io.Serializable;
import java.util.Random;

 /**
  * Persistent class that stores its hash code in a persistent field, so the
  * hash code stays the same after the object is stored and fetched again.
  * 
  */
public class HashPersistent extends Persistent  implements Serializable {
  static final long serialVersionUID = 5566567262784932278L;
  private int theHashCode;
  private static Random hashCodeGenerator = null;
  
  public static int getNextHashCode() {
    if (hashCodeGenerator == null) {
      hashCodeGenerator = new java.util.Random();
      // Seeded once; reseeding on every call would repeat values within a millisecond.
      hashCodeGenerator.setSeed(java.lang.System.currentTimeMillis());
    }
    return hashCodeGenerator.nextInt();
  }

    public void initializeContents(GenericObject handle) {
       // The hash code is the only persistent field, at handle index 1.
       theHashCode = handle.getIntField(1,HPI);
    }

    public void clearContents() {
        theHashCode = 0;
    }

    public void flushContents(GenericObject handle) {
        handle.setIntField(1, theHashCode, HPI);
    }

    static ClassInfo HPI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.HashPersistent"));

  /** 
   * Class constructor
   */
  public HashPersistent() {
    // Only this constructor assigns a hash code. The others leave it 0 until initializeContents
    // runs.
    theHashCode = getNextHashCode();
  }
   /**
   * Constructor taking class info; it does not set the hash code.
   */
  public HashPersistent(ClassInfo ci) {}
 /**
   * Constructor that does not set the hash code.
   */
  protected HashPersistent(int verifyDeprecated) {}

  /**
   * Fetches the object and returns its stored hash code.
   */
  public int hashCode() { fetch(this); return theHashCode;}
  
  
  /**
   * Create a copy of this object with a recomputed hash code.
   */
  public synchronized Object clone() throws CloneNotSupportedException {
    fetch(this);
    HashPersistent clone = (HashPersistent)super.clone();
    // The copy gets its own hash code rather than sharing the original's.
    clone.recomputeHashCode();
    return clone;
  }

  /**
   * Sets our hash code from the transient hash code.
   */
  private void recomputeHashCode() {
    theHashCode = super.transientHashCode();
  }
}
