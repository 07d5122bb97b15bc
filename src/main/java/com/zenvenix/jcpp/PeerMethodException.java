package com.zenvenix.jcpp;

import com.zenvenix.ObjectStoreException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * Raised in place of a native error with no Java class. The text lives in detailMessage via
 * setMessage, because the superclass gets "".
 */
public class PeerMethodException extends ObjectStoreException 
    implements CPlusPlusException {

private static Class[] stringCtorTypes = { String.class };  
private String detailMessage;

/**
 * Keys are C++ exception names; values are Java class names.
 */
private static final Hashtable cppToJavaMap = new Hashtable(11);

/**
 * Constructor for this class, which is used when a Java Exception class
 * can't be found for an error coming from C++.
 */
protected PeerMethodException() {
	// The real text is set afterwards through setMessage; getMessage never reads the superclass
	// message.
	super("");
}

static RuntimeException createException(String className, String message) {
    RuntimeException ex = null;

	// An unmapped name is tried as a Java class name exactly as given.
	String asJavaName = (cppToJavaMap.get(className) != null) ? 
		(String)cppToJavaMap.get(className) : className;

	try {
		ex = instantiateException(Class.forName(asJavaName), message);
    } catch (IllegalAccessException ill) {
    	throw new com.zenvenix.ObjectStoreException("The exception class \"" 
				+ asJavaName 
				+ "\" must be public and it must have a public no-args "
				+ "constructor or a public constructor taking a single "
				+ "String argument.");
    } catch (ClassNotFoundException c) { 
		/* unmapped native exceptions are reported as a PeerMethodException */
    	if (cppToJavaMap.get(className) != null)
    		throw new com.zenvenix.ObjectStoreException(c.getMessage());
    	else {
    		// Appends the native name so it remains visible in the reported text.
    		message += "\nThis exception actually originated as a \"" + 
				className + "\" exception in native code.";    		
    		ex = new PeerMethodException();
    	}
    } catch (InstantiationException inst) {
    	throw new com.zenvenix.ObjectStoreException("The exception class \"" 
				+ asJavaName 
				+ "\" must be public non-abstract and may not be "
				+ "an interface.");
    }
	
	// This also resets the message on classes built through their String constructor, if they
	// implement CPlusPlusException.
	if (ex instanceof CPlusPlusException)
			((CPlusPlusException)ex).setMessage(message);				
    return ex;
}

public final String getMessage() { return detailMessage; }

/**
 * Tries a public String constructor first. Any failure on that path, including the constructor
 * itself throwing, falls through to the no-args constructor.
 */
private static RuntimeException instantiateException(Class javaClass, 
            String message) throws InstantiationException,
            IllegalAccessException {
    Constructor ctor;
    try {
        ctor = javaClass.getConstructor(stringCtorTypes);
        try {
            Object[] args = new Object[1];
            args[0] = message;
            // A class that is not a RuntimeException fails here with ClassCastException.
            return (RuntimeException)ctor.newInstance(args);
        } catch (IllegalAccessException acc) {
        } catch (IllegalArgumentException ill) {
        } catch (InvocationTargetException inv) {
        }
    } catch (NoSuchMethodException noSuchMethod) {
    } catch (SecurityException sec) {
    }
    return (RuntimeException)javaClass.newInstance();
}
/**
 * Maps a C++ exception name to the Java exception class raised in its place.
 * Registering the same mapping again is allowed; mapping a C++ exception
 * name to a different Java class throws an ObjectStoreException.
 *
 * @param	JavaExceptionName Name of the Java Exception class.
 * @param	cppExceptionName Name of the C++ exception.
 */
public static void noteExceptionMap(String JavaExceptionName, 
										String cppExceptionName) {
	String mapEntry = (String)cppToJavaMap.get(cppExceptionName);
	
	if (mapEntry != null) {
		if (mapEntry.equals(JavaExceptionName)) {
			return;
		} else {
			throw new com.zenvenix.ObjectStoreException(
					"The exception \""+ cppExceptionName +
					"\" currently maps to "+ 
					"the java class \"" + mapEntry + "\".");
		}
	}
	
	cppToJavaMap.put(cppExceptionName, JavaExceptionName);
}

public final void setMessage(String s) {
    detailMessage = s;
}
}
