package com.zenvenix.imp.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.ObjectStore;
import com.zenvenix.SchemaEvolutionException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.SimpleHashtable;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

final public class SchemaManager extends com.zenvenix.imp.SchemaManager {
    static class SEMethods {
	// Schema evolution helpers working on schema encoding strings.
	    
	public static String 
	    renameClassInString( String original, 
				 String oldClassName, 
				 String newClassName){
	    String newString = original; 
	    boolean validClass;
	    int position; 
	    int fromIndex =0;
	
	    while( (position = newString.indexOf( oldClassName, fromIndex )) >= 0){

		// found a match , check if this class is the class
		// and not a book embedded in a shelf 
		validClass = isValidClass(newString,oldClassName, position);
		// A match that is not a class name in one of the recognised contexts is skipped.
		// Replacements continue after the inserted name, so a new name containing the old one is
		// not rewritten again.
		if (!validClass) fromIndex = position + oldClassName.length();

		else{
		    String prefix = newString.substring(0, position);
		    String suffix = newString.substring( position + oldClassName.length(), newString.length());
		    fromIndex = position + newClassName.length();
		    newString = prefix + newClassName + suffix;
		}
	    }
	    return newString;
	}

	public static boolean isValidClass(String classString, 
					   String className,
					   int position){
	    // check if what follows the position matches the format
	    // <className>;
	    if (classString.charAt (position + className.length()) != ';'){
		return false;
	    }
		    
	    // The case of the firstClassName 
	    if ((classString.charAt(position-1) == 'C') && (position == 1)) 
		return true;

	    // check if what precedes the position matches the format
	    // }C or ;T or {B or ]T
	    if (classString.regionMatches(position -2 , "}C", 0, 2 )) 
		return true;
	    if (classString.regionMatches(position -2 , ";T", 0, 2 )) 
		return true;
	    if (classString.regionMatches(position -2 , "{B", 0, 2 )) 
		return true;
	    if (classString.regionMatches(position -2 , "]T", 0, 2 )) 
		return true;
		    
	    // if all fails, then class not valid
	    return false;
	}

	// return true if the list/class, is referenced by other classes
	// either as base or as a field. Only checks fields of type T
	public static boolean checkBaseAndField(String original, String className){
	    int fromIndex = 0;
	    int position;
	    while((position = findBaseOrField(original,className,fromIndex)) >= 0) {
		if (!isField(original, position))
		    return true;
		else { 
		    // we already know we are a field because its format
		    // type;name; we also know it is a field of proper type as well
		    // Are we a field of the same name in the correct class ?
		    if (!checkValidField(original, className, position))
			return true;
		    else
			fromIndex = position + className.length();
		}
	    }

	    // did not find anything 
	    return false;
	}

	// if className is either base class or field, return the position
	// else return -1
	public static int findBaseOrField(String original, String className, int fromIndex){	    
	    while( true ){
		int position;
		position = original.indexOf(className, fromIndex);
		if (position == -1) // no more
		    return -1;
		else if (original.startsWith(";", position + className.length())
			 && (isBaseClass(original, position) || isField(original, position)))
		    return position;
		else
		    fromIndex = position + className.length();
	    }
	}

	public static String markClassAsDeleted(String cls){
	    // build a class encoding version
	    return "C-" + ";{}";
	}

	// given a className as string, is it a deleted class?
	public static boolean isDeletedClass(String className){
	    if (className.charAt(0) == '-')
		return true;
	    else
		return false;
	}

	public static boolean isDeletedClassEncoding(String classEncoding){
	    if (classEncoding.charAt(1) == '-')
		return true;
	    else
		return false;
	}

	public static boolean isField(String strEncoding, int position){
	    // is type;name; class or ]T
	    if (position < 4)
		return false;

	    if (strEncoding.regionMatches(position-2 , ";T", 0, 2 )) 
		return true;
	    else
		return strEncoding.regionMatches(position-2 , "]T", 0, 2 ); 
	}

	public static boolean isBaseClass(String strEncoding, int position){
	    // is {B<base>;
	    if (position < 3)
		return false;
	    return strEncoding.regionMatches(position-2 , "{B", 0, 2 ); 
	}

	public static boolean checkValidField(String strEncoding, 
				       String fieldName, int position){
	    // check if position belongs to a class whose name
	    // == fieldName
	    int newPosition;
	    String className;
	    newPosition = strEncoding.lastIndexOf("}C", position);
	    className = strEncoding.substring(newPosition+2, strEncoding.indexOf(";",newPosition+2));
	    return(className.equals(fieldName));
	}

