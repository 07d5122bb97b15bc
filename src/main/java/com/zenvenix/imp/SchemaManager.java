package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.InvalidSummaryException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SchemaManager provides methods for managing the class descriptions and the translation
 * between AFTypeCodes and AVTypeCodes.  It also allows navigation over the 
 * references contained in an object, given its type code. The server specific parts
 * are left abstract and must be provided by subclasses.
 */
public abstract class SchemaManager implements TypeCodeConstants {

	//-------------------------------------------------------------------------------------------
	// Fields
	//
	/*
	 * A Table keyed by AFTypeCode and holding the ClassInfo objects for classes registered and known
	 */
	private final SimpleHashtable AFTtoClassInfo;
	/*
	 * A Table keyed by type code and holding the AFN mapping table for classes registered and known
	 */
	private final SimpleHashtable AVTtoAFN;
	/*
	 * A Table keyed by ClassInfo and holding the AFTypeCodes
	 */
	private final Hashtable ClassInfoToAFT;
	/*
	 * A Table keyed by AFTypeCodes and holding the AVTypeCodes
	 */
	private final SimpleHashtable AFT_To_AVT;
	
	// The Server instance associated with this schema manager
	protected Server sv;

	/*
	 * static fields to support logical Java to GTS class name mapping
	 */

	/*
	 * GTSToJavaClassNameMap maps GTS class names to Java class names.
	 * 
	 * A GTS name without an entry maps to itself.
	 * 
	 * If the user associates a Java class Person with a GTS name "ODI Person" both the
	 * Java to GTS and GTS to Java mappings are updated.
	 */
	private final static Hashtable GTSToJavaClassNameMap = new Hashtable(11);

	/*
	 * JavaToGTSClassNameMap maps Java class names to GTS class names.
	 * A Java name without an entry maps to itself.
	 */
	private final static Hashtable JavaToGTSClassNameMap = new Hashtable(11);


