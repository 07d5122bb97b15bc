package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Represents the <u>Parameter Annotations Attribute</u> of a class file.
 *
 */
public abstract class ParameterAnnotationsAttribute extends ClassAttribute {

	/**
	 * paramAnnotations holds one list of annotations per parameter.
	 */
	List<List<Annotation>> paramAnnotations;

	/**
	 * Method getNumParameters
	 */
	public int getNumParameters(){
		return paramAnnotations.size();
	}

	/**
	 * Method getAnnotations
	 *
	 * return a list of annotations for a parameter
	 */
	public List<Annotation> getAnnotations(int paramIndex){
		// Read-only view of one parameter's list; the index must be below getNumParameters() or
		// List.get throws.
		return Collections.unmodifiableList(paramAnnotations.get(paramIndex));
	}


	/**
	 * Construct a ParameterAnnotationsAttribute
	 *
	 * @param attributeName the attribute name.
	 * @param paramAnnotations the target parameter annotation list
	 */
	protected ParameterAnnotationsAttribute(ConstUtf8 attributeName, List<List<Annotation>> paramAnnotations) {
		super(attributeName);
		this.paramAnnotations = paramAnnotations;
	}

	/**
	 * Reads a u1 parameter count, then one annotation list per parameter in order, so index i of
	 * the result is parameter i.
	 */
	static List<List<Annotation>> readParamAnnotations(DataInputStream dis, ConstantPool constantPool)
	throws IOException{

		List<List<Annotation>> params = new Vector<List<Annotation>>();
		int numberOfParams = dis.readUnsignedByte();
		for (int i = 0; i < numberOfParams; i++) {
			params.add(AnnotationsAttribute.readAnnotations(dis, constantPool));
		}
		return params;
	}

	/**
	 * The length field comes before the data, so the data is first written to a buffer to learn
	 * its size.
	 */
	void write(DataOutputStream dos) throws IOException {
		//write the attribute name
		dos.writeShort(attrName().getIndex()); // Write the attribute name index

		//create and write the attribute data
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream temp = new DataOutputStream(baos);

		//place write calls here to generate data
		writeParamAnnotations(temp);
		// Flush so every byte written through temp is in baos before its size is taken.
		temp.flush();
		byte[] rawData = baos.toByteArray();
		//write the attribute length in bytes
		dos.writeInt(rawData.length);
		//now write the data to output stream
		dos.write(rawData, 0, rawData.length);
	}

	void print(PrintStream ps, int level) {
		ClassPrint.spaces(ps, level);
		StringBuilder builder = new StringBuilder();
		printParamAnnotations(builder);
		ps.println(attrName().asString() + " Attribute: " + builder.toString());
	}

	private void writeParamAnnotations(DataOutputStream dos) throws IOException {
		// Only the low 8 bits are written, matching readUnsignedByte; the parameter count must
		// stay within 0 to 255 to read back unchanged.
		dos.writeByte(paramAnnotations.size());
		for (List<Annotation> annotations : paramAnnotations) {
			// Only the low 16 bits of each count are written, so one list may hold at most 65535
			// annotations.
			dos.writeShort(annotations.size());
			for (Annotation annotation : annotations) {
				annotation.write(dos);
			}
		}
	}

	private void printParamAnnotations(StringBuilder builder) {
		int paramNum = paramAnnotations.size();
		builder.append("{Parameter Annotations (")
				.append(paramNum)
				.append("): { ");
		for (List<Annotation> annotations : paramAnnotations) {
			int annotationNum = annotations.size();
			builder.append(annotationNum)
					.append(" annotations (")
					.append(annotationNum)
					.append("): {");
			for (Annotation annotation : annotations) {
				annotation.print(builder);
			}
			builder.append("}");
		}
		builder.append("}");
	}
}