	// return classEncodingfor classname
	// this is for delta schema, new Definitions for classes
	public static String getClassEncodingFromString(String strEncoding, String className) {

	  // The result runs from 'C' through the first '}', for example "Cfoo;{Iint;x;}". Null when
	  // the class is absent.
	  int pos = strEncoding.indexOf("C"+className+ ";");

	  if (pos == -1)
	      return null;

	  int pos2 = strEncoding.indexOf("}", pos);
	  return (strEncoding.substring(pos, pos2+1));
	}
    }

    private final static int MAX_CLASS_AFT = 32767;
    private Stack AFTToPos = new Stack(); // AFT - 200 => position in the schema string.

    // Map from name of class (debug) to class ID into AFTToPos.
    //
    private final Hashtable classNameToAFT = new Hashtable(50);

    // Map from persistent enums to the enum constant names used by those enums.  They
    // are used to map from enum to int and vice versa.
    private OSHashtable<String, OSVector<String>> enums;

    // This variable refers to the schema of the current DB when not
    // inside a transaction or the last committed view of the schema
    // for a transaction.
    private String committedSchemaString;

    // This variable maintains the new classes added during this transaction
    // or potentially to be added to the DB if there is a commit.
    private final StringBuffer newSchemaString = new StringBuffer();

    private int committedClassCount;
    private int newClassCount;

    // This is used to check whether we are called within a transaction
    // or not and use it to initialize the schemaString when starting a new transaction.
    private Database databaseForSchema;

    private SimpleHashtable AVTtoReferenceMap = new SimpleHashtable(31);
    private SimpleHashtable AVTtoFieldMap = new SimpleHashtable(31);

    SchemaManager(Server sv) {
	this.sv = sv;
    }

    //-------------------------------------------------------------------
    private boolean evolved = false;

    //-------------------------------------------------------------------
    /* methods to handle Schema evolution
     */
    void doRenameClass(String oldClassName, String newClassName) {
	boolean oldClass = false;
	int aft=0;
	
	if (((Server)sv).objectTable.getUpgradeType() == 2){
	    oldClass = true;
	}

	// With upgrade type 2 the new name is not checked against registered classes, and the type
	// code comes only from the local map.
	if (!oldClass){
	    // newClassName should not conflict with existing known classes.
	    try{
		// A successful lookup means the name is taken. ClassNotRegisteredException is the expected
		// path.
		ClassInfo.get(newClassName);
		throw new SchemaEvolutionException("The class name "+
						   newClassName+" is already registered.");
	    }catch (ClassNotRegisteredException e){	
		// is good !
	    }		    
	    aft = getClassAFTypeCode(oldClassName);
	} else { 
	    // get AFT from local data structures.
	    Integer i = (Integer)classNameToAFT.get(oldClassName);
	    if (i != null)
		aft = i.intValue();
	}

	// The first evolution step copies the committed schema into newSchemaString. From then on
	// newSchemaString holds the whole schema, and commit must not prepend it again.
	if (!evolved){
	    evolved = true;
	    newSchemaString.insert(0,committedSchemaString);
	}

	String strSchema = SEMethods.renameClassInString(newSchemaString.toString(),
	                                       oldClassName,newClassName);

	newSchemaString.setLength(0);
	newSchemaString.insert(0,strSchema);

	// maps have changed
	classNameToAFT.remove( oldClassName );
	// A code of 0 means the old name was not in the local map, so no mapping is added for the new
	// name.
	if (aft != 0)
	    classNameToAFT.put(newClassName, new Integer(aft));
    }

    void doDeleteClass(String className){
	doDeleteClass(className,true,true);
    }

    void doDeleteClass(String className, boolean checkReference, boolean updateMaps){

	// first check if we can possibly remove this.  A class can be removed
	// only if it is not part of any other class - either as base class
	// or as a field
	int AFT = getClassAFTypeCode(className);
	// search for new and committed schema string.
	String strSchema = newSchemaString.toString();
	if (!evolved)
	    strSchema = committedSchemaString + strSchema;

	// The reference check runs on committed plus new text before evolving starts. Self-references
	// are allowed: a T field of this type inside this same class does not block deletion.
	if ((checkReference) && (SEMethods.checkBaseAndField(strSchema, className)))
	    throw new SchemaEvolutionException("The class "+className+
		  " cannot be deleted since it is needed " +
		  "in the definition of another class.");

	if (!evolved){
	    evolved = true;
	    newSchemaString.insert(0,committedSchemaString);
	}
	// now we are ready to delete the class
	strSchema = newSchemaString.toString();

	// create encoding of the class that should be replaced
	String classEncoding = SEMethods.getClassEncodingFromString(strSchema, className);

	int pos = strSchema.indexOf(classEncoding);
	// The whole encoding is replaced by the placeholder "C-;{}", which keeps this class's slot and
	// type code. isDeletedClassEncoding recognises it by the '-' at index 1.
	String markedClass = SEMethods.markClassAsDeleted(classEncoding);
	// if the class was found, then the next string is also
	// non-null;
	String endingSegment = strSchema.substring(pos+classEncoding.length());

	// now simply insert
	newSchemaString.setLength(pos);
	newSchemaString.append(markedClass).append(endingSegment);

	if (updateMaps) {
	    // maps have changed
	    classNameToAFT.remove(className );
	    adjustMapsForDeleteClass(AFT);
	}
    }

