package com.zenvenix;

/**
 * Thrown when an object that another segment refers to is not exported.
 */
public class ObjectNotExportedException extends ObjectException {
    private final Object target;
    private Object referencingObject;

    public ObjectNotExportedException(String message, Object target, Object targetReference) {
	super(message);
	this.target = target;
    }

    /**
     * Names the object whose reference met the unexported target of cause.
     */
    public ObjectNotExportedException(Object referencingObject, com.zenvenix.imp.ObjectReference referencingReference, ObjectNotExportedException cause) {
	this(cause.getMessage() + " It is referenced by " + referencingObject + ".", cause.target, (Object) null);
	this.referencingObject = referencingObject;
	initCause(cause);
    }

    public Object getReferencingObject() {
	return referencingObject;
    }
}
