package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Schema description of one persistent class. Instances are cached by class name in a static
 * registry. A class's field numbers start after those of its persistent superclasses
 * (fieldNumberOffset).
 */
public abstract class ClassInfo {

    abstract public IPersistent create();

    public int getRelativeFieldNumberOffset() {
        return 0;
    }

    abstract public Class getClassDescriptor()
        throws ClassNotFoundException;
    
    public boolean isEnum() {
        return false;
    }

    abstract public Field[] getFields();

    public int[] getFullLazyRefFields() {
        return null;
    }

    public Class getPersistentSuperClass() {
        initialize();
        return theClass.getSuperclass();
    }

    /**
     * Returns null when the superclass counts as predefined for this class. That null is what ends
     * every walk up the hierarchy, as in computeFullLazyRefFields.
     */
    public ClassInfo getSuperClassInfo() {
        Class superClass = getPersistentSuperClass();
        if (SchemaManager.isPredefinedSuperClass(theClass.getName(),
                                                 superClass.getName())) {
            return null;
        } else {
            return ClassInfo.get(superClass);
        }
    }

    /**
     * Keyed by class name; a later registration under the same name replaces the earlier one. It
     * must stay declared above the static block that registers the built-ins, because static
     * initializers run in textual order.
     */
    private static final Hashtable registry = new Hashtable(50);

    /**
     * Registers information about a class.
     */
    public static ClassInfo register(ClassInfo classInfo) {
        // A missing class name is filled in from getClassDescriptor before it is used as the key,
        // so the described class must be loadable at registration time.
        if (classInfo == null)
            Utilities.throwNullArgumentException("ClassInfo", "register", "classInfo");
        if (classInfo.theClassName == null) {
            try {
                classInfo.theClassName = classInfo.getClassDescriptor().getName();
            } catch (ClassNotFoundException e) {
                throw new SchemaException(e.getMessage());
            }
        }
        registry.put(classInfo.theClassName, classInfo);
        return classInfo;
    }

    /**
     * Read once, when ClassInfo is initialized. When true, initialization is also serialized on
     * the current session object.
     */
    private static boolean lockSession =
        Boolean.getBoolean("com.zenvenix.lockSessionForClassInfo");
    
    /**
     * Runs initializeInternal and initializeAllowsPeerQueries at most once per instance. Locks are
     * taken outer lock first, then this. Superclass infos are initialized while both are held, so
     * a subclass lock is always taken before its superclass's lock.
     */
    public final void initialize() {
        // Quick check before taking the possibly needed session lock
        synchronized (this) {
            if (initialized)
                return;
        }

        Object lock = null;
        if (lockSession) {
            lock = Session.getCurrent();
        }
        // With the property off, or with no session object, the outer lock is this instance and
        // the nested lock simply re-enters it.
        if (lock == null) {
            lock = this;
        }
        synchronized (lock) {
            synchronized (this) {
                if (initialized)
                    return;
                // Set before the work rather than after, so the initialize and getFields calls
                // reached from initializeInternal on this same instance return at once instead of
                // recursing.
                initialized = true;
                initializeInternal();
                initializeAllowsPeerQueries();
            }
        }
    }