    void doClassBecome(Hashtable classMap){
	// first iterate to verify that all classes exist.
	{
	    Enumeration enum1;
	    enum1 = classMap.keys();
	    while(enum1.hasMoreElements()) {
		String oldName = (String)enum1.nextElement();
		String newName = (String)classMap.get(oldName);
		
		// check if the values exist
		ClassInfo.get(oldName);
		ClassInfo.get(newName);
	    }
	}

	Enumeration enum2;
	enum2 = classMap.keys();
	while(enum2.hasMoreElements()) {
	    String oldName = (String)enum2.nextElement();
	    String newName = (String)classMap.get(oldName);

	// no work, if old==new	    
	    if (oldName.equals(newName))
		continue;

	    // first lookup the new name, in order to make sure it's correct
	    // and also get its class type code.
	    int oldAFT = getClassAFTypeCode(oldName);
	    int newAFT = getClassAFTypeCode(newName);
	    
	    // if not done create newSchemaString from schemaString read
	    if (!evolved){
		evolved = true;
		newSchemaString.insert(0,committedSchemaString);
	    }

	    // if classA becomes classB then
	    // merge the classA with classB definitions and substitute classB 
	    // as classA in schema. classA will remain as separate entry in
	    // schema and will effectivily be removed from need for access and
	    // mapping. containment remains the same as before.
	    String strSchema = newSchemaString.toString();

	    String oldClassEncoding = SEMethods.getClassEncodingFromString(strSchema,oldName);
	    String newClassEncoding = SEMethods.getClassEncodingFromString(strSchema,newName);
	    String newBecomeEncoding;
	    String strBeforeOldClassEncoding, strAfterOldClassEncoding;
	    
	    // if any of the above vals are null, then serious problem.
	    // classname must exist to perform this operation. [ should be
	    // caught during validation phase ]
	    //
	    // take name of class from oldClassEncoding, and description of
	    // definition from New-ClassEncoding, then build a class encoding
	    // with Oldname=becomes=Newname.

	    // e.g. oldClassEncoding=cName;{...}; newClassEncoding=cName;{....};
	    // cut the new encoding at ';', prepend 'C'<oldName> to the rest
	    // to build 'becomeString'. make becomeString replace
	    // oldClassEncoding in strSchema.
	    int pos = newClassEncoding.indexOf(";");
	    newBecomeEncoding = "C" + oldName + 
		newClassEncoding.substring(pos);

	    int position = strSchema.indexOf(oldClassEncoding);
	    // if the class was found, then the next string is also
	    // non-null;
	    strBeforeOldClassEncoding = strSchema.substring(0, position);
	    strAfterOldClassEncoding = strSchema.substring(position+
					       oldClassEncoding.length());

	    newSchemaString.setLength(0);
	    newSchemaString.append(strBeforeOldClassEncoding).
		append(newBecomeEncoding).append(strAfterOldClassEncoding);

	    // now remove the new class encoding from the schema
	    // and remove from maps.
	    doDeleteClass(newName, false, false);
	    classNameToAFT.remove( newName );

	    adjustMapsForClassBecome(oldAFT,newAFT);

	    // finally change the name of the new class to the old
	    // name
	    strSchema = newSchemaString.toString();
	    // This runs after the delete so the placeholder is not renamed. Remaining references to
	    // newName now point to oldName.
	    strSchema = SEMethods.renameClassInString(strSchema, newName, oldName);
	    newSchemaString.setLength(0);
	    newSchemaString.insert(0,strSchema);
	}
    }

    protected void adjustMapsForDeleteClass(int oldAFT ) {
	// remove oldClass references.
	AVTtoReferenceMap.remove( oldAFT );
	AVTtoFieldMap.remove( oldAFT );
	super.adjustMapsForDeleteClass(oldAFT);
    }

    protected void adjustMapsForClassBecome(int oldAFT, int newAFT){
	// The old code takes over whatever cached maps the new code had, possibly none. The new code's
	// entries are then dropped.
	int[] locAVTtoRef = (int [])AVTtoReferenceMap.get(newAFT);

	AVTtoReferenceMap.put(oldAFT, locAVTtoRef);
	AVTtoReferenceMap.remove(newAFT);

	int[] locAVTtoVal = (int[])AVTtoFieldMap.get(newAFT);
	AVTtoFieldMap.put(oldAFT, locAVTtoVal);
	AVTtoFieldMap.remove(newAFT);
	
	super.adjustMapsForClassBecome(oldAFT, newAFT);
    }

