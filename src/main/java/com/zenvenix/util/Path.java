package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Methods;
import com.zenvenix.util.query.MethodsGenerator;
import com.zenvenix.util.query.QPT;
import com.zenvenix.util.query.QueryException;

import java.io.Serializable;

/**
 * A <code>Path</code> is a persistent object defining how the key of an
 * indexed object is obtained: a class of elements and a path expression
 * (<code>a.b.c</code>) that is evaluated on each element to yield its key.
 * 
 */
public class Path implements IPersistent, Serializable
{

    static final long serialVersionUID = 2163990325894138269L;
    /**
     * The transient fields are rebuilt lazily from classString and pathString after the object is
     * loaded from the store.
     */
    private transient Class theClass;
    private transient Class keyClass;
    private transient QPT qpt;
    private transient Methods methods;
    /**
     * Valid only once methods is built, because both are set together in analyzePath.
     */
    private transient int fieldIndex; // index of the key getter in methods

    private String classString;
    private String pathString;

    private static final ClassInfo classinfo = ClassInfo.register(
            ClassInfo.getDynamic(Path.class.getName()));

    private transient ObjectReference ref;
    /**
     * Object state
     */
    public transient byte objectState;

    // ****** Internal seralisation methods *******

    public void initializeContents(GenericObject defobj)
    {
        // Field numbers 1 and 2 must match those in flushContents.
        this.classString = defobj.getStringField(1, Path.classinfo);
        this.pathString = defobj.getStringField(2, Path.classinfo);
    }

    public void flushContents(GenericObject defobj)
    {
        defobj.setStringField(1, this.classString, Path.classinfo);
        defobj.setStringField(2, this.pathString, Path.classinfo);
    }

    public void clearContents()
    {
        this.classString = null;
        this.pathString = null;
    }

    /**
     * Gets the ObjectReference of this object
     */
    public final ObjectReference ODIgetRef()
    {
        return this.ref;
    }

    /**
     * Stores the ObjectReference of this object
     */
    public final void ODIsetRef(ObjectReference r)
    {
        this.ref = r;
    }

    /**
     * Gets the state of this object
     */
    public final byte ODIgetState()
    {
        return this.objectState;
    }

    /**
     * Stores the state of this object
     */
    public final void ODIsetState(byte state)
    {
        this.objectState = state;
    }

    // constructor used by the persistence layer
    public Path(ClassInfo ci) {}

    // called for an existing instance before it is deleted
    public void preDestroyPersistent(DestroyOptions hints) {}

    /**
     * Gets the String representation of the class of this path expression
     * @return String
     */
    public String getClassString()
    {
        ObjectStore.fetch(this);
        return classString;
    }

    /**
     * Gets the Class of this path expression (the class of elements in the collection)
     * @return    the Class
     */
    public Class getElementType()
    {
        // Fetches first so that classString and pathString are loaded before checkPath reads them.
        ObjectStore.fetch(this);
        if (theClass == null)
        {
            checkPath();
        }
        return theClass;
    }

    /**
     * Gets the String representation of the path expression (e.g. <code>a.b.c</code>).
     * @return    the pathname
     */
    public String getPathString()
    {
        ObjectStore.fetch(this);
        return pathString;
    }

    /**
     * Gets the Class of the key of this path expression
     * @return    the Class
     */
    public Class getKeyType()
    {
        ObjectStore.fetch(this);
        if (keyClass == null)
        {
            checkPath();
        }
        return keyClass;
    }

    //
    // Private methods
    //
    // called to make sure that the QPT is set up.
    private void checkPath()
    {
        // A non-null qpt means the path was already checked, so later calls do nothing.
        if (qpt != null)
        {
            return;
        }
        try
        {
            // The class is resolved by its stored name, which is how theClass is recovered after
            // loading.
            theClass = Utilities.findRegisteredClass(classString);
        }
        catch (ClassNotFoundException e)
        {
            // An unknown class name is reported as IndexException.
            throw new IndexException("class not found: " + classString);
        }

        try
        {
            qpt = new QPT(theClass, pathString, null, 2);
        }
        catch (QueryException e)
        {
            // The QPT rejects a name the class does not have; that too is no valid index path.
            throw new IndexException("not a valid index path for this class: " + classString + "." + pathString);
        }

        keyClass = qpt.getRoot().getResultType();

        // the class reported by the QPT replaces the one named by classString
        theClass = qpt.getRoot().getThisClass();
        // A null class from the QPT means the path does not apply to this class.
        if (theClass == null)
        {
            qpt = null;
            throw new IndexException("not a valid index path for this class: " + classString + "." + pathString);
        }
        // Rewrites classString so equals and hashCode use the name of the class the QPT reports.
        if (!classString.equals(theClass.getName()))
        {
            classString = theClass.getName();
        }
    }

    //
    // Internal methods
    //
    private void analyzePath()
    {
        checkPath();
        MethodsGenerator mg;
        mg = new MethodsGenerator(qpt.freeVariables, theClass);
        fieldIndex = mg.addGetField(qpt.getRoot());
        // The generated getter is loaded through the element class's loader.
        methods = mg.createInstance(theClass.getClassLoader());
    }

    /**
     * Gets the key object of the indexed object, as a reference.
     * @param obj         the indexed object
     * @return            the key
     */
    public Object getKey(Object obj)
    {
        if (obj == null)
        {
            Utilities.throwNullArgumentException("Path", "getKey", "obj");
        }

        // methods is transient, so the getter is generated on the first getKey after construction
        // or loading.
        if (methods == null)
        {
            ObjectStore.fetch(this);
            analyzePath();
        }

        if (obj instanceof IPersistent)
        {
            // A persistent element must be fetched before its fields are read through the getter.
            ObjectStore.fetch((IPersistent) obj);
        }

        return methods.getField(fieldIndex, obj);
    }

    /**
     * Constructs a new Path for a specified class and path expression
     *
     * @param cls         the Class of the element of the collection
     * @param pathString  the path expression <code>x.y.z</code>
     */
    public Path(Class cls, String pathString)
    {
        this(cls, pathString, true);
    }

    // checkPath false skips validating the path on construction
    Path(Class cls, String p, boolean checkPath)
    {
        this.theClass = cls;
        this.pathString = new String(p);
        this.classString = new String(this.theClass.getName());
        if (checkPath)
        {
            checkPath();
        }
    }

    /**
     * Tests this Path for equality with another object.
     * @param obj         the object
     * @return            <code>true</code> if the path expression is the same,
     * <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Path))
        {
            return false;
        }
        Path o = (Path) obj;
        ObjectStore.fetch(this);
        ObjectStore.fetch(o);
        // Two paths are equal when their class name and path text are equal. hashCode uses the
        // same two strings.
        return this.classString.equals(o.classString) &&
                this.pathString.equals(o.pathString);
    }

    /**
     * Returns a hashcode for this Path
     * @return the hashcode
     */
    @Override
    public int hashCode()
    {
        ObjectStore.fetch(this);
        // A sum, so it is the same whichever string holds which part.
        return this.classString.hashCode() + this.pathString.hashCode();
    }
}
