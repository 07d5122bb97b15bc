package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 *  Represents the RuntimeInvisibleAnnotations Attribute.
 *  Formatted as   : [Annotation]
 *
 */
public class RuntimeInvisibleAnnotationsAttribute extends AnnotationsAttribute {

	/**
	 * The only attribute name this class accepts; the constructor asserts the given name equals
	 * it.
	 */
	public static final String expectedAttrName = "RuntimeInvisibleAnnotations";



	/**
	 * Construct a RuntimeInvisibleAnnotationsAttribute
	 *
	 * @param attributeName the attribute name.
	 * @param annotations the annotation list
	 */
	public RuntimeInvisibleAnnotationsAttribute(ConstUtf8 attributeName, List<Annotation> annotations){
		super(attributeName, annotations);
		// Checked only when assertions are enabled; without them any name is accepted.
		assert(attributeName.asString().equals(expectedAttrName));
	}

	/**
	 * Read in an RuntimeInvisibleAnnotationsAttribute from an input stream.
	 *
	 * @param attributeName the previously read attribute name.
	 * @param dis the input stream from which to read attribute data.
	 * @param constantPool the list of constants for this classfile.
	 * @return the attribute that was read in.
	 */
	static RuntimeInvisibleAnnotationsAttribute read(ConstUtf8 attributeName, DataInputStream dis,
			ConstantPool constantPool) throws IOException{
		// Same layout as the visible form, a single annotation list; only the name differs.
		List<Annotation> annotations = AnnotationsAttribute.readAnnotations(dis, constantPool);
		return new RuntimeInvisibleAnnotationsAttribute(attributeName, annotations);
	}
}