    //-------------------------------------------------------------------
    // Client product specific methods

    protected int serverGetAVTypeCode(int AVTypeCode) {
	return AVTypeCode;
    }

    protected boolean serverIsEnumType(int AFT) {
	if (AFT == 0xaf)
	    return true;

	else if (AFT >= 200 && !Utilities.isArrayTypeCode(AFT)) {
	    int typePos = getPos(AFT);
	    // Positions beyond the committed text are looked up in newSchemaString.
	    if (typePos < committedSchemaString.length())
		return committedSchemaString.charAt(typePos) == 'U';
	    else
		return newSchemaString.charAt(typePos - committedSchemaString.length()) == 'U';
	} else
	    return false;
    }

    protected String serverGetGTSClassName(int AFTypeCode) { 
	// now get the class name (exactly how it's in the metadata).
	int cPos = getPos(AFTypeCode)+1; //skip over type.
	int typeNamePos = committedSchemaString.indexOf(';',cPos );
	return committedSchemaString.substring(cPos,typeNamePos);
    }

    public void upgradeSchema(String[] newSchemas) {
	throw new FatalInternalException("upgradeSchema is not implemented.");
    }
    
    //------------------------------------------------------------------

    protected int serverAddClass(String classEncoding) {

	String className = validateTypeSyntax(classEncoding);

	if (Utilities.isBuiltinTypeName(className)) {
	    throw new FatalInternalException("serverAddClass() should never be called with a builtin type.");
	}

	Integer existingClassID = (Integer)classNameToAFT.get(className);
	if (existingClassID != null) {

	    // for enums, don't care what is there already.
	    if (classEncoding.charAt(0) != 'U') {
		// Compare with the definition we already have
		int pos = getPos(existingClassID.intValue());
		String schemaString = committedSchemaString;
		if (pos >= committedSchemaString.length()) {
		    pos -= committedSchemaString.length();
		    schemaString = newSchemaString.toString();
		}
		if (!schemaString.regionMatches(pos,classEncoding,0,classEncoding.length())) {
		    throw new IncompatibleClassException("The class definition for "+className+" is incompatible with the database definition.");
		} 
	    }

	    // It is already there.
	    return existingClassID.intValue();
	}

	// The class is not known yet.  Define it

	// Next free type code.
	int typeCode=(200+committedClassCount)+newClassCount;

	checkMaxClassAFT(typeCode);

	if (classEncoding.charAt(0) == 'U') {
	    noteEnumType(classEncoding);
	    // Enums are stored without constants as "U<name>;{}". Their constants live in the enums
	    // table instead.
	    classEncoding = "U"+className+";{}";
	}

	putPos(typeCode,committedSchemaString.length()+newSchemaString.length());
	classNameToAFT.put(className,new Integer(typeCode));

	newSchemaString.append(classEncoding);	
	newClassCount++;

	return typeCode;
    }

    //-----------------------------------------------------
    // enum stuff

    String getEnumConstant(int AFTypeCode, int constantIdx) {
	OSVector<String> vec = enums.get(getTypeNameEnhanced(AFTypeCode));
	// The vector is fetched before its elements are read.
	ObjectStore.fetch(vec);

	return vec.elementAt(constantIdx);
    }

    // this will extend the vector with the enum's name if it's not aready there.

    int getEnumIndex(int AFTypeCode, Enum x) {
	String typeName = getTypeNameEnhanced(AFTypeCode);
	assert typeName.equals(x.getDeclaringClass().getName());

	OSVector<String> vec = enums.get(typeName);
	int sz = vec.size();
	String val = x.name();

	for (int i=0; i < sz; i++) {
	    if (vec.elementAt(i).equals(val)) {
		return i;
	    }
	}

	// An unknown constant is appended, and its index is the previous size. A table of 3 constants
	// returns 3.
	vec.add(val);
	return sz;
    }

    private String getTypeNameEnhanced(int AFTypeCode) {
	int typePos = getPos(AFTypeCode);
	String schemaString;
	if (typePos < committedSchemaString.length()) {
	    schemaString = committedSchemaString;
	} else {
	    schemaString = newSchemaString.toString();
	    typePos -= committedSchemaString.length();
	}

	int cPos = typePos + 1;
	int tPos = schemaString.indexOf(';', cPos);
	return schemaString.substring(cPos, tPos);
    }

    private void noteEnumType(String classEncoding) {
	assert classEncoding.charAt(0) == 'U';

	int i2 = classEncoding.indexOf(';');
	String enumClassName = classEncoding.substring(1,i2);
	    
	// The table is created on first use and handed to the database so it is stored with it.
	if (enums == null) {
	    enums = new OSHashtable<String, OSVector<String>>(31);
	    databaseForSchema.setEnums(enums);
	}
	
	if (enums.get(enumClassName) == null) {
	    enums.put(enumClassName, new OSVector<String>());
	}
    }

