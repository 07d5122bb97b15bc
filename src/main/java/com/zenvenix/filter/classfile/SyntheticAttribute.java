package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Represents the Synthetic Attribute in a class file.
 */
public class SyntheticAttribute extends ClassAttribute {

	public static final String expectedAttrName = "Synthetic";

	/**
	 * Construct a Synthetic Attribute in memory (not from input file)
	 *
	 * @param attributeName the attribute name
	 */
	public SyntheticAttribute(ConstUtf8 attributeName) {
		// Unlike the other attributes, no assertion checks the name against expectedAttrName.
		super(attributeName);
	}

	/**
	 * Read in a SyntheticAttribute from an input stream.
	 *
	 * @param attributeName the previously read attribute name.
	 * @param dis the input stream from which to read attribute data; not used
	 * @param c the list of constants for this classfile; not used
	 * @return the attribute that was read in.
	 */
	static SyntheticAttribute read(ConstUtf8 attributeName, DataInputStream dis,
			ConstantPool c) throws IOException{
		// The attribute carries no data, so nothing is read from dis.
		return new SyntheticAttribute(attributeName);
	}

	@Override
	void write(DataOutputStream dos) throws IOException {
		dos.writeShort(attrName().getIndex());  // Write the attribute name index
		// Length 0: the attribute is only a name index with no body.
		dos.writeInt(0);  // Write the size of data
	}

	@Override
	void print(PrintStream ps, int level) {
		ClassPrint.spaces(ps, level);
		ps.println("Synthetic");
	}
}