	/**
	 * the contructor method.
	 * This creates a new SchemaManager instance
	 */
	protected SchemaManager() {
		AFTtoClassInfo = new SimpleHashtable(53);
		ClassInfoToAFT = new Hashtable(53);
		AVTtoAFN = new SimpleHashtable(31);
		AFT_To_AVT = new SimpleHashtable(53);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for a class with a java.lang.Class object for the open AFType that
	 * represents that class.
	 * The class may be primitive, array, wrapper, enhanced classes or interfaces, etc.
	 * The java.lang.Class argument will never be null.
	 * 
	 * @param	classc 	The java.lang.Class object for it.
	 *
	 * @return	int		The AFType code
	 *
	 */
	public final int getClassAFTypeCode(Class classc) {

		// a special case for object
		if (classc == Object.class)
			return 100;

		// another special case case for java.lang.String
		if (classc == String.class)
			return Utilities.getStringTypeCode();

		// if root enum class return afc for enum root.
		if (classc == Enum.class){
			return 175;
			
		// enum types are registered through their enum encoding
		} else if (classc.isEnum()){        
			return getEnumAFTypeCode(classc);
		
		// If the class is known, it is convenient to ask it to provide us the AFTC info
		} else if (sv.om.isPersistenceEnhancedClass(classc)) {
			return (getClassAFTypeCode(classc.getName()));

		} else if (classc.isArray()) {
			// multi-dimensional arrays come in as arrays of arrays.
			return getArrayClassAFTypeCode(classc);
		}
	
		int primTypeCode = Utilities.getPrimitiveOrWrapperTypeCode(classc);
		if (primTypeCode != 0)
			return primTypeCode;

		int builtinTypeCode = Utilities.getBuiltinTypeCode(classc);
		if (builtinTypeCode != 0)
			return (builtinTypeCode);
	
		// this case only occurs if the object is not persistance capable	
		// Note that the exception has the name of the offending class in it.
		throw new ClassNotRegisteredException(classc.getName());
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for a user class or interface (may also be an array) with it's GTS name.
	 *
	 * @param	gtsClassName - GTS class name.
	 *
	 * @return	int - The AFType code.
	 *
	 */
	public final int getClassAFTypeCode(String gtsClassName) {
   		int tc;
   		
   		// A cached code wins. Enums are registered through their enum encoding. Any other class is
   		// encoded and added on the server, then the returned code is recorded in both caches so
   		// the next call finds it.
   		ClassInfo jci = ClassInfo.get(gtsClassName);
        tc = findAFTypeCode(jci);
        if (tc != 0)
        	return (tc);
        if (jci.isEnum()){ 
        	return getEnumAFTypeCode(gtsClassName);
        }
        else {
        	// With noting enabled, building the encoding also registers the persistent superclass
        	// and any embedded field classes. addClass registers the referenced enums before this
        	// class is added.
        	tc = addClass(getClassEncoding(jci, false));
      
	        noteAFTypeCode(tc, jci);
	        return (tc);
        }

	}
	
	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for an enum class with a java.lang.Class object for the open AFType that
	 * represents that class.
	 *
	 * @param	classc 	The java.lang.Class object for it.
	 *
	 * @return	int		The AFType code
	 *
	 */
	public final int getEnumAFTypeCode(Class <? extends Enum> classc) {
	
		if (classc == Utilities.javaLangEnumType)
			return 175;
		
   		int tc;
   		ClassInfo jci = ClassInfo.get(classc);
        tc = findAFTypeCode(jci);
        if (tc != 0)
        	return(tc);
        // The enum encoding uses the Java class name, without the GTS name mapping.
        String enumEncoding = getEnumEncoding(classc);
        tc = addClass(enumEncoding);
        noteAFTypeCode(tc, jci);
        return(tc);
	}
	
	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for a enum class with it's gts name.
	 *
	 * @param	gtsClassName - GTS class name.
	 *
	 * @return	int - The AFType code.
	 *
	 */
	public final int getEnumAFTypeCode(String gtsClassName) {
		// The Java class is tried first. A ClassInfo registered under the GTS name is the fallback
		// when no class of that name can be loaded. Either way a class that is not an enum is an
		// internal error.
		Class classc;
		if (gtsClassName.equals("java.lang.Enum")) {
			return(175);
		}
		
		try {
		    classc = Class.forName(gtsClassName);
		    if (!classc.isEnum()) 
		    	throw new FatalInternalException("Expected '" + gtsClassName + "' to be an enum.");
		    return getEnumAFTypeCode(classc);
        }
        // if we don't have the corresponding java class see if the user has provided a ClassInfo
        // that was initialized with an explicit Java class name.
        catch (ClassNotFoundException e1) {
            ClassInfo jci;
            if (((jci = ClassInfo.get(gtsClassName)) != null)) {
                try {
                	classc = jci.getClassDescriptor();
            	    if (!classc.isEnum()) 
            	    	throw new FatalInternalException("Expected '" + gtsClassName + "' to be an enum.");
            	    return getEnumAFTypeCode(classc);
                } 
                catch (ClassNotFoundException e3){
                	throw new SchemaException("Unable to find the enum class for '" + gtsClassName + "'.");
                }
            }
        	throw new SchemaException("Unable to find the enum class for '" + gtsClassName + "'.");
        }
	}
	
	
	/**
	 * Return if the supplied type code is for an enum class.
	 *
	 * @param	typeCode  The typercode being queried
	 *
	 * @return	boolean	  true if it is an enum, false otherwise
	 *
	 */
	public final boolean isEnumTypeCode(int typeCode) {
		if (typeCode == 175) return true;
		// Codes below 200, other than 175, are never enums. Arrays are excluded before
		// getClassInfo, which may ask the server.
		return (typeCode >= 200 && !Utilities.isArrayTypeCode(typeCode) && getClassInfo(typeCode).isEnum());
	}
	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for an object (may also be an array).
	 *
	 * @param	object 	object for which we want the afTypeCode
	 *
	 * @return	int		The AFType code
	 *
	 */
	public int getAFTypeCode(Object object) {
		Class classc;
	
		classc = object.getClass();

		// special case for enums, use the declaring class
		if(object instanceof Enum)
			return(getEnumAFTypeCode(((Enum)object).getDeclaringClass()) );

		// If the class is known, it is convenient to ask it to provide us the AFTC info
		if (sv.om.isPersistenceEnhancedClass(classc)) {
			return (getClassAFTypeCode(classc.getName()));
			
		// multi-dimensional arrays come in as arrays of arrays.		
		} else if (Utilities.isArray(object)) {
			return (getArrayAFTypeCode(object));

		// a special case for String
		} else if (object instanceof String) {
			return Utilities.getStringTypeCode();

		} else if (Utilities.findPrimitiveWrapperInfo(object) != null) {
			return(Utilities.findPrimitiveWrapperInfo(object).wrapperTypeCode);

		} else if (Utilities.findBuiltinInfo(object) != null){
			return(Utilities.findBuiltinInfo(object).getTypeCode());
		}
		throw new ObjectNotPersistenceCapableException(object) ;
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Return the default AVType code for an AFType code, asking the server once and caching it.
	 *
	 * @param	afTypeCode
	 *
	 * @return	int
	 *
	 */
	public int getDefaultAVTypeCode(int afTypeCode) {
		// get the AFTypeCode value as an pseudo-orphan with a default AVTypeCode
		int defaultAvTypeCode;

		// Primitive, wrapper, builtin and array codes are their own default AV type code. Other
		// codes are asked of the server once per AF type code and then cached. The ClassInfo is
		// noted first so it is cached too.
		if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode)
			|| Utilities.isBuiltinTypeCode(afTypeCode)
			|| Utilities.isArrayTypeCode(afTypeCode)) {
			return(afTypeCode);
		}
		Integer valueInt = (Integer) AFT_To_AVT.get(afTypeCode);
		if (valueInt == null) {
			noteAFTypeCode(afTypeCode);
			defaultAvTypeCode = serverGetAVTypeCode(afTypeCode);
			valueInt = defaultAvTypeCode;
			AFT_To_AVT.put(afTypeCode, valueInt);
		}
		return (valueInt);
	}
	//-------------------------------------------------------------------------------------------
	/**
	 * getAFTSubClasses
	 *
	 * @param	fromClass	The class from which we wish to obtain subclasses
	 * @param	db			The database whose schema classes are searched
	 *
	 * @return	BitSet  A BitSet containing a bit for all subClasses
	 *                  (including the fromClass itself) of fromClass
	 *
	 */
	public BitSet getAFTSubClasses(Class <?> fromClass, Database db) {
		// For an array class, the extent is computed over its element type. The bits set are the
		// element type's own code and the codes of its subclasses.
		Class <?> tc;

		if (fromClass.isArray()){
			// For an array the extent is all subclasses of element type
			// plus all arrays whose element type may be a subclass of the array element type
			// ie for an extent of A[], we need all classes B[] where B is a subclass of A
			tc = Utilities.getArrayClassElementType(fromClass);
		}
		else {
			tc = fromClass;
		}

		int baseTypeCode = 0;

	    // Note that if the class we start from is an interface, we need to search all classes
	    if (!tc.isInterface())
			baseTypeCode = getClassAFTypeCode(tc);

		Class<?>[] schemaClasses = getSchemaClasses(db);
		
		// create a bitset large enough for the predefined type codes and the user class typecodes,
		// then clear it
		BitSet subClassesBits = new BitSet(200 + schemaClasses.length + 1);
		subClassesBits.clear(200 + schemaClasses.length + 1);

		// if the (element) class is a String, the only result is String[]
		if (tc == String.class) {
			subClassesBits.set(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
			return (subClassesBits);
		}

		// primitives have no extent, wrappers and builtins are their own extent
		if (!tc.isInterface()) {
			if (Utilities.isPrimitiveTypeCode(baseTypeCode)) {
				return subClassesBits;
			} else if (Utilities.isWrapperTypeCode(baseTypeCode)){
				subClassesBits.set(baseTypeCode);
				return subClassesBits;
			} else if (Utilities.isBuiltinTypeCode(baseTypeCode)){
				subClassesBits.set(baseTypeCode);
				return subClassesBits;
			}
		}

		// Create the class extent from the classes known to the database schema
		for (int i = 0; i < schemaClasses.length; i++) {
			if (schemaClasses[i] != null && !schemaClasses[i].isInterface()) {
				if (tc.isAssignableFrom(schemaClasses[i])){
					subClassesBits.set(getClassAFTypeCode(schemaClasses[i]));
				}	
			}
		}
		return(subClassesBits);
	}
	
	/**
	 * Loaded classes are packed at the front. Slots left by names that fail to load remain null at
	 * the end, so callers must skip nulls.
	 */
	private Class[] getSchemaClasses(Database db) {
		String [] spcn = db.serverGetSchemaClasses();
		Class[] spc = new Class[spcn.length];
		int mi = 0;
		for(int i = 0; i < spcn.length; i++) {
			try{
				spc[mi] = Utilities.findClass(spcn[i]);
				mi++;
			}
			catch(ClassNotFoundException e){
			}
		}
		return spc;
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * extendAFTSubClasses
	 *
	 * @param	fromClass	The class from which we wish to obtain subClasses.
	 * @param	bits		A BitSet to apply the extension over.  All bits representing classes which
	 *						can be assigned from fromClass to bits.
	 * @param	db			The database whose schema classes are searched
	 *
	 * @return	void
	 *
	 */
	public void extendAFTSubClasses(Class<?> fromClass, BitSet bits, Database db) {
		Class <?> tc;

		if (fromClass.isArray()) {
			// For an array the extent is all subclasses of element type
			// plus all arrays whose element type may be a subclass of the array element type
			// ie for an extent of A[], we need all classes B[] where B is a subclass of A
			tc = Utilities.getArrayClassElementType(fromClass);
		}
		else {
			tc = fromClass;
		}

		Class<?>[] schemaClasses = getSchemaClasses(db);

		// Fill the bits with the complete class extent
		for (int i = 0; i < schemaClasses.length; i++) {
			if (schemaClasses[i] != null && !schemaClasses[i].isInterface()) { 
				int tcode = getClassAFTypeCode(schemaClasses[i]);
				if (tc.isAssignableFrom(schemaClasses[i])) {
					bits.set(tcode);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Given a bit set representing all the subclasses of a type queried, we return back
	 * the set of linearlRepSizes covering all the types.  This is used in the query
	 * evaluator to provide client the object sizes in a getObject request.
	 *
	 * @param	bits 	A BitSet over which the size request should be satisfied.
	 *
	 * @return	int[]	A newly instantiated array containing the sizes over the supplied bitset.
	 *
	 */
	public int[] getAFTSizes(BitSet bits) {
		// if the server tell us we don't need object sizes, 
		// don't return them
		if (!sv.needObjectSizeForGetObjects())
			return null;
			
		// Each distinct size appears once, in the order first met, packed into an array of exactly
		// that length.
		int result[] = new int[bits.length()];
		int j = 0;
		for (int i=1; i <= bits.length(); i++) {
			if (bits.get(i)){
				int size = linearRepSize(i, 1);
				// ensure duplicates are not returned
				if (!containsSize(result, size)){
					result[j++] = size;
				}
			}
		}
		// pack the result into an array without the unused slots.
		int nulls_result[] = new int[j];
		System.arraycopy(result, 0, nulls_result, 0, j);
		return(nulls_result);
	}
	
	private boolean containsSize(int[] ia, int i) {
		for(int x : ia){
			if(x == i)
				return true;
		}
		return false;		
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * getArrayClassAFTypeCode
	 *
	 * @param	objectClass
	 *
	 * @return	int
	 *
	 */
	private int getArrayClassAFTypeCode(Class objectClass) {
		Class elementClassType = Utilities.getArrayClassElementType(objectClass);

		int afTypeCode = Utilities.getPrimitiveOrWrapperTypeCode(elementClassType);
		// builtins need further processing
		
		if (afTypeCode == 0)
			afTypeCode = Utilities.getBuiltinTypeCode(elementClassType);

		// care about classes
		if (afTypeCode == 0) {
			if (elementClassType == Utilities.javaLangObjectType) {
				afTypeCode = 100;

			} else if (elementClassType == Utilities.COModiPersistentType) {
				afTypeCode = 101;

			} else if (elementClassType == Utilities.javaLangEnumType) {
				afTypeCode = 175;
					
			} else if (elementClassType == Utilities.javaLangStringType) {
				afTypeCode = Utilities.getStringTypeCode();

			} else { 
				afTypeCode = getClassAFTypeCode(elementClassType.getName());
			}
		} 
		return (Utilities.makeArrayTypeCode(Utilities.getArrayClassDimensions(objectClass), afTypeCode));
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Return the AFType code for an array object.
	 *
	 * @param	object
	 *
	 * @return	int
	 *
	 */
	private int getArrayAFTypeCode(Object object) {
		Class objectClass = object.getClass();
		return (getArrayClassAFTypeCode(objectClass));
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * getClassInfo
	 *
	 * @param	afTypeCode
	 *
	 * @return	ClassInfo
	 *
	 */
	public ClassInfo getClassInfo(int afTypeCode) {
		// On a cache miss, noteAFTypeCode is expected to fill the cache. The recursive call only
		// happens after the check confirms the entry is now present, so it cannot loop.
		ClassInfo ci;
		ci = (ClassInfo)AFTtoClassInfo.get(afTypeCode);
		if (ci == null) {
			noteAFTypeCode(afTypeCode);
  	        if(AFTtoClassInfo.get(afTypeCode) == null)
  	        	throw new FatalInternalException("AFTypeCode: " + afTypeCode + " still missing.");
			return getClassInfo(afTypeCode);
		}
		return (ci);
	}
		
	//-------------------------------------------------------------------------------------------
	/**
	 * getClassDescriptor
	 *
	 * @param	afTypeCode
	 *
	 * @return	Class
	 * 
	 * @throws ClassNotFoundException
	 */
	protected Class getClassDescriptor(int afTypeCode)
		throws ClassNotFoundException {
		if (Utilities.isArrayTypeCode(afTypeCode)) {
			// no class descriptor is returned for an array.
			return (null);
		}

		switch (afTypeCode) {
		case 2:
			return (byte.class);
		case 4:
			return (short.class);
		case 6:
			return (int.class);
		case 8:
			return (long.class);
		case 11:
			return (boolean.class);
		case 15:
			throw new FatalInternalException(
				"A utf8 family type code  can only appear in array contexts");
		case 12:
			return (char.class);
		case 13:
			return (float.class);
		case 14:
			return (double.class);
		case 103:
			return (java.lang.Byte.class);
		case 105:
			return (java.lang.Short.class);
		case 107:
			return (java.lang.Integer.class);
		case 109:
			return (java.lang.Long.class);
		case 112:
			return (java.lang.Boolean.class);
		case 113:
			return (java.lang.Character.class);
		case 114:
			return (java.lang.Float.class);
		case 115:
			return (java.lang.Double.class);
		case 101:
			return (Persistent.class);
		case 100:
			return (Object.class);
		}
		// now care about classes
			
		return getClassInfo(afTypeCode).getClassDescriptor();
	}
	

	//-------------------------------------------------------------------------------------------
	/**
	 * Return the size this type occupies on the server. For arrays and enums the supplied
	 * size is the number of elements.
	 *
	 * @param	afTypeCode
	 * @param	size
	 *
	 * @return	int
	 *
	 */
	public int linearRepSize(int afTypeCode, int size) {
		// For arrays, size is the element count and the result is the per-element size times size.
		// If the primitive size is 4, an int[] of 10 elements gives 40. For enums, size is the
		// number of utf8 characters. Other types ignore size.
		int mSize = 0;
	
		if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode)) {
			mSize = sv.primitiveLinearRepSize(afTypeCode);
		} else if (Utilities.isArrayTypeCode(afTypeCode)) {
			// A one dimensional array of primitives holds the primitive values themselves,
			// any other array holds references to its elements, which for an array of
			// n dimensions (n > 1) are arrays of n-1 dimensions.
		
			int arrayElementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
			int ndims = Utilities.arrayDimensions(afTypeCode);
			if (Utilities.isPrimitiveTypeCode(arrayElementTypeCode) && ndims == 1) {
				mSize = linearRepSize(arrayElementTypeCode, 0);
			} else {
				// need to create an array with one less dimension than this array's 
				int octcaa = arrayElementTypeCode;
				// For n > 1 dimensions each element is an array of n - 1 dimensions, so that array
				// type's reference size is used.
				if (ndims > 1) {
					octcaa = Utilities.makeArrayTypeCode(ndims - 1, arrayElementTypeCode);
				}
				mSize = sv.om.objectAccess.getReferenceSize(octcaa);
			}
		} else if (Utilities.isBuiltinTypeCode(afTypeCode)) {
			mSize =
				Utilities.builtinLinearRepSize(
					afTypeCode,
					sv.om.objectAccess.getArrayReferenceSize(),
					sv.om.objectAccess.getSingletonReferenceSize(),
					sv.om.objectAccess.getHeaderSize());
					
		} else if (isEnumTypeCode(afTypeCode)) {
			// enums are stored as utf8 characters
			mSize = sv.primitiveLinearRepSize(15) * size;
					
		} else {
			// Entry 0 of the mapping table is used as the size of an instance of the type.
			mSize = getMappingTable(afTypeCode)[0];
		}
		// multiply by size for leading array dimensions
		return mSize * (Utilities.isArrayTypeCode(afTypeCode) ? size : 1);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Make sure the ClassInfo for the given type code, or for the element type of an array
	 * type code, is known in the local caches, fetching the class name from the server if needed.
	 * 
	 * @param	afTypeCode
	 * 
	 * @return	int - the AFType code
	 *
	 */
	public int noteAFTypeCode(int afTypeCode) {

		// Arrays of Object or Persistent elements need no ClassInfo. Other arrays note their
		// element type. Builtins are recorded under their builtin name without asking the server.
		// Any other unknown code is resolved by asking the server for its GTS name and registering
		// the mapped Java class.
		if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode)) {
			return afTypeCode;

		} else if (Utilities.isArrayTypeCode(afTypeCode)) {
			int afc = Utilities.arrayElementTypeCode(afTypeCode);
			if (afc == 100
				|| afc == 101) {
				return afTypeCode;
			} else {
				noteAFTypeCode(Utilities.arrayElementTypeCode(afTypeCode));
				return afTypeCode;
			}

		} else if (AFTtoClassInfo.get(afTypeCode) != null) {
			return afTypeCode;
				
		} else if (Utilities.isBuiltinTypeCode(afTypeCode)) {
			noteAFTypeCode(afTypeCode, ClassInfo.get(Utilities.getBuiltinTypeName(afTypeCode)));
			return afTypeCode;
		}
			
	   	String gtsName = serverGetGTSClassName(afTypeCode);
		if (serverIsEnumType(afTypeCode)){
			return (getEnumAFTypeCode(getJavaClassName(gtsName)));
		}
		else {
			return (getClassAFTypeCode(getJavaClassName(gtsName)));
		}

	}

	//-------------------------------------------------------------------------------------------
	/**
	 * getTypeName
	 *
	 * @param	afTypeCode - int
	 *
	 * @return	the type name associated with the afTypeCode
	 *
	 */
	public String getTypeName(int afTypeCode) {
		ClassInfo ci;
		Class c;
		String result;

		result = Utilities.getPredefinedAFTName(afTypeCode);
		if (result != null)
			return(result);

		ci = (ClassInfo)AFTtoClassInfo.get(afTypeCode);
		c = null;
		if (ci != null)
			try {
				c = ci.getClassDescriptor();
			} catch (ClassNotFoundException e) {
			}

		// if we have a class descriptor on the client side for this type,
		// use its name, else map the server's GTS name
		if (c != null){
			return (c.getName());
		} 
		else
			return(getJavaClassName(serverGetGTSClassName(afTypeCode)));
	}

	//-------------------------------------------------------------------------------------------
	// public access
	//-------------------------------------------------------------------------------------------
	/**
	 * getMappingTable
	 *
	 * @param	afTypeCode  - int
	 *
	 * @return	The logical/physical structure mapping for this type.
	 *
	 */
	public int[] getMappingTable(int afTypeCode) {
		// The table is stored in the cache before the ClassInfo is noted and initialized. A lookup
		// for this code made during those steps therefore finds it without asking the server
		// again.
		if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode)|| Utilities.isArrayTypeCode(afTypeCode)
				 || isEnumTypeCode(afTypeCode)) {
			return null;
		}
		
		int[] afn;

		afn = (int[])AVTtoAFN.get(afTypeCode);
		if (afn != null)
			return (afn);
		afn = serverGetMappingTable(afTypeCode);
		AVTtoAFN.put(afTypeCode, afn);
		// update AVTypeCode to AFTypeCodes maps
		noteAFTypeCode(afTypeCode);
		{
			ClassInfo jci = (ClassInfo)AFTtoClassInfo.get(afTypeCode);
			jci.initialize();
		}
		return (afn);
	}

	//-------------------------------------------------------------------------------------------
/**
	 * Check if type has any indexable fields.
 	 *
	 * @param afTypeCode The type were interested in checking whether or not it has indexable members
	 *
	 * @return boolean true if the type has indexable members, false otherwise.
	 */
	public boolean hasIndexableFields(int afTypeCode) {
		if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode) || Utilities.isArrayTypeCode(afTypeCode))
			return false;
			
  		ClassInfo ci = getClassInfo(afTypeCode);
		return ci.getAllowsPeerQueries();
  }
  
	//-------------------------------------------------------------------------------------------
	/**
	 * Look up the cached AFType code for a ClassInfo.
	 *
	 * @param	classInfo  - ClassInfo
	 *
	 * @return	int - the AFType code, or 0 if it is not known
	 *
	 */
	private final int findAFTypeCode(ClassInfo classInfo) {
	
		Integer afTypeCodeInt = (Integer)ClassInfoToAFT.get(classInfo);
		if (afTypeCodeInt == null) {
			return 0;
		}
		return afTypeCodeInt.intValue();
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Record the association of an AFType code and a ClassInfo in the caches.
	 *
	 * @param	afTypeCode  - afTypeCode
	 * @param	classInfo  - ClassInfo
	 *
	 * @return	int - the AFType code
	 *
	 */
	private final int noteAFTypeCode(int afTypeCode, ClassInfo classInfo) {

		// update table for ClassInfo to AFC
		ClassInfoToAFT.put(classInfo, new Integer(afTypeCode));
		// update table for AFC to ClassInfo
		AFTtoClassInfo.put(afTypeCode, classInfo);

		return afTypeCode;
	}
	
	//-------------------------------------------------------------------------------------------
	/**
	 * isPredefinedSuperClass - check for predefined superclasses
	 * 
	 * @param className The class in question
	 * @param superClassName The string representation of the defining superclass.
 	 *
	 * @return boolean True if the superClass is a predefined superclass, False otherwise.
	 *
	 */
	public static boolean isPredefinedSuperClass(String className, String superClassName) {
		if (superClassName.equals("com.zenvenix.Persistent")
			|| superClassName.equals("com.zenvenix.util.DynamicPersistent")
			|| superClassName.equals("java.lang.Object") 
		   || superClassName.equals("java.lang.Enum")) {

				return(true);
		}
		else if(className.startsWith("com.zenvenix.util")
		   && superClassName.startsWith("java.util")) {

				return(true);
		}
		return(false);
	}
	//-------------------------------------------------------------------------------------------
	/**
	 *
	 * @param	classInfo  ClassInfo to encode
	 * @param	withoutNoting - boolean
	 *
	 * @return	String
	 *
	 */
	protected String getClassEncoding(ClassInfo classInfo, boolean withoutNoting) {

		// Interfaces encode as "S<name>;". Classes encode as "C<name>;{...}" holding an optional
		// "B<super>;" and then each field's encoding. Names go through the Java to GTS mapping.
		StringBuffer strBuf = new StringBuffer(200);
   		com.zenvenix.Field[] jf = null;
		Class objectClass = null;

		try {
			objectClass = classInfo.getClassDescriptor();
		} catch (ClassNotFoundException e) {
			throw new FatalInternalException(e.getMessage());
		}

		String mappedJavaGTSClassName = getGTSClassName(objectClass.getName());

		if (objectClass.isInterface())
			strBuf.append('S').append(mappedJavaGTSClassName).append(';');
		else {
			strBuf.append('C').append(mappedJavaGTSClassName).append(';');
			strBuf.append('{');
			Class superClass = classInfo.getPersistentSuperClass();

			// If true, the superclass is a PredefinedSuperclass and we don't want to generate
			// a back pointer for it.
			if (!isPredefinedSuperClass(objectClass.getName(), superClass.getName())) {
				if (!withoutNoting) {
					// make sure the superclass is registered
					getClassAFTypeCode(superClass.getName());

				}
				String mappedJavaSuperGTSClassName = getGTSClassName(superClass.getName());
				strBuf.append('B').append(mappedJavaSuperGTSClassName).append(';');
			}
			jf = classInfo.getFields();

			if(jf != null) {
				for(int i = 0; i < jf.length; i++) {
					Field f = (Field)jf[i];
					f.encode(strBuf,withoutNoting);
					// if the member is annotated @Embedded then generate schema
					// for the class.
					if(f instanceof ClassField) {
						ClassField cf = (ClassField)f;
						if(cf.isEmbedded()) {
							getClassAFTypeCode(cf.getTypeName());
						}							
					}
				}
			}					
			strBuf.append('}');
		}
		return (strBuf.toString());
	}
	
	static final String getEnumEncoding(Class <? extends Enum> classInfo) {

		StringBuilder strBuf = new StringBuilder();
        strBuf.append('U').append(classInfo.getName()).append(';');
        strBuf.append('{');
        for( Enum e: classInfo.getEnumConstants())
            strBuf.append('M').append(e.name()).append(';');
		strBuf.append('}');
		return (strBuf.toString());
	}

	
	//-------------------------------------------------------------------------------------------
	/**
	 * encodeClassType
	 *
	 * @param	nnsClassName  - String
	 * @param	strBuf  - StringBuffer
	 * @param	noNewTypesAdded  - boolean
	 *
	 * 
	 */
	static void encodeClassType(String nnsClassName, StringBuffer strBuf, boolean noNewTypesAdded)
		{

			String mappedJavaGTSClassName;

			if (nnsClassName.equals("java.lang.Object") 
					|| nnsClassName.equals("java.lang.Long") 
					|| nnsClassName.equals("java.lang.Double") 
					|| nnsClassName.equals("java.lang.Number") 
				    || nnsClassName.equals("java.lang.Enum")) {
				strBuf.append('O');
			} else if (nnsClassName.equals("com.zenvenix.Persistent")) {
				strBuf.append('P');

			} else if(nnsClassName.equals("java.lang.Boolean")) {
				strBuf.append("Wk");

			} else if(nnsClassName.equals("java.lang.Byte")) {
				strBuf.append("Wb");

			} else if(nnsClassName.equals("java.lang.Short")) {
				strBuf.append("Wd");

			} else if(nnsClassName.equals("java.lang.Character")) {
				strBuf.append("Wl");

			} else if(nnsClassName.equals("java.lang.Integer")) {
				strBuf.append("Wf");

			} else if(nnsClassName.equals("java.lang.Float")) {
				strBuf.append("Wm");
			}
			else if(nnsClassName.equals("com.zenvenix.jcpp.CPlusPlus")){
				throw new ObjectStoreException("Peer Collections are no longer supported");
			}
			else if (nnsClassName.equals("java.util.Date")) {
				strBuf.append("Tjava.util.Date;");

			} else {
				// if we are not encoding a string builtin type then make sure
				// the ClassInfo for the class is available

				if (!(nnsClassName.equals("java.lang.String"))
					&& !noNewTypesAdded) {
					ClassInfo.get(nnsClassName);
				}
				mappedJavaGTSClassName = getGTSClassName(nnsClassName);
				strBuf.append('T').append(mappedJavaGTSClassName).append(';');
			}


		}

	//-------------------------------------------------------------------------------------------
	/**
	 * encodePrimitiveType
	 *
	 * @param	afTypeCode  - byte
	 * @param	strBuf  - StringBuffer
	 *
	 * 
	 */
	static void encodePrimitiveType(byte afTypeCode, StringBuffer strBuf) {
		strBuf.append(typeEncodings[afTypeCode]);

	}

	/**
	*	Type Encodings, indexed by primitive type code
	*/
	private static final String typeEncodings[] =
		{
			null,
			"b",
			"l",
			"d",
			"f",
			"h",
			"m",
			"n",
			"k",
			"[]o",
			"L",
			"K" };
			
	//-------------------------------------------------------------------------------------------
	/**
	 * encodeInterfaceType
	 *
	 * @param	nnsClassName  - String
	 * @param	strBuf  - StringBuffer
	 *
	 *
	 */
	static void encodeInterfaceType(String nnsClassName, StringBuffer strBuf) {
			strBuf.append('S').append(nnsClassName).append(';');
	}

		
	//-------------------------------------------------------------------------------------------
	/**
	 * encodeEnumType
	 *
	 * @param	nnsClassName  - String
	 * @param	strBuf  - StringBuffer
	 *
	 *
	 */
	static void encodeEnumType(String nnsClassName, StringBuffer strBuf) {
		strBuf.append('U').append(nnsClassName).append(';');
	}

	/**
	 * Only this instance's caches are cleared. The static Java and GTS name maps are kept.
	 */
	protected void discardSchemaCache() {
		AFTtoClassInfo.clear();
		AVTtoAFN.clear();
		ClassInfoToAFT.clear();
		AFT_To_AVT.clear();
	}

	//-------------------------------------------------------------------------------------------
	private static void JavaGTSClassMapChecks(String javaName, String gtsName) {

		// Passes when neither direction is mapped, or when both map exactly to each other's
		// argument. Any other combination throws, naming the GTS side first if it is mapped.
		// Removal uses the same rule, so only a pair entered together can be removed.
		Object gt = GTSToJavaClassNameMap.get(gtsName);
		Object jt = JavaToGTSClassNameMap.get(javaName);

		 // if there is no entry, OK
		if(gt == null && jt == null)
			return;

		// if both mappings exist, both must match the arguments
		if(gt != null && jt != null)
			if(gt.equals(javaName) && jt.equals(gtsName))
				return;

		String errmsg = "There exists an incompatible mapping from the ";
		if(gt != null) {
			errmsg += "name \"" + gtsName + "\" to the Java class name \"" + gt + "\"." ;
			throw new ObjectStoreException(errmsg);
		}
		if(jt != null) {
			errmsg += "Java class name \"" + javaName + "\" to the name \"" + jt + "\"." ;
			throw new ObjectStoreException(errmsg);
		}	
	}
	
	
	//-------------------------------------------------------------------------------------------
	/**
	 * enterJavaGTSClassMapEntry establish a logical mapping between a Java class name
	 * and a GTS class name, in both directions.
	 *
	 * @param	javaToGTSName  - String
	 * @param	gtsToJavaName  - String
	 * 
	 */
	public static synchronized void enterJavaGTSClassMapEntry(String javaToGTSName, String gtsToJavaName) {

		JavaGTSClassMapChecks(javaToGTSName, gtsToJavaName);

		// Both maps are updated together so the two directions stay inverse to each other.
		JavaToGTSClassNameMap.put(javaToGTSName, gtsToJavaName);
		GTSToJavaClassNameMap.put(gtsToJavaName, javaToGTSName);
	}
	
	//-------------------------------------------------------------------------------------------
	/**
	 * removeJavaGTSClassMapEntry Remove a logical mapping in the Java and GTS namespace
	 *
	 * @param	javaToGTSName  - String
	 * @param	gtsToJavaName  - String
	 * 
	 */
	public static synchronized void removeJavaGTSClassMapEntry(String javaToGTSName, String gtsToJavaName) {

		JavaGTSClassMapChecks(javaToGTSName, gtsToJavaName);
	
		JavaToGTSClassNameMap.remove(javaToGTSName);
		GTSToJavaClassNameMap.remove(gtsToJavaName);
	}
	
	/**
	 * getJavaClassName map the GTS name to the Java name
	 *
	 * @param	gtsToJavaName  - String
	 *
	 * 
	 */
	public static String getJavaClassName(String gtsToJavaName) {
   		// A name without an entry maps to itself.
   		String result = (String)GTSToJavaClassNameMap.get(gtsToJavaName);
   		if (result == null) return gtsToJavaName;
   		return result;
	}
	
	/**
	 * getGTSClassName map the Java name to the GTS name
	 *
	 * @param	javaToGTSName  - String
	 *
	 * 
	 */
	public static String getGTSClassName(String javaToGTSName) {
   		String result = (String)JavaToGTSClassNameMap.get(javaToGTSName);
   		if (result == null) return javaToGTSName;
   		return result;
	}
	//-------------------------------------------------------------------------------------------
	/**
	 * clearJavaGTSClassMapEntries 
	 */
	public static void clearJavaGTSClassMapEntries() {
       GTSToJavaClassNameMap.clear();	
       JavaToGTSClassNameMap.clear();
	}
	//-------------------------------------------------------------------------------------------
	/**
	 * addClass - register the enum types referenced in the encoding, then add the class
	 * to the server
	 *
	 * @param	strBuf  - String
	 *
	 * @return	int
	 * 
	 */
	private int addClass(String strBuf){
		// The pattern finds each ";U<name>;" enum reference inside a class encoding. The substring
		// drops the leading ";U" and the trailing ";". Each referenced enum is registered before
		// the class that uses it is sent to the server. An enum's own encoding starts with U and
		// has no ";U", so it registers nothing further.
		Matcher m = Pattern.compile(";U[^;{}]*;").matcher(strBuf);
		boolean result = m.find();
		while(result == true){
	        this.getEnumAFTypeCode(strBuf.substring(m.start() + 2, m.end() - 1));
		  	result = m.find();
		}
		return serverAddClass(strBuf);
	}
	
	//-------------------------------------------------------------------------------------------
	/**
	 * Check if the given type defines a particular schema.
	 *
	 * @param	afTypeCode  - int
	 * @param	schemaVersion  - int
	 * 
	 */
	public boolean isAFTSchemaVerified(int afTypeCode, int schemaVersion){
        // the base schema verification is always ok.
		return true;
	}
	/**
	 * Fill the following invariant.
	 * isAFTSchemaVerified(afTypeCode, schemaVersion) == true.
	 *
	 * @param	afTypeCode  - int
	 * @param	schemaVersion  - int
	 * 
	 */
	public void setAFTSchemaVerified(int afTypeCode, int schemaVersion){
        // nothing to record for the base schema verification.
	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Ask the server for the default AVType code of an AFType code.
	 * 
	 * @param afTypeCode - int
	 * 
	 * @return int
	 */
	protected abstract int serverGetAVTypeCode(int afTypeCode);
	
	/**
	 * server GTS name
	 * 
	 * @param	afTypeCode  - int
	 * 
	 * @return	String
	 */
	protected abstract String serverGetGTSClassName(int afTypeCode);

	/**
	 * Check if the given type code is for an enum on the server.
	 * 
	 * @param	afTypeCode  - int
	 * 
	 * @return	boolean
	 */
	protected abstract boolean serverIsEnumType(int afTypeCode);
	

	/**
	 * Add the class with the given encoding to the server.
	 * 
	 * @param strBuf - String The encoding of the class to add.
	 * 
	 * @return int - the AFType code of the class
	 * 
	 */
	protected abstract int serverAddClass(String strBuf);
	
	/**
	 * Get the mapping table of a type from the server.
	 * 
	 * @param afTypeCode
	 * 
	 * @return int[]
	 */
	protected abstract int[] serverGetMappingTable(int afTypeCode);
	
	/**
	 * Return the reference map of a type.
	 * 
	 * @param afTypeCode The type code whose reference table we are querying
	 * 
	 * @return int[] An array of references fields positions within the given slots
	 */
	protected abstract int[] getReferenceMap(int afTypeCode);
	
	//-------------------------------------------------------------------------------------------
	/**
	 * Return an object that can enumerate the embedded references for the current object.
	 *
	 * @param	afTypeCode  - int
	 * @param	objectSize  - int
	 *
	 * @return	ObjectReferencesEnumeration
	 *
	 */
	public ObjectReferencesEnumeration getObjectReferencesEnumeration(int afTypeCode, int objectSize) {

		if (Utilities.isArrayTypeCode(afTypeCode)){
				
			int elementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
			if (objectSize != 0 && (!Utilities.isPrimitiveTypeCode(elementTypeCode) || Utilities.arrayDimensions(afTypeCode) != 1)){
				return new ArrayObjectReferencesEnumeration(elementTypeCode, objectSize, Utilities.arrayDimensions(afTypeCode));
			}
			return null;
		}
		else if (Utilities.isPrimitiveOrWrapperTypeCode(afTypeCode)) {
			return null;
		
		}
		return new SingletonObjectReferencesEnumeration(afTypeCode);
	}
	
	protected abstract void commitTransaction();

	//-------------------------------------------------------------------------------------------
	/**
	 * Collect the names of all the non-enum persistent classes of the summary and of the
	 * library summaries it includes, transitively.
	 *
	 * @param	summary  - PersistentTypeSummary
	 *
	 * @return	String[]
	 *
	 */
	static String[] closeOverTypeSummary(PersistentTypeSummary summary) {
		// Enum classes are left out, and each class name appears once. The order follows Hashtable
		// key enumeration, not summary order.
		Hashtable classes = new Hashtable();
		closeOverTypeSummary(summary, classes, new Hashtable());
		String[] result = new String[classes.size()];
		int i = 0;
		Enumeration names = classes.keys();
		while (names.hasMoreElements())
			result[i++] = (String)names.nextElement();
		return (result);
	}

	private static final void closeOverTypeSummary(PersistentTypeSummary summary, Hashtable classes,
			Hashtable summaries) {
		String[] classNames = summary.getPersistentClasses();
		if (classNames != null) {
			for (int i = 0; i < classNames.length; i++) {
				if (classes.get(classNames[i]) == null) {
					ClassInfo jci = ClassInfo.get(classNames[i]);
					if (!jci.isEnum())
						classes.put(classNames[i], jci);
				}
			}
		}
		String[] librarySummaries = summary.getIncludedLibrarySummaries();
		if (librarySummaries != null) {
			for (int i = 0; i < librarySummaries.length; i++) {
				String summaryName = librarySummaries[i];
				// each library summary is only visited once
				if (summaries.get(summaryName) == null) {
					Class summaryClass;
					try {
						summaryClass = Class.forName(summaryName);
					} catch (ClassNotFoundException e) {
						// Load, instantiation, access and cast failures are all reported as an
						// invalid summary with that summary's name.
						throw new InvalidSummaryException(summaryName, e.getMessage());
					}
					PersistentTypeSummary librarySummary;
					try {
						librarySummary = (PersistentTypeSummary)summaryClass.newInstance();
					} catch (InstantiationException e) {
						throw new InvalidSummaryException(summaryName, e.getMessage());
					} catch (IllegalAccessException e) {
						throw new InvalidSummaryException(summaryName, e.getMessage());
					} catch (ClassCastException e) {
						throw new InvalidSummaryException(summaryName, e.getMessage());
					}
					summaries.put(summaryName, librarySummary);
					closeOverTypeSummary(librarySummary, classes, summaries);
				}
			}
		}
	}
	
	//==============================================================
	// Implementation of ObjectReferencesEnumeration for arrays of references
	// or of embedded objects.
	//
	class ArrayObjectReferencesEnumeration
		implements ObjectReferencesEnumeration {
		private int arraySize;
		private int index = 0;
		private int elementsRefType;
		private int refSize;

		ArrayObjectReferencesEnumeration(int elementTC, int objectSize, int ndims){
			initialize(elementTC, objectSize, ndims);
		}

		public final boolean hasMoreElements() {
			return index < arraySize;
		}

		// return the offset of the current reference. side-effect that we increment the index.
		public final int nextElement() {
			if (!hasMoreElements())
				throw new NoSuchElementException("No more object references.");

			int myIndex = index;
			index = index + refSize;
			return (myIndex);   // return the offset
		}

		public final boolean isLocalLazyRef(){
			return(elementsRefType == localLazyRefMapEntry); // 0x40000000
		}
		public final boolean isFullLazyRef(){
			return(elementsRefType == fullLazyRefMapEntry);
		}
		public final void reset() {
			index = 0;	
		}
		
		/**
		 * Offsets step by refSize, so arraySize is in bytes, not elements. For 3 elements with an
		 * 8-byte reference size, the offsets are 0, 8 and 16, and arraySize is 24.
		 */
		public final void initialize(int elementTC, int objectSize, int ndims) {
			
			// Compute the reference kind and size of the elements: arrays of arrays hold
			// array references, the lazy reference kinds are 4 bytes, anything else
			// uses the reference size of the element type.
			if (ndims > 1) {
				elementsRefType = 0;
   				refSize = sv.om.objectAccess.getArrayReferenceSize();
		
			// lazy references.	
			} else if (elementTC == 117) {
				elementsRefType = localLazyRefMapEntry;
 				// Both lazy reference kinds occupy 4 bytes, whatever the element type.
 				refSize = 4;
				
		    } else if (elementTC == 118) {
				elementsRefType = fullLazyRefMapEntry;
 				refSize = 4;
			} else {
				elementsRefType = dmaRefMapEntry;
				refSize = sv.om.objectAccess.getReferenceSize(elementTC);
			}
			
			// Note the objectSize is the number of elements
			if (objectSize == Integer.MAX_VALUE)
				arraySize = objectSize;
			else
				arraySize = objectSize * refSize;
		}
	}

	//==============================================================
	// Implementation of ObjectReferencesEnumeration for singleton objects.
	//
	class SingletonObjectReferencesEnumeration extends Object
		implements ObjectReferencesEnumeration {
		private int[] refMap;
		private int index;
		private int refType;
		private int pendingArrayCount;
		private int arrayElementOffset;
		private int referenceSize;

		SingletonObjectReferencesEnumeration(int afTypeCode) {
			initialize(afTypeCode, 0);
		}

		public void initialize(int afTypeCode, int objectSize) {
			refMap = getReferenceMap(afTypeCode);
			index = 0;
			pendingArrayCount = 0;
		}

		public void reset() {
			index = 0;
			pendingArrayCount = 0;
		}

		public final boolean hasMoreElements() {
			// An array entry consumes two map slots. Pending array elements therefore count as
			// remaining even after the last slot has been read.
			return pendingArrayCount > 0 || index + 1 < refMap.length;
		}

		/**
		 * Entry 0 of the reference map is never returned as a reference, because index starts at 0
		 * and is incremented before each read. An array entry (kind bits 11) holds an element
		 * count, and the entry after it holds the first element's offset. Later elements follow at
		 * steps of referenceSize. For example, a count of 3 at offset 16 with 4-byte lazy
		 * references gives 16, 20, 24.
		 */
		public final int nextElement() {
			int mapEntry;
			if (pendingArrayCount > 0) {
				pendingArrayCount--;
				arrayElementOffset = arrayElementOffset + referenceSize;
				return arrayElementOffset;
			} else {
				index++;
				if (index == refMap.length)
					throw new NoSuchElementException("no more elements in enumeration");
				mapEntry = refMap[index];
				refType = mapEntry & 0xc0000000;
				if (refType == dmaRefMapEntry) {
					return(mapEntry);
					
				} else if (refType == 0xc0000000) {
					// The first element is returned by this call, so only count - 1 are left
					// pending.
					pendingArrayCount = getArrayElementCount(mapEntry) - 1;
					index++;
					mapEntry = refMap[index];
					refType = getReferenceType(mapEntry);
					// array of embedded references become dma references on the client
					if (refType == dmaRefMapEntry) {
						arrayElementOffset = mapEntry;
   						referenceSize = sv.om.objectAccess.getGenericReferenceSize("Embedded dmaRef in a SingletonObjectReferencesEnumeration");
				
					} else if ((refType == localLazyRefMapEntry)
									|| (refType == fullLazyRefMapEntry)) {
						arrayElementOffset = getLazyReferenceOffset(mapEntry);
						 referenceSize = 4;
						
					} else {
						throw new FatalInternalException("Bad map offset entry:" + Integer.toHexString(mapEntry));
					}
					return(arrayElementOffset);
				
				} 

				// The local and full lazy kinds carry their kind in the top two bits, which are
				// masked off to leave the offset. A dma entry was returned whole above, since its
				// kind bits are 00.
				return getLazyReferenceOffset(mapEntry);
			}
		}

		public final boolean isLocalLazyRef(){
			return(refType == localLazyRefMapEntry);
		}
		public final boolean isFullLazyRef(){
			return(refType == fullLazyRefMapEntry);
		}
	}
	
	//------------------------------------------------------------------------------------
	static int getReferenceType(int mapEntry) {
		return mapEntry & 0xC0000000;
	}

	//------------------------------------------------------------------------------------
	static int getLazyReferenceOffset(int mapEntry) {
		// The low 30 bits hold the offset. For example, 0x40000010 gives 0x10.
		return mapEntry & 0x3FFFFFFF;
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * This method is intended for use by SchemaManager instances that are about to perform the
	 * OM::deleteClassDescriptor() operation in a server. This overrideable method will be called AFTER
	 * any objects that refer to the class have been deleted, but BEFORE the class descriptor object
	 * has been deleted. This method must adjust all internal hash maps in the schema manager.
	 * 
	 * @param classAFTC The AFTC of the class descriptor object to be deleted.
	 */
	protected void adjustMapsForDeleteClass(int classAFTC) {
		// get the AVTCs of the class
		int classAVTC = getDefaultAVTypeCode(classAFTC);

		// get the ClassInfo object
		ClassInfo classCI = (ClassInfo)AFTtoClassInfo.get(classAFTC);

		// delete from the maps for the class
		ClassInfoToAFT.remove(classCI);
		AFTtoClassInfo.remove(classAFTC);
		AVTtoAFN.remove(classAFTC);
		AFT_To_AVT.remove(classAFTC);
	}
	//-------------------------------------------------------------------------------------------------
	/**
	 * This method is intended for use by SchemaManager instances that are about to perform the
	 * OM::classBecome() operation in a server. This overrideable method will be called BEFORE
	 * any objects that refer to the class have been modified, and BEFORE the
	 * ClassDescriptor objects have been swapped around. This method must adjust all internal hash maps
	 * in the schema manager.
	 * 
	 * @param classAFTC The AFTC of the class descriptor for which the oid is to be changed.
	 * @param newOidAFTC The AFTC of the class descriptor whose oid is to become classAFTC's oid.
	 */
	protected void adjustMapsForClassBecome(int classAFTC, int newOidAFTC) {
		// get the ClassInfo objects
		ClassInfo classCI = (ClassInfo)AFTtoClassInfo.get(classAFTC);
		ClassInfo newOidCI = (ClassInfo)AFTtoClassInfo.get(newOidAFTC);

		// update the caches
		AFTtoClassInfo.put(classAFTC, newOidCI);
		AFTtoClassInfo.remove(newOidAFTC);

		if (classCI != null)
			ClassInfoToAFT.remove(classCI);
		ClassInfoToAFT.put(newOidCI, new Integer(classAFTC));

		// move the mapping table information
		int[] mappingTable = (int[])AVTtoAFN.get(newOidAFTC);
		AVTtoAFN.put(classAFTC, mappingTable);
		AVTtoAFN.remove(newOidAFTC);

		// remove the stale mapping from AFTC to AVTC
		AFT_To_AVT.remove(newOidAFTC);
	}

	//------------------------------------------------------------------------------------
	// Reference map entries: the top two bits of an entry hold the kind of the entry,
	// the remaining bits the offset of the reference (or, for an array entry, the number
	// of elements). An array entry is followed by an entry for the offset of its first element.
	//

	public static int makeLocalLazyRefMapEntry(int mapVal) {
		return (localLazyRefMapEntry /* 0x40000000 */ | mapVal);
	}
	public static int makeFullLazyRefMapEntry(int mapVal) {
		return (fullLazyRefMapEntry /* 0x80000000 */ | mapVal);
	}

	/**
	 * mapVal must fit in the low 30 bits, or it would change the kind. For example,
	 * makeArrayMapEntry(5) gives 0xC0000005, whose element count is 5.
	 */
	public static int makeArrayMapEntry(int mapVal) {
		return (arrayMapEntry /* 0xc0000000 */ | mapVal);
	}

	static int getArrayElementCount(int mapEntry) {
		return mapEntry & 0x3FFFFFFF;
	}
	
	// bit patterns in the two top bits of a map entry:
	// dmaRef         00
	// localLazyRef   01
	// fullLazyRef    10
	// array          11
	private static final int refMapEntryMask = 0xC0000000;
	static final int dmaRefMapEntry = 0;
	static final int localLazyRefMapEntry = 0x40000000;
	static final int fullLazyRefMapEntry = 0x80000000;
	static final int arrayMapEntry = 0xC0000000;
}