    //-----------------------------------------------------
    
    private int skipType(String s, int pos) {
	// Returns the index just after the type. Brackets are skipped, T and S run to their ';', and W
	// takes one extra char.
	char c = s.charAt(pos);
	while (c == '[' || c == ']') {
	    c = s.charAt(++pos);
	}
	if (c == 'T' || c=='S') {
	    pos = s.indexOf(';',pos);
	} else if (c == 'W') {
	    pos++;
	}
	return pos+1;
    }

    /**
     * Unknown names, and names whose entry is not a 'C' class, count as forward.
     */
    private boolean isForwardClass(String className) {
	Integer classID = (Integer)classNameToAFT.get(className);
	if (classID!=null) {
	    int classPos = getPos(classID.intValue());
	    if (committedSchemaString.charAt(classPos) == 'C') {
		return false;
	    }
	}
	return true;
    }


    // Server felds are those that may include auxilliary information
    // in the mapping table.
    //

    protected int[] serverGetMappingTable(int typeCode) {
	//Lazy getter, ie. only builds it on the first request.
	int[] refAry = (int[])AVTtoFieldMap.get(typeCode);
	if (refAry != null)
	    return refAry; 
	else {
	    return lookupFieldMapForClass(typeCode,new FieldToOffsetMap(sv.getObjectAccess()),AVTtoFieldMap);
	    }
	}

    private int []  lookupFieldMapForClass(int typeCode,MapBuilder mb, SimpleHashtable hashtable) {
	int [] refAry;
	if (Utilities.isBuiltinTypeCode(typeCode)) {
	    refAry = Utilities.getBuiltinMappingTable(typeCode,sv.getObjectAccess().referenceSize);
	} else {
	    computeMap(typeCode,mb);

	    Stack stack = mb.offsets;

	    int sz = stack.size();
	    // Layout of the table: index 0 holds the total size and the following entries hold the
	    // offsets in push order. Offsets 0 and 8 with a size of 16 give {16, 0, 8}.
	    refAry = new int[sz+1]; // sz + sizeField.
	    int ix = 0;
	    refAry[ix++] = mb.currOffset; //sizeField
	    while (ix < sz+1) {
		refAry[ix] = ((Integer)stack.elementAt(ix-1)).intValue();
		ix++;
	    }
	}
	hashtable.put(typeCode,refAry);
	return refAry;
    }
    //-------------------------------------------------------------------
    
    public void beginTransaction(Database db) {
	// The cache is reloaded for another database, for a class count changed outside this manager,
	// or for added classes or schema changes left over from a transaction that did not commit.
	if (db != databaseForSchema || committedClassCount != db.getSchemaClassCount() || newClassCount > 0 || evolved) {
	    refreshSchemaCache(db);
	}
	// Enum constants are always taken from the database, even when the schema cache is kept.
	enums = db.getEnums();
    }

    protected void commitTransaction() {
	if (newClassCount > 0 || evolved) {

	    // Without evolution newSchemaString holds only added classes, so the committed text is
	    // prepended to form the full schema.
	    if (!evolved)
		newSchemaString.insert(0,committedSchemaString);

	    committedSchemaString = newSchemaString.toString();
	    // The count is raised before trailing deleted classes are trimmed, because the trim
	    // decrements it once per removed entry.
	    committedClassCount += newClassCount;

	    removeTrailingDeletedClasses();

	    newSchemaString.setLength(0);
	    newClassCount = 0;
	    
	    databaseForSchema.setSchemaString(committedSchemaString);
	    databaseForSchema.setSchemaClassCount(committedClassCount);
	    // after schema is commited, schema evolution ends
	    if (evolved)
		evolved = false;
	}
    }

    private void removeTrailingDeletedClasses(){
	if (evolved){
	    int trailingPos;
	    // Only deleted entries at the end of the schema are dropped. Each one also pops its stack
	    // position, so the next added class reuses that type code. Deleted entries in the middle
	    // stay as placeholders.
	    while ((trailingPos = committedSchemaString.lastIndexOf("}C")) != -1){
		if  (!SEMethods.isDeletedClassEncoding(committedSchemaString.
						substring(trailingPos+1)))
		    return;
		else {
		    committedSchemaString = 
			committedSchemaString.substring(0, trailingPos + 1);
		    committedClassCount--;
		    AFTToPos.pop();
		}
	    }
	}
    }

