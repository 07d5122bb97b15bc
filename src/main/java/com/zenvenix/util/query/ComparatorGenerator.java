/*
 * Builds, at run time, the bytecode of a BaseComparator subclass whose compare(Object, Object)
 * orders two objects of one result type by a list of field orderings. The constructor names the
 * new class and starts its class file. createInstance then adds a constructor and the compare
 * method, loads the bytes through a QueryClassLoader and instantiates the class. Inside compare,
 * each ordering sets the inherited ascending flag, fetches the field from both objects and calls
 * the matching BaseComparator helper. The first nonzero result ends the comparison.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** Class to generate comparator objects from ordering specifications.
@keyword run-time-query*/
public class ComparatorGenerator implements VMConstants
{

    /** Class that the comparator operates on.
    */
    private Class resultType;    
    /** Fully-qualified name of the VM-format class that the comparator
	operates on. 
    */
    private String resultTypeName;
    /** Orderings to generate a comparator for.
    */
    private OrderingSpecification[] orderings;
    /** Name of the class which implements the comparator.
    */
    private String className;
    /** The generated class file.
    */
    private ClassFile classFile;

/** Generate a comparator object.
    @param resultType the type of object on which the comparator operates
    @param orderings the orderings for the comparator
*/
    public ComparatorGenerator(Class resultType, 
			       OrderingSpecification[] orderings)
    {
	this.resultType = resultType;
	this.orderings = orderings;
	// Converted to the VM form that constant-pool class and field references use.
	this.resultTypeName = Utilities.getClassVMName(resultType.getName());
	// The name is fixed before the ClassFile is built, because the class itself, its putfield of
	// ascending and its invokevirtual calls all refer to it.
	this.className = generateClassName();

	// The generated class extends BaseComparator, which supplies the ascending field, the compare
	// helpers and the reflective getters that the bytecode calls.
	classFile = new ClassFile(className, "com/zenvenix/util/query/BaseComparator");
	classFile.setAccessFlags(33); // public, super

	/* Store source debug info:
	 */
	classFile.attributes().addElement(
	 new SourceFileAttribute(classFile.pool().addUtf8("SourceFile"),
				 classFile.pool().addUtf8("GeneratedComparator.java")));

    }

/** Create an instance of the comparator.
*/
    public BaseComparator createInstance(ClassLoader parent)
    {
	// Generation, loading and construction happen in one step. Checked failures become the
	// exception from getFatalInternalException, which a subclass may override.
	try {
	    Class c = getClass(parent);
	    // newInstance runs the generated no-argument constructor, which chains to BaseComparator's
	    // and so starts with ascending true.
	    return (BaseComparator)c.newInstance();
	} catch (InstantiationException ex) {
	    throw getFatalInternalException(ex.toString());
	} catch (IllegalAccessException ex) {
	    throw getFatalInternalException(ex.toString());
	} catch (IOException ex) {
	    throw getFatalInternalException(ex.toString());
	}
    }

/** Create a fatal internal exception.
*/
    protected RuntimeException getFatalInternalException(String text)
    {
	return new FatalInternalException(text);	
    }


/** Generate the class for the comparator defined by this object.
*/
    private void generateClass()
    {
	createConstructor();
	createCompareMethod();
    }

/** Generate the comparator class and load it.
*/
    private Class getClass(ClassLoader parent)
	throws java.io.IOException
    {
	// Both methods must be in the class file before getBytes is called below.
	generateClass();
	
	QueryClassLoader loader = null;
        if (parent == null)
	    loader = new QueryClassLoader();
	else
	    loader = new QueryClassLoader(parent);
	
	// Hands the finished bytes to the loader under the generated name and returns the Class it
	// produces.
	return loader.addClass(className, classFile.getBytes());
    }
    
/** Create the method that actually compares two objects according to
    its "orderings".
*/
    private void createCompareMethod()
    {
	int i;
	ConstantPool pool = classFile.pool();

	InsnTarget start = new InsnTarget();
	Insn code = start;

	/* Cast the result arguments to the real object class:
	 */
	code = code.append(Insn.create(aload_1));
	// Slot 1 holds the first argument, which is cast to the result type and kept in slot 3; the
	// second argument is handled the same way into slot 4. An object of the wrong type therefore
	// fails with ClassCastException before any field is read.
	code = code.append(Insn.create(checkcast, 
				       pool.addClass(resultTypeName)));
	code = code.append(Insn.create(astore_3));

	code = code.append(Insn.create(aload_2));
	code = code.append(Insn.create(checkcast, 
				       pool.addClass(resultTypeName)));
	code = code.append(Insn.create(astore, 4));

	InsnTarget end = new InsnTarget();
	// Only the first ordering skips the early-exit test, since slot 5 has no result yet. For
	// orderings name then age, equal names fall through to the age comparison.
	for(i = 0; i < orderings.length; i++) {
	    code = createComparison(code, orderings[i], end, i == 0);
	}
	code = code.append(end);


	/* Push the result:
	 */
	code = code.append(Insn.create(iload, 5));
	// Slot 5 holds the result of the last comparison that ran, which is zero only if every key
	// compared equal.
	code = code.append(Insn.create(ireturn));

	AttributeVector vector = new AttributeVector();

	// The six locals cover slots 0 to 5 used above. The stack limit must cover the deepest point,
	// which is reached when a two-slot long or double value is fetched by a getter.
	vector.addElement(new CodeAttribute(
			     pool.addUtf8("Code"),
			     7, 6, start, new ExceptionTable(),
			     new AttributeVector()));

	// The name and descriptor match Comparator.compare after erasure, so this method implements
	// it.
	ClassMethod method = 
	    new ClassMethod(1, // public
			    pool.addUtf8("compare"),
			    pool.addUtf8("(Ljava/lang/Object;Ljava/lang/Object;)I"),
			    vector);

	classFile.addMethod(method);
    }

    
/** Create the code for the comparison of a single ordering field
*/
    private Insn createComparison(Insn code, OrderingSpecification ordering,
				  InsnTarget end, boolean firstLine)
    {
	ConstantPool pool = classFile.pool();
	
	// From the second key on, a nonzero result in slot 5 branches straight to end and skips the
	// later keys.
	if (! firstLine) {
	    code = code.append(Insn.create(iload, 5));
	    code = code.append(Insn.create(ifne, end));
	}
	// The direction is stored in the inherited ascending field before each key, because the helper
	// called below reads it and keys may differ in direction.
	code = code.append(Insn.create(aload_0)); // pushes comparator object
	code = code.append(Insn.create(ordering.ascending ? iconst_1 : iconst_0));
	code = code.append(
	   Insn.create(putfield,
		       pool.addFieldRef(className,"ascending","Z")));
	
	String fieldVMName;
	String compareMethod;
	String methodNamePrefix = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)";
	String methodName; // filled in by if's below

