package com.zenvenix.util.query;

/**
 * Loads one class generated for a query. Names are looked up in the parent first (the loader of
 * the element class), then in the loader of this package, which the generated class extends.
 */
public class QueryClassLoader extends ClassLoader {
    public QueryClassLoader() {
        super(QueryClassLoader.class.getClassLoader());
    }

    public QueryClassLoader(ClassLoader parent) {
        super(parent);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        return QueryClassLoader.class.getClassLoader().loadClass(name);
    }

    /** Defines the class from its bytes; the name may be in VM form (a/b/C). */
    public Class addClass(String name, byte[] bytes) {
        return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
    }
}