    // Called at beginTransaction.
    // Reloads the schema cache from the database.
    //
    private void refreshSchemaCache(Database database) {
	discardSchemaCache();
	
	committedClassCount = database.getSchemaClassCount();
	checkMaxClassAFT(committedClassCount);
	newClassCount = 0;
	evolved = false;
	databaseForSchema = database;
	committedSchemaString = database.getSchemaString();
	newSchemaString.setLength(0);
	while (!AFTToPos.isEmpty()) {
	    AFTToPos.pop();
	}
	classNameToAFT.clear();
	AVTtoReferenceMap.clear();
	AVTtoFieldMap.clear();
	
	if (committedSchemaString != null) {
	    initializeCache(committedSchemaString);
	}
    }
 
    // Initialize the schema cache by iterating over committedSchemaString.
    //
    private void initializeCache(String schemaString) {
	int cNum=0;
	boolean bCheckForOldPackage = ((Server)sv).objectTable.getUpgradeType() != 2;
	try {
	    int pos = 0;
	    while (pos < schemaString.length()) {
		char c = schemaString.charAt(pos); // type: 'U','C','T','S'
		int t0 = pos++;
		int t1 = schemaString.indexOf(';',pos);				
		String s = schemaString.substring(t0+1, t1);
		// T and S entries end at their first ';'. C and U entries end at their closing '}'.
		if (c == 'C' || c == 'U') {       // classes and enums.
		    t1 = schemaString.indexOf('}',t1+1);
		}
		// Every entry gets the next type code in encoding order, deleted ones included. This is
		// why deletion marks an entry instead of removing it: later classes keep their codes.
		int theAFT = cNum+200;
		putPos(theAFT, t0);
		// Add to the schema lists.

		// Don't add deleted classes to Schema
		if (!SEMethods.isDeletedClass(s)) {
		    // Class names starting with "COM.odi." are rejected unless the upgrade type is 2.
		    if (bCheckForOldPackage && s.startsWith("COM.odi."))
			throw new DatabaseUpgradeException("The database was created before PSE Pro 6.0 and needs to be upgraded.");
		    classNameToAFT.put(s,new Integer(theAFT));
		}

		pos = t1+1;	       // next one.	

		cNum++;
	    }	
	} catch (StringIndexOutOfBoundsException ee) {
	    throw new FatalInternalException("The database schema definition is corrupted");
	}

	// The parsed entry count must match the count stored in the database.
	if (cNum != committedClassCount)
	    throw new FatalInternalException("The database schema definition is corrupted.");
    }

    //----------------------------------------------------

    private static String validateTypeSyntax(String ee) {
	// e.g. "Cclassname;{Tclassname;name;Iint;value;Bbase;}" or "Tclassname;"
	if (ee.length() >= 3){
	    char c0 = ee.charAt(0);
	    if (c0 == 'C' || c0 == 'S' || c0 == 'T' || c0 == 'U') {
		
		int i1 = ee.indexOf(';',1);
		if (i1 > 0 && ((c0 == 'S' || c0 == 'T') && ee.length() == i1+1 || 
			       (c0 == 'C' || c0 == 'U') && ee.charAt(i1+1) == '{' && ee.charAt(ee.length()-1) == '}')){
		    return ee.substring(1,i1);
		}
	    }
	}
	throw new FatalInternalException("The class encoding is invalid");
    }

    /**
     * Called with a class count on refresh and with a type code when adding. Either must not
     * exceed 32767.
     */
    private static void checkMaxClassAFT(int theceStackPos) {
	if (theceStackPos > MAX_CLASS_AFT)
	    throw new FatalApplicationException("Attempt to exceed the maximum of "+MAX_CLASS_AFT+" classes per database.");
    }    

    protected int [] getReferenceMap(int typeCode) {
	//Lazy getter, ie. only builds it on the first request.
	int[] refAry = (int[])AVTtoReferenceMap.get(typeCode);
	if (refAry != null)
	    return refAry; 
	else {
	    return lookupFieldMapForClass(typeCode,new OffsetReferencesList(sv.getObjectAccess()),AVTtoReferenceMap);
	}
    }

    public String [] getAllClasses() {
	String [] classNames = new String[classNameToAFT.size()];
	Enumeration e = classNameToAFT.keys();
	int ix = 0;
	while (e.hasMoreElements()) {
	    String s = (String)e.nextElement();
	    classNames[ix++] = s;
	}
	return classNames;
    }

    // Needed by new schema to get direct + indirect dependencies 
    String [] getDirectAndIndirectClasses() {
	String[] result1 = getAllClasses();
	
	Vector v = new Vector();
	for (int i=0;i<result1.length;i++){
	    v.addElement(result1[i]);
	}
	
	// first locate all field types ;T
	String s = getCurrentSchemaString();
	int index=0;
	// Field types from ";T" and "]T" occurrences are added once each, after the registered
	// classes.
	String slookup = ";T";
	while(true) {
	    index = s.indexOf(slookup,index);
	    if (index<0) break;
	    index+=2; //move past ;T
	    int semiindex = s.indexOf(";",index);
	    String classname = s.substring(index,semiindex);
	    if (!v.contains(classname))
		v.addElement(classname);
	}
	
	// ]T
	index=0;
	slookup = "]T";
	while(true) {
	    index = s.indexOf(slookup,index);
	    if (index<0) break;
	    index+=2;    
	    int semiindex = s.indexOf(";",index);
	    String classname = s.substring(index,semiindex);
	    if (!v.contains(classname)) 
		v.addElement(classname);
	}
	
	int vsize = v.size();
	String[] names = new String[vsize];
	for (int i=0;i<vsize;i++){
	    names[i] = (String)v.elementAt(i);
	}
	return names;
    }