	// Set up some information for code generation depending on the type
	// of the field.
	Class c = ordering.type;
	// Each supported type picks its field descriptor, the BaseComparator helper and the reflective
	// getter. Any other type stops generation with an exception naming the type and the field.
	if (c == String.class) {
	    fieldVMName = "Ljava/lang/String;";
	    compareMethod = "compareStrings";
	    methodName = "getStringValue";
	} else if (c == Integer.TYPE) {
	    fieldVMName = "I";
	    compareMethod = "compareInts";
	    methodName = "getIntValue";
	} else if (c == Integer.class) {
	    fieldVMName = "Ljava/lang/Integer;";
	    compareMethod = "compareInts";
	    methodName = "getIntWrapperValue";
	} else if (c == Byte.TYPE) {
	    fieldVMName = "B";
	    compareMethod = "compareBytes";
	    methodName = "getByteValue";
	} else if (c == Byte.class) {
	    fieldVMName = "Ljava/lang/Byte;";
	    compareMethod = "compareBytes";
	    methodName = "getByteWrapperValue";
	} else if (c == Character.TYPE) {
	    fieldVMName = "C";
	    compareMethod = "compareChars";
	    methodName = "getCharValue";
	} else if (c == Character.class) {
	    fieldVMName = "Ljava/lang/Character;";
	    compareMethod = "compareChars";
	    methodName = "getCharWrapperValue";
	} else if (c == Short.TYPE) {
	    fieldVMName = "S";
	    compareMethod = "compareShorts";
	    methodName = "getShortValue";
	} else if (c == Short.class) {
	    fieldVMName = "Ljava/lang/Short;";
	    compareMethod = "compareShorts";
	    methodName = "getShortWrapperValue";
	} else if (c == Long.TYPE) {
	    fieldVMName = "J";
	    compareMethod = "compareLongs";
	    methodName = "getLongValue";
	} else if (c == Long.class) {
	    fieldVMName = "Ljava/lang/Long;";
	    compareMethod = "compareLongs";
	    methodName = "getLongWrapperValue";
	} else if (c == Float.TYPE) {
	    fieldVMName = "F";
	    compareMethod = "compareFloats";
	    methodName = "getFloatValue";
	} else if (c == Float.class) {
	    fieldVMName = "Ljava/lang/Float;";
	    compareMethod = "compareFloats";
	    methodName = "getFloatWrapperValue";
	} else if (c == Double.TYPE) {
	    fieldVMName = "D";
	    compareMethod = "compareDoubles";
	    methodName = "getDoubleValue";
	} else if (c == Double.class) {
	    fieldVMName = "Ljava/lang/Double;";
	    compareMethod = "compareDoubles";
	    methodName = "getDoubleWrapperValue";
	} else if (c == Date.class) {
	    fieldVMName = "Ljava/util/Date;";
	    compareMethod = "compareDates";
	    methodName = "getDateValue";
	} else if (c == BigInteger.class) {
	    fieldVMName = "Ljava/math/BigInteger;";
	    compareMethod = "compareBigIntegers";
	    methodName = "getBigIntegerValue";
	} else if (c == BigDecimal.class) {
	    fieldVMName = "Ljava/math/BigDecimal;";
	    compareMethod = "compareBigDecimals";
	    methodName = "getBigDecimalValue";
	} else {
	    throw getFatalInternalException("Invalid ordering type: \"" +
					    c.getName() + " " + 
					    ordering.name + "\"");
	}
	
