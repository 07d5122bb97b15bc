package com.ms.vm;

/**
 * Stand-in for the weak reference class of an old vendor VM, which can't be had. Only the members
 * MSWeakReferenceFactory calls, done with java.lang.ref.WeakReference; unlike the JDK class, the
 * referent can be replaced.
 */
public class WeakReference {
    private java.lang.ref.WeakReference ref;

    public WeakReference(Object referent) {
        setReferent(referent);
    }

    public Object getReferent() {
        return ref == null ? null : ref.get();
    }

    public void setReferent(Object referent) {
        ref = referent == null ? null : new java.lang.ref.WeakReference(referent);
    }
}
