package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

import java.io.Serializable;

public class OSVectorEntry extends Persistent
    implements Cloneable, Serializable {

    static final long serialVersionUID = 1113010541121785281L;

    private static final ClassInfo OSVEI =
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorEntry"));

    /**
     * Field number 1 must match flushContents and the layout registered for OSVEI.
     */
    public void initializeContents(GenericObject go) {
        elementData = (Object[]) go.getArrayField(1, OSVEI);
    }

    public void flushContents(GenericObject go) {
        go.setArrayField(1, elementData, OSVEI);
    }

    public void clearContents() {
        elementData = null;
    }

    /**
     * The length is the entryTableSize that the owning vector passed in. The vector indexes this
     * array directly by slot.
     */
    protected Object[] elementData;   // Elements of this bucket; accessed directly by OSVector.

    public synchronized Object clone()
        throws CloneNotSupportedException
    {
        // Make sure this entry and its array are fetched.
        fetch(this);
        fetch(this.elementData);

        OSVectorEntry tmp = null;
        try {
            tmp = (OSVectorEntry)super.clone();

            // Copy the element array.
            Object[] newDataArray = new Object[this.elementData.length];
            // The element array is copied so the clone's slots can change independently of the
            // original; the elements themselves are shared.
            System.arraycopy(this.elementData, 0, newDataArray, 0, this.elementData.length);

            // Set the new array.
            tmp.elementData = newDataArray;
        }
        catch(CloneNotSupportedException e) {
            throw new FatalInternalException("Attempt to clone OSVectorEntry failed");
        }
        return tmp;

    }


    public OSVectorEntry(ClassInfo _x) {}

    public OSVectorEntry(int entryTableSize)
    {
       elementData = new Object[entryTableSize];
    }

   /// <summary>
   /// Custom Constructor
   /// </summary>
    OSVectorEntry()
    {
    }


   /// <summary>
   /// Destroys the element array and this entry.
   /// </summary>
    public void destroy(DestroyOptions odi1)
    {
        fetch(this);
        // The element array is destroyed before the entry that refers to it.
        ObjectStore.destroy(elementData,odi1);
        ObjectStore.destroy(this,odi1);
    }

    /**
     * Returns the transient hash code, so a cloned copy has a
     * different hashCode from the original.
     */
    public int hashCode()
    {
        return super.transientHashCode();
    }

}