	String compareMethodSignature = "(" + fieldVMName + fieldVMName + ")I";
	String methodSignature = methodNamePrefix + fieldVMName;
	// Before the call the stack holds the comparator, the first object's field value and the
	// second object's field value.
	code = code.append(Insn.create(aload_0)); // load comparator
	code = code.append(Insn.create(aload_3)); // object 1
	code = loadField(code, classFile, ordering, fieldVMName, methodName, methodSignature);
	code = code.append(Insn.create(aload, 4)); // object 2
	code = loadField(code, classFile, ordering, fieldVMName, methodName, methodSignature);
	code = code.append(Insn.create(invokevirtual, 
			pool.addMethodRef(className,compareMethod, compareMethodSignature)));

	// The result goes to slot 5, where the next key's test and the final return read it.
	code = code.append(Insn.create(istore, 5));
	return code;
    }

    private Insn loadField(Insn code, ClassFile file, 
	OrderingSpecification ordering, String fieldVMName, 
	String methodName, String methodSignature)
    {
	ConstantPool pool = file.pool();

	// A public field is read with getfield straight from the object on the stack. Any other field
	// goes through the static getter, which takes that object plus the class name and field name
	// pushed here.
	if (ordering.isPublic) {
	    code = code.append(Insn.create(getfield, pool.addFieldRef(resultTypeName,
								      ordering.name,
								      fieldVMName)));
	} else {
	    // Class.getName gives the dotted name, which is the form the getter's Class.forName call
	    // expects.
	    String declaringClassName = ordering.declaringClass.getName();
	    code = code.append(InsnUtils.stringConstant(declaringClassName,pool));
	    code = code.append(
			InsnUtils.stringConstant(ordering.name, pool));
	    code = code.append(
	      Insn.create(invokestatic,
			pool.addMethodRef("com/zenvenix/util/query/BaseComparator",
					  methodName, 
					  methodSignature)));
	}
	return code;
    }

/** Create a constructor.
*/
    private void createConstructor()
    {
	ConstantPool pool = classFile.pool();

	Insn code = new InsnTarget();
	Insn last = code;
	last = last.append(Insn.create(aload_0));
	// Calls BaseComparator's constructor, so the ascending field starts as true.
	last = last.append(Insn.create(invokespecial, 
				       pool.addMethodRef("com/zenvenix/util/query/BaseComparator",
							 "<init>", 
							 "()V")));
	last = last.append(Insn.create(Return));

	AttributeVector vector = new AttributeVector();

	ClassMethod method = 
	    new ClassMethod(1, // public
			    pool.addUtf8("<init>"),
			    pool.addUtf8("()V"),
			    vector);


	vector.addElement(new CodeAttribute(
			     pool.addUtf8("Code"),
			     2, 2, code, new ExceptionTable(),
			     new AttributeVector()));

	classFile.addMethod(method);
    }

    private static int nameCounter = 0;
    /**
     * Appends an increasing counter so that successive generated classes get distinct names, such
     * as GeneratedComparator1 and then GeneratedComparator2.
     */
    private synchronized String generateClassName()
    {
	return "GeneratedComparator" + (++ nameCounter);
    }

    public static void main(String args[]) throws java.io.IOException
    {
    }

} // class ComparatorGenerator
