package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 *  Represents the RuntimeInvisibleParameterAnnotations Attribute.
 *  Formatted as   : List([Annotation])
 *
 */
public class RTInvisibleParamAnnotationsAttribute extends ParameterAnnotationsAttribute {
	/**
	 * The only attribute name this class accepts; the constructor asserts the given name equals
	 * it.
	 */
	public static final String expectedAttrName = "RuntimeInvisibleParameterAnnotations";

	/**
	 * Construct a RTInvisibleParamAnnotationsAttribute
	 *
	 * @param attributeName the attribute name.
	 * @param paramAnnotations the target parameter annotation list
	 */
	public RTInvisibleParamAnnotationsAttribute(ConstUtf8 attributeName, List<List<Annotation>> paramAnnotations){
		super(attributeName, paramAnnotations);
		// Checked only when assertions are enabled; without them any name is accepted.
		assert(attributeName.asString().equals(expectedAttrName));
	}

	/**
	 * Read in an RTInvisibleParamAnnotationsAttribute from an input stream.
	 *
	 * @param attributeName the previously-read attribute name.
	 * @param dis the input stream from which to read attribute data.
	 * @param constantPool the list of constants for this classfile.
	 * @return the attribute that was read in.
	 */
	static RTInvisibleParamAnnotationsAttribute read(ConstUtf8 attributeName, DataInputStream dis,
			ConstantPool constantPool) throws IOException{
		// Same data layout as the visible form; only the attribute name differs.
		List<List<Annotation>> params = readParamAnnotations(dis, constantPool);
		return new RTInvisibleParamAnnotationsAttribute(attributeName, params);
	}
}
