package com.zenvenix;

/**
 * Thrown when an object of a class that can not be stored is to be stored. As the exception
 * passes up through the objects that refer to it, their classes are added to its path.
 */
public class ObjectNotPersistenceCapableException extends ObjectException {
    private String path = "";

    public ObjectNotPersistenceCapableException(Object object) {
	super("An object of the class " + object.getClass().getName() + " is not persistence-capable.");
    }

    /**
     * Adds the class of an object through which the offending object was reached.
     */
    public void appendPath(String className) {
	path = path + "\n  referenced from an object of the class " + className;
    }

    public String getMessage() {
	return super.getMessage() + path;
    }
}