    public int getClassCount() {
	return committedClassCount + newClassCount;
    }

    /**
     * @return The full database schema + uncommited classes
     */
    public String getCurrentSchemaString(){
	if (enums != null && enums.size() != 0) {
	    StringBuilder sb = new StringBuilder(committedSchemaString);
	    for (Iterator<String> i = enums.keys(); i.hasNext(); ) {
		String enumName = i.next();
		OSVector<String> vec = enums.get(enumName);

		StringBuilder sb3 = new StringBuilder();
		for (Iterator<String> j = vec.iterator(); j.hasNext();) {
		    String val = j.next();
		    sb3.append("M").append(val).append(";");
		}
		String enumBody = sb3.toString();

		String findStr = "U" + enumName + ";{}";
		int i2 = sb.indexOf(findStr);
		if (i2 != -1) {
		    // Constants are spliced in just before the closing '}'. For example, "UColor;{}" with
		    // RED and GREEN becomes "UColor;{MRED;MGREEN;}".
		    sb.insert(i2 + findStr.length() - 1, enumBody);
		}
	    }
	    return sb.toString() + newSchemaString.toString();
	}
	else {
	    return committedSchemaString + newSchemaString.toString();
	}
    }

    abstract class MapBuilder {
	Stack offsets = new Stack();
	int currOffset = 0;
	final ObjectAccess8ByteObjRefFormat objectAccess;

	MapBuilder(ObjectAccess objectAccess) {
	    // The object access must be an ObjectAccess8ByteObjRefFormat, otherwise the cast fails.
	    this.objectAccess = (ObjectAccess8ByteObjRefFormat)objectAccess;
	}

	abstract int [] getMap(int AFT);
	
	void doBaseClass(String base) {
	    // The Persistent base contributes no fields.
	    if (!base.equals("com.zenvenix.Persistent")) { //Don't map direct base class
		embedFields(base);
	    }
	}

	void doField(char c, int lengthField) {
	    byte typeSize = objectAccess.typeSizes[c];
	    
	    // A size of zero means the type char has no entry in the size table.
	    if (typeSize == 0) {
		throw new FatalInternalException("Missing size entry for:"+c);
	    }
	    
	    // A length of 0 or 1 counts as a single element. Otherwise the size is multiplied, so 4
	    // elements of an 8-byte type add 32.
	    currOffset += typeSize * (lengthField > 0 ? lengthField : 1);
	}

	void embedFields(String className){
	    int[] baseMappingTable = getMap( getClassAFTypeCode(className));

	    // copy the base class mapping table into the offsets of the derived class.
	    int currLen = currOffset;
	    // Entry 0 of a base table is its size, so copying starts at 1. Each offset is shifted by
	    // where the base begins. A base {16, 0, 8} embedded at offset 4 pushes 4 and 12, and the
	    // offset then moves to 20. An array entry of a reference map holds a count and is kept.
	    for (int ix=1;ix<baseMappingTable.length;ix++) {
		int entry = baseMappingTable[ix];
		offsets.push(new Integer((entry & 0xC0000000) == 0xC0000000 ? entry : entry+currLen));
	    }
	    // now skip the bytes that have been added while computing the embedded class.
	    currOffset+= baseMappingTable[0]; 
	}

	abstract void doEmbeddedFieldClass(String className);
    }

    class FieldToOffsetMap extends MapBuilder {
	FieldToOffsetMap(ObjectAccess objectAccess) {
	    super(objectAccess);
	}

	protected int [] getMap(int AFT) {
	    return serverGetMappingTable(AFT);
	}

	void doField(char c, int lengthField) {
	    // first adjust mapping table
	    offsets.push(new Integer(currOffset));
	    super.doField(c,lengthField);
	}

	void doEmbeddedFieldClass(String className) {
	    // The offset map records one entry for the whole embedded class and advances by its total
	    // size. The reference list instead copies every reference inside it.
	    offsets.push(new Integer(currOffset));
	    int[] baseMappingTable = getMap( getClassAFTypeCode(className) );
	    // now skip the bytes that have been added while computing the embedded class.
	    currOffset +=  baseMappingTable[0]; 
	}
    }

    class OffsetReferencesList extends MapBuilder {
	OffsetReferencesList(ObjectAccess objectAccess) {
	    super(objectAccess);
	}

