package com.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * Class loader for byte arrays containing class file images.
 * Keeps hashtable from classname to already loaded classes.
 *
 **/
final public class ByteArrayClassLoader extends ClassLoader {
    /**
     * Static, so the map is shared by every instance of this loader.
     */
    private static Hashtable classnameToClass = new Hashtable();


    //
    // Returns the class corresponding to the classname, defining it
    // from the given class bytes if it has not been loaded yet.
    //
    public Class addClass(String classname, byte bytes[]) {
        // If the name is already mapped, the bytes are ignored and the earlier class is returned.
        Class clazz = (Class) classnameToClass.get(classname);
        if (clazz == null) {
            clazz = defineClass(classname, bytes, 0, bytes.length);
            this.resolveClass(clazz);
            classnameToClass.put(classname, clazz);
        }
        return clazz;
    }

    /**
     * Lookup order: classes added here, array classes of those, classes already loaded by this
     * loader, then the system loader.
     */
    protected Class loadClass(String classname, boolean resolve)
        throws ClassNotFoundException {
        Class clazz = (Class) classnameToClass.get(classname);
        if (clazz == null) {
            clazz = loadArrayClass( classname );
        }
        if (clazz == null) {
            clazz = findLoadedClass(classname);
        }
        if (clazz == null) {
            clazz = findSystemClass(classname);
        }
        if (clazz == null) {
            throw new ClassNotFoundException(classname);
        }
        if (resolve)
            resolveClass(clazz);
        return clazz;
    }

    private Class loadArrayClass( String name ){
        if( !name.startsWith("[") ){
            return null;
        }

        // 1. compute array dimensions
        // 2. get class name
        int lIndex = name.indexOf("L");
        // E.g. "[[Lfoo.Bar;" gives lIndex 2 and element name "foo.Bar"; the number of leading '['
        // equals lIndex.
        String elemClassName = name.substring(lIndex + 1, name.length() - 1 );

        Class elemClass = (Class)classnameToClass.get(elemClassName);
        if( elemClass == null ){
            return null;
        }

        // Each dimension gets length 1 only so that an instance of the array type can be built to
        // obtain its class.
        int[] dims = new int[lIndex];
        for ( int i = 0; i < lIndex; i++ ) dims[i] = 1;

        Class clazz = Array.newInstance( elemClass, dims ).getClass();

        // Cached under the array name so later lookups skip this work.
        classnameToClass.put( name, clazz );
        return clazz;
    }
}