    /**
     * True when any own field is indexable or the superclass info allows peer queries. The
     * superclass flag is read without initializing that info here; for ordinary classes
     * initializeInternal has already initialized it.
     */
    protected void initializeAllowsPeerQueries() {
        if (theClass.isInterface()) {
            return;
        }
        Field[] fields = getFields();
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].isIndexable()) {
                    allowsPeerQueries = true;
                    return;
                }
            }
        }
        
        String superName = theClass.getSuperclass().getName();
        if (SchemaManager.isPredefinedSuperClass(theClass.getName(), superName)) {
            // there is no allowsPeerQueries info in predefined superclasses
            return;
        }
        
        ClassInfo superCI = ClassInfo.get(superName);
        if (superCI.getAllowsPeerQueries()) {
            allowsPeerQueries = true;
        }
    }

    /**
     * Resolves theClass and theClassName from each other and rejects a mismatch, then computes
     * fieldNumberOffset. Example: superclass A has offset 0 and 3 fields, so B extends A gets
     * offset 3; if B has 2 fields, a subclass of B starts at 5.
     */
    protected void initializeInternal() {
        try {
            if (theClass == null) {
                theClass = getClassDescriptor();
            }

            // If the class name was provided in the constructor, then
            //   both theClass and theClassName are non-null here.
            // Otherwise, theClass was just set in getClassDescriptor.
            if (theClassName == null) {
                theClassName = theClass.getName();
            } else if (!theClassName.equals(theClass.getName())) {
                throw new SchemaException(
                                "Class obtained via getClassDescriptor():" +
                                theClass.getName() +
                                " differs from the class name " +
                                "used toregister the class:" +
                                theClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new SchemaException(e.getMessage());
        }

        // Interfaces and enums get no superclass numbering, so fieldNumberOffset stays 0.
        if (theClass.isInterface() || theClass.isEnum()) {
            return;
        }
        
        if (theClass == Persistent.class) {
            throw new SchemaException("Attempt to register class com.zenvenix.Persistent");
        }
        String superName = theClass.getSuperclass().getName();
        if (SchemaManager.isPredefinedSuperClass(theClassName, superName)) {
            fieldNumberOffset = 0;
        } else {
            ClassInfo superCI;
            try {
                superCI = ClassInfo.get(superName);
            } catch (ClassNotRegisteredException e) {
                throw new SchemaException("While initializing " + theClassName +
                               ": ClassInfo for " + superName +
                               " should have been registered.");
            }
            // The superclass is initialized first because its offset and field count are read
            // next.
            superCI.initialize();
            fieldNumberOffset =
                superCI.fieldNumberOffset +
                (superCI.getFields() == null ? 0 : superCI.getFields().length);
        }
    }

    public final boolean getAllowsPeerQueries() {
        return allowsPeerQueries;
    }

    public final void setAllowsPeerQueries() {
        allowsPeerQueries = true;
    }

    /**
     * Get the <code>ClassInfo</code> object for the class named by the
     * <code>className</code> argument. 
     * <P>
     * The <code>ClassInfo</code> may be either:<br>
     * 1) information registered by the user,<br>
     * 2) a predefined type,<br>
     * 3) a dynamically defined class which implements {@link IPersistent}.<br>
     *
     * @throws com.zenvenix.ClassNotRegisteredException
     */
    public static ClassInfo get(String className) {
        if (className == null) {
            Utilities.throwNullArgumentException("ClassInfo", "get", "className");
        }

        // Fast path: a registered info is returned without loading the class.
        ClassInfo ci = (ClassInfo) registry.get(className);
        if (ci != null) {
            return ci;
        }

        // If the class cannot be loaded, theClass stays null. findAndRegister then searches with
        // ClassInfo's own loader and can only succeed through a separately named info class.
        Class theClass = null;
        try {
            // Try the default classloader
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Try one more time, being careful 
            try {
                theClass = Utilities.findClass(className);
            } catch (ClassNotFoundException e2) {
                // Do the registry lookup now
            }
        } catch (IllegalArgumentException e) {
        }

        // Loading the class runs its static initializers, which may have registered an info for
        // it, so the registry is checked again before searching.
        ci = (ClassInfo) registry.get(className);
        if (ci != null) {
            return ci;
        }

        return findAndRegister(className, theClass);
    }

    /**
     * Get the <code>ClassInfo</code> object for the class given by the
     * <code>theClass</code> argument.
     * <p>
     * The <code>ClassInfo</code> may be either:<br>
     * 1) information registered by the user,<br>
     * 2) a predefined type,<br>
     * 3) a dynamically defined class which implements {@link IPersistent}.<br>
     *
     * @throws com.zenvenix.ClassNotRegisteredException
     */
    public static ClassInfo get(Class theClass) {
        if (theClass == null) {
            Utilities.throwNullArgumentException("ClassInfo", "get", "theClass");
        }
	String className = theClass.getName();
	ClassInfo ci = (ClassInfo) registry.get(className);
	if (ci != null) {
	    return ci;
	}
        // The class is not loaded by name here, so the search uses its own class loader.
        return findAndRegister(className, theClass);
    }

    // This is invoked from ClassInfo.get. It will lookup and
    // register the ClassInfo if possible. Otherwise, it will throw a
    // ClassNotRegisteredException.
    private static ClassInfo findAndRegister(String className, Class theClass) {
        // Search order: first an info class named after the target (see lookupClassInfoByName),
        // then a generated info for an interface, an enum or an IPersistent class. Anything else
        // throws ClassNotRegisteredException.
        ClassInfo ci = null;
        ClassLoader loader = null;

        if (theClass == null) {
            loader = ClassInfo.class.getClassLoader();
        } else {
            loader = theClass.getClassLoader();
        }
        
        ci = lookupClassInfoByName(className, loader);
        
        if (ci != null) {
            // Instantiating the found info class may itself have registered an instance. That
            // instance is kept, so each name maps to a single info.
            ClassInfo registeredCI = (ClassInfo) registry.get(className);
            if (registeredCI != null) {
                ci = registeredCI;
            } else {
                ClassInfo.register(ci);
            }
            return ci;
        }

        if (theClass != null) {
            if (theClass.isInterface()) {
                ci = new InterfaceInfo(theClass);
                
            } else if (theClass.isEnum()) {
                ci = new EnumClassInfo(theClass);
                
            } else if (IPersistent.class.isAssignableFrom(theClass)) {
                ci = new DynamicClassInfo(theClass);
            }
        }
        
        if (ci != null) {
            ClassInfo.register(ci);
            return ci;
        }

        throw new ClassNotRegisteredException(className);
    }

    /**
     * Creates a dynamic <code>ClassInfo</code> for the named class, with
     * no fields given.
     * 
     * @see #getDynamic(String, Field[])
     */
    public static ClassInfo getDynamic(String className) {
        return getDynamic(className, null);
    }

    /**
     * Creates a dynamic <code>ClassInfo</code> for the named class,
     * described by the given <code>Field</code> objects.
     * 
     * @see com.zenvenix.Field
     */
    public static ClassInfo getDynamic(String className, Field[] fields) {
        // Returns a new info on every call and does not register it. Its constructor loads the
        // class by name during initialization; with null fields, the fields are reflected from
        // that class.
        return new DynamicClassInfo(className, fields);
    }

    /**
     * Un-register the <code>ClassInfo</code> that was registered with the method
     * {@link com.zenvenix.ClassInfo#register} for the given class name.
     * @param className the class to be un-registered
     */
    public static void remove(String className) {
        if (className == null) {
            Utilities.throwNullArgumentException("ClassInfo", "remove", "className");
        }

        // Later get calls for this name search again and may register a new info. Offsets already
        // computed from the removed info are unchanged.
        registry.remove(className);
    }

    protected String theClassName;

    protected Class theClass;

    protected ClassInfo() {
    }

    protected ClassInfo(Class theClass) {
        this.theClass = theClass;
    }

    // search for these suffixes in registered classes
    private static String[] knownSuffixes = { "ClassInfo", "Info", "CI" };

    /**
     * Example: for com.x.Foo, tries com.x.FooClassInfo, then com.x.FooInfo, then com.x.FooCI; the
     * first usable match wins.
     */
    private static ClassInfo lookupClassInfoByName(String className,
                                                   ClassLoader loader) {
        for (int i = 0; i < knownSuffixes.length; i++) {
            String suffix = knownSuffixes[i];
            ClassInfo result = lookupClassInfoByName(className + suffix,
                                                     className, loader);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Usable means: loadable through the given loader, a ClassInfo subclass, instantiable with an
     * accessible no-argument constructor, and describing exactly className. Any failure returns
     * null so the next suffix is tried.
     */
    private static ClassInfo lookupClassInfoByName(String classInfoName,
                                                   String className,
                                                   ClassLoader loader) {
        Class clazz = null;
        try {
            try {
                clazz = Class.forName(classInfoName, true, loader);
            } catch (NoSuchMethodError e) {
                clazz = Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            // The class associated with this name doesn't exist --
            // just fallthrough and ignore this name.
        } catch (IllegalArgumentException e) {
            // Try one more time through the utility lookup
            try {
                clazz = Utilities.findClass(className, loader);
            } catch (ClassNotFoundException e2) {
            }
        }
        if (clazz == null) {
            return null;
        }
        
        // The found class must be a ClassInfo; otherwise act as if
        // no ClassInfo was found
        if (!ClassInfo.class.isAssignableFrom(clazz)) {
            return null;
        }
        
        ClassInfo ci = null;
        try {
            ci = (ClassInfo) clazz.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        if (ci == null) {
            return null;
        }
        
        try {
            // The ClassInfo found must describe the class we were looking for
            if (!ci.getClassDescriptor().getName().equals(className)) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        
        return ci;
    }

    /**
     * Register that the data field named <code>fieldName</code> is
     * embedded.
     * <p>
     * To give the length of an embedded String or array use
     * <code>ClassInfo.noteEmbeddedString()</code>.
     */
    public static void noteEmbeddedField(String fieldName) {
        // Throws if the field's class is already registered and its schema disagrees. Otherwise
        // the note only affects infos whose fields are computed afterwards.
        checkFieldDeclaration (fieldName, NOTE_FIELD_EMBEDDED);

        // A field cannot be set to be persistent and transient at the same time.
        if (transientFields.get (fieldName) != null) {
            throw new SchemaException("Field: " + fieldName + " was previously " +
                            "declared to be transient via a " +
                            "call to ClassInfo.noteTransientField()");
        }

        // The name is stored as the value. noteEmbeddedString replaces it with an Integer length,
        // which computeFields requires for String and array fields.
        embeddableFields.put(fieldName, fieldName);

    }

    /**
     * Register this field as embedded and record the choice of length
     * for those objects that have a variable number of elements, such as String.
     *
     * @see com.zenvenix.ClassInfo#noteEmbeddedField(String)
     */
    public static void noteEmbeddedString(String fieldName, int length) {
        noteEmbeddedField(fieldName);
        embeddableFields.put(fieldName, new Integer(length));
    }

    /**
     * Register that the data field named <code>fieldName</code> is
     * persistent, including when it is declared java transient.
     */
    public static void notePersistentField(String fieldName) {
        checkFieldDeclaration (fieldName, NOTE_FIELD_PERSISTENT);

        // A field cannot be set to be persistent and transient at the same time.
        if (transientFields.get (fieldName) != null) {
            throw new SchemaException("Field: " + fieldName + " was previously " +
                            "declared to be transient via a " +
                            "call to ClassInfo.noteTransientField()");
        }

        persistentFields.put(fieldName, fieldName);
    }

    /**
     * Register that the data field named <code>fieldName</code> is
     * transient. Transient fields are those which
     * exist in the corresponding java class,
     * but should not be mapped to persistent fields.
     */
    public static void noteTransientField(String fieldName) {
        checkFieldDeclaration (fieldName, NOTE_FIELD_TRANSIENT);

        // A field cannot be set to be persistent and transient at the same time.
        if (persistentFields.get (fieldName) != null) {
            throw new SchemaException("Field: " + fieldName + " was previously " +
                            "declared to be persistent via a " +
                            "call to ClassInfo.notePersistentField()");
        }
        transientFields.put(fieldName, fieldName);
    }

    /**
     * Register that the data field named <code>fieldName</code> should
     * be an indexable field.
     */
    public static void noteIndexableField(String fieldName) {
        checkFieldDeclaration (fieldName, NOTE_FIELD_INDEXABLE);
        // Unlike the other note methods, this one has no check against transient notes.
        indexableFields.put(fieldName, fieldName);
    }

    /**
     * Notes are keyed by fully qualified field name, such as com.x.Foo.bar, and are read by
     * computeFields.
     */
    private static Hashtable persistentFields = new Hashtable(10);
    private static Hashtable transientFields  = new Hashtable(10);
    private static Hashtable indexableFields  = new Hashtable(10);
    private static HashMap embeddableFields = new HashMap(10);


    /**********************************************************************
     * 
     * Utility methods 
     * 
     **********************************************************************/

    private static final int NOTE_FIELD_PERSISTENT = 1;
    private static final int NOTE_FIELD_TRANSIENT  = 2;
    private static final int NOTE_FIELD_INDEXABLE  = 3;
    private static final int NOTE_FIELD_EMBEDDED   = 4;

    /*
     * If a ClassInfo is already registered for the field's class, checks
     * that the noted mode agrees with the schema that was built for it.
     */
    private static void checkFieldDeclaration (String fieldName, int fieldMode) {
        // Example: com.x.Foo.bar splits into class com.x.Foo and field bar. A name without a dot
        // throws IllegalArgumentException.
        int pos = fieldName.lastIndexOf('.');
        if (pos < 0)
            throw new IllegalArgumentException("the field name must be fully qualified.");
        String className = fieldName.substring (0,pos);
        String unqualifiedFieldName = fieldName.substring(pos+1);
        ClassInfo ci = (ClassInfo) registry.get(className);

        if (ci == null) {
            // no class registered for 'className': nothing to check
            return;
        }

        Field[] fields = ci.getFields();

        int i = 0;
        for (i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals (unqualifiedFieldName)) break;
        }
        
        if (i == fields.length) {
            // The field is not part of ci, so it must be noted as transient
            if (fieldMode != NOTE_FIELD_TRANSIENT)
                throw new SchemaException("Field: " + fieldName + " was assumed to be transient " +
                                           "when the schema for it was built earlier.");
        } else {
            // The field exists in the class: the declaration must be
            // consistent with the information in the schema
            if (fieldMode == NOTE_FIELD_TRANSIENT)
                throw new SchemaException("Field: " + fieldName + " was assumed to be persistent " +
                                           "when the schema for it was built earlier.");
            if (fieldMode == NOTE_FIELD_INDEXABLE && !fields[i].isIndexable())
                throw new SchemaException("Field: " + fieldName + " was assumed to be non-indexable " +
                                          "when the schema for it was built earlier.");
        }
    }



    /*
     *
     * Predefined ClassInfo
     *
     */


    static {
        // Runs during ClassInfo initialization, after the static fields above it, so the built-ins
        // are in the registry before any static lookup can run.
        registerBuiltinTypes();
    }

    private static void registerBuiltinTypes() {
        register(new LocaleClassInfo());
        register(new BigIntegerClassInfo());
        register(new BigDecimalClassInfo());
        register(new CurrencyClassInfo());
    }


/*****************************************
 *
 * ClassInfo for interfaces
 *
 ****************************************/
static class InterfaceInfo extends ClassInfo {

    Class iface;

    InterfaceInfo(Class clazz) {
	iface = clazz;
    }

    public IPersistent create() {
        return null;
    }
    
    public Class getClassDescriptor() {
        return iface;
    }
    
    public Field[] getFields() {
        // interfaces do not have fields
        return null;
    }

}


/**
 * Built-in info for java.util.Locale, stored as three strings. It marks itself initialized, so
 * initializeInternal never runs for it. getPersistentSuperClass answers Object directly, and
 * create throws.
 */
private static class LocaleClassInfo extends ClassInfo {
    private Field[] fields;

    LocaleClassInfo() {
        theClass = java.util.Locale.class;
        theClassName=theClass.getName();

        fields = new Field[3];
        fields[0] = Field.createString("language");
        fields[1] = Field.createString("country");
        fields[2] = Field.createString("variant");
        
        initialized = true;
    }

    public IPersistent create() {
        // This method should not be invoked.
        throw new FatalInternalException("LocaleClassInfo.create() should never be called.");
    }
    
    public Class getPersistentSuperClass() {
        return Object.class;
    }
    
    public Field[] getFields() {
        return fields;
    }

    public Class getClassDescriptor() {
        return theClass;
    }
}


/**
 * Built-in info for BigInteger, following the LocaleClassInfo pattern.
 */
private static class BigIntegerClassInfo extends ClassInfo {
    private Field[] fields;

    BigIntegerClassInfo() {
        theClass = java.math.BigInteger.class;
        theClassName=theClass.getName();

        fields = new Field[1];
        fields[0] = Field.createByteArray("magnitude", 1);
        
        initialized = true;
    }

    public IPersistent create() {
        // This method should not be invoked.
        throw new FatalInternalException("BigIntegerClassInfo.create() should never be called.");
    }
    
    public Class getPersistentSuperClass() {
        return Object.class;
    }
    
    public Field[] getFields() {
        return fields;
    }

    public Class getClassDescriptor() {
        return theClass;
    }
}


private static class BigDecimalClassInfo extends ClassInfo {
    private Field[] fields;

    BigDecimalClassInfo() {
        theClass = java.math.BigDecimal.class;
        theClassName=theClass.getName();

        fields = new Field[2];
        // Stored as a reference described by the built-in BigInteger info, plus the int scale.
        fields[0] = Field.createClass("bigInt", "java.math.BigInteger");
        fields[1] = Field.createInt("scale");
        
        initialized = true;
    }

    public IPersistent create() {
        // This method should not be invoked.
        throw new FatalInternalException("BigDecimalClassInfo.create() should never be called.");
    }
    
    public Class getPersistentSuperClass() {
        return Object.class;
    }
    
    public Field[] getFields() {
        return fields;
    }

    public Class getClassDescriptor() {
        return theClass;
    }
}

private static class CurrencyClassInfo extends ClassInfo {
    private Field[] fields;

    CurrencyClassInfo() {
        theClass = java.util.Currency.class;
        theClassName=theClass.getName();

        fields = new Field[1];
        fields[0] = Field.createString("currencyCode");
        
        initialized = true;
    }

    public IPersistent create() {
        // This method should not be invoked.
        throw new FatalInternalException("CurrencyClassInfo.create() should never be called.");
    }
    
    public Class getPersistentSuperClass() {
        return Object.class;
    }
    
    public Field[] getFields() {
        return fields;
    }

    public Class getClassDescriptor() {
        return theClass;
    }
}





    /*******************************************************************
     *
     *
     * DynamicClassInfo
     *
     *
     ********************************************************************/

    static class DynamicClassInfo extends ClassInfo {

	/**
	 * Stays null for abstract classes; create reports that case.
	 */
	private Constructor hollowConstructor;
	private Field[] fields;
	private int[] fullLazyRefFields = null;

        /**
         * Initializes at once, so a non-abstract class without a public (ClassInfo) constructor
         * fails here with ClassNotRegisteredException.
         */
        DynamicClassInfo(Class clazz) {
            super(clazz);

            if (clazz.isEnum())
                 throw new FatalInternalException
                     ("Attempt to initialize a DynamicClassInfo with an enum class - '" +
                      clazz.getName() + "'.");

            theClassName = clazz.getName();

            initialize();
            computeFullLazyRefFields();
        }

        /**
         * Fields supplied here are kept as given. theClass is loaded by name when
         * computeFullLazyRefFields reaches initialize through getSuperClassInfo.
         */
        DynamicClassInfo(String className, Field[] fields) {
            theClassName = className;
            this.fields = fields;
            computeFullLazyRefFields();
        }

        protected void initializeInternal() {
            super.initializeInternal();

            // Runs only when no fields were supplied to the constructor.
            if (fields == null) {
                fields = computeFields();
            }

            if ((theClass.getModifiers() & Modifier.ABSTRACT) == 0) {
                try {
                    // getConstructor finds only public constructors.
                    hollowConstructor = theClass.getConstructor(ClassInfo.class);
                } catch (NoSuchMethodException e) {
                    throw new ClassNotRegisteredException
                        (theClass, "The class " + theClass +
                         " requires a public constructor which takes a " +
                         " com.zenvenix.ClassInfo argument.");
                }
            }
	}

        /**
         * Test order matters: String is checked before the generic class case, and java.lang.Enum
         * itself counts as an enum.
         */
        private Field computeField(java.lang.reflect.Field reflectedField) {
            Field field = null;

            Class fieldType = reflectedField.getType();
            String fieldName = reflectedField.getName();

            if (fieldType.isPrimitive()) {
                field = new com.zenvenix.imp.Field(fieldName, Field.getPrimFieldTypeEnum(fieldType));
            } else if (fieldType.isArray()) {
                Class t = fieldType;
                int dim = 0;
                Class elementType = null;
                // Example: int[][] gives dim 2 and element type int.
                do {
                    t = t.getComponentType();
                    if (t != null) {
                        dim++;
                        elementType = t;
                    }
                } while (t != null);

                if (elementType.isPrimitive()) {
                    field = new ArrayField(fieldName, Field.getPrimFieldTypeEnum(elementType), dim);
                } else if (elementType.isInterface()) {
                    field = Field.createInterfaceArray(fieldName, elementType.getName(), dim);
                } else {
                    field = Field.createClassArray(fieldName, elementType.getName(), dim);
                }
            } else if (fieldType.isEnum() || fieldType.getName().equals("java.lang.Enum")) {
                field = Field.createEnum(fieldName, fieldType.getName());
            } else if (fieldType.isInterface()) {
                field = Field.createInterface(fieldName, fieldType.getName());
            } else if (fieldType == String.class) {
                field = Field.createEmbeddedString(fieldName); // not embedded until a noted length
            } else {
                field = Field.createClass(fieldName, fieldType.getName());
            }
            return field;
        }

        /**
         * Covers only this class's declared, non-static fields. Inherited fields belong to
         * superclass infos, and field numbers are fieldNumberOffset plus the position in this
         * array.
         */
        private Field[] computeFields() {
            java.lang.reflect.Field[] reflectedFields = theClass.getDeclaredFields();
            Field[] computedFields = new Field[reflectedFields.length];
            java.lang.reflect.Field reflectedField = null;
            int computedFieldsCount = 0;
            for (int i=0; i<reflectedFields.length; i++) {
                reflectedField = reflectedFields[i];
                if ((reflectedField.getModifiers() & Modifier.STATIC) != 0) continue;

                String absoluteFieldName = theClassName + '.' + reflectedField.getName();

                // Fields noted as transient are ignored
                if (transientFields.get(absoluteFieldName) != null) continue;
                // Java transient fields are ignored unless noted as persistent
                if (((reflectedField.getModifiers() & Modifier.TRANSIENT) != 0)
                    && (persistentFields.get(absoluteFieldName) == null)) {
                    continue;
                }
                
                Field computedField = computeField(reflectedField);
                if (indexableFields.get(absoluteFieldName) != null) {
                    computedField.makeIndexable();
                }
                // Strings and arrays need a length from noteEmbeddedString; other types are
                // embedded without one.
                if (embeddableFields.get(absoluteFieldName) != null) {
                    if ((reflectedField.getType() == String.class) || reflectedField.getType().isArray()) {
                        Object lengthObj = embeddableFields.get (absoluteFieldName);
                        if (lengthObj instanceof Integer) {
                            computedField.makeEmbedded (((Integer) lengthObj).intValue());
                        } else {
                            throw new SchemaException(absoluteFieldName + " needs a length so it can be embedded");
                        }
                    } else {
                        computedField.makeEmbedded();
                    }
                }
                computedFields[computedFieldsCount++] = computedField;
            }
            
            // The array is trimmed only when some fields were skipped.
            if (computedFieldsCount == computedFields.length) {
                return computedFields;
            } else {
                Field[] correctSizeComputedFields = new Field[computedFieldsCount];
                System.arraycopy(computedFields, 0, correctSizeComputedFields, 0, computedFieldsCount);
                return correctSizeComputedFields;
            }
        }

        /**
         * Lists hierarchy-wide field numbers of full lazy reference fields and arrays of them, with
         * parent entries first. Example: if the superclasses hold 3 and 2 fields, an own reference
         * field at index 1 gets number 6.
         */
        private void computeFullLazyRefFields() {
            int[] parentLazyRefFields = null;
            ClassInfo superInfo = getSuperClassInfo();
            if (superInfo != null)
                parentLazyRefFields = superInfo.getFullLazyRefFields();
            
            // With no own fields, the parent's array is reused as it is, possibly null.
            if (fields == null || fields.length == 0) {
                fullLazyRefFields = parentLazyRefFields;
                return;
            }
            
            // number of fields inherited from all superclasses
            int parentLength = 0;
            ClassInfo parentInfo = superInfo;
            while (parentInfo != null) {
                parentLength += parentInfo.getFields().length;
                parentInfo = parentInfo.getSuperClassInfo();
            }

            // The temporary table starts with the inherited lazy ref field
            // numbers and is large enough for all of this class's fields.
            int parentLazyRefFieldsLength = parentLazyRefFields == null ? 0 : parentLazyRefFields.length;
            int[] tempArray = new int[parentLazyRefFieldsLength + fields.length];
            if (parentLazyRefFields != null)
                System.arraycopy(parentLazyRefFields, 0, tempArray, 0 , parentLazyRefFieldsLength);
            
            int lazyRefFieldCount = parentLazyRefFieldsLength;
            
            for (int i=0; i<fields.length; i++) {
                Field field = fields[i];
                int type = field.getType();
                if (type == Field.ArrayType) {
                    type = ((ArrayField) field).getElementType();
                }
                if (type == Field.FullLazyReferenceType) {
                    tempArray[lazyRefFieldCount++] = parentLength + i;
                }
            }
            
            // Stays null when no such field exists anywhere in the hierarchy.
            if (lazyRefFieldCount > 0) {
                fullLazyRefFields = new int[lazyRefFieldCount];
                System.arraycopy(tempArray, 0, fullLazyRefFields, 0, lazyRefFieldCount);
            }
        }
        
	/**
	 * Its single element is never set, so every hollow constructor receives a null ClassInfo.
	 */
	private final static Object [] hollowConstructorArguments = new Object[1];

        public IPersistent create() {
            initialize();
            Object object = null;
            try {
                object =  hollowConstructor.newInstance(hollowConstructorArguments);
            } catch (IllegalAccessException e) {
                throw new ObjectStoreException("Could not access constructor. " + e.getMessage());
            } catch (InvocationTargetException e) {
                throw new ObjectStoreException("Could not invoke constructor. " + e.getMessage());
            } catch (InstantiationException e) {
                throw new ObjectStoreException("Could not invoke constructor. " + e.getMessage());
            } catch (NullPointerException e) {
                // A null constructor means the class was abstract; any other NullPointerException
                // is rethrown.
                if (hollowConstructor == null) {
                    throw new ObjectStoreException("Attempt to create an instance of class " +
                                                   theClassName + ", which is an abstract class.");
                }
                throw e;
            }
            return (IPersistent) object;
        }

        public Field[] getFields() {
            initialize();
            return fields;
        }

        public Class getPersistentSuperClass() {
            initialize();
            return theClass.getSuperclass();
        }

        /**
         * Find the java.lang.Class object associated with the persistent object
         * whose data is represented by this <code>ClassInfo</code> object.
         */
        public Class getClassDescriptor()
                throws ClassNotFoundException {
            // theClass is null only for an info built from a name that is not yet initialized. In
            // that case the class is loaded through the loader of ClassInfo's code.
            Class classDescriptor = theClass;
            if (classDescriptor == null) {
                classDescriptor = Class.forName(theClassName);
            }
            return classDescriptor;
        }


        public int[] getFullLazyRefFields() {
            return fullLazyRefFields;
        }

    }


    /****************************************************************************
     *
     *
     * EnumClassInfo
     *
     *
     ****************************************************************************/


    static class EnumClassInfo extends ClassInfo {

        /**
         * Info for enum classes: it has no fields, create throws, and initialization runs in the
         * constructor.
         */
        EnumClassInfo(Class<? extends Enum> clazz) {
            super(clazz);
            // just in case...
            if (!clazz.isEnum())
                 throw new FatalInternalException
                     ("EnumClassInfo is being initialized with non-enum class - '" +
                      clazz.getName());

            initialize();
        }

        public IPersistent create() {
            // create() must never be called on an enum ClassInfo.
            throw new FatalInternalException("EnumClassInfo.create() must not be called.");
        }

        public Field[] getFields() {
            return null;
        }

        /**
         * Find the java.lang.Class object associated with the persistent object
         * whose data is represented by this <code>ClassInfo</code> object.
         */
        public Class getClassDescriptor() {
            return theClass;
        }
        
        public boolean isEnum() {
            return true;
        }
    }
    
    /**********************************************************************
     * 
     * Dynamic type implementation
     * 
     **********************************************************************/
    
    /*
     * Flag indicating whether or not the ClassInfo is initialized. 
     */
    protected boolean initialized;
    
    /*
     * Dynamic Ref Queries field
     */
    private boolean allowsPeerQueries;
    
    /*
     * Field number offset, i.e. the total number of fields inherited from
     * the persistent superclasses.
     */
    public int fieldNumberOffset = 0;
    
}
