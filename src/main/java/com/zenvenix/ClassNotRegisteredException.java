/*
 * Exception that carries the name of a class with no registered ClassInfo, given directly or read
 * from a Class object.
 */
package com.zenvenix;

/**
 * Thrown when a class has no registered ClassInfo.
 */
public class ClassNotRegisteredException extends SchemaException {
    private final String className;

    public ClassNotRegisteredException(String className) {
	super("The class " + className + " is not registered.");
	this.className = className;
    }

    public ClassNotRegisteredException(Class theClass, String message) {
	super(message);
	// theClass must be non-null, since getName is called on it.
	this.className = theClass.getName();
    }

    public String getClassName() {
	return className;
    }
}