	int [] getMap(int AFT) {
	    return getReferenceMap(AFT);
	}
	
	void doEmbeddedFieldClass(String className) {
	    // the references of an embedded class are copied in at the
	    // current offset.
	    embedFields(className);
	}

	public void doField(char c, int lengthField) {
	    Integer ii;
	    if (c == 'L') {
		// For arrays longer than one element, an array entry is pushed before the offset entry.
		// Readers of the list rely on that order.
		if (lengthField>1) {
		    ii=new Integer(makeArrayMapEntry(lengthField));
		    offsets.push(ii);
		}
		// local lazy refernces. treated like references.
		ii=new Integer(makeLocalLazyRefMapEntry(currOffset));
		offsets.push(ii);
	    } else if (c == 'K') {
		throw new FatalInternalException("No full lazy refs in PSE.");
	    } else if (c == 'T' || c == 'S' || c == 'O' || c == 'P' || c == 'W' || c == '[') {
		if (lengthField>1) { // The lengthField comes from ']'
		    ii=new Integer(makeArrayMapEntry(lengthField));
		    offsets.push(ii);
		}
		offsets.push(new Integer(currOffset));
	    }
	    super.doField(c,lengthField);
	}
    }

    private void computeMap(int typeCode, MapBuilder mb) {
	// locate the class encoding in the schema.
	int cPos = getPos(typeCode);
	String schemaString = committedSchemaString;
	// Stored positions at or past the committed length refer to newSchemaString. For example, with
	// a committed length of 120, position 130 is index 10 of the new part.
	if (cPos >= committedSchemaString.length()) {
	    cPos -= committedSchemaString.length();
	    schemaString = newSchemaString.toString();
	}
	cPos = schemaString.indexOf('{',cPos)+1;
	char c = schemaString.charAt(cPos);
	if (c == 'B') {
	    int tPos = cPos+1;
	    cPos = schemaString.indexOf(';',tPos);
	    mb.doBaseClass(schemaString.substring(tPos,cPos)); //Get the base from the schemaString
	}

	// iterate over members.

	int endPos = schemaString.indexOf('}',cPos);

	   		while (true) { 
    			// The next member starts at whichever of 'I' or 'M' comes first. When there is no
    			// 'M', the 'I' position is used, and -1 ends the loop. Markers at or after the
    			// class's closing '}' also end it.
    			int Imemb = schemaString.indexOf('I',cPos);
			int memb = schemaString.indexOf('M',cPos);
			if(Imemb != -1 && Imemb < memb || memb == -1)
				memb = Imemb;
			if (memb != -1 && memb < endPos) {
			    cPos = schemaString.indexOf(';',memb)+1; 
			} else {
			    break;
			}
	    c = schemaString.charAt(cPos);
	    
	    if (c == 'E') {
		cPos++;
		c = schemaString.charAt(cPos);
		// An embedded class field: the name runs from after 'T' to the next ';'.
		if (c == 'T') {     // embedded class field
		    int tPos = cPos+1;
		    cPos = schemaString.indexOf(';',cPos);
		    mb.doEmbeddedFieldClass(schemaString.substring(tPos,cPos));
		    continue;
		} else if (c == '[') {
		    int tPos = cPos+1;
		    // "E[n]x" is a fixed array of n elements of type x. The type char follows ']' and is
		    // passed with n as the length.
		    cPos = schemaString.indexOf(']',cPos);
		    int fieldLength = Integer.parseInt(schemaString.substring(tPos,cPos));
		    mb.doField(schemaString.charAt(cPos+1),fieldLength);
		} else {
		    throw new FatalInternalException("Embedded type not recognized:"+c);
		}
	    } else {
		// lengthField is passed to doField if the size of the array is specified after the ']'
		mb.doField(c,0); 
	    }

	    // Brackets and ';'-terminated type names are skipped so the next marker search does not
	    // start inside a class name.
	    while (c == '[' || c == ']') {
		c = schemaString.charAt(++cPos);
	    }
	    if (c == 'T' || c == 'S' || c == 'U') { // Careful - type may be ]T 
		cPos = schemaString.indexOf(';',cPos);
	    }
	}
    }

    private int getPos(int typeCode) {
	 return ((Integer)AFTToPos.elementAt(typeCode-200)).intValue(); 
    }

    /**
     * Type codes are dense and positional: code 200+n must be pushed when exactly n positions are
     * stored, so code 203 is accepted only when the stack holds 3 entries.
     */
    private void putPos(int typeCode, int pos) {
	if (typeCode-200 != AFTToPos.size()) {
	    throw new FatalInternalException("AFT/STACK mismatch "+typeCode+" "+AFTToPos.size());
	}
	AFTToPos.push(new Integer(pos));
    }
}
